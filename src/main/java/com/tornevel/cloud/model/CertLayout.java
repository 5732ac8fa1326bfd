/*
 * Shows one certificate as a caption and a thumbnail. The child views come from the inflated
 * layout, and setCert fills them and loads the image through xUtils BitmapUtils, caching it in the
 * app's cache directory.
 */
package com.tornevel.cloud.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.lidroid.xutils.BitmapUtils;

public class CertLayout extends LinearLayout {
	private TextView tv;
	private ImageView iv;
	private Cert cert;
	Context context;
	private BitmapUtils bu;

	public CertLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Loading and failure both show the same drawable.
		bu = new BitmapUtils(context,RegulatoryContext.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.weiboitem_pic_loading);
		bu.configDefaultLoadFailedImage(R.drawable.weiboitem_pic_loading);
	}

	public void setCert(Cert cert,View.OnClickListener listener) {
		this.cert = cert;
		// The children are found in onFinishInflate, so a call made before inflation finishes only
		// stores the cert.
		if (tv != null) {
			tv.setText(cert.getScnname());
			// The tag carries the cert, so a click listener shared by several layouts can tell
			// which one was tapped.
			iv.setTag(cert);
			iv.setOnClickListener(listener);
			if(!TextUtils.isEmpty(cert.getPath())){
				// The image URL is the current user's server path plus the cert path; an empty
				// path leaves the image unset.
				bu.display(iv, RegulatoryContext.getInstance().getCurrentUser().getHttppath() + cert.getPath());
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		tv = (TextView) findViewById(R.id.scnname);
		iv = (ImageView) findViewById(R.id.path);
	}

}
