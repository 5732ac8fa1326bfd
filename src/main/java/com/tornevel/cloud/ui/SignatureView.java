package com.tornevel.cloud.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写签名板：手指画线，saveDraw在后台线程把签名存成PNG，在主线程回调。
 */
public class SignatureView extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private float mX, mY;

	public interface SaveFileCallBack {
		void callBack(boolean isSuccess, String path);
	}

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.BLACK);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w == 0 || h == 0) {
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(bitmap);
		if (mBitmap != null) {
			mCanvas.drawBitmap(mBitmap, 0, 0, null);
			mBitmap.recycle();
		}
		mBitmap = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPath.moveTo(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			break;
		case MotionEvent.ACTION_UP:
			mPath.lineTo(x, y);
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
			break;
		default:
			return false;
		}
		mX = x;
		mY = y;
		invalidate();
		return true;
	}

	public void resetDraw() {
		mPath.reset();
		if (mBitmap != null) {
			mBitmap.eraseColor(Color.TRANSPARENT);
		}
		invalidate();
	}

	public void saveDraw(final String path, final SaveFileCallBack callBack) {
		final Bitmap bitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean ok = false;
				try {
					File file = new File(path);
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean isSuccess = ok;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callBack.callBack(isSuccess, path);
					}
				});
			}
		}).start();
	}

	public void release() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
