/*
 * Shows the current user's orders as a paged, pull-to-refresh list that switches between sale and
 * purchase bills and can be filtered by the search text. Every load goes through
 * RefreshDataInBackProcess, which sends the token, bill type, search text, yearmonth, protype, the
 * minid cursor and the page size to the API. Its callback parses the reply into ordersList and
 * hands off to refreshUI, which appends that page to the adapter and shows or hides the load-more
 * footer. A search, a tab switch or a result from the add screen all go through onRefresh, which
 * resets the cursor and clears the adapter before loading again.
 */
package com.tornevel.cloud.enterprise.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.tornevel.cloud.adapter.TornevelOrderListAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.TornevelOrders;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.model.XListView.IXListViewListener;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 企业订单管理界面
 */
public class TornevelEnterpriseOrderManagerActivity extends TornevelBaseActivity implements OnClickListener, IXListViewListener {
	private ImageView btn_back;
	private ImageView add_or_edit;
	private XListView order_listview;
	/**
	 * Holds only the page from the latest reply; it is cleared before each request and its rows
	 * are appended to the adapter, so the adapter holds every loaded page.
	 */
	private ArrayList<TornevelOrders> ordersList = new ArrayList<TornevelOrders>();
	private TornevelLoadingDialog mDialog;
	private RegulatoryApi api;
	private TornevelOrderListAdapter adapter;
	private boolean isLoadData = false;
	/** Counts the requests sent; a reply whose number is no longer the latest is dropped. */
	private int loadNo;
	private User userGlobal;
	private EditText editText2;
	private Button search_btn;
	public int billtype = 1;//1销售,2采购
	private SimpleDateFormat sDateFormat; 
	/**
	 * Time of the previous load, shown as the list's refresh time and replaced in onLoad after
	 * use.
	 */
	private String time; 
	/**
	 * Paging cursor: 0 means start from the top, otherwise it is the smallest order id received so
	 * far, sent so the next page continues from it.
	 */
	private int minid = 0;
	private TextView sell_title;
	private TextView buy_title;
	private String yearmonth = "";
	private int protype = 1;
	/**
	 * Rows per page; a reply of exactly this many rows is taken to mean more may follow.
	 */
	private static final int pagesize = 20;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_order_manager);
		initView();
		initData();
	}

	private void initView() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		add_or_edit = (ImageView) findViewById(R.id.add_or_edit);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		order_listview = (XListView) findViewById(R.id.order_list);
		editText2 = (EditText) findViewById(R.id.editText2);
		search_btn = (Button) findViewById(R.id.search_btn);
		
		sell_title = (TextView) findViewById(R.id.sell_title);
		buy_title = (TextView) findViewById(R.id.buy_title);
	}

	private void initData() {
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		// Only users of type "0" keep the add button; any other type, including null, hides it.
		if (!"0".equals(userGlobal.getUserType())) {
			add_or_edit.setVisibility(View.GONE);
		}
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new java.util.Date()); 
		order_listview.setPullLoadEnable(true);
		order_listview.setXListViewListener(this);
		adapter = new TornevelOrderListAdapter(this);
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(TornevelEnterpriseOrderManagerActivity.this,30000);
		add_or_edit.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		sell_title.setOnClickListener(this);
		buy_title.setOnClickListener(this);
		order_listview.setAdapter(adapter);
		// The footer starts removed; refreshUI adds it only after a full page arrives, and
		// onLoadMore loads nothing while it is absent.
		order_listview.removeFooterView();
		order_listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions run one past adapter indexes, so position 1 opens the first
				// order; the detail screen gets bill type, protype, the order id and its state.
				TornevelOrders orders = adapter.getList().get(position - 1);
				Intent intent = new Intent(TornevelEnterpriseOrderManagerActivity.this,TornevelEnterpriseAddOrderActivity2.class);
				intent.putExtra("billtype", billtype);
				intent.putExtra("protype", protype);
				intent.putExtra("id", orders.getId());
				intent.putExtra("state", orders.getState());
				startActivity(intent);
			}
		});
		RefreshDataInBackProcess();
	}

	/**
	 * The isLoadData guard drops a load-more while a request is running; a refresh clears it, and
	 * a reply whose number is no longer loadNo is dropped.
	 */
	private void RefreshDataInBackProcess() {
		if (isLoadData == false) {
			final int no = ++loadNo;
			ordersList.clear();
			isLoadData = true;
			if(mDialog != null && !mDialog.isShowing()){
				mDialog.show();
			}
			api.GetOrderList(userGlobal.getToken(), billtype, editText2.getText().toString(), yearmonth, protype, minid, pagesize, new RequestCallBack<Object>() {

				@Override
				public void onSuccess(ResponseInfo<Object> responseInfo) {
					if (no != loadNo) return;
					boolean result = false;
					try {
						JSONObject obj = new JSONObject(responseInfo.result.toString());
						String error = obj.getString("Error");
						// An empty Error field marks success; a missing Error or Data key throws
						// JSONException and ends in a failed refresh.
						if (TextUtils.isEmpty(error)) {
							String data = obj.getString("Data");
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonElement el = parser.parse(data);
							// Data that is not an array leaves result false, so nothing is added
							// to the adapter.
							if (el.isJsonArray()) {        //[{},{}]
								JsonArray jsonArray = el.getAsJsonArray();
								Iterator<JsonElement> it = jsonArray.iterator();
								try {
									while (it.hasNext()) {
										JsonElement e = it.next();
										TornevelOrders orders = gson.fromJson(e, TornevelOrders.class);
										// minid ends as the lowest id seen, whatever the row
										// order: ids 58, 57, 41 leave it at 41, and a next page of
										// 40 down to 21 moves it to 21.
										if (minid == 0) {
											minid = orders.getId();
										}else{
											if (minid>orders.getId()) {
												minid = orders.getId();
											}
										}
										ordersList.add(orders);
									}
									result = true;
								} catch (Exception e) {
									e.printStackTrace();
									result = false;
								}
							}
						}else {
							WinToast.toast(TornevelEnterpriseOrderManagerActivity.this, error);
							result = false;
						}
					} catch (JSONException e) {
						result = false;
						e.printStackTrace();
					}finally{
						// Running refreshUI in finally clears isLoadData and dismisses the dialog
						// on every handled outcome, so later loads are not blocked.
						refreshUI(result);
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
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (flag) {
			// With 20 rows per page, a reply of 7 rows removes the footer so pull-up stops
			// loading, while a reply of 20 adds it so the next pull-up requests the rows after
			// minid.
			if(ordersList.size() < pagesize && order_listview.getFooterViewsCount()>0){
				order_listview.removeFooterView();
			}else if(ordersList.size() == pagesize && order_listview.getFooterViewsCount()==0){
				order_listview.setFooterView();
			}
			// Appends to what the adapter already holds; onRefresh empties the adapter first, so a
			// refresh shows only new pages.
			adapter.addList(ordersList);
		}
		adapter.notifyDataSetChanged();
		isLoadData = false;
	}
	
	private void onLoad() {
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		// The label gets the previous load's time before time is updated, e.g. a load at 10:05
		// after one at 10:00 shows 10:00.
		order_listview.setRefreshTime(time);
		time = sDateFormat.format(new java.util.Date());  
	}
	
	@Override
	public void onRefresh() {
		if(order_listview.getFooterViewsCount()>0){
			order_listview.removeFooterView();
		}
		// Resetting minid and clearing isLoadData make the next request start from the first page
		// even if one is still in flight; the older reply is then dropped by the loadNo check.
		minid = 0;
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		isLoadData = false;
		RefreshDataInBackProcess();
	}

	@Override
	public void onLoadMore() {
		// Load-more runs only while the footer is present, that is after a full page.
		if(order_listview.getFooterViewsCount()>0){
			RefreshDataInBackProcess();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 111 is the request code used when opening the add screen; result code 222 from it
		// reloads the list.
		case 111:
			if (resultCode == 222) {
				onRefresh();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.search_btn:
			// Search restarts paging so the text in editText2 filters from the first page on.
			onRefresh();
			break;
		case R.id.add_or_edit:
			{
				Intent intent = new Intent(TornevelEnterpriseOrderManagerActivity.this,TornevelEnterpriseAddOrderActivity2.class);
				intent.putExtra("billtype", billtype);
				startActivityForResult(intent, 111);
			}
			break;
		case R.id.sell_title:
			// Acts only when the other tab is active; after the colors swap, onRefresh reloads
			// from the first page for the new bill type.
			if (billtype == 2) {
				if(order_listview.getFooterViewsCount()>0){
					order_listview.removeFooterView();
				}
				billtype = 1;
				sell_title.setBackgroundResource(R.drawable.left_press);
				buy_title.setBackgroundResource(R.drawable.right_noraml);
				sell_title.setTextColor(Color.WHITE);
				buy_title.setTextColor(Color.BLACK);
				onRefresh();
			}
			break;
		case R.id.buy_title:
			if (billtype == 1) {
				if(order_listview.getFooterViewsCount()>0){
					order_listview.removeFooterView();
				}
				billtype = 2;
				sell_title.setBackgroundResource(R.drawable.left_normal);
				buy_title.setBackgroundResource(R.drawable.right_press);
				sell_title.setTextColor(Color.BLACK);
				buy_title.setTextColor(Color.WHITE);
				onRefresh();
			}
			break;
		default:
			break;
		}
	}
}
