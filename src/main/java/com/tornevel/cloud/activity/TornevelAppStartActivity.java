/*
 * Splash screen that waits about a second, clears the cached news table and then chooses the next
 * screen. The background thread posts message 2 to the handler. The handler either tries a silent
 * login with the saved username and password or calls doCheck, which uses the locally cached user.
 * A successful login, or a cached user found by doCheck, is stored in RegulatoryContext and opens
 * a main screen chosen by user type. Message 1 opens the login screen and finishes this one.
 */
package com.tornevel.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.utils.DBUtils;
import com.tornevel.cloud.utils.LogUtils;
import com.tornevel.cloud.utils.NetWorkUtils;
import com.tornevel.cloud.utils.UpdateApp;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.rong.imkit.RongIM;

import org.json.JSONObject;

/**
 * 
 *	Function: App启动Android
 */
public class TornevelAppStartActivity extends Activity {  

	private RegulatoryApi api;
	RegulatoryApplication application;

	/**
	 * The handler is built on the main thread, so message 2 from the worker thread runs here on
	 * the UI thread, where starting activities is allowed.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 跳转到登录界面
			case 1:
				Intent intent = new Intent();
				intent.setClass(TornevelAppStartActivity.this, TornevelLoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case 2:
				// With no network or a missing credential, no request is made. doCheck sends empty
				// credentials straight to login, so only an offline start with both values saved
				// can reach the cached user.
				final String username = RegulatoryContext.getInstance().getSharedPreferences().getString("USERNAME", "");
				final String password = RegulatoryContext.getInstance().getSharedPreferences().getString("PASSWORD", "");
				if (!NetWorkUtils.isConnect(TornevelAppStartActivity.this) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
					doCheck(username, password);
					break;
				}
				try {
					api.login(username, password, String.valueOf(UpdateApp.getVerCode(TornevelAppStartActivity.this)),
							String.valueOf(application.longitude), String.valueOf(application.latitude),
							new RequestCallBack<Object>() {
						@Override
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							// The body must be JSON whose statusCode is "0". Its "result" field is
							// parsed as a User; every other outcome, including a parse exception,
							// posts message 1.
							if (responseInfo.result != null && !responseInfo.result.toString().equals("")) {
								try {
									JSONObject obj = new JSONObject(responseInfo.result.toString());
									if (obj.getString("statusCode").equals("0")) {
										String result = obj.getString("result");
										Gson gson = new Gson();
										User user = gson.fromJson(result, User.class);
										if (user != null) {
											// The user is re-serialised and saved under
											// LONGIN_USER, the key doCheck reads on a later
											// offline start, together with the credentials that
											// just worked.
											result = gson.toJson(user);
											SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
											editor.putString("USERNAME", username);
											editor.putString("PASSWORD", password);
											editor.putString("LONGIN_USER", result).commit();
											editor.commit();
											RegulatoryContext.getInstance().setCurrentUser(user);
											// Clearing the flag makes
											// TornevelBaseActivity.onResume connect to RongIM
											// again for this user.
											TornevelBaseActivity.RongIMState = false;
											// userType "0" opens the enterprise main screen; any
											// other value, including null, opens the general main
											// screen.
											if ("0".equals(user.getUserType())) {
												Intent intent = new Intent(TornevelAppStartActivity.this, TornevelEnterpriseMainActivity.class);
												startActivity(intent);
											} else {
												Intent intent = new Intent(TornevelAppStartActivity.this, TornevelMainActivity.class);
												startActivity(intent);
											}
											finish();
										} else {
											handler.sendEmptyMessage(1);
										}
									} else {
										handler.sendEmptyMessage(1);
									}
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(1);
								}
							} else {
								handler.sendEmptyMessage(1);
							}
						}
						@Override
						public void onFailure(HttpException error, String msg) {
							//查询本地存储是否有数据可以检测，如果有就跳转到主界面，没有就跳转到登录界面
							doCheck(username, password);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(1);
				}
				break;

			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_start);
		api = new RegulatoryApi(TornevelAppStartActivity.this, 5000);		
		if (RongIM.getInstance() != null
				&& RongIM.getInstance().getRongIMClient() != null) {
			LogUtils.e("mylog", "登陆时RongIM已连接");
			// Any RongIM client left from an earlier session is disconnected before the new login
			// decides which user to connect.
			RongIM.getInstance().disconnect(false);
		}
		application = (RegulatoryApplication) this.getApplication();
		if(application.mLocationClient != null){
			// Location updates are started here so application.longitude and latitude can be
			// filled before they are sent with the login.
			application.mLocationClient.start();
		}
		// 起线程处理缓存或者数据提前加载等业务逻辑
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(1000);
					if (RegulatoryContext.getInstance() != null) {
						DBUtils.cleanTable("tbl_news", RegulatoryContext.getInstance().dbHelper);
					}
				} catch (InterruptedException e) {

					e.printStackTrace();
				} finally{
					// Message 2 is sent in finally so the splash screen moves on even if the sleep
					// is interrupted.
					handler.sendEmptyMessage(2);
				}				
			}
		});
		thread.start();
	}
	
	/**
	 * Empty credentials lead to the login screen. Otherwise the stored LONGIN_USER JSON is
	 * restored as the current user. For example, offline with saved credentials and cached
	 * userType "0", the enterprise main screen opens. With no cached JSON, the login screen opens.
	 */
	private void doCheck(String username, String password) {
		if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)){
			handler.sendEmptyMessage(1);
			return;
		}
		String result = RegulatoryContext.getInstance().getSharedPreferences().getString("LONGIN_USER", "");
		if(!TextUtils.isEmpty(result)){
			Gson gson = new Gson();
			User user = gson.fromJson(result, User.class);
			RegulatoryContext.getInstance().setCurrentUser(user);
			TornevelBaseActivity.RongIMState = false;
			if("0".equals(user.getUserType())){
				Intent intent = new Intent(this, TornevelEnterpriseMainActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, TornevelMainActivity.class);
				startActivity(intent);
			}
			finish();
		} else {
			handler.sendEmptyMessage(1);
		}
	}   
    
}
