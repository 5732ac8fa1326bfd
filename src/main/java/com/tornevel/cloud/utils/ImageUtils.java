/*
 * Downscales an image from a content Uri or a file and writes it as a JPEG, aiming for at most 400
 * KB. Both zipImage overloads decode only the bounds first. setSampleSize then picks a
 * power-of-two sample size that brings the longest side to 1280 pixels or less. The image is
 * decoded again at that size and passed to compressImage, which lowers the quality until the size
 * fits and then writes the file.
 */
package com.tornevel.cloud.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	/** 压缩后图片的最长边 */
	private static final int MAX_SIDE = 1280;
	/** 压缩后图片的最大大小(KB) */
	private static final int MAX_KB = 400;

	/**
	 * 把相册/相机的图片按比例缩小并压缩成JPEG保存到outPath
	 */
	public static boolean zipImage(ContentResolver resolver, Uri uri, String outPath) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			// The first stream only fills outWidth and outHeight; it is closed and the Uri is
			// opened again for the real decode.
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			setSampleSize(opts);
			in = resolver.openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			return bitmap != null && compressImage(bitmap, new File(outPath), MAX_KB);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 把图片文件按比例缩小并压缩成JPEG保存到outPath
	 */
	public static boolean zipImage(File src, String outPath) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), opts);
		setSampleSize(opts);
		Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), opts);
		return bitmap != null && compressImage(bitmap, new File(outPath), MAX_KB);
	}

	private static void setSampleSize(BitmapFactory.Options opts) {
		int side = Math.max(opts.outWidth, opts.outHeight);
		opts.inSampleSize = 1;
		// Doubles until the sampled longest side fits: a 4000-pixel side gives 4000, 2000, then
		// 1000 ≤ 1280, so inSampleSize ends at 4.
		while (side / opts.inSampleSize > MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
	}

	/**
	 * 降低JPEG质量直到不超过maxKb，再写入文件
	 */
	public static boolean compressImage(Bitmap bitmap, File out, int maxKb) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// The size is checked in whole KB, so up to 1023 bytes over maxKb still passes; quality
		// stops dropping at 10 even if the result is still larger.
		while (baos.size() / 1024 > maxKb && quality > 10) {
			baos.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				baos.writeTo(fos);
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
