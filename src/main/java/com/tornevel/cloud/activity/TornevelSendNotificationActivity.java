/*
 * Lets the user compose a notification with a title, a body and up to nine images, then sends it
 * through RegulatoryApi with the chosen recipient scope and the type and cId extras from the
 * launching intent. ShowPickDialog starts either the camera or a multi-image picker.
 * onActivityResult passes each result to setImageView or setMoreImageView, which compress the
 * pictures into the cache directory on a worker thread and insert the cached paths into the
 * adapter's list. Insertions always go before the list's last entry, the placeholder added in
 * onCreate, so the real image count is size minus one. The send check and the nine-image check
 * both depend on this. One loading dialog is shared by compression and sending.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelImageAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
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
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelSendNotificationActivity extends TornevelBaseActivity implements
		View.OnClickListener {
	private TextView user_type, tips;
	private TextView send;
	private ImageView btn_back;
	private EditText et_title, et_content;
	private GridView gridview;

	private TornevelImageAdapter adapter;
	private TornevelLoadingDialog mDialog;
	private String type, cId, picPath;
	/**
	 * Defaults to "2", the value of the second scope option, so a send without opening the scope
	 * chooser still carries a scope.
	 */
	private String usertype = "2";
	private User user;
	private RegulatoryApi api;

	/**
	 * These three request codes are how onActivityResult tells a camera result from a single-image
	 * or multi-image pick.
	 */
	private static final int RESULT_CAPTURE_IMAGE = 1002;// 回调拍照
	private static final int REQUEST_CHOOSE_IMAGE = 1001;// 回调图库
	private static final int REQUEST_CHOOSE_MORE_IMAGE = 1003;// 相册

	/**
	 * Set to a fresh MediaStore entry just before the camera starts; the capture branch of
	 * onActivityResult reads the image from this field, not from the result intent.
	 */
	private Uri uri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_notification);

		Intent it = getIntent();
		type = it.getStringExtra("type");
		cId = it.getStringExtra("cId");

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		user_type = (TextView) findViewById(R.id.user_type);
		tips = (TextView) findViewById(R.id.tips);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		send = (TextView) findViewById(R.id.send);

		et_title = (EditText) findViewById(R.id.et_title);
		et_content = (EditText) findViewById(R.id.et_content);
		gridview = (GridView) findViewById(R.id.gridview);

		user_type.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		send.setOnClickListener(this);
		et_content.setOnClickListener(this);

		user = RegulatoryContext.getInstance().getCurrentUser();
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 60000);

		adapter = new TornevelImageAdapter(this, 20, 5, 4);
		// placeholder entry kept last; picked images are inserted before it
		adapter.getImageList().add("http://www.baidu.com");
		gridview.setAdapter(adapter);

		// Optional extras prefill the form; absent or empty values leave the fields as laid out,
		// and tips is only made visible when it has content, which is parsed as HTML.
		String msgTitle = it.getStringExtra("msgTitle");
		String msgContent = it.getStringExtra("msgContent");
		String tips_content = it.getStringExtra("tips");

		if (!TextUtils.isEmpty(msgTitle)) {
			et_title.setText(msgTitle);
		}
		if (!TextUtils.isEmpty(msgContent)) {
			et_content.setText(msgContent);
		}
		if (!TextUtils.isEmpty(tips_content)) {
			tips.setVisibility(View.VISIBLE);
			tips.setText(Html.fromHtml(tips_content));
		}
	}

	/**
	 * keys and values are parallel by index, so picking entry 0 shows its label and sets usertype
	 * to "1". The dialog cannot be cancelled, so closing it takes a choice.
	 */
	private void showChooseDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("发送范围");
		final String[] keys = new String[] { "辖区企业",
				"下属监管干部"
		};
		final String[] values = new String[] { "1", "2"
		};
		builder.setItems(keys, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				user_type.setText(keys[which]);
				usertype = values[which];
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.user_type:
			showChooseDialog();
			break;
		case R.id.send:
			if (TextUtils.isEmpty(et_title.getText().toString())) {
				WinToast.toast(this, "标题不能为空");
				return;
			}
			// A notification may have an empty body as long as at least one image was added
			// before the trailing placeholder.
			if (TextUtils.isEmpty(et_content.getText().toString())
					&& adapter.getImageList().size() == 1) {
				WinToast.toast(this, "内容不能为空");
				return;
			}
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			if (mDialog != null && !mDialog.isShowing()) {
				mDialog.show();
			}
			// The full adapter list is passed, placeholder included, along with the current user's
			// token and the scope from usertype.
			api.sendNotification(user.getToken(), usertype, type, cId,
					et_title.getText().toString(), et_content.getText()
							.toString(), adapter.getImageList(),
					new RequestCallBack<Object>() {

						@Override
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							// The dialog is dismissed before parsing so it closes whatever the
							// response holds.
							if (mDialog != null) {
								mDialog.dismiss();
							}
							try {
								JSONObject object = new JSONObject(
										responseInfo.result.toString());
								String statusCode = object
										.getString("statusCode");
								// Only "0" closes the screen; "2", "4" and "500" each show their
								// own message, and any other code leaves the form open with no
								// message.
								if (statusCode
										.equals("0")) {
									WinToast.toast(
											TornevelSendNotificationActivity.this,
											"发送通知成功");
									finish();
								} else if (statusCode
										.equals("2")) {
									WinToast.toast(
											TornevelSendNotificationActivity.this,
											R.string.token_error);
								} else if (statusCode.equals("4")) {
									WinToast.toast(
											TornevelSendNotificationActivity.this,
											R.string.create_group_text9);
								} else if (statusCode
										.equals("500")) {
									WinToast.toast(
											TornevelSendNotificationActivity.this,
											R.string.system_error);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// A transport failure keeps the form and its images so the user can press
						// send again.
						@Override
						public void onFailure(HttpException arg0, String arg1) {
							if (mDialog != null) {
								mDialog.dismiss();
							}
							WinToast.toast(TornevelSendNotificationActivity.this,
									R.string.create_group_text10);
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// A gallery result carries the picked image in the intent's data; the camera result relies
		// on the uri set before launch.
		case REQUEST_CHOOSE_IMAGE:
			if (resultCode == RESULT_OK) {
				uri = data.getData();
				if (uri != null) {
					setImageView();
				}
			}
			break;
		case RESULT_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK) {
				if (uri != null) {
					setImageView();
				}
			}
			break;
		// This branch checks only that data is present, not the result code, and reads the chosen
		// file paths from the "data" extra.
		case REQUEST_CHOOSE_MORE_IMAGE:
			if (data != null) {
				ArrayList<String> list = data.getStringArrayListExtra("data");
				if (list != null && list.size() > 0) {
					// The size includes the placeholder, hence the minus one: with 3 images (size
					// 4), picking 6 gives 4+6-1 = 9 and is accepted, while picking 7 gives 10 and
					// is refused.
					if (adapter.getImageList().size() + list.size() - 1 <= 9) {
						setMoreImageView(list);
					} else {
						WinToast.toast(this, "最多发表9张图片");
					}
				}
			}
			break;
		}
	}

	/**
	 * Shows the dialog, then compresses the image at uri on a background thread; the dialog is
	 * dismissed and the list is updated back on the UI thread.
	 */
	private void setImageView() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		// Compression runs off the UI thread; the adapter's list is only changed and notified back
		// on the UI thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<String> pics = new ArrayList<String>();
				MD5FileNameGenerator fileNameGenerator = new MD5FileNameGenerator();
				// The cache file name comes from the generator applied to the uri's path, so
				// picking the same source again maps to the same cached file.
				picPath = RegulatoryContext.getInstance().getFileSysDir(
						"cache")
						+ File.separator
						+ fileNameGenerator.generate(uri.getPath()) + ".jpg";
				File saveFile = new File(picPath);
				// An existing cached copy is reused without compressing again; if zipImage fails,
				// nothing is added and the list stays the same.
				if (saveFile.exists()) {
					pics.add(picPath);
				} else {
					if (ImageUtils.zipImage(
							getContentResolver(), uri, picPath)) {
						pics.add(picPath);
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						// Inserting at size - 1 keeps the placeholder last: with only the
						// placeholder (size 1) the new image goes to index 0.
						adapter.getImageList().addAll(
								adapter.getImageList().size() - 1, pics);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	
	
	/**
	 * Works like setImageView but for a list of file paths from the picker. Paths whose files do
	 * not exist are skipped, and each cached name comes from the generator applied to the original
	 * path.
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
					File f = new File(list.get(i));
					if (f.exists()) {
						MD5FileNameGenerator fileNameGenerator = new MD5FileNameGenerator();
						picPath = RegulatoryContext.getInstance()
								.getFileSysDir("cache")
						+ File.separator
						+ fileNameGenerator.generate(list.get(i)) + ".jpg";
						File saveFile = new File(picPath);
						if (saveFile.exists()) {
							pics.add(picPath);
						} else {
							if (ImageUtils.zipImage(f,picPath)) {
								pics.add(picPath);
							}
						}
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mDialog != null) {
							mDialog.dismiss();
						}
						// All processed images are inserted at once before the placeholder, so
						// they keep the picker's order.
						adapter.getImageList().addAll(
								adapter.getImageList().size() - 1, pics);
						adapter.notifyDataSetChanged();

					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Offers two buttons: the gallery choice opens ChoosePictureActivity for several images, and
	 * the camera choice writes its photo to a new MediaStore entry.
	 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择图片...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
						Intent intent = new Intent(
								TornevelSendNotificationActivity.this,
								ChoosePictureActivity.class);
						startActivityForResult(intent,
								REQUEST_CHOOSE_MORE_IMAGE);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// The entry is created first so its uri can be given to the camera as
						// EXTRA_OUTPUT and read back in onActivityResult.
						uri = getContentResolver().insert(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new ContentValues());
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(intent, RESULT_CAPTURE_IMAGE);
					}
				}).show();
	}
}
