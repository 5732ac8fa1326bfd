/*
 * Collects registration details for an account, uploads an optional photo and requests an SMS
 * verification code through the shared RegulatoryApi. The picture path is: ShowPickDialog starts
 * the gallery or camera, onActivityResult hands the resulting uri to setImageView, and a worker
 * thread shrinks the image into a cache JPEG whose path is kept in picPath. The register button
 * validates the form, turns picPath into myfile and sends everything with compType from the
 * spinner. The field time, with handler, runs a 120-second countdown that blocks repeat code
 * requests; onDestroy clears its pending messages.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelRegisterActivity extends TornevelBaseActivity {

	private EditText newPwd;// 密码
	private EditText re_newPwd;// 再次输入密码
	private TextView verification_code;// 发送验证码
	private TextView pic_name;// 根据选择的状态 显示文字
	private EditText verifyCode;// 验证码
	private EditText userRealName;// 申请人
	private EditText phone;// 手机号码
	private EditText compName;// 单位名称
	private ImageView pic;// 图片
	private Button btn_register;
	/**
	 * Only assigned in the register click, from picPath, so it is null until a picture has been
	 * processed and keeps its last value across later clicks.
	 */
	private File myfile;
	private Spinner mySpinner;
	private ArrayAdapter<String> adapter;
	private RegulatoryApi api;
	private TornevelLoadingDialog mDialog;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
	 * a gallery pick from a camera capture.
	 */
	private static final int REQUEST_CHOOSE_IMAGE = 1001;
	private static final int RESULT_CAPTURE_IMAGE = 1002;
	/**
	 * For the camera, set before the capture starts to a new MediaStore row that the camera writes
	 * into; for the gallery, set from the returned Intent. setImageView reads the image from it.
	 */
	private Uri uri = null;

	/**
	 * Written by the worker thread in setImageView and read on the main thread by the register
	 * click; null means no picture has been prepared.
	 */
	private String picPath = null;

	private List<String> list = new ArrayList<>();
	/**
	 * Starts as "1" to match the spinner's first entry, which is selected by default;
	 * onItemSelected keeps it in step.
	 */
	private String compType = "1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		// Entry order matters: position 0 maps to compType "1" and position 1 to "2" in
		// onItemSelected.
		list.add("监管版");
		list.add("企业版");

		api = new RegulatoryApi(this, 60 * 1000);

		mDialog = new TornevelLoadingDialog(this);

		newPwd = (EditText) findViewById(R.id.newPwd);
		re_newPwd = (EditText) findViewById(R.id.re_newPwd);
		pic_name = (TextView) findViewById(R.id.pic_name);
		verification_code = (TextView) findViewById(R.id.verification_code);
		verifyCode = (EditText) findViewById(R.id.verifyCode);
		userRealName = (EditText) findViewById(R.id.userRealName);
		phone = (EditText) findViewById(R.id.phone);
		compName = (EditText) findViewById(R.id.compName);
		pic = (ImageView) findViewById(R.id.pic);
		btn_register = (Button) findViewById(R.id.btn_register);

		pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowPickDialog();
			}
		});
		mySpinner = (Spinner) findViewById(R.id.mySpinner);
		adapter = new ArrayAdapter<String>(this,
				R.layout.activity_register_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinner.setAdapter(adapter);
		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Besides compType, the label beside the picture changes, so the same image slot
				// serves as a business card for "1" and a business licence for "2".
				if (position == 0) {
					compType = "1";
					pic_name.setText("名片快照 :");
				} else if (position == 1) {
					compType = "2";
					pic_name.setText("营业执照 :");
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		btn_register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order and only the first failing one shows a toast; the
				// request is sent only when every check passes.
				if (TextUtils.isEmpty(userRealName.getText().toString())) {
					WinToast.toast(TornevelRegisterActivity.this, "申请人不能为空");
				} else if (TextUtils.isEmpty(phone.getText().toString())) {
					WinToast.toast(TornevelRegisterActivity.this, "手机号码不能为空");
				} else {
					if (picPath != null) {
						myfile = new File(picPath);
					}
					// Company name and picture are alternatives: the form is accepted when at
					// least one of them is given.
					if (TextUtils.isEmpty(compName.getText().toString())
							&& myfile == null) {
						WinToast.toast(TornevelRegisterActivity.this,
								"单位名称和名片快照不能同时为空");
					} else if (TextUtils
							.isEmpty(newPwd.getText().toString())) {
						WinToast.toast(TornevelRegisterActivity.this, "新密码不能为空");
					} else if (!newPwd.getText().toString()
							.equals(re_newPwd.getText().toString())) {
						WinToast.toast(TornevelRegisterActivity.this, "2次输入新密码不一致");
					} else if (TextUtils.isEmpty(verifyCode.getText().toString())) {
						WinToast.toast(TornevelRegisterActivity.this, "验证码不能为空");
					} else {
						// The dialog is shown once before the request; both onSuccess and
						// onFailure dismiss it, so it closes whichever way the request ends.
						if (mDialog != null && !mDialog.isShowing()) {
							mDialog.show();
						}
						// Goes through the RegulatoryApi held by RegulatoryContext; myfile may be
						// null when only a company name was entered.
						RegulatoryContext
								.getInstance()
								.getRegulatoryApi()
								.register2(userRealName.getText().toString(),
										newPwd.getText().toString(), compType,
										phone.getText().toString(),
										compName.getText().toString(),
										verifyCode.getText().toString(),
										myfile, new RequestCallBack<Object>() {

											@Override
											public void onSuccess(
													ResponseInfo<Object> responseInfo) {
												if (mDialog != null) {
													mDialog.dismiss();
												}
												JSONObject json = null;
												try {
													json = new JSONObject(
															responseInfo.result
																	.toString());
													String statusCode = json
															.getString("statusCode");
													// "0" closes the screen and then shows the success
													// toast. Each other listed code maps to its own
													// message; any code not listed leaves the form as it
													// is with no message.
													if (statusCode.equals("0")) {
														TornevelRegisterActivity.this
																.finish();
														WinToast.toast(
																TornevelRegisterActivity.this,
																"申请成功,请登录");
													} else if (statusCode
															.equals("2")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"手机号码不能为空并且格式为(+86)1** **** ****");
													} else if (statusCode
															.equals("3")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"手机号码不能重复");
													} else if (statusCode
															.equals("4")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"单位名称已存在,不能重复申请试用");
													} else if (statusCode
															.equals("5")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"单位名称不能为空");
													} else if (statusCode
															.equals("6")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"该验证码已过有效期，请重新发送验证码");
													} else if (statusCode
															.equals("7")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"没有发送验证码");
													} else if (statusCode
															.equals("8")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"验证码不正确");
													} else if (statusCode
															.equals("9")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"file max size is 1M");
													} else if (statusCode
															.equals("10")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"file Type is only .jpg .png .gif .jpeg");
													} else if (statusCode
															.equals("11")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"密码只能为字母数字下划线组合并且长度为6到18位");
													} else if (statusCode
															.equals("500")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																R.string.system_error);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												if (mDialog != null) {
													mDialog.dismiss();
												}
												WinToast.toast(
														TornevelRegisterActivity.this,
														"连接服务器失败");
											}
										});

					}
				}
			}
		});

		verification_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the countdown runs, time is above 0 and clicks are ignored, so a second
				// code request cannot be sent until it reaches 0.
				if (time == 0) {
					if (TextUtils.isEmpty(phone.getText().toString())) {
						WinToast.toast(TornevelRegisterActivity.this,
								"手机号码不能为空并且格式为(+86)1** **** ****");
					} else {
						if (mDialog != null && !mDialog.isShowing()) {
							mDialog.show();
						}
						RegulatoryContext
								.getInstance()
								.getRegulatoryApi()
								.checkCode(phone.getText().toString(), "0",
										new RequestCallBack<Object>() {

											@Override
											public void onSuccess(
													ResponseInfo<Object> responseInfo) {
												if (mDialog != null) {
													mDialog.dismiss();
												}
												JSONObject json = null;
												try {
													json = new JSONObject(
															responseInfo.result
																	.toString());
													String statusCode = json
															.getString("statusCode");
													// Success starts the countdown: time becomes 120 and
													// the first message shows "120秒后重发", then the
													// handler counts down once per second.
													if (statusCode.equals("0")) {
														time = 120;
														handler.sendEmptyMessage(1);
													} else if (statusCode
															.equals("5")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"手机号码不能为空并且格式为(+86)1** **** ****");
													} else if (statusCode
															.equals("2")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"2次发送间隔不能低于2分钟");
													} else if (statusCode
															.equals("3")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"同一手机号码1天最多发送3次验证码");
													} else if (statusCode
															.equals("4")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"短信发送失败,请联系管理员");
													} else if (statusCode
															.equals("6")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																"此号码已经被注册");
													} else if (statusCode
															.equals("500")) {
														WinToast.toast(
																TornevelRegisterActivity.this,
																R.string.system_error);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												if (mDialog != null) {
													mDialog.dismiss();
												}
												WinToast.toast(
														TornevelRegisterActivity.this,
														"连接服务器失败");
											}
										});
					}

				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CHOOSE_IMAGE:
			if (resultCode == RESULT_OK) {
				// Gallery results carry the chosen image in data.getData(). Camera results are
				// handled in the next case from the uri stored before capture, because the image
				// was written to EXTRA_OUTPUT.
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
		}
	}

	/**
	 * Shows the loading dialog, then decodes uri off the main thread in two passes, bounds first
	 * and pixels second. It saves the bitmap as a JPEG under the cache directory, sets picPath,
	 * and posts the bitmap to pic on the UI thread.
	 */
	private void setImageView() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The target box is half the screen in each direction, e.g. 540x960 on a 1080x1920
				// display.
				int screenWidth = dm.widthPixels / 2;
				int screenHeight = dm.heightPixels / 2;
				BitmapFactory.Options option = new BitmapFactory.Options();
				option.inJustDecodeBounds = true;
				try {
					// only reads the image size into option
					InputStream in = getContentResolver().openInputStream(uri);
					BitmapFactory
							.decodeStream(in, null, option);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The ratio is rounded up: a 3000x1500 image on a 1080x1920 screen (halves
				// 540x960) gives 6 and 2. A zero outHeight (failed bounds decode) yields 0 and
				// leaves inSampleSize unset.
				int heightRatio = (int) Math.ceil(option.outHeight / (double) screenHeight);
				int widthRatio = (int) Math.ceil(option.outWidth / (double) screenWidth);
				// Subsampling only applies when one side is larger than the half-screen size;
				// the larger ratio wins so both sides end up within the half-screen box.
				if (widthRatio > 1 || heightRatio > 1) {
					if (widthRatio <= heightRatio) {
						option.inSampleSize = heightRatio;
					} else {
						option.inSampleSize = widthRatio;
					}
				}
				// The second pass decodes real pixels using the inSampleSize chosen above; the
				// stream has to be reopened because the first one was closed after the bounds
				// pass.
				option.inJustDecodeBounds = false;
				// Each processed picture gets a new random file name, so a later pick never
				// overwrites the file from an earlier one; picPath is set before decoding
				// finishes.
				picPath = RegulatoryContext.getInstance().getFileSysDir("cache")
						+ File.separator + UUID.randomUUID().toString()
						+ ".jpg";
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(picPath);
					InputStream in = getContentResolver().openInputStream(uri);
					bitmap = BitmapFactory
							.decodeStream(in, null, option);
					in.close();
					// Quality 100 keeps the JPEG as close to the subsampled bitmap as the format
					// allows; the only size reduction comes from inSampleSize.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Runs in finally so the dialog is dismissed even after an error; the view
					// update must happen on the main thread, not this worker.
					runOnUiThread(new Runnable() {
						public void run() {
							if (mDialog != null) {
								mDialog.dismiss();
							}
							if (bitmap != null) {
								pic.setImageBitmap(bitmap);
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Offers two sources: the gallery button starts a pick with REQUEST_CHOOSE_IMAGE, and the
	 * camera button creates a MediaStore target first and starts a capture with
	 * RESULT_CAPTURE_IMAGE.
	 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择图片...")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// ACTION_PICK on the external images collection with an image MIME
								// type lets the user choose an existing picture and returns its
								// content URI.
								Intent intent = new Intent(Intent.ACTION_PICK,
										null);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								startActivityForResult(intent,
										REQUEST_CHOOSE_IMAGE);
							}

						})
				.setPositiveButton("拍照",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// Inserting empty ContentValues creates the row the camera will
								// fill; the returned URI is kept in uri for onActivityResult and
								// setImageView.
								uri = getContentResolver().insert(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new ContentValues());
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
								startActivityForResult(intent,
										RESULT_CAPTURE_IMAGE);
							}
						}).show();
	}

	/**
	 * Seconds left before another code may be requested; 0 means sending is allowed. Set to 120 by
	 * the checkCode callback, lowered by handler and checked by the send click, all on the main
	 * thread.
	 */
	int time = 0;

	/**
	 * Runs on the main thread; each message shows the remaining seconds, decrements time and
	 * re-posts itself one second later, until time reaches 0 and the label returns to "发送", or
	 * until the screen is destroyed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (time > 0) {
				verification_code.setText(time + "秒后重发");
				time--;
				// The same message is posted again with a one-second delay, so each second lowers
				// time by one until the 0 branch restores the label.
				handler.sendEmptyMessageDelayed(1, 1000);
			} else if (time == 0) {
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
	/**
	 * Shared between the worker thread in setImageView, which assigns it, and the UI runnable,
	 * which shows it; null means nothing was decoded.
	 */
	Bitmap bitmap = null;

}
