/*
 * Base class for the app's screens. It hides the action bar, makes sure RegulatoryContext exists,
 * and reports pause and resume to Umeng analytics. It also keeps a RongIM connection alive. Static
 * fields shared by all subclasses hold the current activity, the RongIM token and a connected
 * flag. On resume it reconnects unless already connected, using a token cached per user id or
 * fetching one on a worker thread. A static handler serves update-dialog and toast requests and
 * forwards other messages to the sending activity.
 */
package com.tornevel.cloud.activity;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.RongCloudEvent;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.utils.LogUtils;
import com.tornevel.cloud.utils.UpdateApp;
import com.lidroid.xutils.http.ResponseStream;
import com.umeng.analytics.MobclickAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TornevelBaseActivity extends ActionBarActivity {

	public static String token = null;
	/**
	 * Most recently created or resumed activity. The handler uses it as the Context for the update
	 * dialog and toasts, and onDestroy compares against it.
	 */
	private static TornevelBaseActivity context = null;
	/**
	 * Set true only by a successful connect. The splash screen resets it to false so the next
	 * resume reconnects.
	 */
	public static boolean RongIMState = false;
	public static String RongIMMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getSupportActionBar().hide();
		if (RegulatoryContext.getInstance() == null) {
			RegulatoryContext.init(getApplicationContext());
		}
		context = this;
	}

	/**
	 * Hook for subclasses; messages forwarded by the handler's default case land here and are
	 * ignored unless overridden.
	 */
	public void processMessage(Message msg) {
		//handler处理消息
	}

	public static final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dispatch is on arg1, not what. sendEmputyMessage leaves arg1 at 0, so its messages
			// always reach the default case.
			switch (msg.arg1) {
			case 32:
				UpdateApp.ShowUpdateDialog(context);
				break;
			case 33:
				Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_LONG).show();
				break;
			default:
				// Any other arg1 value requires obj to be the target TornevelBaseActivity.
				TornevelBaseActivity act = (TornevelBaseActivity) msg.obj;
				act.processMessage(msg);
				break;
			}
		}
	};

	public void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	public void sendEmputyMessage(int what) {
		// The activity goes in obj and the caller's code in what, so the message comes back to
		// this instance's processMessage.
		handler.sendMessage(handler.obtainMessage(what, this));
	}


	public int countMsg = 0;

	/**
	 * onPause(): 当前Activity不在前台时调用。
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	/**
	 * onResume(): 当前Activity在前台时调用，融云未连接时重新连接。
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		context = this;
		// Reconnection is skipped only when a client exists and the flag says the last connect
		// succeeded.
		if(RongIM.getInstance()!=null && RongIM.getInstance().getRongIMClient()!=null){
			if(RongIMState){
				return;
			}
		}
		final User user = RegulatoryContext.getInstance().getCurrentUser();
		if(user != null){
			// Tokens are cached in shared preferences under the user's id, so each user keeps a
			// separate token.
			token = RegulatoryContext.getInstance().getSharedPreferences().getString(user.getId(), null);
			LogUtils.i("mylog", "RongIM.getInstance() == null");
			if(token == null || token.equals(""))
			{
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// The token request runs on a separate thread, and reconnect is called
						// from that thread.
						ResponseStream rs = RegulatoryContext.getInstance().getRegulatoryApi().getRyToken(user.getToken(),user.getUserRealName(),"");
						if (rs != null) {
							try {
								String result = rs.readString();
								if (result != null && !result.equals("")) {
									JSONObject obj;
									try {
										obj = new JSONObject(result);
										if (obj.getString("statusCode").equals("0")) {
											// The token is saved before connecting so later
											// resumes take the cached path.
											RegulatoryContext.getInstance().getSharedPreferences().edit().putString(user.getId(), obj.getString("result")).commit();
											LogUtils.e("mylog","token received");
											reconnect(obj.getString("result"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				thread.start();
			}
			else{
				reconnect(token);
			}


		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(RongIM.getInstance()==null){
			// Restoration uses the token stored under RONG_TOKEN, and only when there is no RongIM
			// instance at all.
			token = RegulatoryContext.getInstance().getSharedPreferences().getString("RONG_TOKEN", null);
			if(token!=null && !token.equals(""))
			{
				reconnect(token);
			}
		}
	}


	@Override
	protected void onDestroy() { 
		// The update dialog is dismissed only by the activity that is currently the shared
		// context, because that is the activity it was shown from.
		if (context == this) {
			if (UpdateApp.dialog != null && UpdateApp.dialog.isShowing()) {
				UpdateApp.dialog.dismiss();
			}
		}
		super.onDestroy();
	}

	/**
	 * Callbacks only update the connected flag. A successful connect also installs the extra
	 * RongCloudEvent listeners, and a thrown exception is logged without changing the flag.
	 */
	private void reconnect(String token){
		try {
			RongIM.connect(token, new RongIMClient.ConnectCallback() {
				@Override
				public void onSuccess(String userId) {
					Log.e("mylog", "----------- BAse onSuccess:" + userId);
					RongCloudEvent.getInstance().setOtherListener();
					RongIMState = true;
				}
				@Override
				public void onTokenIncorrect() {
					Log.e("mylog", "----------- BAse onTokenIncorrect");
					RongIMState = false;
				}
				@Override
				public void onError(RongIMClient.ErrorCode errorCode) {
					RongIMState = false;
					Log.e("mylog", "----------- BAse errorCode:"+errorCode);
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}	
	}
}
