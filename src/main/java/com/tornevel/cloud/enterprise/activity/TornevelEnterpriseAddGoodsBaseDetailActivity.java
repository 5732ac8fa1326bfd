/*
 * Form for adding a goods item: a code that is typed or filled from the scanner, a name, and up to
 * nine photos in a grid, all sent through RegulatoryApi.addGoodsInfo. The adapter's image list
 * always ends with one extra entry added in onCreate, and every photo path is inserted before it,
 * so a list of size n holds n - 1 photos. Photos come from the camera or the picture chooser via
 * onActivityResult. They are compressed into the cache directory on a worker thread, then added to
 * the list on the UI thread. The screen closes with result 222 when the server returns statusCode
 * 0.
 */
package com.tornevel.cloud.enterprise.activity;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.CaptureActivity;
import com.tornevel.cloud.activity.TornevelBaseActivity;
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

public class TornevelEnterpriseAddGoodsBaseDetailActivity extends
		TornevelBaseActivity implements View.OnClickListener {

	private ImageView back_bar;
	private Button btn_sure;
	private EditText code;
	private EditText name;
	private User user;
	private GridView gridview;
	private TornevelImageAdapter adapter;
	private TornevelLoadingDialog mDialog;
	private RegulatoryApi api;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the scanner
	 * uses the literal 99 instead.
	 */
	private static final int REQUEST_CHOOSE_IMAGE = 1001;
	private static final int REQUEST_CHOOSE_MORE_IMAGE = 1003;
	private static final int RESULT_CAPTURE_IMAGE = 1002;
	/**
	 * Set by the camera option in ShowPickDialog before the camera starts, or by a gallery result.
	 * setImageView reads it from its worker thread.
	 */
	private Uri uri = null;
	private String picPath = null;
	private ImageView qr_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_add_goods_base_detail);
		code = (EditText) findViewById(R.id.code);
		name = (EditText) findViewById(R.id.name);
		back_bar = (ImageView) findViewById(R.id.back_bar);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		gridview = (GridView) findViewById(R.id.gridview);
		qr_code = (ImageView) findViewById(R.id.qr_code);

		back_bar.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		qr_code.setOnClickListener(this);

		user = RegulatoryContext.getInstance().getCurrentUser();
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 60000);

		adapter = new TornevelImageAdapter(this, 20, 5, 4);
		// This entry stays last in the list for the life of the screen. The photo-count checks
		// below subtract it.
		adapter.getImageList().add("http://www.baidu.com");
		gridview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_bar:
			finish();
			break;
		case R.id.qr_code: {
			// 打开二维码扫描界面
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			startActivityForResult(openCameraIntent, 99);
		}
			break;
		case R.id.btn_sure:
			// Checks run in the order code, name, photos. A list size of 1 means only the fixed
			// last entry is present, so no photo has been added yet.
			if (TextUtils.isEmpty(code.getText().toString())) {
				WinToast.toast(this, R.string.activity_enterprise_add_goods_detail_14);
			} else if (TextUtils.isEmpty(name.getText().toString())) {
				WinToast.toast(this, R.string.activity_enterprise_add_goods_detail_15);
			} else if (adapter.getImageList().size() <= 1) {
				// 加上http://www.baidu.com占位
				WinToast.toast(this, R.string.activity_enterprise_add_goods_base_detail_3);
			} else {
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if (mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}
				// The whole image list, including its fixed last entry, is passed to addGoodsInfo.
				api.addGoodsInfo(user.getToken(), code.getText().toString(),
						name.getText().toString(), adapter.getImageList(),
						new RequestCallBack<Object>() {
							@Override
							public void onFailure(HttpException error,
									String errorMsg) {
								// On failure the screen only dismisses the dialog and shows a
								// toast; it stays open so the user can retry.
								if (mDialog != null) {
									mDialog.dismiss();
								}
								WinToast.toast(
										TornevelEnterpriseAddGoodsBaseDetailActivity.this,
										R.string.create_group_text10);
							}

							@Override
							public void onSuccess(ResponseInfo<Object> responseInfo) {
								// The dialog is dismissed before parsing. A JSON error therefore
								// only prints a stack trace and leaves the form open with no
								// message.
								if (mDialog != null) {
									mDialog.dismiss();
								}
								JSONObject obj;
								try {
									obj = new JSONObject(responseInfo.result.toString());

									// A statusCode of "0" means success; any other value shows the
									// server's result text. A missing key throws JSONException.
									if (obj.getString("statusCode").equals("0")) {
										setResult(222);
										finish();
									} else {
										WinToast.toast(
												TornevelEnterpriseAddGoodsBaseDetailActivity.this,
												obj.getString("result"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			}

			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Scanner result: the decoded text goes into the code field. An empty result, a cancel, or
		// any other result code shows a toast instead.
		case 99:
			if (resultCode == RESULT_OK) {
				String scanStr = data.getStringExtra("RESULT");
                if(TextUtils.isEmpty(scanStr)){
                	Toast.makeText(this,"不支持当前一维码或二维码格式!",Toast.LENGTH_SHORT).show();
                }else{
                	code.setText(scanStr);
                }
             
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "扫描取消", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(this, "扫描异常", Toast.LENGTH_SHORT).show();
			}
			break;
		case REQUEST_CHOOSE_IMAGE:
			if (resultCode == RESULT_OK) {
				uri = data.getData();
				if (uri != null) {
					setImageView();
				}
			}
			break;
		// The camera returns no image data here because it wrote into uri, which ShowPickDialog
		// set before launching it.
		case RESULT_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK && uri != null) {
				setImageView();
			}
			break;
		case REQUEST_CHOOSE_MORE_IMAGE:
			if (data != null) {
				ArrayList<String> mData = data
						.getStringArrayListExtra("data");
				if (mData != null && mData.size() > 0) {
					// The fixed entry is subtracted from the count. With 3 photos the list size is
					// 4, so picking 7 more gives 4 + 7 - 1 = 10 > 9 and the whole batch is
					// refused, while picking 6 gives 9 and is accepted.
					if (adapter.getImageList().size() + mData.size() - 1 > 9) {
						// 加上http://www.baidu.com占位
						WinToast.toast(this, "最多发表9张图片");
					} else {
						setMoreImageView(mData);
					}
				}
			}
			break;
		}

	}

	/**
	 * Compresses the single picture at uri into the cache directory, under a name built from the
	 * MD5 of its path. If a file with that name already exists it is reused instead of compressed
	 * again. If compression fails, nothing is added.
	 */
	private void setImageView() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				MD5FileNameGenerator nameGenerator = new MD5FileNameGenerator();
				// picPath is written from this worker thread. The adapter list is changed on the
				// UI thread, right before notifyDataSetChanged.
				final ArrayList<String> zipped = new ArrayList<String>();
				picPath = RegulatoryContext.getInstance().getFileSysDir("cache")
						+ File.separator + nameGenerator.generate(uri.getPath())
						+ ".jpg";
				File FilePath = new File(picPath);
				if (FilePath.exists()) {
					// 加上http://www.baidu.com占位
					zipped.add(picPath);
				} else if (ImageUtils.zipImage(getContentResolver(), uri,
						picPath)) {
					// 加上http://www.baidu.com占位
					zipped.add(picPath);
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						// Inserting at size - 1 keeps the fixed entry last. If zipped is empty,
						// the grid is only refreshed and nothing changes.
						adapter.getImageList().addAll(
								adapter.getImageList().size() - 1, zipped);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Does the same as setImageView for a batch of paths from the chooser. Paths whose file no
	 * longer exists are skipped. Each cache name comes from the MD5 of the source path, so the
	 * same source file maps to one compressed copy.
	 */
	private void setMoreImageView(final ArrayList<String> list) {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<String> zipped = new ArrayList<String>();
				for (int i = 0; i < list.size(); i++) {
					File file = new File(list.get(i));
					if (file.exists()) {
						MD5FileNameGenerator nameGenerator = new MD5FileNameGenerator();
						picPath = RegulatoryContext.getInstance().getFileSysDir(
								"cache")
								+ File.separator
								+ nameGenerator.generate(list.get(i)) + ".jpg";
						File FilePath = new File(picPath);
						if (FilePath.exists()) {
							// 加上http://www.baidu.com占位
							zipped.add(picPath);
						} else if (ImageUtils.zipImage(file, picPath)) {
							// 加上http://www.baidu.com占位
							zipped.add(picPath);
						}
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						adapter.getImageList().addAll(
								adapter.getImageList().size() - 1, zipped);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Offers a choice of gallery or camera. The gallery option opens ChoosePictureActivity, whose
	 * list comes back as REQUEST_CHOOSE_MORE_IMAGE.
	 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择图片...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(
								TornevelEnterpriseAddGoodsBaseDetailActivity.this,
								ChoosePictureActivity.class);
						startActivityForResult(intent,
								REQUEST_CHOOSE_MORE_IMAGE);
					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Inserts an empty MediaStore row first, so the camera has a uri to write
						// its picture into.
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
