// Stand-in for xUtils 2's BitmapUtils: loads an image (file path, or http URL cached as <diskCachePath>/<md5(url)>.0)
// on a worker thread and sets it on the ImageView on the main thread.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.lidroid.xutils.exception.HttpException;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	// the uri each ImageView was last asked to show, so a late load does not overwrite a newer one
	private static final Map<ImageView, String> shown = new WeakHashMap<ImageView, String>();
	private final File cacheDir;
	private final int maxSide;
	private int loadingImage;
	private int loadFailedImage;

	public BitmapUtils(Context context, String diskCachePath) {
		cacheDir = new File(diskCachePath);
		maxSide = Math.max(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void configDefaultLoadFailedImage(int resId) {
		loadFailedImage = resId;
	}

	/**
	 * A null uri leaves the loading image in place here, while xUtils shows the load-failed image
	 * for a null or empty uri.
	 */
	public void display(final ImageView view, final String uri) {
		shown.put(view, uri);
		if (loadingImage != 0) {
			view.setImageResource(loadingImage);
		}
		HttpUtils.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// There is no memory cache here, unlike xUtils, so every display reads and decodes
				// the file again.
				final Bitmap bitmap = load(uri);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (uri == null || !uri.equals(shown.get(view))) {
							return;
						}
						if (bitmap != null) {
							view.setImageBitmap(bitmap);
						} else if (loadFailedImage != 0) {
							view.setImageResource(loadFailedImage);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String uri) {
		if (uri == null || uri.length() == 0) {
			return null;
		}
		File file = new File(uri);
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			file = new File(cacheDir, new MD5FileNameGenerator().generate(uri) + ".0");
			if (!file.exists()) {
				try {
					HttpUtils.save(uri, file, 15000);
				} catch (HttpException e) {
					return null;
				}
			}
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inSampleSize = 1;
		BitmapFactory.decodeFile(file.getPath(), options);
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
