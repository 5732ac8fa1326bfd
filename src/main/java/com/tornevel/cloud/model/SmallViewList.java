package com.tornevel.cloud.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBigViewListActivity;
import com.lidroid.xutils.BitmapUtils;

/**
 * 圈子多图的缩略图,每行3张,点击进入大图浏览
 */
public class SmallViewList extends LinearLayout {

	public SmallViewList(final Context context, final String[] smallPics,
			final String[] bigPics) {
		super(context);
		setOrientation(VERTICAL);
		BitmapUtils bu = new BitmapUtils(context, RegulatoryContext
				.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.weiboitem_pic_loading);
		bu.configDefaultLoadFailedImage(R.drawable.weiboitem_pic_loading);
		int size = (int) (80 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = null;
		for (int i = 0; i < smallPics.length; i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(context);
				addView(row);
			}
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			LayoutParams params = new LayoutParams(size, size);
			params.setMargins(0, 0, size / 20, size / 20);
			iv.setLayoutParams(params);
			final int index = i;
			iv.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context,
							TornevelBigViewListActivity.class);
					intent.putExtra("index", index);
					intent.putExtra("smallPics", smallPics);
					intent.putExtra("bigPics", bigPics);
					context.startActivity(intent);
				}
			});
			bu.display(iv, RegulatoryContext.getInstance().getCurrentUser()
					.getHttppath() + smallPics[i]);
			row.addView(iv);
		}
	}
}
