/*
 * Shows one image full screen and closes on a tap. For an http or https photo, the local thumbnail
 * file, if given, is shown first while BitmapUtils loads the full image into the same view through
 * the app's cache directory. Any other Uri is decoded straight from its file path.
 */
package com.tornevel.cloud.activity;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;

/**
 * 查看融云图片消息的图片（"photo" 为本地或远程 Uri，"thumbnail" 为缩略图 Uri），点击关闭。
 */
public class PhotoActivity extends TornevelBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		ImageView image = (ImageView) findViewById(R.id.photo);
		image.setOnClickListener(this);
		Uri photo = getIntent().getParcelableExtra("photo");
		Uri thumbnail = getIntent().getParcelableExtra("thumbnail");
		// A prefix check, so both http and https count as remote.
		if (photo.getScheme().startsWith("http")) {
			if (thumbnail != null) {
				image.setImageBitmap(BitmapFactory.decodeFile(thumbnail.getPath()));
			}
			new BitmapUtils(this, RegulatoryContext.getInstance().getFileSysDir("cache")).display(image, photo.toString());
		} else {
			// Decoded at full size on the main thread.
			image.setImageBitmap(BitmapFactory.decodeFile(photo.getPath()));
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
