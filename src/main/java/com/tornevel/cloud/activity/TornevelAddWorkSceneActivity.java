/*
 * Collects a work-scene post for one enterprise and sends it through RegulatoryApi. A post holds
 * free text, the location held by the application object, and up to nine images taken with the
 * camera or picked from the gallery. On success the screen closes with result code 222. The
 * enterprise comes either from the launching intent's compNo and compName extras or from a picker
 * started with request code 111. Image choice starts in ShowPickDialog and its results arrive in
 * onActivityResult, where images are compressed on a background thread and their paths inserted
 * into the adapter's list ahead of its fixed last entry, which every list-size check here counts.
 */
package com.tornevel.cloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelImageAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.Enterprise;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.photo.ChoosePictureActivity;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.ImageUtils;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelAddWorkSceneActivity extends TornevelBaseActivity implements View.OnClickListener {
	private ImageView btn_back;
	private EditText et_content;
	private TextView send,location,compNameET;
	private GridView gridview;
	private TornevelLoadingDialog mDialog;
	private User user;
	private RegulatoryApi api;
	private RegulatoryApplication application;
	private String compNo,compName;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, next to the
	 * literal 111 used for the enterprise picker.
	 */
	private static final int REQUEST_CHOOSE_MORE_IMAGE = 1003;
	private static final int RESULT_CAPTURE_IMAGE = 1002;
	/**
	 * MediaStore row the camera writes into; it is set in ShowPickDialog before the camera starts
	 * and read back in setImageView, so it must still hold the same value when the result arrives.
	 */
	private Uri uri = null;
	/**
	 * Cache path of the most recently compressed image; each background compression pass reassigns
	 * it.
	 */
	private String picPath = null;
	private TornevelImageAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_work_scene);
		// A non-empty compNo from the caller fixes the enterprise; otherwise it stays null until
		// the picker returns one, and sending is refused while it is empty.
		compNo=getIntent().getStringExtra("compNo");
		compName=getIntent().getStringExtra("compName");
		application = (RegulatoryApplication) getApplication();
		// Location updates start only if the application has a client; the address shown below is
		// the one held at creation, while latitude, longitude and address are read again when the
		// post is sent.
		if (application.mLocationClient != null) {
			application.mLocationClient.start();
		}
		btn_back=(ImageView) findViewById(R.id.btn_back);
		send=(TextView) findViewById(R.id.send);
		location=(TextView) findViewById(R.id.location);
		et_content=(EditText) findViewById(R.id.et_content);
		compNameET=(TextView) findViewById(R.id.compNameET);
		gridview=(GridView) findViewById(R.id.gridview);
		if (!TextUtils.isEmpty(compNo)) {
			compNameET.setText(compName);
			// Disabling the field keeps an enterprise passed in by the caller from being swapped
			// through the picker that a click on this field would open.
			compNameET.setEnabled(false);
		}
		compNameET.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		send.setOnClickListener(this);
		// The logged-in user is stored as JSON under LONGIN_USER; its token, real name and
		// portrait go into every post.
		String userStr = RegulatoryContext.getInstance().getSharedPreferences().getString("LONGIN_USER", "");
		Gson gson = new Gson();
		user = gson.fromJson(userStr, User.class);
		mDialog=new TornevelLoadingDialog(this);
		api=new RegulatoryApi(this,1*60*1000);
		adapter=new TornevelImageAdapter(this, 20, 5, 4);
		// This fixed entry stays last in the image list; in this class images are only inserted
		// before it, so the list size is the image count plus one.
		adapter.getImageList().add("http://www.baidu.com");
		gridview.setAdapter(adapter);
		location.setText(application.address);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.send:
			
			if (TextUtils.isEmpty(compNo)){
				WinToast.toast(this, "受访单位不能为空");
				return;
			}
			// An image added before the trailing placeholder lets an image-only post through when
			// the text is empty.
			if (TextUtils.isEmpty(et_content.getText().toString())&&adapter.getImageList().size()==1){
				WinToast.toast(this, "内容不能为空");
				return;
			}
			// Hides the keyboard and shows the loading dialog before the request; both callbacks
			// dismiss it.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (mDialog!=null&&!mDialog.isShowing()) {
				mDialog.show();
			}
			// The whole image list, including its fixed last entry, goes to the API along with the
			// location values current at send time.
			api.addWorkScene(user.getToken(), user.getUserRealName(), user.getPortrait(), et_content.getText().toString(), String.valueOf(application.latitude),String.valueOf(application.longitude), application.address, adapter.getImageList(),compNo,compName, new RequestCallBack<Object>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					
					if (mDialog!=null) {
						mDialog.dismiss();						
					}
					WinToast.toast(TornevelAddWorkSceneActivity.this, R.string.create_group_text10);
				}

				@Override
				public void onSuccess(ResponseInfo<Object> info) {
					// The dialog is closed before parsing so it goes away even when the body is
					// not valid JSON; only status 0 closes the screen, with result code 222 for
					// the caller, and codes other than 0, 3, 4 and 500 show nothing.
					if (mDialog!=null) {
						mDialog.dismiss();						
					}
					try {
						JSONObject obj = new JSONObject(info.result.toString());
						String statusCode=obj.getString("statusCode");
						if (statusCode.equals("0")) {
							TornevelAddWorkSceneActivity.this.setResult(222);
							TornevelAddWorkSceneActivity.this.finish();
						}else if (statusCode.equals("3")) {
							WinToast.toast(TornevelAddWorkSceneActivity.this, R.string.token_error);
						}else if (statusCode.equals("4")) {
							WinToast.toast(TornevelAddWorkSceneActivity.this, R.string.create_group_text9);
						}else if (statusCode.equals("500")) {
							WinToast.toast(TornevelAddWorkSceneActivity.this, R.string.system_error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			break;
			
		case R.id.compNameET:
			// The enterprise picker's reply comes back in onActivityResult under request code 111.
			Intent intent=new Intent(this,TornevelEnterpriseInformationManagerActivity.class);
			startActivityForResult(intent, 111);
			break;
		
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 111:
			// The picker signals a choice with result code 222 and an Enterprise in the data
			// extra; any other result leaves compNo and compName as they were.
			if (resultCode==222) {
				Serializable serializable=data.getSerializableExtra("data");
				if (serializable!=null) {
					Enterprise enterprise=(Enterprise) serializable;
					compNo=enterprise.getCompNo();
					compName=enterprise.getCompName();
					compNameET.setText(compName);
				}
			}
			break;
		case RESULT_CAPTURE_IMAGE:
			// The camera writes straight into uri, so no data intent is read here; only a
			// confirmed capture is compressed.
			if (resultCode == Activity.RESULT_OK && uri != null) {
				setImageView();
			}
			break;
		case REQUEST_CHOOSE_MORE_IMAGE:
			if (data!=null) {
				ArrayList<String> list=data.getStringArrayListExtra("data");
				if (list!=null&&list.size()>0) {
					// The fixed last entry is subtracted before comparing with the nine-image
					// limit: with four images (size 5), picking five gives 5+5-1=9 and is
					// accepted, while picking six gives 10 and the whole selection is dropped.
					int count=adapter.getImageList().size()+list.size()-1;
					if (count<=9) {
						setMoreImageView(list);
					}else {
						WinToast.toast(TornevelAddWorkSceneActivity.this, "最多发表9张图片");
					}
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Compresses the captured photo off the UI thread into the cache directory, named by the MD5
	 * of the uri path; an existing file with that name is reused, and a failed compression adds
	 * nothing.
	 */
	private void setImageView() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> pics = new ArrayList<String>();
				MD5FileNameGenerator md5 = new MD5FileNameGenerator();
				picPath = RegulatoryContext.getInstance().getFileSysDir("cache") + File.separator
						+ md5.generate(uri.getPath()) + ".jpg";
				File saveFile = new File(picPath);
				if (saveFile.exists()) {
					pics.add(picPath);
				} else if (ImageUtils.zipImage(getContentResolver(), uri, picPath)) {
					pics.add(picPath);
				}
				// Adapter changes go back to the UI thread; inserting at size-1 keeps the fixed
				// entry last, so [a, end] becomes [a, new, end].
				TornevelAddWorkSceneActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						adapter.getImageList().addAll(adapter.getImageList().size() - 1, pics);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	/**
	 * Works like setImageView for gallery paths, each cached under the MD5 of its own path; paths
	 * whose file does not exist are skipped, so fewer images than chosen may be added.
	 */
	private void setMoreImageView(final ArrayList<String> list) {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> pics = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					File file = new File(list.get(i));
					if (file.exists()) {
						MD5FileNameGenerator md5 = new MD5FileNameGenerator();
						picPath = RegulatoryContext.getInstance().getFileSysDir("cache") + File.separator
								+ md5.generate(list.get(i)) + ".jpg";
						File saveFile = new File(picPath);
						if (saveFile.exists()) {
							pics.add(picPath);
						} else if (ImageUtils.zipImage(file, picPath)) {
							pics.add(picPath);
						}
					}

				}
				TornevelAddWorkSceneActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						adapter.getImageList().addAll(adapter.getImageList().size() - 1, pics);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	/**
	 * The gallery choice goes through ChoosePictureActivity; the camera choice first inserts an
	 * empty MediaStore image row so the capture has a uri to write to, kept in the uri field for
	 * onActivityResult.
	 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(this).setTitle("选择图片...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(TornevelAddWorkSceneActivity.this, ChoosePictureActivity.class);
						startActivityForResult(intent, REQUEST_CHOOSE_MORE_IMAGE);
					}
				}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new ContentValues());
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
					}
				}).show();
	}
}
