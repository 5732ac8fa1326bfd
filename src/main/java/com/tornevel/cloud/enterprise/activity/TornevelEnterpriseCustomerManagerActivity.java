/*
 * Shows a searchable, paged customer list and returns the tapped customer to its caller as result
 * 444 with the Customer in "data". Pages of 20 are requested with minid, the smallest id received
 * so far, as a cursor. Each reply is parsed into dataList, which refreshUI appends to the adapter.
 * A refresh or search resets the cursor and the adapter. The footer view doubles as the "more
 * pages exist" marker: onLoadMore only fires a request while it is present. Replies to superseded
 * requests are dropped by comparing against loadNo.
 */
package com.tornevel.cloud.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.adapter.TornevelCustomerManagerAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.Customer;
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

public class TornevelEnterpriseCustomerManagerActivity extends TornevelBaseActivity implements View.OnClickListener,XListView.IXListViewListener{
	private XListView listview;
	private ImageView add_or_edit;
	private TornevelCustomerManagerAdapter adapter;
	/**
	 * Formats the "last refreshed" text; onLoad shows the previous stamp, then records the current
	 * time for next time.
	 */
	private SimpleDateFormat sDateFormat;
	private String time;
	private EditText editText2;
	private Button search_btn;
	private TextView title_name;
	private ArrayList<Customer> dataList = new ArrayList<Customer>();
	/**
	 * True while a request is out; checked before any new load starts.
	 */
	private boolean isLoadData = false;
	/** Counts the requests sent; a reply whose number is no longer the latest is dropped. */
	private int loadNo;
	private User userGlobal;
	private RegulatoryApi api;
	private static final int pageSize = 20;
	/**
	 * 0 means "first page". After that it is the lowest customer id received, sent so the server
	 * returns the next page.
	 */
	private int minid = 0;
	private TornevelLoadingDialog mDialog;
	private int orderType = 1 ;
	
	private ImageView btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_customer_manager);
		// 1 chooses one title and requests customer type 2; any other value chooses the other
		// title and type 1.
		orderType = getIntent().getIntExtra("orderType", 1);
		initView();
		initData();
	}

	private void initView() {
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		add_or_edit = (ImageView) this.findViewById(R.id.add_or_edit);
		btn_back = (ImageView) this.findViewById(R.id.btn_back);
		listview = (XListView) this.findViewById(R.id.order_list);
		editText2 = (EditText) this.findViewById(R.id.editText2);
		search_btn = (Button) this.findViewById(R.id.search_btn);
		title_name = (TextView) this.findViewById(R.id.title_name);
	}

	private void initData() {
		if(orderType == 1 ){
			title_name.setText(R.string.activity_enterprise_customer_manager_2);
		}else{
			title_name.setText(R.string.activity_enterprise_customer_manager_3);
		}
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new Date());
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		adapter = new TornevelCustomerManagerAdapter(this);

		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this,30*1000);

		add_or_edit.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		
		listview.setAdapter(adapter);
		// The footer starts removed; refreshUI adds it only after a full page arrives.
		listview.removeFooterView();
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is offset by the list header
				Customer customer = adapter.getList().get(position-1);
				Intent intent = new Intent();
				intent.putExtra("data", customer);
				// 444 is the result code the order screen checks before reading the customer.
				setResult(444,intent);
				finish();
			}
		});
		RefreshDataInBackProcess();
	}
	
	private void RefreshDataInBackProcess(){
		// isLoadData stops overlapping loads; refreshUI clears it on every outcome, and a
		// refresh clears it so that its request goes out even while a load-more is in flight.
		if(!isLoadData){
			isLoadData = true;
			// Example: a refresh during a pending load-more moves loadNo from 3 to 4, so the late
			// reply to request 3 is ignored.
			final int no = ++loadNo;
			// dataList holds only the page in flight, because the adapter keeps the accumulated
			// rows.
			dataList.clear();
			if(mDialog != null&&!mDialog.isShowing()){
				mDialog.show();
			}
			int type = 1;
			if(orderType == 1){
				type = 2;
			}
			api.GetCustomerList(userGlobal.getToken(), type, editText2.getText().toString(), minid, pageSize, new RequestCallBack<Object>() {

				@Override
				public void onSuccess(ResponseInfo<Object> responseInfo) {
					if (no != loadNo) return;
					boolean flag = false;
					try {
						JSONObject obj = new JSONObject(responseInfo.result.toString());
						String error = obj.getString("Error");
						if(!TextUtils.isEmpty(error)){
							flag = false;
							WinToast.toast(TornevelEnterpriseCustomerManagerActivity.this, error);
						}else{
							String data = obj.getString("Data");
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonElement el = parser.parse(data);
							if(el.isJsonArray()){
								JsonArray jsonArray = el.getAsJsonArray();
								try{
									for(JsonElement e : jsonArray){
										Customer item = gson.fromJson(e, Customer.class);
										// Example: a page with ids 50 down to 31 leaves minid at
										// 31, and the next load-more sends 31.
										if(minid ==0){
											minid = item.getId();
										}else if(minid > item.getId()){
											minid = item.getId();
										}
										dataList.add(item);
									}
									flag = true;
								}catch(Exception e){
									e.printStackTrace();
									flag = false;
								}
							}
						}
					}catch(JSONException e){
						e.printStackTrace();
					}finally{
						// Always runs, so the guard and the dialog are reset even when parsing
						// throws.
						refreshUI(flag);
					}
				}

				@Override
				public void onFailure(HttpException error, String errorMsg) {
					if (no != loadNo) return;
					refreshUI(false);
				}
			});
		}
	}

	private void refreshUI(boolean flag) {
		onLoad();
		if(mDialog != null){
			mDialog.dismiss();
		}
		if(flag){
			// Fewer than 20 rows means the last page, so the footer goes and load-more stops.
			// Exactly 20 shows it. For example, 20 rows add the footer and a following 7 remove
			// it.
			if(dataList.size()<pageSize && listview.getFooterViewsCount()>0){
				listview.removeFooterView();
			}else if(dataList.size() == pageSize && listview.getFooterViewsCount()==0 ){
				listview.setFooterView();
			}
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}
		// Cleared last, after the UI update, so the next load can start.
		isLoadData = false;
	}
	
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}

	/* (non-Javadoc)
	 * @see com.tornevel.cloud.model.XListView.IXListViewListener#onRefresh()
	 */
	@Override
	public void onRefresh() {
		// The cursor and adapter reset together; otherwise a search would page on from the old
		// results.
		minid = 0 ;
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		isLoadData = false;
		RefreshDataInBackProcess();
	}

	/* (non-Javadoc)
	 * @see com.tornevel.cloud.model.XListView.IXListViewListener#onLoadMore()
	 */
	@Override
	public void onLoadMore() {
		// Without the footer there is no further page to fetch.
		if(listview.getFooterViewsCount()>0){
			RefreshDataInBackProcess();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		case 111:
			if(resultCode == 222 ){
				// A returned 222 reloads the list from the first page.
				onRefresh();
			}
			break;
		}
	}
	/** 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back:
				finish();
				break;
			case R.id.search_btn:
				onRefresh();
				break;
			case R.id.add_or_edit:
				// Adding a customer happens in a web page, started without waiting for a result.
				Intent intent = new Intent(this,TornevelWebDetailActivity.class);
				String url = "http://www.mapcloud.example/MapSystem/MapWap/index.jsp?url=DisableAddSupplier.html";
				intent.putExtra("url", url);
				intent.putExtra("isShowTitle", false);
				startActivity(intent);
				break;
		}
	}
}
