/*
 * Takes the user through resetting a forgotten password by phone in two steps, tracked by the step
 * field. In step 1, sendMsg sends the phone number to checkCode and keeps the returned JSON array
 * of User records in dataList, with their entity names in names. A single record moves straight to
 * step 2 and starts a 120-second countdown. Several records make showChooseDialog ask which
 * account to use and request a code for its stepcode through createVeriCode. Step 2 sends phone,
 * mUserName, stepcode, the new password and the typed code to resetPwd, and on success deletes the
 * stored login for that user and closes; the handler runs the countdown and onDestroy clears its
 * queue.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelRetrievePasswordActivity extends TornevelBaseActivity {

	private Button btn_commit;
	private TextView verification_code;
	private EditText phone;
	private EditText verifyCode;
	private EditText newPwd;
	private EditText re_newPwd;
	private LinearLayout step1_layout1;
	private RelativeLayout step2_layout2;
	private LinearLayout step3_layout1;
	private LinearLayout step3_layout2;
	/**
	 * 1 shows the phone input. 2 shows the code and password inputs and makes btn_commit send the
	 * reset. Only the success path in sendMsg sets 2, and nothing sets it back.
	 */
	private int step = 1; 
	private ImageView btn_back;
	private TornevelLoadingDialog mDialog;
	/**
	 * Accounts returned by checkCode. names holds their entity names in the same order, so a
	 * dialog index picks the matching record. Both stay null until a successful checkCode returns
	 * an array.
	 */
	ArrayList<User> dataList;
	ArrayList<String> names;
	/**
	 * Taken from the single returned record or from the dialog choice; it is still empty if
	 * neither has happened before submit.
	 */
	String mUserName = "";
	/**
	 * Set only by the choice dialog, so with a single account it is still empty when resetPwd is
	 * called.
	 */
	String stepcode = "";
	/**
	 * Seconds left on the resend countdown; sendMsg does nothing while this is above zero.
	 */
	int time = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retrieve_password);
		
		btn_commit = (Button) findViewById(R.id.btn_commit);
		verification_code = (TextView) findViewById(R.id.verification_code);
		phone = (EditText) findViewById(R.id.phone);
		verifyCode = (EditText) findViewById(R.id.verifyCode);
		newPwd = (EditText) findViewById(R.id.newPwd);
		re_newPwd = (EditText) findViewById(R.id.re_newPwd);
		mDialog = new TornevelLoadingDialog(this);
		
		step1_layout1 = (LinearLayout) findViewById(R.id.step1_layout1);
		step2_layout2 = (RelativeLayout) findViewById(R.id.step2_layout2);
		step3_layout1 = (LinearLayout) findViewById(R.id.step3_layout1);
		step3_layout2 = (LinearLayout) findViewById(R.id.step3_layout2);
		
		btn_back = (ImageView) findViewById(R.id.btn_back);
		
		// Pre-fills the phone field from the USERNAME value in shared preferences, if one is
		// stored.
		String username = RegulatoryContext.getInstance().getSharedPreferences().getString("USERNAME", "");
		if(!TextUtils.isEmpty(username)) {
			phone.setText(username);
		}

		verification_code.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// In step 1, commit does the same as tapping the code button once the phone field
				// is non-empty.
				if(step == 1){
					if(TextUtils.isEmpty(phone.getText().toString())){
						WinToast.toast(TornevelRetrievePasswordActivity.this, "手机号码不能为空");
					}else{
						sendMsg();
					}
				}else if(step == 2){
					// Step 2 checks, in order: code present, new password present, then the two
					// password fields match. Only after all pass is the dialog shown and the
					// request sent.
					if(TextUtils.isEmpty(verifyCode.getText().toString())){
						WinToast.toast(TornevelRetrievePasswordActivity.this, "验证码不能为空");
					}else if(TextUtils.isEmpty(newPwd.getText().toString())){
						WinToast.toast(TornevelRetrievePasswordActivity.this, "新密码不能为空");
					}else if(!newPwd.getText().toString().equals(re_newPwd.getText().toString())){
						WinToast.toast(TornevelRetrievePasswordActivity.this, "2次输入新密码不一致");
					}else{
						
						if(mDialog != null && !mDialog.isShowing()){
							mDialog.show();
						}
						
						RegulatoryContext.getInstance().getRegulatoryApi().resetPwd(phone.getText().toString(), mUserName, stepcode, newPwd.getText().toString(), verifyCode.getText().toString(), new RequestCallBack<Object>() {

							@Override
							public void onSuccess(ResponseInfo<Object> responseInfo) {
								if(mDialog != null){
									mDialog.dismiss();
								}
								try {
									JSONObject obj = new JSONObject(responseInfo.result.toString());
									String statusCode = obj.getString("statusCode");
									// Success removes the saved login row for the chosen user
									// through DBUtils, then closes the screen.
									if(statusCode.equals("0")){
										DBUtils.deleteLoginUserByUserName(mUserName);
										finish();
										WinToast.toast(TornevelRetrievePasswordActivity.this, "密码重置成功,请登录");
									}else if(statusCode.equals("1")){
										WinToast.toast(TornevelRetrievePasswordActivity.this, "密码只能为字母数字下划线组合并且长度为6到18位");
									}else if(statusCode.equals("2")){
										WinToast.toast(TornevelRetrievePasswordActivity.this, "手机号码不存在");
									}else if(statusCode.equals("500")){
										WinToast.toast(TornevelRetrievePasswordActivity.this,R.string.system_error);
									}else{
										// Unlisted codes show the server's errorMsg. If that key
										// is missing, getString throws and the catch only logs it,
										// so no toast appears.
										WinToast.toast(TornevelRetrievePasswordActivity.this, obj.getString("errorMsg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error, String arg1) {
								if(mDialog != null){
									mDialog.dismiss();
								}
								WinToast.toast(TornevelRetrievePasswordActivity.this, "连接服务器失败");
							}
						});
					}
				}
				
			}
		});
	}
	
	public  void sendMsg(){
		
		// While the countdown runs, taps on the code button or the step-1 commit do nothing. Once
		// more than one account is known, the stored list is reused and the chooser reopens
		// without calling checkCode again.
		if(time==0){
			if(TextUtils.isEmpty(phone.getText().toString())){
				WinToast.toast(TornevelRetrievePasswordActivity.this, "手机号码不能为空并且格式为(+86)1** **** ****");
			}else if(dataList!=null&&dataList.size()>1){
				showChooseDialog();
			}else{
				
				if(mDialog != null && !mDialog.isShowing()){
					mDialog.show();
				}
				
				RegulatoryContext.getInstance().getRegulatoryApi().checkCode(phone.getText().toString(), "1", new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						if(mDialog != null){
							mDialog.dismiss();
						}
						
						try {
							JSONObject obj = new JSONObject(responseInfo.result.toString());
							String statusCode = obj.getString("statusCode");
							if(statusCode.equals("0")){//发送成功
								// result must be a non-empty string holding JSON, which is parsed
								// a second time with Gson's JsonParser.
								if(obj.isNull("result") || TextUtils.isEmpty(obj.getString("result"))){
									WinToast.toast(TornevelRetrievePasswordActivity.this, "返回数据异常");
									return;
								}
								String result = obj.getString("result");
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								JsonElement el = parser.parse(result);
								// Only an array replaces dataList. A non-array result leaves the
								// earlier value, which is null on the first call, and so reaches
								// the error toast below.
								if(el.isJsonArray()){
									JsonArray jsonArray = el.getAsJsonArray();
									Iterator it = jsonArray.iterator();
									dataList = new ArrayList<User>();
									names = new ArrayList<String>();
									// A record that fails to convert stops the loop; records read
									// before it stay in both lists.
									try {
										while(it.hasNext()){
											JsonElement e = (JsonElement) it.next();
											User item = gson.fromJson(e, User.class);
											names.add(item.getEntityName());
											dataList.add(item);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								// Example: with two accounts, the step-2 layouts appear and the
								// chooser opens, and the countdown waits for createVeriCode. With
								// one account, its username is taken, stepcode stays empty, time
								// is set to 120 and the first tick is sent at once.
								if(dataList!=null&&dataList.size()>1){
									step1_layout1.setVisibility(View.GONE);
									step2_layout2.setVisibility(View.VISIBLE);
									step3_layout1.setVisibility(View.VISIBLE);
									step3_layout2.setVisibility(View.VISIBLE);
									step = 2;
									showChooseDialog();
								}else if(dataList!=null&&dataList.size()==1){
									step1_layout1.setVisibility(View.GONE);
									step2_layout2.setVisibility(View.VISIBLE);
									step3_layout1.setVisibility(View.VISIBLE);
									step3_layout2.setVisibility(View.VISIBLE);
									step = 2;
									mUserName = dataList.get(0).getUserName();
									time = 120;
									handler.sendEmptyMessage(1);
								}else{
									WinToast.toast(TornevelRetrievePasswordActivity.this, "返回数据异常");
								}
								
							}else if(statusCode.equals("5")){
								WinToast.toast(TornevelRetrievePasswordActivity.this, "手机号码不能为空并且格式为(+86)1** **** ****");
							}else if(statusCode.equals("2")){
								WinToast.toast(TornevelRetrievePasswordActivity.this, "2次发送间隔不能低于2分钟");
							}else if(statusCode.equals("3")){
								WinToast.toast(TornevelRetrievePasswordActivity.this, "同一手机号码1天最多发送3次验证码");
							}else if(statusCode.equals("4")){
								WinToast.toast(TornevelRetrievePasswordActivity.this, "短信发送失败,请联系管理员");
							}else if(statusCode.equals("6")){
								WinToast.toast(TornevelRetrievePasswordActivity.this, "手机号码不存在");
							}else if(statusCode.equals("500")){
								WinToast.toast(TornevelRetrievePasswordActivity.this,R.string.system_error);
							}else{
								WinToast.toast(TornevelRetrievePasswordActivity.this, obj.getString("errorMsg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String arg1) {
						if(mDialog != null){
							mDialog.dismiss();
						}
						WinToast.toast(TornevelRetrievePasswordActivity.this, "连接服务器失败");
					}
				});
			}
		}
	}
	
	private void showChooseDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TornevelRetrievePasswordActivity.this);
		builder.setTitle(R.string.retrieve_tips);
		// which indexes both names and dataList, since they were filled together in one loop.
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						// Both values are kept for the later resetPwd call in step 2.
						stepcode = dataList.get(which).getStepCode();
						mUserName = dataList.get(which).getUserName();
						
						if(mDialog != null && !mDialog.isShowing()){
							mDialog.show();
						}
						
						RegulatoryContext.getInstance().getRegulatoryApi().createVeriCode(phone.getText().toString(), stepcode, new RequestCallBack<Object>() {

							@Override
							public void onSuccess(ResponseInfo<Object> responseInfo) {
								if(mDialog != null){
									mDialog.dismiss();
								}
								dialog.dismiss();
								//发送短信
								try {
									JSONObject obj = new JSONObject(responseInfo.result.toString());
									String statusCode = obj.getString("statusCode");
									if(statusCode.equals("0")){
										//重新计时，大于一次，连续点击无效
										time = 120;
										handler.sendEmptyMessage(1);
									}else{
										WinToast.toast(TornevelRetrievePasswordActivity.this, obj.getString("errorMsg"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error, String arg1) {
								if(mDialog != null){
									mDialog.dismiss();
								}
								WinToast.toast(TornevelRetrievePasswordActivity.this, "连接服务器失败");
							}
						});
					}
				});
		
		// The chooser cannot be closed with back or an outside tap, so an account must be picked.
		builder.setCancelable(false);
		
		builder.create().show();
	}

	/**
	 * Created on the activity's thread, so the ticks update the view there. Each message with time
	 * above 0 shows the remaining seconds, lowers time by one and reposts itself one second later;
	 * at 0 it restores the button text. Example: 120 is shown first, then 119 a second later, down
	 * to 1; the next tick finds 0, resets the text and lets sendMsg act again.
	 */
	private Handler handler = new Handler(){
		 
		   @Override
		   public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    if(time>0){
		     verification_code.setText(time+"秒后重发");
		     time--;
		     handler.sendEmptyMessageDelayed(1, 1000);
		    }else if(time == 0){
		     verification_code.setText("发送");
		    }
		   }
		  };

	@Override
	protected void onDestroy() {
		// Stops the countdown so it does not keep running on the closed screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
