/*
 * Lets the signed-in user change their password. onCreate binds the form and checks it on commit,
 * then sends the token, old password and new password through the API object held by
 * RegulatoryContext. The response's statusCode decides what happens next. On "0", the new
 * credentials are written to shared preferences and, with the user serialized by Gson, to DBUtils;
 * the screen then opens the enterprise or regular main activity, chosen by user type, and closes.
 * Other codes, a JSON parse failure and a network failure each show only a toast and leave the
 * form in place.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelResetPasswordActivity extends TornevelBaseActivity {

	private ImageView btn_back;
	private EditText oldPwd;
	private EditText newPwd;
	private EditText re_newPwd;
	private Button btn_commit;
	private TornevelLoadingDialog mDialog;
	/**
	 * Read once in onCreate from RegulatoryContext; it supplies the token for the request and the
	 * name and type used after a successful change.
	 */
	private User user;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);

		btn_back = (ImageView) findViewById(R.id.btn_back);
		oldPwd = (EditText) findViewById(R.id.oldPwd);
		newPwd = (EditText) findViewById(R.id.newPwd);
		re_newPwd = (EditText) findViewById(R.id.re_newPwd);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		// One loading dialog is reused for every request: it is shown before the call and
		// dismissed in both callbacks.
		mDialog = new TornevelLoadingDialog(this);

		user = RegulatoryContext.getInstance().getCurrentUser();


		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: empty old password, empty new
				// password, then a mismatch between the two new-password fields. An empty
				// confirmation with a filled new password is caught by the mismatch test.
				if(TextUtils.isEmpty(oldPwd.getText().toString())){
					WinToast.toast(TornevelResetPasswordActivity.this, "旧密码不能为空");
				}else if(TextUtils.isEmpty(newPwd.getText().toString())){
					WinToast.toast(TornevelResetPasswordActivity.this, "新密码不能为空");
				}else if(!newPwd.getText().toString().equals(re_newPwd.getText().toString())){
					WinToast.toast(TornevelResetPasswordActivity.this, "2次输入新密码不一致");
				}else{
					
					// The isShowing check keeps show from being called again while the dialog is
					// already visible.
					if(mDialog != null && !mDialog.isShowing()){
						mDialog.show();
					}
					
					RegulatoryContext.getInstance().getRegulatoryApi().updatePwd(user.getToken(), oldPwd.getText().toString(), newPwd.getText().toString(), new RequestCallBack<Object>() {

						@Override
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							if(mDialog != null){
								mDialog.dismiss();
							}
							try {
								// The result is turned into text and parsed as a JSON object; a
								// body that is not JSON, or one without statusCode, throws
								// JSONException, which falls to the generic failure toast below.
								JSONObject obj = new JSONObject(responseInfo.result.toString());
								String statusCode = obj.getString("statusCode");
								if(statusCode.equals("0")){

			                        // Stores the username and new password under USERNAME and
			                        // PASSWORD; the retrieve screen pre-fills its phone field from
			                        // the same USERNAME key.
			                        SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
			                        editor.putString("USERNAME", user.getUserName());
			                        editor.putString("PASSWORD", newPwd.getText().toString());
			                        editor.commit();

			                        Gson userJson = new Gson();
			                        String userStr = null;
			                        try {
			                            // Only Gson serialization and the DB save sit in this try,
			                            // so a JsonSyntaxException skips the save but not the
			                            // navigation below.
			                            userStr = userJson.toJson(user);
			                            DBUtils.saveUser(user.getUserName(),user.getUserName(), newPwd.getText().toString(), userStr);
			                        }catch (JsonSyntaxException e){
			                            e.printStackTrace();
			                        }

			                        // User type "0" routes to the enterprise main activity; any
			                        // other value, including null, routes to the regular main
			                        // activity. This class's name goes along as the "from" extra.
			                        Intent intent = new Intent(TornevelResetPasswordActivity.this, "0".equals(user.getUserType()) ? TornevelEnterpriseMainActivity.class : TornevelMainActivity.class);
			                        intent.putExtra("from", TornevelResetPasswordActivity.class.getName());
			                        startActivity(intent);
			                        finish();
									
									WinToast.toast(TornevelResetPasswordActivity.this, "修改成功");
								}else if("1".equals(statusCode)){
									WinToast.toast(TornevelResetPasswordActivity.this,R.string.token_error);
								}else if("2".equals(statusCode)){
									WinToast.toast(TornevelResetPasswordActivity.this,R.string.original_password_err);
								}else if("3".equals(statusCode)){
									WinToast.toast(TornevelResetPasswordActivity.this,R.string.password_err_tips);
								}else if("500".equals(statusCode)){
									WinToast.toast(TornevelResetPasswordActivity.this,R.string.system_error);
								}else{
									WinToast.toast(TornevelResetPasswordActivity.this, "修改失败");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								WinToast.toast(TornevelResetPasswordActivity.this, "修改失败");
							}
						}

						@Override
						public void onFailure(HttpException error, String arg1) {
							if(mDialog != null){
								mDialog.dismiss();
							}
							WinToast.toast(TornevelResetPasswordActivity.this, "连接服务器失败");
						}
					});

				}
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
