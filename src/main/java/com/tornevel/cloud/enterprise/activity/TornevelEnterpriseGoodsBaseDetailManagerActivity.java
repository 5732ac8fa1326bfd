/*
 * Shows a list of enterprise goods in one of two modes, set by the "sourceType" intent extra:
 * audited goods, fetched by a smallest-id cursor, or unaudited goods, fetched by page number.
 * onCreate finds the views, and initData wires the listeners and starts the first load.
 * RefreshDataInBackProcess sends the request and parses the JSON reply into dataList, then hands
 * off to refreshUI or refreshUI2, which append the rows to the adapter and show or hide the
 * load-more footer. isLoadData holds back new requests while one runs, and loadNo lets only the
 * newest reply through. Tapping a row returns it to the caller with result code 222.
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
import com.tornevel.cloud.adapter.TornevelGoodsBaseDetailManagerAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.GoodsDetail;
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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 企业商品信息维护
 */
public class TornevelEnterpriseGoodsBaseDetailManagerActivity extends TornevelBaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	/** 列表视图 */
	private XListView listview;
	/**
	 * Holds every row loaded so far across pages; each new page is appended to it through addList.
	 */
	private TornevelGoodsBaseDetailManagerAdapter adapter;
	private SimpleDateFormat sDateFormat;
	/**
	 * Label shown as the last refresh time: onLoad shows the stored value first, then stamps the
	 * current time for the next refresh.
	 */
	private String time;
	/** 当前用户 */
	private User userGlobal;
	/** 每页显示的条数 */
	private static final int pageSize = 20;
	private RegulatoryApi api;
	/**
	 * Holds only the page being parsed and is cleared at the start of each request, so the size
	 * checks in refreshUI and refreshUI2 see just the newest page.
	 */
	private ArrayList<GoodsDetail> dataList = new ArrayList<GoodsDetail>();
	private TornevelLoadingDialog mDialog;
	/** 是否正在加载数据 */
	private boolean isLoadData = false;
	/** Counts the requests sent; a reply whose number is no longer the latest is dropped. */
	private int loadNo;
	/**商品名称关键字搜索*/
	private EditText editText2;
	private Button search_btn;
	/**
	 * Audited-mode cursor sent as the request's minid: the smallest goods id seen so far, with 0
	 * meaning start from the top.
	 */
	private int minid = 0;
	private ImageView btn_back,add_or_edit;
	private TextView title_name;
	/** 数据来源  1.已审核商品列表  其他.未审核商品列表*/
	private int sourceType = 1;
	
	/**
	 * Always 1 here; it is passed to GetAuditedGoodsList and nothing in this class changes it.
	 */
	private int type = 1;
	
	/**
	 * Unaudited-mode page number: it starts at 1, goes up after each fully parsed page and is
	 * reset to 1 by onRefresh.
	 */
	private int pageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_enterprise_goods_base_detail_manager);
		// With no extra the value is 1, so the screen opens in audited mode.
		sourceType = getIntent().getIntExtra("sourceType", 1);
		initView();
		initData();
	}
	private void initView() {
		// 默认隐藏软键盘
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		add_or_edit = (ImageView) findViewById(R.id.add_or_edit);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		listview = (XListView) findViewById(R.id.order_list);
		editText2 = (EditText) findViewById(R.id.editText2);
		search_btn = (Button) findViewById(R.id.search_btn);
		title_name = (TextView) findViewById(R.id.title_name);
		
	}

	private void initData() {
		if(sourceType == 1){
			title_name.setText(R.string.activity_enterprise_goods_base_detail_manager_1);
			// In audited mode the add button is hidden, so only unaudited mode can open the add
			// screen.
			add_or_edit.setVisibility(View.GONE);
		}else{
			title_name.setText(R.string.activity_enterprise_goods_base_detail_manager_2);
		}
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new Date());

		// 支持上拉加载更多
		listview.setPullLoadEnable(true);
		// 设置用户刷新事件响应监听的事件
		listview.setXListViewListener(this);
		adapter = new TornevelGoodsBaseDetailManagerAdapter(this);
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 30 * 1000);
		// 设置监听
		add_or_edit.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		// 为XListView设置adapter,绑定并显示内容
		listview.setAdapter(adapter);
		// The footer starts hidden and onLoadMore does nothing without it, so loading more only
		// becomes possible once a full page adds the footer.
		listview.removeFooterView();
		// 添加事件监听
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 此处position 需要减1，因为Xlistview的position是从1开始的
				GoodsDetail data = adapter.getList().get(position - 1);
				Intent intent = new Intent();
				intent.putExtra("data", data);
				// Hands the tapped GoodsDetail back under the key "data" with result code 222,
				// then closes the screen.
				setResult(222,intent);
				finish();
			}
		});
		RefreshDataInBackProcess();
	}

	/**
	 * 获取列表
	 */
	private void RefreshDataInBackProcess() {
		if (!isLoadData) {
			isLoadData = true;
			// Each request captures its own number; a later onRefresh raises loadNo, so this
			// request's callbacks then return early.
			final int no = ++loadNo;
			// Clearing here means a failed or dropped request leaves nothing behind in dataList.
			dataList.clear();
			if (mDialog != null && (!mDialog.isShowing())) {
				mDialog.show();
			}
			if(sourceType == 1){
				api.GetAuditedGoodsList(userGlobal.getToken(), type, editText2
						.getText().toString(), minid, TornevelEnterpriseGoodsBaseDetailManagerActivity.pageSize,
						new RequestCallBack<Object>() {
							@Override
							public void onSuccess(ResponseInfo<Object> result) {
								// A stale reply returns at once, touching neither the dialog nor
								// isLoadData, because the newer request owns both.
								if (no != loadNo) return;
								boolean isOK = false;
								try {
									JSONObject obj = new JSONObject(result.result
											.toString());
									// If the reply has no "Error" key, getString throws and the
									// catch below leaves isOK false; the finally block still runs.
									String Error = obj.getString("Error");
									if (TextUtils.isEmpty(Error)) {
										String Data = obj.getString("Data");
										Gson gson = new Gson();
										JsonParser parser = new JsonParser();
										JsonElement el = parser.parse(Data); 
										// When Data is not an array, isOK stays false and nothing
										// is added.
										if (el.isJsonArray()) { 
											JsonArray jsonArray = el.getAsJsonArray(); 
											Iterator<JsonElement> iterator = jsonArray.iterator();
											int lastMinid = minid;
											try {
												while (iterator.hasNext()) {
													JsonElement e = iterator.next();
													GoodsDetail tmp = gson.fromJson(e,
															GoodsDetail.class); 
													// A missing or non-numeric id throws here; the inner
													// catch then drops the whole page as failed, even
													// though the rows read before it are already in
													// dataList, and the cursor stays where it was.
													int _id = Integer.valueOf(tmp.getId());
													// Keeps the smallest id of the page. For example,
													// ids 57, 55 and 60 with minid 0 set minid to 57,
													// then 55, and it stays 55, so the next page is
													// asked for from 55.
													if (minid == 0) {
														minid = _id;
													}else {
														if (minid > _id) {
															minid = _id;
														}
													}
													dataList.add(tmp);
												}
												isOK = true;
											} catch (Exception e) {
												e.printStackTrace();
												// Puts the cursor back so that retrying this page
												// sends the same minid as before.
												minid = lastMinid;
												isOK = false;
											}
										}

									} else {
										WinToast.toast(TornevelEnterpriseGoodsBaseDetailManagerActivity.this,
												Error);
									}
								} catch (JSONException e1) {
									e1.printStackTrace();
								} finally {
									// Runs on success, on an error toast and on a JSON failure
									// alike, so the dialog is dismissed and isLoadData is reset in
									// each of these cases.
									refreshUI(isOK);
								}
							}
		
							@Override
							public void onFailure(HttpException error, String msg) {
								if (no != loadNo) return;
								refreshUI(false);
							}
						});
			}else{
					api.getUnauditedGoodsList(userGlobal.getToken(), editText2
					.getText().toString()
					, pageNo, TornevelEnterpriseGoodsBaseDetailManagerActivity.pageSize,
					new RequestCallBack<Object>() {
						@Override
						public void onSuccess(ResponseInfo<Object> result) {
							if (no != loadNo) return;
							boolean isOK = false;
							try {
								JSONObject obj = new JSONObject(result.result
										.toString());
								// Only "0" counts as success. "500" and "4" show a toast, and any
								// other code shows nothing and is treated as a failed load.
								String statusCode = obj.getString("statusCode");
								if (statusCode.equals("0")) {
									String Data = obj.getString("result");
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonElement el = parser.parse(Data); 
									if (el.isJsonArray()) { 
										JsonArray jsonArray = el.getAsJsonArray(); 
										Iterator<JsonElement> iterator = jsonArray.iterator();
										try {
											while (iterator.hasNext()) {
												JsonElement e = iterator.next();
												GoodsDetail tmp = gson.fromJson(e,
														GoodsDetail.class); 
												dataList.add(tmp);
											}
											isOK = true;
											// The page number goes up only after the whole array
											// has parsed, so a failed page is asked for again with
											// the same number.
											pageNo++;
										} catch (Exception e) {
											e.printStackTrace();
											isOK = false;
										}
									}

								}else if(statusCode.equals("500")){
									WinToast.toast(TornevelEnterpriseGoodsBaseDetailManagerActivity.this, R.string.system_error);
								}else if(statusCode.equals("4")){
									WinToast.toast(TornevelEnterpriseGoodsBaseDetailManagerActivity.this,R.string.token_error);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							} finally {
								refreshUI2(isOK);
							}
						}
	
						@Override
						public void onFailure(HttpException error, String msg) {
							if (no != loadNo) return;
							refreshUI2(false);
						}
					});
			}	
		}
	}

	/**
	 * 加载更新视图--未审核商品列表
	 * 
	 * @param isOK
	 *            是否加载成功
	 */
	private void refreshUI2(boolean isOK) {
		onLoad();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		if (isOK) {
			// The footer tracks whether more data may exist. For example, 20 rows with no footer
			// add one, while 7 rows with a footer remove it, which ends load-more.
			if(dataList.size() < pageSize
					&& listview.getFooterViewsCount() > 0){
				listview.removeFooterView();
			}else if(dataList.size() == pageSize
					&& listview.getFooterViewsCount() == 0){
				listview.setFooterView();
			}else if(dataList.size() == 0
					&& listview.getFooterViewsCount() > 0){
				listview.removeFooterView();
			}
			// Appends even when the page is empty; in that case only the footer changes.
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}
		// Cleared only after the rows are in the adapter, so a load-more started earlier is
		// ignored.
		isLoadData = false;
	}
	/**
	 * 加载更新视图--已审核商品列表
	 * 
	 * @param isOK
	 *            是否加载成功
	 */
	private void refreshUI(boolean isOK) {
		onLoad();
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// A failed load leaves the adapter and footer as they were, so the user can pull again.
		if (isOK) {
			if(dataList.size() < pageSize
					&& listview.getFooterViewsCount() > 0){
				listview.removeFooterView();
			}else if(dataList.size() == pageSize
					&& listview.getFooterViewsCount() == 0){
				listview.setFooterView();
			}
			adapter.addList(dataList);
			adapter.notifyDataSetChanged();
		}
		isLoadData = false;
	}
	/**
	 * 停止刷新获取更多
	 */
	private void onLoad() {
		// Ends both the pull-to-refresh and the load-more animations, whichever of the two started
		// the request.
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}
	/**
	 * 刷新数据
	 */
	public void onRefresh() {
		if (sourceType == 1) {
			// Only the active mode's position is reset: a cursor of 0 for audited goods, page 1
			// for unaudited goods.
			minid = 0;
		} else {
			pageNo = 1;
		}
		// The adapter's rows are cleared before the request goes out, so the list is empty until
		// the first page arrives; a load-more still in flight no longer holds the new request back.
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		isLoadData = false;
		RefreshDataInBackProcess();
	}
	/**
	 * 加载更多数据
	 */
	public void onLoadMore() {
		// The footer doubles as the has-more flag: refreshUI removes it after a short page, so
		// pulling past the end sends nothing.
		if (listview.getFooterViewsCount() > 0) {
			RefreshDataInBackProcess();
		}
	}
	/**
	 * 回调调用Activity
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		switch (requestCode) {
		// 111 is the request code used to start the add screen; a 222 result from it reloads the
		// list from the start.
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
			// A search restarts from the first page, sending the current text of editText2 as the
			// keyword.
			onRefresh();
			break;
		case R.id.add_or_edit:
			Intent intent = new Intent(this,
					TornevelEnterpriseAddGoodsBaseDetailActivity.class);
			startActivityForResult(intent, 111);
			break;
		}

	}

}
