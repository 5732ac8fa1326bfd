/*
 * Opens the camera on resume and feeds each preview frame to a ZXing reader, finishing with the
 * decoded text once a frame decodes. The preview needs both an open camera and a surface.
 * Whichever of onResume and surfaceCreated comes second calls startPreview. The camera is released
 * in onPause and reopened on every resume, and the preview size is read again each time.
 */
package com.tornevel.cloud.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tornevel.cloud.R;
import com.tornevel.cloud.ui.WinToast;

import java.io.IOException;

/**
 * 扫描二维码/条码: 识别成功返回RESULT_OK和"RESULT", 返回键为RESULT_CANCELED
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Non-null only between a successful onResume and the next onPause.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Read on each resume; onPreviewFrame takes it as the frame's width and height, so it must
	 * match the frames the camera delivers.
	 */
	private Camera.Size size;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// If the camera can't be opened, a toast is shown and the activity finishes without
			// touching the surface.
			camera = Camera.open();
		} catch (RuntimeException e) {
			WinToast.toast(this, R.string.capture_camera_error);
			finish();
			return;
		}
		size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		// The surface may already exist when resuming; otherwise surfaceCreated starts the preview
		// once it appears.
		if (holder != null) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so that no frame is handed over for a camera
			// that is about to be released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Kept so that a later onResume can start the preview on this surface.
		holder = surfaceHolder;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		holder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The crop rectangle is the whole frame with no horizontal flip, so only the luminance
		// plane at the start of the preview data is read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			// Further frames are stopped at once so that one scan delivers only one result before
			// finish takes effect.
			cam.setPreviewCallback(null);
			Intent intent = new Intent();
			intent.putExtra("RESULT", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			//本帧未识别, 等待下一帧
		}
	}
}
