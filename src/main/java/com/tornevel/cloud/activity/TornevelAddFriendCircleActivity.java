/*
 * Lets the user write a post with text and up to nine pictures, choose its visibility and send it
 * with the device location. The grid adapter's list ends with a placeholder entry, so picture
 * counts subtract one and new pictures are inserted before it. Pictures arrive through
 * onActivityResult, are compressed into a cache file on a worker thread, and are then added on the
 * UI thread. Sending passes the text, the visibility, the location fields from the application and
 * the picture list to the API, and on status 0 returns result code 222.
 */
package com.tornevel.cloud.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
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
 * 
 * Comments:添加朋友圈
 */
public class TornevelAddFriendCircleActivity extends TornevelBaseActivity implements View.OnClickListener{

	private ImageView btn_back;
	private TextView send;
	private TextView msg_show;//是否公开
	private EditText et_content;
	private LinearLayout is_public_btn;
	private GridView gridview;
	private TornevelLoadingDialog mDialog;
	//适配器
	private TornevelImageAdapter adapter;

	private User user;
	private RegulatoryApi api;
	/**
	 * Set in onCreate from the user's type: type "1" gives "1", "0" gives "2", and any other type
	 * leaves it null.
	 */
	private String from;
	
	//请求码-选择图片
	private static final int REQUEST_CHOOSE_IMAGE = 1001;
	//请求码-拍照
	private static final int RESULT_CAPTURE_IMAGE = 1002;
	//请求码-多选图片
	private static final int REQUEST_CHOOSE_MORE_IMAGE = 1003;
	
	private RegulatoryApplication application;
	//图片 
	private Uri uri = null;
	private String picPath = null;
	//是否公开
	private String[] keys = {"仅限好友"};
	private String[] values = {"2"};
	//是否公开选项的下标
	private int index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_circle);
		//隐藏软键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		application = (RegulatoryApplication) getApplication();
		//获取地图定位对象并启动定位方法
		if (application.mLocationClient != null){
			application.mLocationClient.start();
		}
		btn_back = (ImageView) findViewById(R.id.btn_back);
		send = (TextView) findViewById(R.id.send);
		msg_show = (TextView) findViewById(R.id.msg_show);
		et_content = (EditText) findViewById(R.id.et_content);
		gridview = (GridView) findViewById(R.id.gridview);
		is_public_btn = (LinearLayout) findViewById(R.id.is_public_btn);
		btn_back.setOnClickListener(this);
		send.setOnClickListener(this);
		et_content.setOnClickListener(this);
		is_public_btn.setOnClickListener(this);
		user = RegulatoryContext.getInstance().getCurrentUser();
		
		mDialog = new TornevelLoadingDialog(this);
		api = new RegulatoryApi(this, 60 * 1000);
		
		adapter = new TornevelImageAdapter(this, 20, 5, 4);
		//添加展示的图片列表
		adapter.getImageList().add("http://www.baidu.com");
		gridview.setAdapter(adapter);

		if ("1".equals(user.getUserType())) {
			//企业用户
			from = "1";
		} else if ("0".equals(user.getUserType())) {
			//个人用户
			from = "2";
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		//返回
		case R.id.btn_back:
			this.finish();
			break;
		//发送
		case R.id.send:
			// Sending is blocked only when the text is empty and the grid holds no picture besides
			// the trailing placeholder.
			if (TextUtils.isEmpty(et_content.getText().toString()) && adapter.getImageList().size() == 1) {
				WinToast.toast(TornevelAddFriendCircleActivity.this,"内容不能为空");
			} else {
				//隐藏软键盘
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				//显示加载框
				if (mDialog != null && !mDialog.isShowing()) {
					mDialog.show();
				}
				//开始请求服务器接口
				api.addFriendGroup(user.getToken(), from, user.getUserRealName(), user.getPortrait(), values[index], et_content.getText().toString(), String.valueOf(application.latitude), String.valueOf(application.longitude), application.address, adapter.getImageList(), new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						try {
							JSONObject jobj = new JSONObject(responseInfo.result.toString());
							String statusCode = jobj.getString("statusCode"); 
							// Status 0 sets result 222 for the caller and closes the screen.
							// Statuses 3, 4 and 500 show messages. Any other code only dismisses
							// the dialog, and a missing key throws JSONException, which is
							// printed.
							if (statusCode.equals("0")) {
								//返回结果码
								setResult(222);
								TornevelAddFriendCircleActivity.this.finish();
							} else if (statusCode.equals("3")) {
								WinToast.toast(TornevelAddFriendCircleActivity.this,R.string.token_error);
							} else if (statusCode.equals("4")) {
								WinToast.toast(TornevelAddFriendCircleActivity.this,R.string.create_group_text9);
							} else if (statusCode.equals("500")) {
								WinToast.toast(TornevelAddFriendCircleActivity.this,R.string.system_error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// On a network failure the screen stays open with its text and pictures,
						// so the user can send again.
						if (mDialog != null) {
							mDialog.dismiss();
						}
						WinToast.toast(TornevelAddFriendCircleActivity.this,R.string.create_group_text10);
					}
				});
			}
			
			
			break;
		//是否公开	
		case R.id.is_public_btn:
			setChooseMethod();
			break;
		}
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 相册图片
		case REQUEST_CHOOSE_IMAGE:
			// 判断是否选择照片成功
			if (resultCode == RESULT_OK) {
				// A successful pick stores the chosen uri, which setImageView then reads on its
				// worker thread.
				uri = data.getData();
				if (uri != null) {
					setImageView();
				}
			}
			break;
		// 拍照
		case RESULT_CAPTURE_IMAGE:
			// 判断是否拍照成功
			if (resultCode == RESULT_OK && uri != null) {
				setImageView();
			}
			break;
		//多图上传
		case REQUEST_CHOOSE_MORE_IMAGE:
			if (data != null){
				ArrayList<String> list = data.getStringArrayListExtra("data");
				if (list != null && list.size() > 0){
					// With three pictures the list holds four entries, so picking six gives 4 + 6
					// - 1 = 9 and is accepted, while picking seven gives 10 and only shows the
					// limit toast.
					if (adapter.getImageList().size() + list.size() - 1 <= 9)
						setMoreImageView(list);
					else
						WinToast.toast(this, "最多发表9张图片");
				}
			}
			break;
		default:
			break;
		}
	}
	
	//是否公开
	private void setChooseMethod() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//默认选中当前项
		builder.setSingleChoiceItems(keys,index, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the choice in index, which the send branch uses to pick values[index],
				// and shows the chosen label.
				index = which;
				msg_show.setText(keys[index]);
				dialog.dismiss();
			}
		});

		builder.show();
	}
	
	// 显示图片
	private void setImageView() {
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		// Compression runs off the UI thread; the dialog opened above is closed on the UI thread
		// when the work ends.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// 指定压缩图片存储的文件
				MD5FileNameGenerator generator = new MD5FileNameGenerator();
				final ArrayList<String> pics = new ArrayList<String>();
				// The cache name is the generator's name for the uri path plus .jpg, so the same
				// picture chosen twice reuses its compressed file.
				picPath = RegulatoryContext.getInstance().getFileSysDir(
						"cache")
						+ File.separator
						+ generator.generate(uri.getPath()) + ".jpg";
				// 判断若文件存在，则直接显示
				File saveFile = new File(picPath);
				if (saveFile.exists()) {
					// Collected on this worker thread; the adapter's list is changed only on the UI
					// thread below.
					pics.add(picPath);
				} else {// 文件不存在，需要根据uri获取图片文件
					// 显示压缩图片
					if (ImageUtils.zipImage(getContentResolver(), uri, picPath)) {
						pics.add(picPath);
					}
				}
				
				// Dialog dismissal, adding the picture before the placeholder (so it remains last)
				// and adapter refresh must happen on the UI thread, and run even when compression
				// failed.
				TornevelAddFriendCircleActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						// Inserting at size - 1 keeps the placeholder last; for example, with list
						// [p] the new path goes to index 0, giving [new, p].
						adapter.getImageList().addAll(adapter.getImageList().size() - 1, pics);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	
	//显示多张照片
	private void setMoreImageView(final ArrayList<String> arrlist) {
		
		if (mDialog != null && !mDialog.isShowing()) {
			mDialog.show();
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<String> pics = new ArrayList<String>();
				// Paths that no longer exist on disk are skipped silently; the rest are reused
				// from the cache or compressed, as in setImageView.
				for (int i = 0; i < arrlist.size(); i++){
					File file = new File(arrlist.get(i));
					if (file.exists()){
						// 指定压缩图片存储的文件
						MD5FileNameGenerator generator = new MD5FileNameGenerator();
						picPath = RegulatoryContext.getInstance().getFileSysDir(
								"cache")
								+ File.separator
								+ generator.generate(arrlist.get(i)) + ".jpg";
						// 判断若文件存在，则直接显示
						File saveFile = new File(picPath);
						if (saveFile.exists()) {
							pics.add(picPath);
						} else {// 文件不存在，需要压缩原图片文件
							// 显示压缩图片
							if (ImageUtils.zipImage(file, picPath)) {
								pics.add(picPath);
							}
						}
					}
				}
				TornevelAddFriendCircleActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mDialog != null) {
							mDialog.dismiss();
						}
						adapter.getImageList().addAll(adapter.getImageList().size() - 1, pics);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
	
	//选择照片方式
	public void ShowPickDialog() {
		//设置对话框
		new AlertDialog.Builder(this)
				.setTitle("选择图片...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// The gallery option opens the multi-select picker, whose path list
						// returns under REQUEST_CHOOSE_MORE_IMAGE and goes through the
						// nine-picture check.
						Intent intent = new Intent(TornevelAddFriendCircleActivity.this, ChoosePictureActivity.class);
						startActivityForResult(intent, REQUEST_CHOOSE_MORE_IMAGE);
					}

				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						
						// 指定拍照所得照片存储的URI，Intent Extra
						uri = getContentResolver()
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										new ContentValues());
						// 指定 Action 为拍照
						Intent cameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes into the media store entry just inserted; the uri
						// field keeps it, so the RESULT_CAPTURE_IMAGE branch can compress that
						// picture.
						cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
						startActivityForResult(cameraIntent,
								RESULT_CAPTURE_IMAGE);

					}
				}).show();
	}
	
}
