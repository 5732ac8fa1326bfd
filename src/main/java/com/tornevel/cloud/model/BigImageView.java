/*
 * Shows a zoomable full-size image, taken from the local cache when present and otherwise
 * downloaded. The three-argument constructor looks for the large file first. If it is missing, the
 * constructor shows a cached thumbnail or a loading drawable while the large file downloads, then
 * swaps in the downloaded bitmap. The loading dialog covers the download and is dismissed on
 * success and on failure alike.
 */
package com.tornevel.cloud.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.photoview.PhotoView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * 展示大图
 */
public class BigImageView extends PhotoView {

	/**
	 * Only the three-argument constructor creates this and the dialog; the XML constructors leave
	 * both null and load nothing.
	 */
	private HttpUtils hu;
	private String smallHttpPath;
	public String bigHttpPath;
	private String localBigFilePath; 
	private String localSmallFilePath;
	private TornevelLoadingDialog mDialog;

	public BigImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public BigImageView(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
	}
	
	public BigImageView(Context context, String smallHttpPath, String bigHttpPath) {
		super(context);
		mDialog = new TornevelLoadingDialog(context);
		this.smallHttpPath = smallHttpPath;
		this.bigHttpPath = bigHttpPath;
		// The argument is the xUtils HttpUtils connection timeout in milliseconds.
		hu = new HttpUtils(10000);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		// The cache file is named after the last path segment, slash included: "pics/a.jpg" yields
		// "/a.jpg" under the cache directory. Two URLs ending in the same name therefore share one
		// file. bigHttpPath must contain a "/", or substring(-1) throws.
		localBigFilePath = RegulatoryContext.getInstance().getFileSysDir("cache")+bigHttpPath.substring(bigHttpPath.lastIndexOf("/"));
		File localBigFile = new File(localBigFilePath);  
		if(localBigFile.exists()){
			Bitmap bitmap = BitmapFactory.decodeFile(localBigFilePath);
			this.setImageBitmap(bitmap);
		}else{
			if(!TextUtils.isEmpty(smallHttpPath)){
				MD5FileNameGenerator fng = new MD5FileNameGenerator();
				String fileName = fng.generate(smallHttpPath);
				// The thumbnail is looked up under the MD5 of its URL plus ".0"; if it is absent,
				// the loading drawable stays until the download ends.
				localSmallFilePath = RegulatoryContext.getInstance().getFileSysDir("cache")+File.separator+fileName+".0";
				File localSmallFile = new File(localSmallFilePath);
				if(localSmallFile.exists()){
					Bitmap bitmap = BitmapFactory.decodeFile(localSmallFilePath);
					this.setImageBitmap(bitmap);
				}else{
					this.setImageResource(R.drawable.weiboitem_pic_loading);
				}
			}else{
				this.setImageResource(R.drawable.weiboitem_pic_loading);
			}
			if(mDialog != null && !mDialog.isShowing()){
				mDialog.show();
			}
			// Downloads straight into the cache path with no resume and no renaming; on failure
			// the thumbnail or placeholder remains shown.
			hu.download(bigHttpPath, 
					localBigFilePath,
					false,//是否继续下载
					false,
					new RequestCallBack<File>(){
						public void onSuccess(ResponseInfo<File> arg0) {
							Bitmap bitmap = BitmapFactory.decodeFile(localBigFilePath);
							BigImageView.this.setImageBitmap(bitmap);
							if(mDialog != null){
								mDialog.dismiss();
							}
						}
						public void onFailure(HttpException arg0, String arg1) {
							if(mDialog != null){
								mDialog.dismiss();
							}
						}
					});
		}
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
	}

}
