/*
 * Takes a group name and sends it with the current user's token to the createGroup API. A loading
 * dialog covers the request. statusCode "0" means success and finishes with result code 222, "3"
 * reports a token error, and any other code a system error. A network failure shows its own
 * message.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建群组, 成功后返回222
 */
public class TornevelCreateGroupActivity extends TornevelBaseActivity {

	private EditText group_name;
	private TornevelLoadingDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);
		group_name = (EditText) findViewById(R.id.group_name);
		mDialog = new TornevelLoadingDialog(this);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed, so a name made only of spaces counts as empty.
				String name = group_name.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					WinToast.toast(TornevelCreateGroupActivity.this, R.string.create_group_empty);
					return;
				}
				// Avoids showing the dialog twice on repeated taps, though each tap still sends
				// its own request.
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
				RegulatoryContext.getInstance().getRegulatoryApi().createGroup(RegulatoryContext.getInstance().getCurrentUser().getToken(), name, new RequestCallBack<Object>() {
					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						// Dismissed before parsing so that it closes on every outcome.
						mDialog.dismiss();
						try {
							// The body is parsed from the result's string form. A missing
							// statusCode throws JSONException, which is only logged, so the user
							// sees no message.
							String statusCode = new JSONObject(responseInfo.result.toString()).getString("statusCode");
							if ("0".equals(statusCode)) {
								WinToast.toast(TornevelCreateGroupActivity.this, R.string.create_group_ok);
								// Result code 222 tells the calling activity that a group was
								// created.
								setResult(222);
								finish();
							} else if ("3".equals(statusCode)) {
								WinToast.toast(TornevelCreateGroupActivity.this, R.string.token_error);
							} else {
								WinToast.toast(TornevelCreateGroupActivity.this, R.string.system_error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mDialog.dismiss();
						WinToast.toast(TornevelCreateGroupActivity.this, R.string.create_group_text10);
					}
				});
			}
		});
	}
}
