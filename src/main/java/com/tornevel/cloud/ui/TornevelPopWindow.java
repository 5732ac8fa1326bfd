/*
 * Shows a full-screen popup with the user's real name, unit, portrait and a QR code built from a
 * profile link plus the user name. The portrait is loaded from a cache file with the same name if
 * it exists, otherwise from the remote path. The QR code is stored as a PNG in the cache directory
 * under an MD5-based name. When that file is missing it is generated on a background thread and
 * displayed back on the UI thread. Tapping anywhere in the content dismisses the popup.
 */
package com.tornevel.cloud.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.utils.QRCodeUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.cache.MD5FileNameGenerator;

import java.io.File;

public class TornevelPopWindow {
	/**
	 * 二维码信息的弹出窗口
	 * 
	 */

	public static void showQrCodeInfoPopwindow(final Activity activity,
			View parent, final BitmapUtils bu, final User userGlobal) {

		// 一个自定义的布局，作为显示的内容

		View contentView = LayoutInflater.from(activity).inflate(
				R.layout.popwindow_qr_code_info, null);
		ImageView user_icon = (ImageView) contentView
				.findViewById(R.id.user_icon);
		TextView name = (TextView) contentView.findViewById(R.id.name);
		TextView unit = (TextView) contentView.findViewById(R.id.unit);
		final ImageView qr_code = (ImageView) contentView
				.findViewById(R.id.qr_code);
		name.setText(userGlobal.getUserRealName());
		unit.setText(userGlobal.getEntityName());
		
		if (!TextUtils.isEmpty(userGlobal.getPortrait())) {
			// Keeps the part after the last separator, so "a/b/p.jpg" gives "p.jpg". With no
			// separator, lastIndexOf returns -1 and the whole string is kept.
			String newFileName = userGlobal.getPortrait().substring(
					userGlobal.getPortrait().lastIndexOf(
							File.separator) + 1);
			File newFile = new File(RegulatoryContext.getInstance().getFileSysDir("cache"),newFileName);
			if(newFile.exists()){
				bu.display(user_icon, newFile.getAbsolutePath());
			}else {
				// The remote address is the user's http path directly followed by the portrait
				// path.
				bu.display(user_icon,
						userGlobal.getHttppath() + userGlobal.getPortrait());
			}
		}

		MD5FileNameGenerator generator = new MD5FileNameGenerator();
		final String content = "http://www.cloudapp.example/onesee/?"
				+ userGlobal.getUserName();
		// The file name comes from hashing the content, so the same user name always maps to the
		// same PNG and later calls reuse it.
		final String qrPath = RegulatoryContext.getInstance().getFileSysDir("cache")+File.separator+generator.generate(content)+".png";
		File qrFile = new File(qrPath);
		if (qrFile.exists()) {
			bu.display(qr_code, qrPath);
		} else {
			// QR generation runs off the UI thread. If createQRImage returns false, nothing is
			// displayed and the image view stays empty.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					boolean result = QRCodeUtil.createQRImage(content, 300,
							300, qrPath);
					if (result) {
						// The view must be updated on the UI thread, so the display call is posted
						// back through the activity.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								bu.display(qr_code, qrPath);
							}
						});
					}
				}
			});
			thread.start();
		}

		// 创建PopupWindow对象，其中：
		// 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
		// 第三个参数是PopupWindow的高度
		final PopupWindow pw = new PopupWindow(contentView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// 设置PopupWindow的背景
		pw.setBackgroundDrawable(new BitmapDrawable());
		// 设置PopupWindow能否获得焦点
		pw.setFocusable(true);
		// The listener sits on the root content view, so a tap on any part not consuming the click
		// closes the popup.
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pw.dismiss();// 隐藏
			}
		});
		// 显示PopupWindow，其中：
		// 第一个参数是PopupWindow的锚点，第二和第三个参数分别是PopupWindow相对锚点的x、y偏移
		pw.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}
}
