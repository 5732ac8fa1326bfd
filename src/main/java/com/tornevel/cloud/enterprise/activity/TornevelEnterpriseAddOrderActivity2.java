/*
 * Lets the user compose a buy or sell order, or view an existing one, depending on the extras it
 * is started with. With no positive id, the customer comes back from the customer picker (request
 * 333) and goods from the goods-detail screen (request 111); save then posts them with the current
 * user's entity data. With a positive id, the editing buttons are hidden, the order is fetched and
 * shown by refreshUI, and a confirm button may appear. The isRequesting flag is shared by save and
 * confirm, and every reply path clears it, so only one of those requests runs at a time.
 */
package com.tornevel.cloud.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.adapter.TornevelAddOrderListAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.Customer;
import com.tornevel.cloud.model.GoodsDetail;
import com.tornevel.cloud.model.TornevelOrders;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.GoodsUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelEnterpriseAddOrderActivity2 extends TornevelBaseActivity implements View.OnClickListener {
	private ImageView back_bar,add_customer,add_goods,save;
	private TextView title,customer_name,customer_code,customer_tel,sure;
	private ListView data_list;
	private TornevelAddOrderListAdapter adapter;
	private TornevelLoadingDialog mDialog;
	/**
	 * A value of 1 chooses one title and makes a successful save also send the customer a message.
	 * Any other value chooses the other title and lets the confirm button appear.
	 */
	private int billtype = 1 ;
	/**
	 * Above zero switches to view mode; the default -1 keeps compose mode.
	 */
	private int id = -1;
	private int protype = 1 ;
	private String state;
	
	private User userGlobal;
	private RegulatoryApi api ;
	
	private boolean isRequesting = false;
	
	/**
	 * Set only by the picker result (333, result 444); save reads every customer field from it.
	 */
	private Customer customer;
	private TornevelOrders orderDetail ;
	/**
	 * Order type sent with GetOrderDetail; refreshUI also uses it to pick which party's fields to
	 * show.
	 */
	int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_add_order2);
		// The extras are read before initView and initData, because initData branches on them.
		billtype = getIntent().getIntExtra("billtype", 1);
		id = getIntent().getIntExtra("id",-1);
		protype = getIntent().getIntExtra("protype", 1);
		state = getIntent().getStringExtra("state");
		initView();
		initData();
	}

	private void initView(){
		title = (TextView) findViewById(R.id.title);
		sure = (TextView) findViewById(R.id.sure);
		back_bar = (ImageView) findViewById(R.id.back_bar);
		customer_name = (TextView) findViewById(R.id.customer_name);
		customer_code = (TextView) findViewById(R.id.customer_code);
		customer_tel = (TextView) findViewById(R.id.customer_tel);
		add_customer = (ImageView) findViewById(R.id.add_customer);
		add_goods = (ImageView) findViewById(R.id.add_goods);
		save = (ImageView) findViewById(R.id.save);
		data_list = (ListView) findViewById(R.id.data_list);
		adapter = new TornevelAddOrderListAdapter(this);
	}

	private void initData(){
		api = new RegulatoryApi(this,30*1000);
		mDialog = new TornevelLoadingDialog(this);
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		if(billtype == 1 ){
			title.setText("我要卖");
		}else{
			title.setText("我要买");
		}
		data_list.setAdapter(adapter);
		back_bar.setOnClickListener(this);
		add_customer.setOnClickListener(this);
		add_goods.setOnClickListener(this);
		save.setOnClickListener(this);
		sure.setOnClickListener(this);
		if(id>0){
			//查看订单详情
			adapter.setSourceType(2);
			// View mode hides save and both add buttons, so the save path, which needs customer,
			// cannot be reached here.
			save.setVisibility(View.GONE);
			add_customer.setVisibility(View.GONE);
			add_goods.setVisibility(View.GONE);
			
			// Example: billtype 2 with state "1" gives type 1, state "2" gives type 2, and any
			// other state keeps 2. When billtype is 1, type is always 1.
			type = billtype;
			if(billtype != 1){
				if("1".equals(state)){
					type = 1;
				}else if("2".equals(state)){
					type = 2;
				}
			}
			api.GetOrderDetail(userGlobal.getToken(), id, type, protype, new RequestCallBack<Object>() {

				@Override
				public void onSuccess(ResponseInfo<Object> responseInfo) {
					boolean flag = false;
					try {
						JSONObject obj = new JSONObject(responseInfo.result.toString());
						// getString throws JSONException if "Error" is absent; flag then stays
						// false.
						String error = obj.getString("Error");
						if(!TextUtils.isEmpty(error) ){
							WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, error);
							flag = false;
						}else{
							String data = obj.getString("Data");
							Gson gson = new Gson();
							orderDetail = gson.fromJson(data, TornevelOrders.class);
							flag = true;
						}
					}catch(JSONException e){
						e.printStackTrace();
					}finally{
						// Runs on every parse outcome; refreshUI(false) changes nothing on screen.
						refreshUI(flag);
					}
				}

				@Override
				public void onFailure(HttpException error, String errorMsg) {
					refreshUI(false);
				}
			});
		}
	}

	private void refreshUI(final boolean flag){
		// Posts the work so the view updates run on the UI thread whatever thread calls this.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(flag){
					if(orderDetail != null ) {
						// With billtype 2 and type 1, the Name/Code/Tel fields are shown; every
						// other case shows the O-prefixed set.
						if(billtype==2&&type==1){
							customer_name.setText(orderDetail.getName());
							customer_code.setText(orderDetail.getCode());
							customer_tel.setText(orderDetail.getTel());
						}else{
							customer_name.setText(orderDetail.getOname());
							customer_code.setText(orderDetail.getOcode());
							customer_tel.setText(orderDetail.getOtel());
						}
						// The order's detail string is turned into goods rows with the same
						// protype used when saving.
						adapter.addList(GoodsUtils.fromStrToList(orderDetail.getDetail(),protype));
						adapter.notifyDataSetChanged();
						
						// Confirm appears only when billtype is not 1 and the order's rstate is
						// "0".
						if(billtype != 1 && orderDetail.getRstate().equals("0")){
							sure.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
	}
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.back_bar:
				finish();
				break;
			case R.id.save:
				// Checks run in order (name, code, then a non-empty goods list), and only the
				// first failure is toasted.
				if(TextUtils.isEmpty(customer_name.getText().toString())){
					WinToast.toast(this, R.string.activity_enterprise_add_order_1);
				}else if(TextUtils.isEmpty(customer_code.getText().toString())){
					WinToast.toast(this, R.string.activity_enterprise_add_order_2);
				}else if(adapter.getList().size() == 0 ){
					WinToast.toast(this, R.string.activity_enterprise_add_order_3);
				}else{
					// The total is always sent as 0.0.
					double totalMoney = 0.0;
					// A tap while a save or confirm is pending does nothing.
					if(!isRequesting){
						isRequesting = true ;
						if(mDialog != null&&!mDialog.isShowing()){
							mDialog.show();
						}
						api.AddOrder(userGlobal.getToken(),
								customer.getCode(), customer.getName(), customer.getManager(), customer.getTel(), customer.getAddress(), totalMoney,
								GoodsUtils.fromListToStr(adapter.getList(),protype),
								userGlobal.getEntityCode(), userGlobal.getEntityName(), userGlobal.getUserRealName(), userGlobal.getEntityTel(), userGlobal.getEntityAddress(),
								billtype,protype, new RequestCallBack<Object>() {

									@Override
									public void onSuccess(ResponseInfo<Object> responseInfo) {
										boolean flag = false ;
										try {
											JSONObject obj = new JSONObject(responseInfo.result.toString());
											String error = obj.getString("Error");
											if(!TextUtils.isEmpty(error)){
												WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, error);
												flag = false;// 没有成功
												refreshUI2(flag);
											}else{
												flag = true;
												// For a sell order the customer is messaged with a
												// link back to this activity: billtype=2, the new ID
												// and state=1. Traced through initData, that opens
												// view mode with type 1.
												if(billtype == 1){
													String msgData = "com.tornevel.cloud/com.tornevel.cloud.enterprise.activity.TornevelEnterpriseAddOrderActivity2?billtype=2&id="+obj.getString("ID")+"&state=1";
													api.sendMsg(userGlobal.getToken(),
															userGlobal.getUserName(), customer.getCode(), customer.getCode(), "您有一个新的订单!", msgData, 
															String.valueOf(System.currentTimeMillis()), "8", new RequestCallBack<Object>(){

																@Override
																public void onFailure(HttpException error,
																		String errorMsg) {
																	// The order is already saved, so the screen closes
																	// whether or not the message goes out.
																	refreshUI2(true);
																}

																@Override
																public void onSuccess(
																		ResponseInfo<Object> responseInfo) {
																	refreshUI2(true);
																}
														
													});
												}else{
													refreshUI2(flag);
												}
											}
										}catch(JSONException e){
											WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, "服务器返回数据JSON解析异常");
											e.printStackTrace();
											// If "ID" is missing after flag became true, flag is
											// still true here, so the screen closes as a success.
											refreshUI2(flag);
										}
									}

									@Override
									public void onFailure(HttpException error, String errorMsg) {
										WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, error.toString());
										refreshUI2(false);
									}
									
						});
					}
				}
				break;
			case R.id.sure:
				// Shares the isRequesting guard with save; each reply resets it, so a failed confirm
				// can be tried again.
				if(!isRequesting){
					isRequesting = true ;
					if(mDialog!=null&&!mDialog.isShowing()){
						mDialog.show();
					}
					api.SetOrderState(userGlobal.getToken(), id, protype, new RequestCallBack<Object>() {

						@Override
						public void onSuccess(
								ResponseInfo<Object> responseInfo) {
							try{
								JSONObject obj = new JSONObject(responseInfo.result.toString());
								String error = obj.getString("Error");
								if(TextUtils.isEmpty(error)){
									// Hiding the button after a successful confirm stops a second
									// confirm of the same order.
									sure.setVisibility(View.GONE);
								}else{
									WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, error);
								}
							}catch(JSONException e){
								WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, "服务器返回数据JSON解析异常");
								e.printStackTrace();
							}finally{
								if(mDialog!=null&&mDialog.isShowing()){
									mDialog.dismiss();
								}
								isRequesting = false ;
							}
						}

						@Override
						public void onFailure(HttpException error, String error_info) {
							if(mDialog!=null&&mDialog.isShowing()){
								mDialog.dismiss();
							}
							isRequesting = false ;
							WinToast.toast(TornevelEnterpriseAddOrderActivity2.this, R.string.server_error);
						}
						
					});
				}
				break;
			case R.id.add_customer:
				// The picker is told which order kind this is and must answer with result 444
				// carrying a Customer.
				Intent intent = new Intent(this,TornevelEnterpriseCustomerManagerActivity.class);
				intent.putExtra("orderType", billtype);
				startActivityForResult(intent, 333);
				break;
			case R.id.add_goods:
				// Expects result 222 with a GoodsDetail in "data".
				intent = new Intent(this,TornevelEnterpriseAddGoodsDetailActivity.class);
				startActivityForResult(intent, 111);
				break;
		}
	}
	/**
	 * Every save outcome ends here. It dismisses the dialog and clears the guard, and on success
	 * returns result 222 to the caller and closes.
	 */
	private void refreshUI2(boolean flag){
		if(mDialog!=null&&mDialog.isShowing()){
			mDialog.dismiss();
		}
		isRequesting = false ;
		if(flag){
			setResult(222);
			finish();
			WinToast.toast(this, "添加成功");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode){
			case 111:
				if(resultCode == 222){
					// New goods are appended to the adapter's own list.
					GoodsDetail detail = (GoodsDetail)intent.getSerializableExtra("data");
					adapter.getList().add(detail);
					adapter.notifyDataSetChanged();
				}
				break;
			case 333:
				if(resultCode == 444 ){
					customer = (Customer)intent.getSerializableExtra("data");
					customer_name.setText(customer.getName());
					customer_code.setText(customer.getCode());
					customer_tel.setText(customer.getTel());
				}
				break;
			case 555:
				// Replaces the row at the returned index; a missing index (-1) leaves the list
				// unchanged.
				if(resultCode == 666){
					GoodsDetail detail = (GoodsDetail)intent.getSerializableExtra("data");
					int index = intent.getIntExtra("index", -1);
					if(index>-1){
						adapter.getList().set(index, detail);
						adapter.notifyDataSetChanged();
					}
				}
				break;
		}
	}
}
