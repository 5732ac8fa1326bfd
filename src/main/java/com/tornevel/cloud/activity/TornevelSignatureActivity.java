/*
 * Captures a handwritten signature, saves it as a PNG and uploads it, returning the server's path
 * to the caller. Pressing sure shows the loading dialog and asks the SignatureView to save to a
 * fixed file in the signature directory. The view reports back through callBack, which uploads the
 * saved file. On status "0" the activity finishes with RESULT_OK and puts the server's
 * smallFilePath in the "path" extra.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.SignatureView;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelSignatureActivity extends TornevelBaseActivity implements
		SignatureView.SaveFileCallBack, View.OnClickListener {

	private SignatureView sign_view;
	private Button cancel, sure;
	private ImageView reset;
	private RegulatoryApi api;
	private TornevelLoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);
		sign_view = (SignatureView) findViewById(R.id.sign_view);
		reset = (ImageView) findViewById(R.id.reset);
		cancel = (Button) findViewById(R.id.cancel);
		sure = (Button) findViewById(R.id.sure);
		cancel.setOnClickListener(this);
		sure.setOnClickListener(this);
		reset.setOnClickListener(this);

		// The dialog cannot be cancelled, so it stays up until the save or upload callback
		// dismisses it.
		dialog = new TornevelLoadingDialog(this);
		dialog.setCancelable(false);
		api = new RegulatoryApi(this, 60000);
	}

	@Override
	public void callBack(boolean isSuccess, final String path) {

		// The dialog from the save step is dismissed first; after a successful save it is shown
		// again for the upload, and after a failed save nothing else happens.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (isSuccess) {
			dialog.show();
			api.uploadImage(RegulatoryContext.getInstance().getCurrentUser()
					.getToken(), new File(path),
					new RequestCallBack<Object>() {

						@Override
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							if (dialog != null) {
								dialog.dismiss();
							}
							try {
								JSONObject obj = new JSONObject(responseInfo.result
										.toString());
								String statusCode = obj
										.getString("statusCode");
								// "3" means a token error here; every other status, and any JSON
								// parse failure, shows the system error message and leaves the
								// screen open.
								if (statusCode
										.equals("0")) {
									Intent it = new Intent();
									it.putExtra("path",
											obj.getString("smallFilePath"));
									setResult(RESULT_OK, it);
									finish();
								} else if (statusCode
										.equals("3")) {
									WinToast.toast(
											TornevelSignatureActivity.this,
											R.string.token_error);
								} else {
									WinToast.toast(
											TornevelSignatureActivity.this,
											R.string.system_error);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								WinToast.toast(TornevelSignatureActivity.this,
										R.string.system_error);
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
							WinToast.toast(TornevelSignatureActivity.this,
									R.string.upload_signature_error);
							if (dialog != null) {
								dialog.dismiss();
							}
						}
					});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the drawing view's resources when the screen is destroyed.
		if (sign_view != null) {
			sign_view.release();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.show();
			// The same file name is built on every press, so each save writes to one signature.png
			// in the signature directory.
			String path = RegulatoryContext.getInstance().getFileSysDir(
					"signature")
					+ File.separator + "signature.png";
			sign_view.saveDraw(path, this);
			break;
		case R.id.reset:
			sign_view.resetDraw();
			break;
		case R.id.cancel:
			finish();
			break;
		default:
			break;
		}
	}
}
