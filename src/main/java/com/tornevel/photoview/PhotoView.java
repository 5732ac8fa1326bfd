/*
 * An ImageView that draws through a matrix built from a fitting matrix followed by the user's zoom
 * and pan. resetMatrix recomputes the fit whenever the image or view size changes, and it clears
 * the user matrix. The gesture listeners change the user matrix and call applyMatrix, which pushes
 * the image back to the edges or the centre before setting it. getScale reads only the user
 * matrix, so 1 means fitted.
 */
package com.tornevel.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片:双指缩放、双击放大/还原,放大后可拖动
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 3f;
	private final Matrix baseMatrix = new Matrix();// 适应控件大小
	private final Matrix suppMatrix = new Matrix();// 用户的缩放和拖动
	private final Matrix drawMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public PhotoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						// Clamps the step so the total stays between 1 and MAX_SCALE: at 2.5, a
						// pinch of 1.5 becomes 1.2, giving 3.
						float factor = Math.max(1f / scale, Math.min(
								detector.getScaleFactor(), MAX_SCALE / scale));
						suppMatrix.postScale(factor, factor,
								detector.getFocusX(), detector.getFocusY());
						applyMatrix();
						return true;
					}
				});
		gestureDetector = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					public boolean onDoubleTap(MotionEvent e) {
						// Any zoom above fit returns to fit; at fit, a double tap doubles the
						// scale around the tap point.
						if (getScale() > 1f) {
							suppMatrix.reset();
						} else {
							suppMatrix.postScale(2f, 2f, e.getX(), e.getY());
						}
						applyMatrix();
						return true;
					}

					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Scroll distances are the old position minus the new one, so they are
						// negated to move the image with the finger.
						suppMatrix.postTranslate(-distanceX, -distanceY);
						applyMatrix();
						return true;
					}
				});
	}

	/**
	 * 当前放大倍数,1为适应控件大小
	 */
	public float getScale() {
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		resetMatrix();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// 放大时拖动图片,不翻页
		getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
		return true;
	}

	private void resetMatrix() {
		Drawable d = getDrawable();
		// 父类构造时成员还未初始化
		if (d == null || suppMatrix == null) {
			return;
		}
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(),
				d.getIntrinsicHeight()), new RectF(0, 0, getWidth(),
				getHeight()), Matrix.ScaleToFit.CENTER);
		suppMatrix.reset();
		applyMatrix();
	}

	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		// The image bounds are mapped with the current matrices, the user matrix is corrected by
		// offset, and the draw matrix is rebuilt so the correction takes effect.
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(),
				d.getIntrinsicHeight());
		drawMatrix.mapRect(rect);
		suppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
				offset(rect.top, rect.bottom, getHeight()));
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		setImageMatrix(drawMatrix);
	}

	/**
	 * 比控件小时居中,否则不留空边
	 */
	private static float offset(float start, float end, int size) {
		// An image that fits is centred: with size 1000, start 100 and end 700 the result is 100,
		// moving it to 200..800. A larger image closes a gap at the start by -start, or a gap at
		// the end by size - end.
		if (end - start <= size) {
			return (size - end - start) / 2;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
