/*
 * Logs a user in and routes them by user type. The form is prefilled with the last username, and
 * tapping a past login from the database fills both fields; that list is reloaded on every resume.
 * login checks the fields and sends the username, password, app version code and the application's
 * coordinates. On statusCode "0" it stores the user in preferences, the database and
 * RegulatoryContext, registers XG push with tags taken from stepCode, opens the enterprise or
 * regular main screen, and finishes.
 */
package com.tornevel.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelLoginUserListAdapter;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;
import com.tornevel.cloud.model.LoginUser;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.tornevel.cloud.utils.LogUtils;
import com.tornevel.cloud.utils.UpdateApp;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class TornevelLoginActivity extends Activity implements View.OnClickListener {

	private EditText user_name;
	private EditText password;
	/**
	 * Past logins, reloaded in onResume so that a login saved while this screen was hidden appears
	 * on return.
	 */
	private TornevelLoginUserListAdapter adapter;
	private TornevelLoadingDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		user_name = (EditText) findViewById(R.id.user_name);
		password = (EditText) findViewById(R.id.password);
		// The USERNAME key is written by a successful login, so the field is empty until the first
		// login.
		user_name.setText(RegulatoryContext.getInstance().getSharedPreferences().getString("USERNAME", ""));
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.register).setOnClickListener(this);
		findViewById(R.id.retrieve_password).setOnClickListener(this);
		mDialog = new TornevelLoadingDialog(this);
		//已登录过的用户
		adapter = new TornevelLoginUserListAdapter(this);
		ListView login_user_list = (ListView) findViewById(R.id.login_user_list);
		login_user_list.setAdapter(adapter);
		login_user_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LoginUser loginUser = adapter.getItem(position);
				user_name.setText(loginUser.getUsername());
				// Fills the saved password too, so the user can log in without typing.
				password.setText(loginUser.getPassword());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared first because addList appends; without this, entries would repeat on every
		// resume.
		adapter.getList().clear();
		ArrayList<LoginUser> list = DBUtils.getLoginUserList();
		// A null result from the database leaves the list empty.
		if (list != null) {
			adapter.addList(list);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.register:
			startActivity(new Intent(this, TornevelRegisterActivity.class));
			break;
		case R.id.retrieve_password:
			startActivity(new Intent(this, TornevelRetrievePasswordActivity.class));
			break;
		default:
			break;
		}
	}

	private void login() {
		final String username = user_name.getText().toString().trim();
		// Unlike the username, the password is not trimmed, so any surrounding spaces are sent and
		// stored.
		final String pwd = password.getText().toString();
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(pwd)) {
			WinToast.toast(this, R.string.login_empty);
			return;
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
		RegulatoryApplication application = (RegulatoryApplication) getApplication();
		// The version code and coordinates are sent as strings, longitude before latitude; 0 is
		// sent when no position is known.
		RegulatoryContext.getInstance().getRegulatoryApi().login(username, pwd, String.valueOf(UpdateApp.getVerCode(this)),
				String.valueOf(application.longitude), String.valueOf(application.latitude),
				new RequestCallBack<Object>() {
			@Override
			public void onSuccess(ResponseInfo<Object> responseInfo) {
				mDialog.dismiss();
				try {
					JSONObject obj = new JSONObject(responseInfo.result.toString());
					// Any statusCode other than "0" is a failure, and the server's errorMsg is
					// shown when present.
					if (!obj.getString("statusCode").equals("0")) {
						WinToast.toast(TornevelLoginActivity.this, obj.isNull("errorMsg") ? getString(R.string.login_error) : obj.getString("errorMsg"));
						return;
					}
					Gson gson = new Gson();
					User user = gson.fromJson(obj.getString("result"), User.class);
					// Re-serializing the parsed User keeps only the fields User declares in the
					// JSON that is stored.
					String result = gson.toJson(user);
					SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
					editor.putString("USERNAME", username);
					editor.putString("PASSWORD", pwd);
					editor.putString("LONGIN_USER", result);
					// commit writes synchronously, so the stored user is in place before the next
					// screen starts.
					editor.commit();
					RegulatoryContext.getInstance().setCurrentUser(user);
					// A static flag shared through TornevelBaseActivity, set to false on every new
					// login.
					TornevelBaseActivity.RongIMState = false;
					// Stores the typed username, the server's userName, the password and the user
					// JSON; this is where the past-login list comes from.
					DBUtils.saveUser(username, user.getUserName(), pwd, result);
					//注册信鸽推送及tags
					final String stepCode = user.getStepCode();
					XGPushManager.registerPush(getApplication(), new XGIOperateCallback() {
						@Override
						public void onSuccess(Object data, int flag) {
							// Tags are prefixes of stepCode. For example, "330102" gives the tags
							// "3301" and "330102", a 4- or 5-character code gives only its first 4
							// characters, and a shorter code gives no tag.
							if (!TextUtils.isEmpty(stepCode) && stepCode.length() >= 4) {
								XGPushManager.setTag(getApplication(), stepCode.substring(0, 4));
								if (stepCode.length() >= 6) {
									XGPushManager.setTag(getApplication(), stepCode.substring(0, 6));
								}
							}
						}

						@Override
						public void onFail(Object data, int errCode, String msg) {
							LogUtils.e("mylog", "信鸽注册失败:" + msg);
						}
					});
					// userType "0" opens the enterprise main screen; any other value, null
					// included, opens the regular one.
					if ("0".equals(user.getUserType())) {
						startActivity(new Intent(TornevelLoginActivity.this, TornevelEnterpriseMainActivity.class));
					} else {
						startActivity(new Intent(TornevelLoginActivity.this, TornevelMainActivity.class));
					}
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					WinToast.toast(TornevelLoginActivity.this, R.string.system_error);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mDialog.dismiss();
				WinToast.toast(TornevelLoginActivity.this, "连接服务器失败");
			}
		});
	}
}
