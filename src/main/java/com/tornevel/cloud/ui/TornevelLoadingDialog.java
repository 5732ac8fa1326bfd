/*
 * Loading dialog whose frame animation, taken from the layout's ImageView, starts each time the
 * dialog is shown and stops when it is dismissed.
 */
package com.tornevel.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.tornevel.cloud.R;

/**
 * 用户请求网络时显示的自定义Loading
 *
 */
public class TornevelLoadingDialog extends Dialog {
	private ImageView animation_IV;
	private AnimationDrawable ad;

	public TornevelLoadingDialog(Context context) {
		super(context, R.style.WinDialog);
		setContentView(R.layout.dialog_tornevel_loading);
		animation_IV = (ImageView) findViewById(R.id.animation_IV);
		// The cast needs the ImageView's drawable in the layout to be an AnimationDrawable, or
		// construction fails.
		ad=(AnimationDrawable) animation_IV.getDrawable();
	}

	@Override
	public void show() {
		super.show();
		ad.start();
	}
	@Override
	public void dismiss() {
		super.dismiss();
		ad.stop();
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch-down returns false without reaching Dialog's default handling. Every other
		// action is passed to super.
		return event.getAction() == MotionEvent.ACTION_DOWN ? false
				: super.onTouchEvent(event);
	}

}
