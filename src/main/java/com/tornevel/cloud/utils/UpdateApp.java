/*
 * Checks the server for a newer app version and downloads its APK. On a newer version, checkUpdate
 * stores its name, URL and notes in static fields and posts arg1 32 to
 * TornevelBaseActivity.handler. Otherwise it posts arg1 33 with a message text. ShowUpdateDialog
 * and download read those static fields, so they must run after a check that found a newer
 * version.
 */
package com.tornevel.cloud.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 版本检查与新版本下载
 */
public class UpdateApp {
	public static Dialog dialog;
	private static String verName;
	private static String url;
	private static String content;

	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			LogUtils.e("UpdateApp", e.getMessage());
			// With -1 as the installed code, any server verCode of 0 or more counts as newer.
			return -1;
		}
	}

	/**
	 * 询问服务器最新版本：有新版本时通知TornevelBaseActivity.handler弹出更新框(arg1=32)，否则提示文字(arg1=33)
	 */
	public static void checkUpdate(final TornevelBaseActivity activity, String token) {
		RegulatoryContext.getInstance().getRegulatoryApi().checkVersion(token, new RequestCallBack<Object>() {

			@Override
			public void onSuccess(ResponseInfo<Object> responseInfo) {
				String text = "检查更新失败";
				try {
					JSONObject json = new JSONObject(responseInfo.result.toString());
					// A non-zero statusCode or a JSON error leaves the failure text. Only a
					// verCode above the installed one requests the dialog: 6 against 5 does, while
					// 5 against 5 reports that the app is already up to date.
					if (json.getString("statusCode").equals("0")) {
						JSONObject result = json.getJSONObject("result");
						if (result.getInt("verCode") > getVerCode(activity)) {
							verName = result.getString("verName");
							url = result.getString("url");
							content = result.optString("content");
							Message msg = TornevelBaseActivity.handler.obtainMessage();
							msg.arg1 = 32;
							// Returning here skips sendText, so each check posts exactly one
							// message.
							msg.sendToTarget();
							return;
						}
						text = "当前已是最新版本";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendText(text);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				sendText("连接服务器失败!");
			}
		});
	}

	private static void sendText(String text) {
		Message msg = TornevelBaseActivity.handler.obtainMessage();
		// The text travels in the message's Bundle under the key "data".
		msg.arg1 = 33;
		Bundle data = new Bundle();
		data.putString("data", text);
		msg.setData(data);
		msg.sendToTarget();
	}

	public static void ShowUpdateDialog(final TornevelBaseActivity activity) {
		dialog = new AlertDialog.Builder(activity).setTitle("发现新版本 " + verName).setMessage(content)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The application context is passed so that the download's toasts do not
						// rely on the dialog's activity.
						download(activity.getApplicationContext());
					}
				}).setNegativeButton("以后再说", null).create();
		dialog.show();
	}

	private static void download(final Context context) {
		// For verName 2.1 the file is cloud_2.1.apk in the app's download directory; success and
		// failure each only show a toast.
		String target = RegulatoryContext.getInstance().getFileSysDir("download") + File.separator + "cloud_" + verName + ".apk";
		Toast.makeText(context, "正在下载新版本...", Toast.LENGTH_SHORT).show();
		new HttpUtils().download(url, target, false, false, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				Toast.makeText(context, "新版本已下载到" + responseInfo.result.getPath(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
			}
		});
	}
}
