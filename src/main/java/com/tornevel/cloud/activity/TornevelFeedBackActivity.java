/*
 * Collects feedback text and images and posts them through the API with the current user's token.
 * The adapter's image list ends in a placeholder entry added at creation, and picked or captured
 * images are compressed on a worker thread into the cache directory, then inserted before that
 * placeholder on the UI thread. ShowPickDialog starts either the picture chooser or the camera,
 * and onActivityResult sends each request code to setImageView or setMoreImageView. The uri field
 * is shared between launching the camera and handling its result, so it must stay set until the
 * result arrives. A loading dialog is shown while compressing and uploading and is dismissed when
 * each finishes.
 */
package com.tornevel.cloud.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelImageAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.photo.ChoosePictureActivity;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.ImageUtils;
import com.lidroid.xutils.cache.MD5FileNameGenerator;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈界面
 * 
 */
public class TornevelFeedBackActivity extends TornevelBaseActivity implements View.OnClickListener{
	/**
	 * 拍照选择图片
	 */
	private static final int REQUEST_CHOOSE_IMAGE  = 1001;
	/**
	 * Request code for the camera capture started in ShowPickDialog; the photo is found through
	 * the uri field, not through the returned Intent.
	 */
	private static final int RESULT_CAPTURE_IMAGE = 1002;
	/**
	 * Request code for the multi-picture chooser, whose result carries file paths under the "data"
	 * extra.
	 */
	private static final int REQUEST_CHOOSE_MORE_IMAGE = 1003;
	/**
	 * 相机拍摄的照片临时存储地址
	 */
	private Uri uri = null;
	/**
	 * 内容
	 */
	private EditText et_content;
	private TextView send;
	/**
	 * 顶部导航
	 */
	private ImageView btn_back;
	/**
	 * 图片列表
	 */
	private GridView gridview;
	/**
	 * Backs the grid; its image list is also the list uploaded on send, and new images are
	 * inserted before its last entry.
	 */
	private TornevelImageAdapter adapter;
	/**
	 * Cache path of the most recently processed image, overwritten from the worker threads for
	 * each image.
	 */
	private String picPath = null;
	/**
	 *当前用户
	 */
	private User user;
	/**
	 * api对象
	 */
	private RegulatoryApi api;
	/**
	 * 加载框
	 */
	private TornevelLoadingDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed_back);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		send = (TextView) findViewById(R.id.send);
		et_content = (EditText) findViewById(R.id.et_content);
		gridview = (GridView) findViewById(R.id.gridview);
		btn_back.setOnClickListener(this);
		send.setOnClickListener(this);
		et_content.setOnClickListener(this);
		
		// Read once at creation; its token authenticates the feedback request.
		user = RegulatoryContext.getInstance().getCurrentUser();
		
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 60*1000);
		adapter = new TornevelImageAdapter(this, 20, 5, 4);
		// Placeholder that stays last in the list; new images go in at size()-1 so it remains at
		// the end, and both the send check and the nine-image limit subtract it.
		adapter.getImageList().add("http://www.baidu.com");
		gridview.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_back://后退
				finish();
				break;
			case R.id.send://发送
				// Sending is refused only when the text is empty and no image was added before the
				// trailing placeholder.
				if (TextUtils.isEmpty(et_content.getText().toString()) && adapter.getImageList().size() == 1) {
					WinToast.toast(this, "内容不能为空");
					return;
				}
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				if (mDialog != null&&!mDialog.isShowing()) {
					mDialog.show();
				}
				// Sends the text and the adapter's whole image list; both callbacks dismiss the
				// dialog before handling the result.
				api.userFeedback(user.getToken(), et_content.getText().toString(), adapter.getImageList(),new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						if(mDialog!=null){
							mDialog.dismiss();
						}
						try {
							// A missing statusCode key raises JSONException, which is only
							// printed, so the user sees no message.
							JSONObject obj = new JSONObject(responseInfo.result.toString());
							String statusCode = obj.getString("statusCode");
							// Only code "0" closes the screen; codes 1, 4 and 500 show a message
							// and keep the input, and any other code shows nothing.
							if(statusCode.equals("0")){//成功
								finish();
								WinToast.toast(TornevelFeedBackActivity.this, R.string.activity_feed_back_1);
							}else if(statusCode.equals("1")){
								WinToast.toast(TornevelFeedBackActivity.this, R.string.token_error);
							}else if(statusCode.equals("4")){
								WinToast.toast(TornevelFeedBackActivity.this,"图片尺寸不能大于1M");
							}else if(statusCode.equals("500")){//服务器内部错误
								WinToast.toast(TornevelFeedBackActivity.this, R.string.system_error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(mDialog!=null){
							mDialog.dismiss();
						}
						// On a transport failure the text and images remain, so the user can send
						// again.
						WinToast.toast(TornevelFeedBackActivity.this, R.string.create_group_text10);
					}
				});
				break;
			default:
				break;
		}
	}
	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		super.onActivityResult(requestCode, resultCode, data);  
		switch(requestCode){
			case REQUEST_CHOOSE_IMAGE:
				if(resultCode == Activity.RESULT_OK){
					// A gallery result replaces the uri field with the picked image's Uri.
					uri = data.getData();
					if(uri != null){
						setImageView();
					}
				}
				break;
			case RESULT_CAPTURE_IMAGE:
				if(resultCode == Activity.RESULT_OK){  
					// The camera wrote into the Uri created in ShowPickDialog, so that field, not
					// data, holds the photo.
					if(uri != null){  
						setImageView(); 
					}   
				}
				break;
			case REQUEST_CHOOSE_MORE_IMAGE:
				// The result code is not checked here; a returned Intent is enough.
				if(data != null){
					ArrayList<String> list = data.getStringArrayListExtra("data");
					if(list!=null&&list.size()>0){
						// Counts current images plus new ones, minus the placeholder: with 3
						// images (size 4), a pick of 6 gives 4+6-1=9 and is accepted, while a pick
						// of 7 gives 10 and the whole pick is refused.
						if(adapter.getImageList().size()+list.size()-1<=9){
							setMoreImageView(list);
						}else{
							WinToast.toast(this, "最多发表9张图片");
						}
					}
				}
			break;
		}
	}
	
	/**
	 * 在图片列表中显示用户选择或拍摄的图像
	 */
	private void setImageView() {
		if (mDialog != null&&!mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable(){
			public void run() {
				final ArrayList<String> pics = new ArrayList<String>();
				MD5FileNameGenerator generator = new MD5FileNameGenerator();
				// The cache name is the MD5 of the Uri path, so picking the same image again
				// reuses the compressed file.
				picPath = RegulatoryContext.getInstance().getFileSysDir("cache") + File.separator
				+ generator.generate(uri.getPath()) + ".jpg";
				File saveFile = new File(picPath);
				if(saveFile.exists()){//如果文件存在，则不进行图片压缩
					// This worker thread only collects the path; the adapter's list is changed and
					// notified afterwards on the UI thread.
					pics.add(picPath);
				}else{
					//压缩图片
					if (ImageUtils.zipImage(getContentResolver(),uri,picPath)) {
						pics.add(picPath);
					}
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(mDialog!=null){
							mDialog.dismiss();
						}
						// Insert before the placeholder on the UI thread, since
						// notifyDataSetChanged must run there.
						adapter.getImageList().addAll(adapter.getImageList().size()-1, pics);
						adapter.notifyDataSetChanged();
					}
					
				});
			}
		});
		thread.start();
	}
	
	/**
	 * 在图片列表中显示用户选择的多个图像
	 */
	private void setMoreImageView(final ArrayList<String> list) {
		if (mDialog != null&&!mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable(){
			public void run() {
				final ArrayList<String> pics = new ArrayList<String>();
				for(int i=0;i<list.size();i++){
					File srcFile= new File(list.get(i));
					// Paths that do not exist on disk are skipped without a message.
					if(srcFile.exists()){
						MD5FileNameGenerator generator = new MD5FileNameGenerator();
						// Keyed on the source file path, so a repeated pick reuses its cached
						// compressed copy.
						picPath = RegulatoryContext.getInstance().getFileSysDir("cache") + File.separator
						+ generator.generate(list.get(i)) + ".jpg";
						File saveFile = new File(picPath);
						if(saveFile.exists()){//如果文件存在，则不进行图片压缩
							pics.add(picPath);
						}else{
							//压缩图片
							if(ImageUtils.zipImage(srcFile,picPath)){
								pics.add(picPath);
							}
						}
					}
				}
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(mDialog!=null){
							mDialog.dismiss();
						}
						// Same insert-before-placeholder step as setImageView; pics may be empty
						// if every file was skipped or failed.
						adapter.getImageList().addAll(adapter.getImageList().size()-1, pics);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * Offers album or camera; the album choice opens the multi-picture chooser with
	 * REQUEST_CHOOSE_MORE_IMAGE.
	 */
	public void ShowPickDialog() {   
	    new AlertDialog.Builder(this)     
	    .setTitle("选择图片...")      
	    .setNegativeButton("相册",new DialogInterface.OnClickListener() {   
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	dialog.dismiss();
				Intent intent = new Intent(TornevelFeedBackActivity.this,ChoosePictureActivity.class);                                
				startActivityForResult(intent, REQUEST_CHOOSE_MORE_IMAGE);
	        }  
	    })   
	    .setPositiveButton("拍照", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int whichButton) {  
	         	dialog.dismiss();                    
	            // Creates an empty MediaStore image entry for the camera to write into; its Uri is
	            // kept in the field for onActivityResult.
	            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());   
	            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);    
	            startActivityForResult(intent, RESULT_CAPTURE_IMAGE);  
	        }  
	    })   
	    .show();  
	}  
}//end Activity
