/*
 * Collects a new customer's name, manager, phone, address and code. It sends them with the current
 * user's token through RegulatoryApi.addCustomer, and closes with result 222 when the server
 * reports no error. The orderType intent extra chooses both the screen title and the customer type
 * that is sent. A save shows a loading dialog and sets isRequesting. Both are cleared only in
 * refreshUI, which each request callback reaches.
 */
package com.tornevel.cloud.enterprise.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelEnterpriseAddCustomerActivity extends TornevelBaseActivity
		implements View.OnClickListener {
	private RegulatoryApi api;
	private ImageView back_bar, save;
	private TextView title;
	private EditText customername, manager, tel, address, customerCode;
	private User userGlobal;
	private TornevelLoadingDialog mDialog;
	/**
	 * Read from the intent extra in onCreate, with 1 when the extra is absent. A value of 1
	 * selects title _1 and customer type 2; any other value selects title _2 and type 1.
	 */
	private int orderType = 1;
	/**
	 * Stops a second tap on save from sending a duplicate request while one is in flight;
	 * refreshUI resets it.
	 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_add_customer);
		orderType = getIntent().getIntExtra("orderType", 1);
		initView();
		initData();
	}

	private void initView() {
		title = (TextView) findViewById(R.id.title);
		back_bar = (ImageView) findViewById(R.id.back_bar);
		save = (ImageView) findViewById(R.id.save);
		customername = (EditText) findViewById(R.id.customername);
		manager = (EditText) findViewById(R.id.manager);
		tel = (EditText) findViewById(R.id.tel);
		address = (EditText) findViewById(R.id.address);
		customerCode = (EditText) findViewById(R.id.customerCode);
	}

	private void initData() {
		if (orderType == 1) {
			title.setText(R.string.activity_enterprise_add_customer_1);
		} else {
			title.setText(R.string.activity_enterprise_add_customer_2);
		}
		back_bar.setOnClickListener(this);
		save.setOnClickListener(this);
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 30000);
		// The user object is fetched once here, so save sends the token of the user who was
		// current when the screen opened.
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
	}

	@Override
	public void onClick(View v) {
		int customerType = 1;

		switch (v.getId()) {
		case R.id.back_bar:
			finish();
			break;
		case R.id.save:
			// Fields are checked in screen order, and only the first empty one shows a toast.
			// TextUtils.isEmpty checks only for null or zero length, so whitespace-only input
			// counts as filled.
			if (TextUtils.isEmpty(customername.getText().toString())) {
				WinToast.toast(TornevelEnterpriseAddCustomerActivity.this,
						R.string.activity_enterprise_add_customer_8);
			} else if (TextUtils.isEmpty(manager.getText().toString())) {
				WinToast.toast(TornevelEnterpriseAddCustomerActivity.this,
						R.string.activity_enterprise_add_customer_12);
			} else if (TextUtils.isEmpty(tel.getText().toString())) {
				WinToast.toast(TornevelEnterpriseAddCustomerActivity.this,
						R.string.activity_enterprise_add_customer_9);
			} else if (TextUtils.isEmpty(address.getText().toString())) {
				WinToast.toast(TornevelEnterpriseAddCustomerActivity.this,
						R.string.activity_enterprise_add_customer_10);
			} else if (TextUtils.isEmpty(customerCode.getText().toString())) {
				WinToast.toast(TornevelEnterpriseAddCustomerActivity.this,
						R.string.activity_enterprise_add_customer_11);
			} else {
				if (!isRequesting) {
					isRequesting = true;
					// Example: orderType 1 sends customerType 2, while orderType 2 keeps the
					// default of 1.
					if (orderType == 1) {
						customerType = 2;
					}
					if (mDialog != null && !mDialog.isShowing()) {
						mDialog.show();
					}
					api.addCustomer(userGlobal.getToken(), customerType, customerCode
							.getText().toString(),
							customername.getText().toString(), manager
									.getText().toString(), tel.getText()
									.toString(), address.getText().toString(),
							new RequestCallBack<Object>() {
								@Override
								public void onFailure(HttpException error,
										String errorMsg) {
									// A network failure shows the exception text and resets the
									// screen without closing it, so the user can tap save again.
									WinToast.toast(
											TornevelEnterpriseAddCustomerActivity.this,
											error.toString());
									refreshUI(false);
								}

								@Override
								public void onSuccess(ResponseInfo<Object> responseInfo) {
									boolean flag = false;
									try {
										JSONObject jObject = new JSONObject(responseInfo.result
												.toString());
										String statusCode = jObject
												.getString("Error");
										// An empty Error value means success, and any text in it
										// is shown as the failure message. If the Error key is
										// missing, getString throws and control reaches the catch
										// branch.
										if (TextUtils.isEmpty(statusCode)) {
											flag = true;
										} else {
											WinToast.toast(
													TornevelEnterpriseAddCustomerActivity.this,
													statusCode);
										}
									} catch (JSONException e) {
										WinToast.toast(TornevelEnterpriseAddCustomerActivity.this,"服务器返回数据JSON解析异常");
										e.printStackTrace();
									}finally{
										// Runs on every path through the parse, so the dialog is
										// dismissed and isRequesting is cleared even when the JSON
										// is malformed.
										refreshUI(flag);
									}
								}
							});
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void refreshUI(boolean flag){
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		isRequesting = false;
		if (flag) {
			// Result code 222 tells the calling screen that a customer was added. It is set before
			// finish so that the caller receives it.
			setResult(222);
			finish();
			WinToast.toast(TornevelEnterpriseAddCustomerActivity.this, "添加成功");
		}

	}
}
