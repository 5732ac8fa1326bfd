/*
 * Shows a pull-to-refresh list of work-scene records fetched page by page from RegulatoryApi, with
 * a drop-down search popup that filters by company name and a start~end date range. Every fetch
 * goes through RefreshDataInBackProcess, which picks the anchor id from the mode in type, shows
 * the loading dialog and sends the request with a fresh MyCallBack. The callback parses the JSON
 * into workSceneList, updates upId and downId, and always ends in refreshUI. refreshUI merges the
 * page into the adapter, adds or removes the list footer, and clears isLoadData. Refresh, search
 * and returning from the add screen all reset state and re-enter that same path.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.WorkSceneListAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.WorkScene;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.model.XListView.IXListViewListener;
import com.tornevel.cloud.ui.DateSelection;
import com.tornevel.cloud.ui.DateSelection.ReFreshMainUI;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.NetWorkUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 现场记录列表
 * 
 */
public class TornevelWorkSceneListActivity extends TornevelBaseActivity implements OnClickListener,
		IXListViewListener ,ReFreshMainUI{
	private ImageView btn_back, search, add_or_edit,map_view;
	private XListView friends_cricle;
	private SimpleDateFormat sDateFormat;
	private String time;
	private User userGlobal;
	private ArrayList<WorkScene> workSceneList = new ArrayList<WorkScene>();
	private WorkSceneListAdapter adapter;
	private MyCallBack callBack;
	private RegulatoryApi api;
	/**
	 * Anchor id sent with the current request: upId for a refresh, downId for a load-more, and 0
	 * for a first or reset load.
	 */
	private long id = 0;
	/**
	 * Request mode: 1 asks for rows newer than upId (or the first page when it is 0), 2 asks for
	 * older rows below downId.
	 */
	private int type = 1;
	private boolean isLoadData = false;
	private int loadNo;// 最新请求的序号，旧请求的回复不再处理
	private static final int pageSize = 20;
	/**
	 * Highest and lowest record ids seen so far across all pages; 0 means none seen yet.
	 */
	private long upId = 0, downId = 0;
	private RelativeLayout title_layout;
	private PopupWindow searchLayout = null, startTimePop = null,
			endTimePop = null;
	private EditText searchName;
	private TextView search_btn;
	private RelativeLayout startTimeLayout, endTimeLayout;
	private TextView startTime, endTime;
	private TornevelLoadingDialog mDialog;
	private DateSelection startDateSelection, endDateSelection;
	private SimpleDateFormat sdf;
	private String userName;
	public String	compNo = "",compName = "";	//搜索的公司编号
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_scene_list);
		// Missing extras leave these null, and the TextUtils.isEmpty checks below treat null as
		// empty.
		compNo = getIntent().getStringExtra("compNo");
		compName = getIntent().getStringExtra("compName");
		userName = getIntent().getStringExtra("userName");
		initView();
		initData();
	}

	protected void initView() 
	{
		title_layout = (RelativeLayout) findViewById(R.id.title_layout);
		map_view = (ImageView)findViewById(R.id.map_view);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		search = (ImageView) findViewById(R.id.search);
		add_or_edit = (ImageView) findViewById(R.id.add_or_edit);
		friends_cricle = (XListView) findViewById(R.id.friends_cricle);
	}

	protected void initData()
	{
		callBack = new MyCallBack();
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 5000);
		friends_cricle.setPullLoadEnable(true);
		friends_cricle.setXListViewListener(this);
		btn_back.setOnClickListener(this);
		add_or_edit.setOnClickListener(this);
		search.setOnClickListener(this);
		map_view.setOnClickListener(this);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Timestamp shown as the list's last refresh time when the next load ends.
		time = sDateFormat.format(new java.util.Date());
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		// Without a userName extra, the list is fetched for the logged-in user.
		if (TextUtils.isEmpty(userName)) 
		{
			userName = userGlobal.getUserName();
		}
		adapter = new WorkSceneListAdapter(this, userGlobal, userName);
		adapter.setMainView(getWindow().getDecorView());
		friends_cricle.setAdapter(adapter);
		// The footer starts removed, so onLoadMore sends nothing until refreshUI sees a full page
		// of 20 rows and adds it.
		friends_cricle.removeFooterView();
		downId = 0;
		upId = 0;
		id = 0;
		type = 1;
		RefreshDataInBackProcess();
	}

	/**
	 * 获取数据
	 */
	private void RefreshDataInBackProcess() 
	{
		// Offline, no request is sent; onLoad only stops the header or footer spinner.
		if (!NetWorkUtils.isConnect(this)) 
		{
			WinToast.toast(this, R.string.network_not);
			onLoad();
			return;
		}
		// isLoadData blocks a second load-more until refreshUI clears it; a refresh clears it first
		// and only the latest request's reply is used. Both onSuccess (through finally) and
		// onFailure call refreshUI, so the flag is always reset.
		if (!isLoadData) 
		{
			// workSceneList holds just the page being fetched. refreshUI copies it into the adapter,
			// so it is emptied here before every request.
			workSceneList.clear();
			isLoadData = true;
			callBack = new MyCallBack();
			if (type == 1) 
			{
				id = upId;
			} 
			else 
			{
				id = downId;
			}
			if (mDialog != null && !mDialog.isShowing()) 
			{
				mDialog.show();
			}
			// The date range is sent only after the search popup has been built, because the two
			// TextViews exist only from then on.
			String searchTimeStr = "";
			if(startTime != null && endTime != null)
			{
				searchTimeStr = startTime.getText().toString() + "~" +endTime.getText().toString();
			}
			// A non-empty search name replaces the compName passed in the Intent, and it stays
			// replaced for later requests.
			if(searchName != null && !TextUtils.isEmpty(searchName.getText().toString()))
			{
				compName = searchName.getText().toString();
			}
			api.getWorkSceneList2(userGlobal.getToken(), id ,pageSize, type,compNo, compName,userName,searchTimeStr, callBack);
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		if (startTimePop != null && startTimePop.isShowing()) 
		{
			startTimePop.dismiss();
		} 
		if (endTimePop != null && endTimePop.isShowing()) 
		{
			endTimePop.dismiss();
		} 
		else if (searchLayout != null && searchLayout.isShowing()) 
		{
			searchLayout.dismiss();
		} 
		else 
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// 添加工作现场返回刷新列表
		if (requestCode == 111 && resultCode == 222) 
		{
			type = 1;
			isLoadData = false;
			RefreshDataInBackProcess();
		}
	}

	// 刷新加载更多列表UI
	private void refreshUI(boolean flag) 
	{
		// This runs for every reply and every failure, so the spinners and the dialog never stay
		// on screen.
		onLoad();
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		int size = workSceneList.size();
		// A refresh with a non-zero anchor only fetches newer rows, so it leaves the footer alone;
		// first loads and load-mores decide whether more pages exist.
		if (type == 1 && id > 0) 
		{

		} 
		else 
		{
			// Example: a load-more that returns 7 rows with flag true removes the footer, and a
			// first load that returns exactly 20 adds it. When flag is false, for an error or a
			// stale parse, the footer stays as it was.
			if (size >= 0 && size < pageSize && flag
					&& friends_cricle.getFooterViewsCount() > 0) {
				friends_cricle.removeFooterView();
			} else if (size == pageSize && flag
					&& friends_cricle.getFooterViewsCount() == 0) {
				friends_cricle.setFooterView();
			}
		}
		if (size > 0) 
		{
			// Newer rows from a refresh go in front of the rows already shown; a first load or a
			// load-more appends them at the end.
			if (type == 1 && adapter.getList().size() > 0) 
			{
				adapter.getList().addAll(0, workSceneList);
			} 
			else 
			{
				adapter.addList(workSceneList);
			}
		}
		adapter.notifyDataSetChanged();
		isLoadData = false;
	}

	private void onLoad() 
	{
		friends_cricle.stopRefresh();
		friends_cricle.stopLoadMore();
		// The header shows the time of the previous load, and time then moves to now for the next
		// one.
		friends_cricle.setRefreshTime(time);
		time = sDateFormat.format(new java.util.Date());
	}

	@Override
	public void onRefresh() 
	{
		type = 1;
		// Clearing the flag lets a refresh go out even while a load-more is pending; the older
		// reply is then dropped by the loadNo check in MyCallBack.
		isLoadData = false;
		RefreshDataInBackProcess();
	}

	@Override
	public void onLoadMore() 
	{
		// While a request is pending its type stays, and no load-more is sent.
		if (isLoadData) return;
		type = 2;
		// With no footer there are no more pages known, so no request is sent.
		if (friends_cricle.getFooterViewsCount() > 0) 
		{
			RefreshDataInBackProcess();
		}
	}

	@Override
	public void onClick(View v) 
	{
		Intent i = null;
		switch (v.getId()) 
		{
		case R.id.btn_back:
			finish();
			break;
		case R.id.search:
			// The popup is built on first use; after that the button toggles it.
			if (searchLayout == null) 
			{
				showPopupWindow();
			} 
			else 
			{
				if (!searchLayout.isShowing()) 
				{
					searchLayout.showAsDropDown(title_layout);
				} 
				else 
				{
					searchLayout.dismiss();
				}
			}
			break;
		case R.id.add_or_edit:
			i = new Intent(this, TornevelAddWorkSceneActivity.class);
			i.putExtra("compNo", compNo);
			i.putExtra("compName", compName);
			// onActivityResult matches on this request code 111.
			startActivityForResult(i, 111);
			break;
		case R.id.map_view:
			i = new Intent(this, TornevelWebDetailActivity.class);
			i.putExtra(
					"url",
					"http://www.maps.example/MapSystem/MapWap/index.jsp?url=WorkScene.html");
			i.putExtra("isShowTitle", false);
			startActivity(i);
			break;
		}
	}

	/**
	 * Clears the shown rows and both anchors so the next request starts again from the first page,
	 * which is then appended to the empty adapter.
	 */
	public void refreshAllData() 
	{
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		upId = 0;
		downId = 0;
		id = 0;
		onRefresh();
	}

	/** 显示搜索 */
	private void showPopupWindow() 
	{
		View contentView = LayoutInflater.from(this).inflate(
				R.layout.popupwindow_search_layout, null);
		searchName = (EditText) contentView.findViewById(R.id.name);
		// When the list is already fixed to one company through compNo, the name filter is hidden.
		if(!TextUtils.isEmpty(compNo))
		{
			searchName.setVisibility(View.GONE);
		}
		search_btn = (TextView) contentView.findViewById(R.id.search_btn);
		startTimeLayout = (RelativeLayout) contentView.findViewById(R.id.start_time_layout);
		startTime = (TextView) contentView.findViewById(R.id.start_time);
		search_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				searchLayout.dismiss();
				// A new search throws away the shown rows and anchors so that results come only
				// from the new filter.
				adapter.getList().clear();
				adapter.notifyDataSetChanged();
				upId = 0;
				downId = 0;
				id = 0;
				onRefresh();
			}
		});
		startTimeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Each date popup is built once and reused, so the DateSelection keeps its saved
				// calendar between openings.
				if (startTimePop == null) 
				{
					startDateSelection = (DateSelection) LayoutInflater.from(TornevelWorkSceneListActivity.this).inflate(R.layout.date_selection, null);
					startDateSelection.setMainUI(TornevelWorkSceneListActivity.this);
					// A background drawable is set so outside touches and back can dismiss the
					// focusable popup.
					startTimePop = new PopupWindow(startDateSelection, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					startTimePop.setBackgroundDrawable(new BitmapDrawable());
					startTimePop.setFocusable(true);
					startTimePop.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
							// refreshTime on dismiss redraws the picker from its saved calendar,
							// for example after refresh cleared a rejected choice.
							startDateSelection.refreshTime();
						}
					});
					startTimePop.showAtLocation(title_layout, Gravity.CENTER, 0,0);
				} 
				else if (!startTimePop.isShowing()) 
				{
					startTimePop.showAtLocation(title_layout,
							Gravity.CENTER, 0, 0);
				}
			}
		});
		endTimeLayout = (RelativeLayout) contentView.findViewById(R.id.end_time_layout);
		endTime = (TextView) contentView.findViewById(R.id.end_time);
		endTimeLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				if (endTimePop == null) 
				{
					endDateSelection = (DateSelection) LayoutInflater.from(TornevelWorkSceneListActivity.this).inflate(R.layout.date_selection, null);
					endDateSelection.setMainUI(TornevelWorkSceneListActivity.this);
					endTimePop = new PopupWindow(endDateSelection, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					endTimePop.setBackgroundDrawable(new BitmapDrawable());
					endTimePop.setFocusable(true);
					endTimePop.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss() {
							endDateSelection.refreshTime();
						}
					});
					endTimePop.showAtLocation(title_layout, Gravity.CENTER, 0, 0);
				} 
				else if (!endTimePop.isShowing()) 
				{
					endTimePop.showAtLocation(title_layout,Gravity.CENTER, 0, 0);
				}
			}
		});
		searchLayout = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		searchLayout.setBackgroundDrawable(new BitmapDrawable());
		searchLayout.setFocusable(true);
		searchLayout.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		searchLayout.showAsDropDown(title_layout);
	}

	
	@Override
	public void refresh(DateSelection ds) 
	{
		// Dates are written as yyyy-MM-dd into the start and end fields, which the request joins
		// with "~".
		if (sdf == null) 
		{
			sdf = new SimpleDateFormat("yyyy-MM-dd");
		}
		// A chosen start later than an already chosen end is rejected: the selection is cleared, a
		// toast is shown and the start field keeps its old text.
		if (ds == startDateSelection) 
		{
			startTimePop.dismiss();
			if (startDateSelection.getSaveCalendar() != null) 
			{
				if (endDateSelection != null
						&& endDateSelection.getSaveCalendar() != null
						&& endDateSelection.getSaveCalendar().before(
								startDateSelection.getSaveCalendar())) 
				{
					WinToast.toast(this,
							R.string.activity_workscene_list_1);
					startDateSelection.setSaveCalendar(null);
					startDateSelection.refreshTime();
				} 
				else 
				{
					startTime.setText(sdf.format(startDateSelection.getSaveCalendar().getTime()));
				}
			}
		}
		else if (ds == endDateSelection) 
		{
			// In the same way, an end chosen before the start is cleared and the end field is left
			// unchanged.
			endTimePop.dismiss();
			if (endDateSelection.getSaveCalendar() != null) 
			{
				if (startDateSelection != null
						&& startDateSelection.getSaveCalendar() != null
						&& endDateSelection.getSaveCalendar().before(
								startDateSelection.getSaveCalendar())) 
				{
					WinToast.toast(this,
							R.string.activity_workscene_list_1);
					endDateSelection.setSaveCalendar(null);
					endDateSelection.refreshTime();
				} 
				else 
				{
					endTime.setText(sdf.format(endDateSelection.getSaveCalendar().getTime()));
				}
			}
		}
	
	}
	
	
	/**
	 * Handles one list request; a new instance is created for each request so that replies can be
	 * matched to it.
	 */
	class MyCallBack extends RequestCallBack<Object> 
	{
		/**
		 * Each new callback takes the next number and also becomes the latest one, so only the
		 * most recently created callback can pass the checks below.
		 */
		private final int no = ++loadNo;

		@Override
		public void onSuccess(ResponseInfo<Object> responseInfo) 
		{
			// A stale reply returns here without calling refreshUI, leaving the UI to the newer
			// request.
			if (no != loadNo) return;
			// Tells refreshUI whether the reply was understood well enough to change the footer.
			boolean flag = false;
			try 
			{
				JSONObject jsonObject = new JSONObject(responseInfo.result.toString());
				String code = jsonObject.getString("statusCode");
				// Status "0" carries the rows as a JSON array in result; any other value for
				// result leaves the page empty and flag false.
				if (code.equals("0")) 
				{
					String result = jsonObject.getString("result");
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonElement el = parser.parse(result);
					if (el.isJsonArray())
					{
						JsonArray jsonArray = el.getAsJsonArray();
						WorkScene item;
						// If one element fails to parse, rows added before it stay in workSceneList
						// but flag stays false.
						try 
						{
							for (JsonElement e : jsonArray) 
							{
								item = gson.fromJson(e, WorkScene.class);
								workSceneList.add(item);
								// Tracks the id range for the paging anchors. Example: ids 40, 38
								// and 35 on the first page give upId 40 and downId 35, so the next
								// refresh asks above 40 and the next load-more below 35.
								if (upId == 0) 
								{
									upId = item.getId();
								} 
								else 
								{
									if (upId < item.getId()) 
									{
										upId = item.getId();
									}
								}
								if (downId == 0) 
								{
									downId = item.getId();
								} 
								else 
								{
									if (downId > item.getId()) 
									{
										downId = item.getId();
									}
								}
							}
							flag = true;
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
					}
				} 
				else if (code.equals("1")) 
				{
					WinToast.toast(TornevelWorkSceneListActivity.this, R.string.have_no_data);
					flag = true;
				}
				else if (code.equals("500"))
				{
					WinToast.toast(TornevelWorkSceneListActivity.this, R.string.system_error);
				} 
				else if (code.equals("3")) 
				{
					WinToast.toast(TornevelWorkSceneListActivity.this, R.string.token_error);
				}
			} 
			catch (JSONException e) 
			{
				WinToast.toast(TornevelWorkSceneListActivity.this, R.string.data_parser_error);
				e.printStackTrace();
			}
			finally
			{
				// Runs even after a parse error, so the dialog is dismissed and isLoadData is
				// cleared.
				refreshUI(flag);
			}
		}
		
		@Override
		public void onFailure(HttpException error, String msg) 
		{
			if (no != loadNo) return;
			// Network or server failure: flag false keeps the footer as it is, so the user can
			// retry the load-more.
			WinToast.toast(TornevelWorkSceneListActivity.this, R.string.server_error);
			refreshUI(false);
		}
	}

	
}
