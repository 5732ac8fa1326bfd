/*
 * Shows the current user's company record and lets a company manager edit and resubmit it, attach
 * a map location, and upload certificate photos. onCreate binds the views and requests the record;
 * the response is parsed with Gson into the enterprise field and drawn by refreshUI on the UI
 * thread, adding one CertLayout per certificate. onClick handles the back button, the map pick,
 * and the submit request, which sends the edited text with the longitude and latitude last
 * returned by the map screen. A click on a certificate image records that view in currentView and
 * opens a gallery-or-camera dialog. onActivityResult then passes the picked uri to setImageView,
 * which downsamples the picture on a worker thread, saves it as a JPEG in the cache directory,
 * shows it, and uploads it for the Cert stored in the view's tag.
 */
package com.tornevel.cloud.enterprise.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBaiduMapActivity;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.model.Cert;
import com.tornevel.cloud.model.CertLayout;
import com.tornevel.cloud.model.Enterprise;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelEnterpriseInfoActivity extends TornevelBaseActivity implements
		View.OnClickListener {
	/**
	 * Request code for the gallery pick; RESULT_CAPTURE_IMAGE below is also used as a request
	 * code, for the camera, and onActivityResult tells the two flows apart by these values.
	 */
	private static final int REQUEST_CHOOSE_IMAGE = 1001;
	private static final int RESULT_CAPTURE_IMAGE = 1002;
	private ImageView btn_back;
	private TornevelLoadingDialog mDialog;
	private User user;
	private RelativeLayout enterprise_number;
	private EditText enterprise_code;
	private EditText enterprise_name;
	private EditText enterprise_address;
	private ImageView location;
	private EditText enterprise_manager;
	private EditText enterprise_tel;
	private TextView userCount;
	private Button commit_info;
	private Enterprise enterprise;
	private LinearLayout cert_layout;
	/**
	 * Longitude and latitude are kept as strings and stay empty until the map screen returns a
	 * position; editEntity sends whatever they hold at submit time.
	 */
	private String longitude = "";
	private String latitude = "";
	/**
	 * Source image for setImageView: set from the gallery result, or created before the camera
	 * starts, because the camera writes to this uri and returns no data of its own.
	 */
	private Uri uri = null;
	/**
	 * Path of the JPEG written by the worker thread; reset to null when decoding or saving fails,
	 * which tells the UI step to skip the upload.
	 */
	private String picPath = null;
	/**
	 * Written on the worker thread in setImageView and read in the UI runnable it posts
	 * afterwards.
	 */
	Bitmap bitmap = null;
	/**
	 * Image view whose certificate is being replaced; its tag must hold the Cert that the upload
	 * names.
	 */
	private ImageView currentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_info);
		mDialog = new TornevelLoadingDialog(this);
		user = RegulatoryContext.getInstance().getCurrentUser();
		btn_back = (ImageView) findViewById(R.id.btn_back);
		location = (ImageView) findViewById(R.id.location);
		cert_layout = (LinearLayout) findViewById(R.id.cert_layout);
		commit_info = (Button) findViewById(R.id.commit_info);
		userCount = (TextView) findViewById(R.id.userCount);
		enterprise_code = (EditText) findViewById(R.id.enterprise_code);
		enterprise_name = (EditText) findViewById(R.id.enterprise_name);
		enterprise_address = (EditText) findViewById(R.id.enterprise_address);
		enterprise_manager = (EditText) findViewById(R.id.enterprise_manager);
		enterprise_tel = (EditText) findViewById(R.id.enterprise_tel);
		enterprise_number = (RelativeLayout) findViewById(R.id.enterprise_number);
		commit_info.setOnClickListener(this);
		enterprise_number.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		location.setOnClickListener(this);
		// Runs once per creation, so the certificate views are added only once.
		RefreshDataInBackProcess();
	}

	private void RefreshDataInBackProcess() {

		// When the context is null no request is made, and the form keeps its layout contents.
		if (RegulatoryContext.getInstance() != null) {
			RegulatoryContext.getInstance().getRegulatoryApi()
					.entityView(user.getToken(), user.getCompId(),
							new RequestCallBack<Object>() {
								@Override
								public void onSuccess(
										ResponseInfo<Object> response) {
									// Becomes true only when statusCode is "0" and the result
									// parsed; any other code, or a JSON error, leaves it false so
									// refreshUI changes nothing.
									boolean flag = false;
									try {
										JSONObject obj = new JSONObject(
												response.result.toString());
										String statusCode = obj
												.getString("statusCode");
										if (statusCode.equals("0")) {
											String result = obj
													.getString("result");
											Gson gson = new Gson();
											enterprise = gson.fromJson(result,
													Enterprise.class);
											flag = true;
										} else if (statusCode.equals("1")) {
											WinToast.toast(
													TornevelEnterpriseInfoActivity.this,
													R.string.have_no_data);
										} else if (statusCode.equals("500")) {
											WinToast.toast(
													TornevelEnterpriseInfoActivity.this,
													R.string.system_error);
										} else if (statusCode.equals("3")) {
											WinToast.toast(
													TornevelEnterpriseInfoActivity.this,
													R.string.token_error);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} finally {
										// Placed in finally so refreshUI is reached even when
										// getString or Gson throws.
										refreshUI(flag);
									}

								}

								@Override
								public void onFailure(HttpException error,
										String errorMsg) {
									refreshUI(false);
								}
							});
		}
	}

	/**
	 * Called from network callbacks, so every view change is posted with runOnUiThread. With flag
	 * false, or no enterprise, nothing changes.
	 */
	private void refreshUI(final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (flag && enterprise != null) {
					enterprise_code.setText(enterprise.getCompNo());
					enterprise_name.setText(enterprise.getCompName());
					enterprise_address.setText(enterprise.getCompAddress());
					enterprise_manager.setText(enterprise.getCompContact());
					enterprise_tel.setText(enterprise.getCompContactPhone());
					// The user count is shown as the number followed by a one-character suffix.
					userCount.setText(String.valueOf(enterprise.getUserCount())
							+ "人");
					Cert[] certs = enterprise.getCers();
					if (certs != null && certs.length > 0) {
						for (int i = 0; i < certs.length; i++) {
							// Each certificate gets its own inflated CertLayout, filled by setCert
							// with the Cert and this activity, and added to cert_layout with
							// wrap-content size.
							CertLayout view = (CertLayout) LayoutInflater.from(
									TornevelEnterpriseInfoActivity.this).inflate(
									R.layout.cert_layout, null);
							view.setCert(certs[i],
									TornevelEnterpriseInfoActivity.this);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							cert_layout.addView(view, lp);
						}
					}
					// Editing is switched on only here and only for a manager (getCompManager() ==
					// 1); the submit button is also made visible only in this case.
					if (user.getCompManager() == 1) {
						enterprise_code.setEnabled(true);
						enterprise_name.setEnabled(true);
						enterprise_address.setEnabled(true);
						enterprise_manager.setEnabled(true);
						enterprise_tel.setEnabled(true);
						commit_info.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.location:
			// Only managers may open the map; 1234 is the request code that onActivityResult
			// matches to read the coordinates back.
			if (user.getCompManager() == 1) {
				Intent intent = new Intent(this,
						TornevelBaiduMapActivity.class);
				startActivityForResult(intent, 1234);
			}
			break;
		case R.id.commit_info:
			// Hides the soft keyboard before the loading dialog is shown.
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Guarding on isShowing avoids a second show while an earlier request still has the
			// dialog open.
			if (mDialog != null && !mDialog.isShowing()) {
				mDialog.show();
			}
			RegulatoryContext.getInstance()
					.getRegulatoryApi()
					.editEntity(user.getToken(),
							enterprise_code.getText().toString(),
							enterprise_name.getText().toString(),
							enterprise_manager.getText().toString(),
							enterprise_tel.getText().toString(),
							enterprise_address.getText().toString(),
							longitude, latitude, new RequestCallBack<Object>() {
								@Override
								public void onSuccess(
										ResponseInfo<Object> response) {
									if (mDialog != null) {
										mDialog.dismiss();
									}
									try {
										JSONObject ob=new JSONObject(response.result.toString());
										String statusCode = ob
												.getString("statusCode");
										// Only "0" closes the screen. The listed error codes show
										// a toast and keep the form open, and any other code does
										// nothing beyond dismissing the dialog.
										if (statusCode.equals("0")) {
											finish();
										} else if (statusCode.equals("1")) {
											WinToast.toast(
													TornevelEnterpriseInfoActivity.this,
													R.string.parameter_error);
										} else if (statusCode.equals("5")) {
											WinToast.toast(
													TornevelEnterpriseInfoActivity.this,
													"其他错误");
										} else if (statusCode.equals("500")) {
											WinToast.toast(
													TornevelEnterpriseInfoActivity.this,
													R.string.system_error);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onFailure(HttpException error,
										String errorMsg) {
									if (mDialog != null) {
										mDialog.dismiss();
									}
									WinToast.toast(
											TornevelEnterpriseInfoActivity.this,
											R.string.create_group_text10);
								}
							});
			break;
		// onCreate registers no view with this id; the clicked view is cast to ImageView and
		// remembered so the chosen picture is shown in it and uploaded for its tagged Cert.
		case R.id.path:
			currentView = (ImageView) v;
			ShowPickDialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CHOOSE_IMAGE:
			if (resultCode == RESULT_OK) {
				// A gallery result carries the picked image in getData(); a null uri starts no
				// work.
				uri = data.getData();
				if (uri != null) {
					setImageView();
				}
			}
			break;
		case RESULT_CAPTURE_IMAGE:
			if (resultCode == RESULT_OK) {
				// Relies on the uri set by ShowPickDialog before the camera started.
				if (uri != null) {
					setImageView();
				}
			}
			break;

		case 1234:
			if(data!=null){
			// A missing extra falls back to 0, so the stored value becomes "0.0". A null intent
			// keeps the previous coordinates.
			longitude= String.valueOf(data.getDoubleExtra("longitude", 0));
			latitude = String.valueOf(data.getDoubleExtra("latitude", 0));
		}
		default:
			break;
		}
	}

	/**
	 * Shows the loading dialog, then decodes and saves on a new thread so the UI thread is not
	 * blocked. The dialog is dismissed later by the UI runnable, either right away when nothing is
	 * uploaded or in the upload callback.
	 */
	private void setImageView() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The target is half the screen in each dimension; a 1080x1920 display gives
				// 540x960.
				int reqWidth = dm.widthPixels / 2;
				int reqHeight = dm.heightPixels / 2;
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Reads only the image size first, allocating no pixels.
				options.inJustDecodeBounds = true;
				try (InputStream in = getContentResolver().openInputStream(uri)) {
					BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// 计算采样比
				int heightRatio = (int) Math.ceil((double) options.outHeight
						/ reqHeight);
				int widthRatio = (int) Math.ceil((double) options.outWidth
						/ reqWidth);
				// The larger ratio is used so both sides fit within the target. For example, a
				// 4000x3000 image on a 540x960 target gives ratios 8 and 4, so inSampleSize is 8,
				// and BitmapFactory then samples by a power of two.
				if (heightRatio > 1 || widthRatio > 1) {
					if (heightRatio > widthRatio) {
						options.inSampleSize = heightRatio;
					} else {
						options.inSampleSize = widthRatio;
					}
				}
				options.inJustDecodeBounds = false;
				// A random UUID name gives each picked image its own file in the cache directory.
				picPath = RegulatoryContext.getInstance().getFileSysDir(
						"cache")
						+ File.separator
						+ UUID.randomUUID().toString() + ".jpg";

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(picPath);
					// A fresh stream is opened because the bounds pass consumed the first one.
					try (InputStream in = getContentResolver().openInputStream(uri)) {
						bitmap = BitmapFactory.decodeStream(in, null, options);
					}
					// Quality 100 writes the downsampled bitmap with the least JPEG loss.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} catch (Exception e) {
					e.printStackTrace();
					picPath = null;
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
					// Posted from finally so the dialog is handled on both success and failure.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (bitmap != null && currentView != null) {
								currentView.setImageBitmap(bitmap);
								
							}
							// An upload needs both a saved file and a Cert tag on the view;
							// otherwise the else branch only dismisses the dialog.
							if (picPath != null
									&& currentView.getTag() != null) {
								Cert cert = (Cert) currentView.getTag();
								// The Cert's sname and scnname identify which certificate the file
								// replaces.
								RegulatoryContext
										.getInstance()
										.getRegulatoryApi()
										.uploadEntityImage(
												user.getToken(),
												cert.getSname(),
												cert.getScnname(),
												new File(picPath),
												new RequestCallBack<Object>() {
													@Override
													public void onSuccess(
															ResponseInfo<Object> response) {
														if (mDialog != null) {
															mDialog.dismiss();
														}
														try {
															JSONObject obj = new JSONObject(
																	response.result
																			.toString());
															String statusCode = obj
																	.getString("statusCode");
															// Like the submit handler, only the listed status
															// codes give feedback; for the rest only the dialog
															// is dismissed.
															if (statusCode
																	.equals("0")) {
																WinToast.toast(
																		TornevelEnterpriseInfoActivity.this,
																		"证书上传成功");
															} else if (statusCode
																	.equals("3")) {
																WinToast.toast(
																		TornevelEnterpriseInfoActivity.this,
																		R.string.parameter_error);
															} else if (statusCode
																	.equals("5")) {
																WinToast.toast(
																		TornevelEnterpriseInfoActivity.this,
																		"其他错误");
															} else if (statusCode
																	.equals("500")) {
																WinToast.toast(
																		TornevelEnterpriseInfoActivity.this,
																		R.string.system_error);
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}

													@Override
													public void onFailure(
															HttpException error,
															String errorMsg) {
														if (mDialog != null) {
															mDialog.dismiss();
														}
														WinToast.toast(
																TornevelEnterpriseInfoActivity.this,
																R.string.create_group_text10);
													}
												});
							} else {
								if (mDialog != null) {
									mDialog.dismiss();
								}
							}
							
						}
					});
				}
			}
		});
		t.start();
	}

	/**
	 * Both buttons start an activity for result: the gallery returns its uri in the intent, and
	 * the camera fills a uri made beforehand.
	 */
	public void ShowPickDialog() {
		new AlertDialog.Builder(this)
				.setTitle("选择图片...")
				.setNegativeButton("相册",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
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
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
								// Inserting an empty MediaStore row creates the target uri that
								// the camera writes into, and keeping it in the field lets
								// onActivityResult find the photo.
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
}
