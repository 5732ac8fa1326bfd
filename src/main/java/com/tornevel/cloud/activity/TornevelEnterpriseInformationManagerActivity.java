/*
 * Runs a paged enterprise list whose request depends on the type extra, and either opens a detail
 * screen or returns the tapped row. initData binds the list and sends the first request. onRefresh
 * resets pageNo and the adapter before requesting, and onLoadMore asks for the next page only
 * while a footer is shown. Each request gets a new MyCallBack numbered from loadNo. Only the
 * newest one reaches refreshUI, which hands enterpriseList to the adapter, decides whether the
 * footer stays and clears isLoadData.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.EnterpriseInformationManagerAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.Enterprise;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists enterprises for one of three intent "type" modes. 1 lists the user's own enterprises, 2
 * lists nearby ones from the coordinates and distance extras, and 3 lists followed ones. Results
 * are paged 20 at a time into an XListView. Tapping a row returns that enterprise with result code
 * 222, or opens its detail when the list was not started for a result.
 */
public class TornevelEnterpriseInformationManagerActivity extends
		TornevelBaseActivity implements View.OnClickListener,
		XListView.IXListViewListener {
	
	private RelativeLayout search;
	private EditText editText2;
	private Button search_btn;
	private XListView enterprise_information_list;
	private ImageView btn_back;
	private TextView title_name;
	
	private EnterpriseInformationManagerAdapter adapter;
	/**
	 * Buffer for the page being fetched: cleared before each request, filled by the callback, then
	 * passed to adapter.addList.
	 */
	private ArrayList<Enterprise> enterpriseList = new ArrayList<Enterprise>();
	private RegulatoryApi api;
	/**
	 * Replaced before every request so each request carries a fresh sequence number.
	 */
	private MyCallBack callBack;
	private TornevelLoadingDialog mDialog;

	private SimpleDateFormat sDateFormat;
	/**
	 * Time of the previous load; onLoad shows it as the refresh time and then advances it to now.
	 */
	private String time;
	private User userGlobal;
	
	private double longitude;
	private double latitude;
	/**
	 * Set only for type 2 and sent with the coordinates. Like them, it is 0 when the extra is
	 * missing.
	 */
	private long distance;
	private static final int pageSize = 20;
	/**
	 * 1-based page for the next request. It advances only after a page parses, so a failed load
	 * retries the same page.
	 */
	private int pageNo = 1;
	private int type = 1;
	private String from;
	private boolean isLoadData=false;
	private int loadNo;// 最新请求的序号，旧请求的回复不再处理

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_information_manager);
		initView();
		initData();
	}

	protected void initView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		btn_back = (ImageView) findViewById(R.id.btn_back);
		title_name = (TextView) findViewById(R.id.title_name);
		editText2 = (EditText) findViewById(R.id.editText2);
		search_btn = (Button) findViewById(R.id.search_btn);
		search = (RelativeLayout) findViewById(R.id.search);
		enterprise_information_list = (XListView) findViewById(R.id.enterprise_information_list);
	}

	protected void initData() {
		mDialog = new TornevelLoadingDialog(this);
		// type defaults to 1 when the extra is absent. Any value other than 1, 2 or 3 keeps the
		// layout's title and never sends a request.
		type = getIntent().getIntExtra("type", 1);
		from = getIntent().getStringExtra("from");
		if (type == 1) {
			title_name.setText("\u6211\u8d1f\u8d23\u7684\u4f01\u4e1a");
		} else if (type == 2) {
			title_name.setText("\u6211\u9644\u8fd1\u7684\u4f01\u4e1a");
			search.setVisibility(View.GONE);
			longitude = getIntent().getDoubleExtra("longitude", 0);
			latitude = getIntent().getDoubleExtra("latitude", 0);
			distance = getIntent().getLongExtra("distance", 0);
		} else if (type == 3) {
			title_name.setText("\u6211\u5173\u6ce8\u7684\u4f01\u4e1a");
		}
		// This screen uses its own RegulatoryApi instance rather than the one held by
		// RegulatoryContext.
		api = new RegulatoryApi(this, 5000);
		callBack = new MyCallBack();
		btn_back.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		enterprise_information_list.setPullLoadEnable(true);
		enterprise_information_list.setXListViewListener(this);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new Date());
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		adapter = new EnterpriseInformationManagerAdapter(this);
		pageNo = 1;
		enterprise_information_list.setAdapter(adapter);
		// The footer starts hidden; refreshUI adds it back only when a full page arrives.
		enterprise_information_list.removeFooterView();
		RefreshDataInBackProcess();
		
		enterprise_information_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
							// position is offset by the list header
							Enterprise enterprise = adapter.getList().get(position - 1);
							// getCallingActivity is null when the list was opened with plain
							// startActivity, as the menu screen does.
							if (getCallingActivity() == null) {
								startActivity(new Intent(TornevelEnterpriseInformationManagerActivity.this, TornevelEnterpriseDetailActivity.class).putExtra("id", enterprise.getCompNo()));
								return;
							}
							Intent intent = new Intent();
							// The caller receives the whole Enterprise under "data", not just its
							// id.
							intent.putExtra("data", enterprise);
							setResult(222,intent);
							finish();
					}
				});
	}
	
	private void RefreshDataInBackProcess() {
		// isLoadData drops a load-more while another request is in flight; a refresh clears it
		// first. An unknown type sets no flag and sends nothing, but the dialog is still shown
		// until refreshUI dismisses it.
		if(!isLoadData){
			enterpriseList.clear();
			callBack = new MyCallBack();
			if (mDialog != null && !mDialog.isShowing()) {
				mDialog.show();
			}
			if (type == 1) {
				isLoadData=true;
				// Types 1 and 3 send the search box text as a filter. Type 2 hides that box and
				// sends the coordinates and distance instead.
				api.entityList(userGlobal.getToken(), editText2.getText().toString(),
						pageNo, pageSize, callBack);
			} else if (type == 2) {
				isLoadData=true;
				api.nearEntityList(userGlobal.getToken(), pageNo, pageSize, longitude,
						latitude, distance, callBack);
			} else if (type == 3) {
				isLoadData=true;
				api.guanzhuEntityList(userGlobal.getToken(), editText2.getText().toString(), pageNo, pageSize, callBack);
			}
		}
	}
	
	/**
	 * no is taken from ++loadNo when the instance is created. A callback made for an older request
	 * then finds no != loadNo, drops its reply and skips refreshUI. For example, a refresh during
	 * a load-more creates callback 3, and a late reply to callback 2 is ignored.
	 */
	class MyCallBack extends RequestCallBack<Object> {
		private final int no = ++loadNo;

		public void onFailure(HttpException error, String msg) {
			if (no != loadNo) return;
			refreshUI(false);
		}

		public void onSuccess(ResponseInfo<Object> responseInfo) {
			if (no != loadNo) return;
			boolean flag = false;
			try {
				JSONObject jso = new JSONObject(responseInfo.result.toString());
				String statusCode=jso.getString("statusCode");
				if(statusCode.equals("0")){
					String result=jso.getString("result");
					Gson gson = new Gson();
					JsonParser parser = new JsonParser();
					JsonElement el = parser.parse(result);  
					// Only a JSON-array result fills the list and advances pageNo. Any other shape
					// leaves flag false.
					if(el.isJsonArray()){  
				        JsonArray jsonArray = el.getAsJsonArray();  
				        try {
					        for (JsonElement e : jsonArray) {
					        	Enterprise item = gson.fromJson(e, Enterprise.class);
					        	enterpriseList.add(item);
							}
							flag = true;
							// If an element fails to parse partway, items already added stay in
							// the buffer but flag stays false, so refreshUI does not pass them on.
							pageNo++;
						} catch (Exception e) {
							e.printStackTrace();
						}  
				    }  
				}else if(statusCode.equals("1")){
					WinToast.toast(TornevelEnterpriseInformationManagerActivity.this, R.string.have_no_data);
				}else if(statusCode.equals("500")){
					WinToast.toast(TornevelEnterpriseInformationManagerActivity.this, R.string.system_error);
				}else if(statusCode.equals("3")){
					WinToast.toast(TornevelEnterpriseInformationManagerActivity.this, R.string.token_error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}finally{
				// Every reply from the current request, including unknown status codes, reaches
				// refreshUI here, which dismisses the dialog and clears isLoadData.
				refreshUI(flag);
			}
		}
	}
	
	/**
	 * With pageSize 20, a full page of 20 adds the footer if it is missing so load-more can
	 * continue. A shorter page, for example 7 items, removes it and ends paging. On failure, only
	 * a first page drops the footer; a later page keeps it so load-more can retry.
	 */
	private void refreshUI(boolean flag){
		onLoad();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (flag) {
			if(enterpriseList.size() < pageSize && enterprise_information_list.getFooterViewsCount() > 0){
				enterprise_information_list.removeFooterView();
			}else if(enterpriseList.size() == pageSize && enterprise_information_list.getFooterViewsCount() == 0){
				enterprise_information_list.setFooterView();
			}else if(enterpriseList.size() == 0 && enterprise_information_list.getFooterViewsCount() > 0){
				enterprise_information_list.removeFooterView();
			}
			adapter.addList(enterpriseList);
			adapter.notifyDataSetChanged();
		} else {
			if(pageNo==1){
				enterprise_information_list.removeFooterView();
			}
		}
		isLoadData=false;
	}
	
	private void onLoad() {
		enterprise_information_list.stopRefresh();
		enterprise_information_list.stopLoadMore();
		// Shows the previous load's time, then records now for the next label.
		enterprise_information_list.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}
	
	/**
	 * Clearing isLoadData lets a refresh start even while a load-more is pending; the loadNo check
	 * then drops that older reply.
	 */
	public void onRefresh() {
		pageNo = 1;
		isLoadData = false;
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		RefreshDataInBackProcess();
	}
	
	public void onLoadMore() {
		// No footer means the last page was short or the first page failed, so no further page is
		// requested.
		if(enterprise_information_list.getFooterViewsCount() > 0){
			RefreshDataInBackProcess();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.search_btn:
			onRefresh();
			break;
		}
	}

}
