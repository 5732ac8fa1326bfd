/*
 * Displays a certificate's name and, when tapped, opens the web detail screen titled "索证详情". The
 * URL it loads is the current user's server path plus the cert path.
 */
package com.tornevel.cloud.model;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;

public class CertTextView extends TextView {
	Context context;

	public CertTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * The listener captures this cert, so a later setCert replaces both the text and the page that
	 * opens.
	 */
	public void setCert(final Cert cert) {
		this.setText(cert.getSname());
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,TornevelWebDetailActivity.class);
				intent.putExtra("title", "索证详情");
				intent.putExtra("url", RegulatoryContext.getInstance().getCurrentUser().getHttppath() + cert.getPath());
				context.startActivity(intent);
			}
		});
	}

}
