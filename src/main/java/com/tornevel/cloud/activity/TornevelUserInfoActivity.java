/*
 * Shows the signed-in user's profile: real name, user name, address, unit, user type and portrait,
 * plus a QR-code popup. If the application has a location client, onCreate starts it. initView
 * then looks up the views and initData fills them from RegulatoryContext's current user.
 * BitmapUtils loads the portrait from the cache directory if a copy with the same file name exists
 * there, or from the server path otherwise.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelPopWindow;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;

public class TornevelUserInfoActivity extends TornevelBaseActivity implements
		View.OnClickListener {

	private ImageView btn_back, user_icon;
	private TextView user_real_name, user_name, address, unit, userType;
	private RelativeLayout qr_code_info, unit_layout;

	private User userGlobal;
	private BitmapUtils bu;
	private RegulatoryApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);

		application = (RegulatoryApplication) getApplication();
		if (application.mLocationClient != null) {
			application.mLocationClient.start();
		}

		// initData uses the views found by initView, so this order must be kept.
		initView();
		initData();
	}

	private void initView() {

		btn_back = (ImageView) findViewById(R.id.btn_back);
		user_icon = (ImageView) findViewById(R.id.user_icon);
		user_real_name = (TextView) findViewById(R.id.user_real_name);
		user_name = (TextView) findViewById(R.id.user_name);
		qr_code_info = (RelativeLayout) findViewById(R.id.qr_code_info);
		unit_layout = (RelativeLayout) findViewById(R.id.unit_layout);
		address = (TextView) findViewById(R.id.address);
		unit = (TextView) findViewById(R.id.unit);
		userType = (TextView) findViewById(R.id.userType);
	}

	private void initData() {

		btn_back.setOnClickListener(this);
		qr_code_info.setOnClickListener(this);
		unit_layout.setOnClickListener(this);

		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		bu = new BitmapUtils(
				this,
				RegulatoryContext.getInstance().getFileSysDir("cache"));
		// default_face is shown while the portrait loads and if loading fails; when the portrait
		// is empty, no load is started at all.
		bu.configDefaultLoadingImage(R.drawable.default_face);
		bu.configDefaultLoadFailedImage(R.drawable.default_face);

		user_real_name.setText(userGlobal.getUserRealName());
		user_name.setText(userGlobal.getUserName());
		address.setText(userGlobal.getAddress());
		unit.setText(userGlobal.getEntityName());

		if (!TextUtils.isEmpty(userGlobal.getPortrait())) {
			// The cached copy is looked up by the last path segment only: a portrait of
			// a/b/face.jpg is looked for as face.jpg in the cache directory.
			String newFileName = userGlobal.getPortrait().substring(
					userGlobal.getPortrait().lastIndexOf(File.separator) + 1);
			File newFile = new File(RegulatoryContext.getInstance()
					.getFileSysDir("cache"), newFileName);
			if (newFile.exists()) {
				bu.display(user_icon, newFile.getAbsolutePath());
			} else {
				bu.display(user_icon, userGlobal.getHttppath()
						+ userGlobal.getPortrait());
			}
		}
		// Only "0" selects the first label; any other value, including null, gets the second.
		if ("0".equals(userGlobal.getUserType())) {
			userType.setText(R.string.activity_user_info_9);
		} else {
			userType.setText(R.string.activity_user_info_10);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.qr_code_info:
			// The popup is anchored to the grandparent view of the back button and reuses the same
			// BitmapUtils and user.
			TornevelPopWindow.showQrCodeInfoPopwindow(this,
					(View) btn_back.getParent().getParent(), bu, userGlobal);
			break;
		default:
			break;
		}
	}
}
