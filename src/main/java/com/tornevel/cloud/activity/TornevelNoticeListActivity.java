/*
 * Shows notices in a pull-to-refresh list, one page at a time. Each page is fetched with a direct
 * call on the shared API object, which fills noticeList and returns a success flag before the page
 * is appended to the adapter. Refreshing or tapping search clears the adapter and starts again at
 * page 1, using the search box text as a filter, while loading more fetches the next page. Tapping
 * a notice marks it read, builds its URL and opens it in a web view. A long press asks before
 * deleting the notice.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.NoticeListAdapter;
import com.tornevel.cloud.model.NoticeDetail;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TornevelNoticeListActivity extends TornevelBaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {


	private XListView notice_list;
	private ArrayList<NoticeDetail> noticeList = new ArrayList<NoticeDetail>();
	/**
	 * Next page to request. It advances only after a successful fetch and goes back to 1 on
	 * refresh.
	 */
	private int pageNo = 1;
	private static final int pageSize = 20;
	private static final String PORTAL_URL = "https://www.cloudportal.example/";
	private NoticeListAdapter adapter;
	private SimpleDateFormat sDateFormat;
	private String time;
	private User userGlobal;
	private ImageView btn_back;
	private ImageView search_btn;
	private EditText editText2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_list);
		initView();
		initData();
	}

	protected void initView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		editText2 = (EditText) findViewById(R.id.editText2);
		search_btn = (ImageView) findViewById(R.id.search_btn);
		notice_list = (XListView) findViewById(R.id.notice_list);
		btn_back = (ImageView) findViewById(R.id.btn_back);
	}

	protected void initData() {
		btn_back.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		notice_list.setPullLoadEnable(true);
		notice_list.setXListViewListener(this);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new java.util.Date());
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		adapter = new NoticeListAdapter(this);
		pageNo = 1;
		notice_list.setAdapter(adapter);
		RefreshDataInBackProcess();
		notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions are shifted by one, so list position 1 maps to adapter item 0.
				NoticeDetail detail = adapter.getList().get(
						position - 1);
				detail.setState("1");
				RegulatoryContext.getInstance().getRegulatoryApi()
						.getNoticeDetail(detail);
				Intent intent = new Intent(TornevelNoticeListActivity.this,
						TornevelWebDetailActivity.class);
				intent.putExtra("title", "通知");
				String url = detail.getContent();
				// Content that does not start with http is treated as a path under PORTAL_URL.
				if (!url.startsWith("http")) {
					url = PORTAL_URL + detail.getContent();
				}
				// The token is added only when the final URL points at the portal host, so links
				// to other hosts never receive it.
				if (isPortalUrl(url)) {
					url = url + "&token=" + userGlobal.getToken();
				}
				intent.putExtra("url", url);
				startActivity(intent);
			}
		});
		notice_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int index = position - 1;
				AlertDialog.Builder builder = new AlertDialog.Builder(TornevelNoticeListActivity.this);
				builder.setTitle("是否删除?");
				// The negative button, labelled confirm, performs the delete, and the positive
				// button cancels. The row is removed only when deleteNotice returns a value above
				// -1.
				builder.setNegativeButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								NoticeDetail detail = adapter
										.getList().get(index);
								if (RegulatoryContext.getInstance()
										.getRegulatoryApi()
										.deleteNotice(detail) > -1) {
									adapter.getList().remove(index);
									adapter.notifyDataSetChanged();
								}
							}
						});
				builder.setPositiveButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * True only for http or https URLs whose host matches the PORTAL_URL host, ignoring case. A
	 * URL with no parsable host or scheme gives false.
	 */
	private static boolean isPortalUrl(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String scheme = uri.getScheme();
		return host != null && scheme != null
				&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& host.equalsIgnoreCase(Uri.parse(PORTAL_URL).getHost());
	}

	private void RefreshDataInBackProcess() {
		if (RegulatoryContext.getInstance() != null) {
			// noticeList holds only the page being fetched and is emptied first, because its
			// contents are appended to the adapter afterwards.
			noticeList.clear();
			boolean flag = RegulatoryContext
					.getInstance()
					.getRegulatoryApi()
					.getNoticeList(pageNo, pageSize, userGlobal.getUserName(),
							noticeList, editText2.getText().toString());
			if (flag) {
				pageNo++;
				refreshUI(true);
			} else
				refreshUI(false);
		}
	}

	private void refreshUI(boolean flag) {
		onLoad();
		if (flag) {
			// A short page means no more data, so the load-more footer is removed. A full page,
			// for example 20 rows, adds the footer back if it is missing.
			if (noticeList.size() < pageSize
					&& notice_list.getFooterViewsCount() > 0) {
				notice_list.removeFooterView();
			} else if (noticeList.size() == pageSize
					&& notice_list.getFooterViewsCount() == 0) {
				notice_list.setFooterView();
			} else if (noticeList.size() == 0
					&& notice_list.getFooterViewsCount() > 0) {
				notice_list.removeFooterView();
			}
			adapter.addList(noticeList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * DESCRIPTION: 加载条停止
	 * <p>
	 */
	private void onLoad() {
		notice_list.stopRefresh();
		notice_list.stopLoadMore();
		// The label shows the time saved at the previous load, and then the current time is saved
		// for the next one.
		notice_list.setRefreshTime(time);
		time = sDateFormat.format(new java.util.Date());
	}

	@Override
	public void onRefresh() {
		pageNo = 1;
		// The adapter is emptied before fetching page 1, so refreshed rows replace the old ones
		// instead of being added after them.
		adapter.getList().clear();
		RefreshDataInBackProcess();
	}

	@Override
	public void onLoadMore() {
		RefreshDataInBackProcess();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.search_btn:
			onRefresh();
			break;
		default:
			break;
		}
	}
}
