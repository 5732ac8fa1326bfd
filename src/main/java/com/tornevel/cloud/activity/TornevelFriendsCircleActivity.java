/*
 * Shows a paged feed of circle posts fetched through RegulatoryApi, with a banner for unread
 * circle messages counted in the local database. initView binds the views and initData sets up
 * state and starts the first load. Pull-to-refresh, load-more and a successful return from the
 * post editor all go through RefreshDataInBackProcess. Its reply is parsed in MyCallBack and
 * merged into the adapter by refreshUI. upId and downId hold the highest and lowest post id seen
 * so far and are sent as the cursor, while type tells both the request and refreshUI which
 * direction the page goes.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.FriendsCircleAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.FriendsCircle;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.tornevel.cloud.utils.NetWorkUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 食药圈、生意圈
 * <p>
 * Feed screen for one of two circles chosen by user type; with a "userName" extra it shows
 * only that user's posts and hides the post button.
 */
public class TornevelFriendsCircleActivity extends TornevelBaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	private ImageView btn_back;
	private ImageView add_or_edit;
	private XListView friends_cricle;
	private FriendsCircleAdapter adapter;
	private SimpleDateFormat sDateFormat;
	private String time;
	private MyCallBack callBack;
	private ArrayList<FriendsCircle> friendsList = new ArrayList<FriendsCircle>();
	/**
	 * Cursor actually sent with the latest request, copied from upId or downId; refreshUI reads it
	 * to tell the first load (0) from a later refresh.
	 */
	private long id = 0;
	private int type = 1;// 1:下拉刷新 2.加载更多
	private TornevelLoadingDialog mDialog;
	private RegulatoryApi api;
	private String from;
	private boolean isLoadData = false;
	/**
	 * Counts the page requests sent; only the reply to the latest one is shown.
	 */
	private int loadNo;
	/**
	 * Highest post id received so far, and below it the lowest; 0 means no post yet, which is why
	 * the update loop treats 0 as unset.
	 */
	private long upId = 0;
	private long downId = 0;
	private int number = 0;
	private TextView title_name;
	private LinearLayout tips_layout;
	private ImageView tips_icon;
	private TextView tips_message;
	private String userName;
	private User userGlobal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friends_circle);
		initView();
		initData();
	}

	protected void initView() {
		// Replaced in initData by the count read from the database.
		number = this.getIntent().getIntExtra("number", 0);
		tips_layout = (LinearLayout) this.findViewById(R.id.tips_layout);
		tips_icon = (ImageView) this.findViewById(R.id.tips_icon);
		tips_message = (TextView) this.findViewById(R.id.tips_message);
		title_name = (TextView) this.findViewById(R.id.title_name);
		btn_back = (ImageView) this.findViewById(R.id.btn_back);
		add_or_edit = (ImageView) this.findViewById(R.id.add_or_edit);
		friends_cricle = (XListView) this.findViewById(R.id.friends_cricle);
	}

	protected void initData() {
		String userName = RegulatoryContext.getInstance().getCurrentUser()
				.getUserName();
		number = DBUtils.countRongIMMessage_1(userName,
				RegulatoryContext.dbHelper);
		// The banner appears only for a positive count; its icon URL is the current user's http
		// path with the stored portrait path appended.
		if (number > 0) {
			tips_layout.setVisibility(View.VISIBLE);
			tips_message.setText(number + "条新信息");
			tips_layout.setOnClickListener(this);
			String portrait = DBUtils.getLatestOfRongIMMessage_1(userName,
					RegulatoryContext.dbHelper);
			if (!TextUtils.isEmpty(portrait)) {
				BitmapUtils iconUtil = new BitmapUtils(this,
						RegulatoryContext.getInstance()
								.getFileSysDir("cache"));
				iconUtil.configDefaultLoadingImage(R.drawable.login_icon_default);
				iconUtil.configDefaultLoadFailedImage(R.drawable.login_icon_default);
				iconUtil.display(
						tips_icon,
						RegulatoryContext.getInstance().getCurrentUser()
								.getHttppath()
								+ portrait);
			}
		}
		// A non-null userName switches requests to listFriendGroupHome for that user and hides the
		// post button below.
		this.userName = this.getIntent().getStringExtra("userName");
		callBack = new MyCallBack();
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 5000);
		friends_cricle.setPullLoadEnable(true);
		friends_cricle.setXListViewListener(this);
		btn_back.setOnClickListener(this);
		add_or_edit.setOnClickListener(this);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new Date());

		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		adapter = new FriendsCircleAdapter(this, userGlobal);
		adapter.setMainView(getWindow().getDecorView());

		friends_cricle.setAdapter(adapter);
		// The footer starts removed; refreshUI adds it back only after a full page of 20, and
		// onLoadMore sends nothing without it.
		friends_cricle.removeFooterView();
		downId = 0;
		upId = 0;
		id = 0;
		type = 1;
		// Type "1" selects from "1" and type "0" selects from "2"; any other type leaves from null
		// and the title as laid out.
		if ("1".equals(userGlobal.getUserType())) {
			from = "1";
			title_name.setText("食药圈");
		} else if ("0".equals(userGlobal.getUserType())) {
			title_name.setText("生意圈");
			from = "2";
		}
		if (this.userName != null) {
			add_or_edit.setVisibility(View.GONE);
			title_name.setText(this.getIntent().getStringExtra("userRealName"));
		}
		RefreshDataInBackProcess();
	}

	/**
	 * Loads one page of 20 posts. isLoadData blocks a second load-more until refreshUI clears it;
	 * a refresh is sent anyway, and the reply to the earlier request is then dropped.
	 */
	private void RefreshDataInBackProcess() {
		// Offline only the spinners stop; isLoadData and type keep their values.
		if (!NetWorkUtils.isConnect(this)) {// 判断网络是否可用
			WinToast.toast(this, R.string.network_not);
			onLoad();
		} else {
			if (!isLoadData || type == 1) {
				// friendsList holds just the page being fetched; refreshUI merges it into the
				// adapter.
				friendsList.clear();
				isLoadData = true;
				loadNo++;
				callBack = new MyCallBack();
				// Example: after a first page with ids 120 down to 101, a refresh sends 120 and a
				// load-more sends 101.
				if (type == 1) {
					id = upId;
				} else {
					id = downId;
				}
				if (mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}
				if (userName == null) {
					api.listFriendGroup(userGlobal.getToken(), from, id, 20,
							type, callBack);
				} else {
					api.listFriendGroupHome(userGlobal.getToken(), from,
							userName, id, 20, type, callBack);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only the post editor (request 111) returning 222 triggers a refresh from the top.
		case 111:
			switch (resultCode) {
			case 222:
				type = 1;
				RefreshDataInBackProcess();
				break;
			}
		}
	}

	private void refreshUI(boolean flag) {
		onLoad();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		int size = friendsList.size();
		// A refresh after data is already loaded leaves the footer as it is, so a short refresh
		// page does not hide load-more for older posts.
		if (type == 1 && id > 0) {

		} else {
			// Otherwise, after a usable reply, fewer than 20 posts hides the footer and exactly 20
			// shows it.
			if (size >= 0 && size < 20 && flag
					&& friends_cricle.getFooterViewsCount() > 0) {
				friends_cricle.removeFooterView();
			} else if (size == 20 && flag
					&& friends_cricle.getFooterViewsCount() == 0) {
				friends_cricle.setFooterView();
			}
		}
		if (size > 0) {
			// Refresh pages go to the top of the list; the first load, with an empty adapter, and
			// load-more pages are appended.
			if (type == 1 && adapter.getList().size() > 0) {
				adapter.getList().addAll(0, friendsList);
			} else {
				adapter.addList(friendsList);
			}
		}
		adapter.notifyDataSetChanged();
		isLoadData = false;
	}

	/**
	 * The label shows the stored time, then the stored time moves to now, so each stop reports
	 * when the previous load ended.
	 */
	private void onLoad() {
		friends_cricle.stopRefresh();
		friends_cricle.stopLoadMore();
		friends_cricle.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}

	/**
	 * 获取圈子动态列表的接口回调
	 */
	class MyCallBack extends RequestCallBack<Object> {
		/**
		 * Captured when the callback is built, after RefreshDataInBackProcess has incremented
		 * loadNo, so each request carries its own number.
		 */
		private final int no = loadNo;

		@Override
		public void onSuccess(ResponseInfo<Object> responseInfo) {
			if (no != loadNo) {
				return;
			}
			// flag stays false for codes other than 0 and 1, a JSON error, or a failure inside the
			// item loop; finally still calls refreshUI so the dialog closes and isLoadData resets.
			boolean flag = false;
			try {
				JSONObject obj = new JSONObject(responseInfo.result.toString());
				String statusCode = obj.getString("statusCode");
				if (statusCode.equals("0")) {
					String result = obj.getString("result");
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonElement el = parser.parse(result);
					if (el.isJsonArray()) {
						JsonArray jsonArray = el.getAsJsonArray();
						@SuppressWarnings("rawtypes")
						Iterator it = jsonArray.iterator();
						try {
							while (it.hasNext()) {
								JsonElement e = (JsonElement) it.next();
								FriendsCircle item = gson.fromJson(e,
										FriendsCircle.class);
								friendsList.add(item);
								// Example: ids 105, 110, 98 with both at 0 give upId 105 then 110,
								// and downId 105 then 98.
								if (upId == 0) {
									upId = item.getId();
								} else if (upId < item.getId()) {
									upId = item.getId();
								}
								if (downId == 0) {
									downId = item.getId();
								} else if (downId > item.getId()) {
									downId = item.getId();
								}
							}
							flag = true;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} else if (statusCode.equals("1")) {
					WinToast.toast(TornevelFriendsCircleActivity.this,
							R.string.have_no_data);
					// Code 1 counts as usable so an empty page can hide the footer.
					flag = true;
				} else if (statusCode.equals("500")) {
					WinToast.toast(TornevelFriendsCircleActivity.this,
							R.string.system_error);
				} else if (statusCode.equals("3")) {
					WinToast.toast(TornevelFriendsCircleActivity.this,
							R.string.token_error);
				}
			} catch (JSONException e) {
				WinToast.toast(TornevelFriendsCircleActivity.this,
						e.getMessage());
				e.printStackTrace();
			} finally {
				refreshUI(flag);
			}
		}

		@Override
		public void onFailure(HttpException arg0, String arg1) {
			if (no != loadNo) {
				return;
			}
			WinToast.toast(TornevelFriendsCircleActivity.this,
					R.string.server_error);
			refreshUI(false);
		}
	}

	@Override
	public void onRefresh() {
		type = 1;
		RefreshDataInBackProcess();
	}

	@Override
	public void onLoadMore() {
		// Without a footer the end of the feed has been reached, so no request is sent; nor while
		// another request is in flight, whose reply still needs its own type.
		if (friends_cricle.getFooterViewsCount() > 0 && !isLoadData) {
			// Set only once the guard passes, so a running refresh keeps type 1 for its reply.
			type = 2;
			RefreshDataInBackProcess();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.add_or_edit:
			intent = new Intent(this, TornevelAddFriendCircleActivity.class);
			// The editor's result code 222 under request 111 is what onActivityResult reloads on.
			startActivityForResult(intent, 111);
			break;
		case R.id.tips_layout:
			tips_layout.setVisibility(View.GONE);
			// The local message rows for the current user are updated before the message screen
			// opens, and the banner is hidden.
			DBUtils.updateRongIMMessage_1(RegulatoryContext.getInstance()
					.getCurrentUser().getUserName());
			intent = new Intent(this, TornevelCircleChangeMessageActivity.class);
			startActivity(intent);
			break;
		}
	}
}
