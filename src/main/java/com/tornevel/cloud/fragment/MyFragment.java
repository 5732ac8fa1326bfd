/*
 * Builds the account screen: it reads the logged-in user saved as JSON in shared preferences,
 * fills the name, unit and portrait views, and routes every tapped row through one onClick switch
 * to other screens, an update check, sharing or logout. Changing the portrait is a chain of
 * activity results. The gallery or camera result goes to a crop activity, and the cropped bitmap
 * is written to a fixed cache file, shown and uploaded, after which the stored user JSON is
 * rewritten. Scanning a code from the add button sends a friend request to the scanned user.
 * userGlobal, the loading dialog and the share controller are shared by these paths.
 */
package com.tornevel.cloud.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.CaptureActivity;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.activity.TornevelFeedBackActivity;
import com.tornevel.cloud.activity.TornevelLoginActivity;
import com.tornevel.cloud.activity.TornevelResetPasswordActivity;
import com.tornevel.cloud.activity.TornevelUserInfoActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseAddCustomerActivity;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseGoodsBaseDetailManagerActivity;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseInfoActivity;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.TornevelPopWindow;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.tornevel.cloud.utils.ShareUtils;
import com.tornevel.cloud.utils.UpdateApp;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFragment extends Fragment implements View.OnClickListener{
	// 头像名称
	public static final String userIcon = "usericon.png";
	/**
	 * Request codes for startActivityForResult that onActivityResult switches on; the scan uses
	 * the literal 99, so any new code must differ from 1, 2, 3 and 99 or it lands in the wrong
	 * branch.
	 */
	private static final int TAKEPICTURERESULTCODE = 1;
	private static final int TAKEPHOTORESULTCODE = 2;
	private static final int TAKEZOOMRESULTCODE = 3;
	private ImageView user_icon;
	private TextView name;
	private TextView unit;
	private LinearLayout about_us;
	private LinearLayout help;
	private LinearLayout version_check;
	private LinearLayout join;
	private LinearLayout cancellation;
	private LinearLayout reset_pwd;
	private ImageView qr_code_info;
	/**
	 * Parsed from the LONGIN_USER preference in init; setPicToView updates its portrait and writes
	 * it back to that preference.
	 */
	private User userGlobal;
	private BitmapUtils bu;
	private TornevelLoadingDialog mDialog;
	private RegulatoryApi api;
	private View mainView;
	/**
	 * Share controller, also asked in onActivityResult for the sign-on handler of unknown request
	 * codes.
	 */
	UMSocialService mController ;
	private RelativeLayout user_layout;
	private ImageView btn_add;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_my, container, false);
		init(mainView);
		return mainView;
	}

	private void init(View mainView) {
		// 初始化分享服务
        mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 初始化友盟sdk
        ShareUtils.initShare(mController, getActivity());
		api = new RegulatoryApi(getActivity(), 60000);
		user_icon = (ImageView) mainView.findViewById(R.id.user_icon);
		name = (TextView) mainView.findViewById(R.id.name);
		unit = (TextView) mainView.findViewById(R.id.unit);
		about_us = (LinearLayout) mainView.findViewById(R.id.about_us);
		help = (LinearLayout) mainView.findViewById(R.id.help);
		version_check = (LinearLayout) mainView.findViewById(R.id.version_check);
		join = (LinearLayout) mainView.findViewById(R.id.join);
		cancellation = (LinearLayout) mainView.findViewById(R.id.cancellation);
		reset_pwd = (LinearLayout) mainView.findViewById(R.id.reset_pwd);
		qr_code_info = (ImageView) mainView.findViewById(R.id.qr_code_info);
		user_layout = (RelativeLayout) mainView.findViewById(R.id.user_layout);
		btn_add = (ImageView) mainView.findViewById(R.id.btn_add);
		
		btn_add.setOnClickListener(this);
		user_layout.setOnClickListener(this);
		qr_code_info.setOnClickListener(this);
		user_icon.setOnClickListener(this);
		help.setOnClickListener(this);
		version_check.setOnClickListener(this);
		join.setOnClickListener(this);
		cancellation.setOnClickListener(this);
		about_us.setOnClickListener(this);
		reset_pwd.setOnClickListener(this);
		mainView.findViewById(R.id.enterprise_info).setOnClickListener(this);
		mainView.findViewById(R.id.add_customer).setOnClickListener(this);
		mainView.findViewById(R.id.goods_manager).setOnClickListener(this);

		// The user is stored as Gson JSON under LONGIN_USER; when the key is absent userGlobal
		// stays null.
		String userJson = RegulatoryContext
				.getInstance()
				.getSharedPreferences()
				.getString(
						"LONGIN_USER",
						null);
		Gson gson = null;
		if (userJson != null) {
			gson = new Gson();
			userGlobal = gson.fromJson(userJson, User.class);
		}
		// Portraits are cached in the same cache directory that holds the portrait file, with the
		// default face shown while loading and when loading fails.
		bu = new BitmapUtils(getActivity(),
				RegulatoryContext.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.default_face);
		bu.configDefaultLoadFailedImage(R.drawable.default_face);
		mDialog = new TornevelLoadingDialog(getActivity());

		name.setText(userGlobal.getUserRealName());
		unit.setText(userGlobal.getEntityName());
		// User type "0" reveals the enterprise rows (info, add customer, goods); other types keep
		// the layout's own visibility.
		if ("0".equals(userGlobal.getUserType())) {
			mainView.findViewById(R.id.enterprise_layout).setVisibility(View.VISIBLE);
		}
		if (!TextUtils.isEmpty(userGlobal.getPortrait())) {
			// Only the name after the last separator is kept, so a portrait of
			// "upload/face/abc.png" gives "abc.png". A cache file with that name, left by an
			// earlier upload's rename, is shown locally; otherwise the image loads from the http
			// path joined with the portrait path.
			String newFileName = userGlobal.getPortrait().substring(
					userGlobal.getPortrait().lastIndexOf(File.separator) + 1);
			File newFile = new File(RegulatoryContext.getInstance()
					.getFileSysDir("cache"), newFileName);
			if (newFile.exists()) {
				bu.display(user_icon, newFile.getAbsolutePath());
			} else {
				bu.display(user_icon, userGlobal.getHttppath()
						+ userGlobal.getPortrait());
			}
		}
	}

	/**
	 * 上传头像对话框
	 */
	private void ShowPickDialog() {
		// The negative button picks from the gallery (code 1), and the picked URI arrives in the
		// result data. The positive button uses the camera (code 2), which writes the photo to the
		// usericon.png cache file instead of returning it, so the result handler reopens that
		// file.
		new AlertDialog.Builder(getActivity())
				.setTitle("设置头像...")
				.setNegativeButton("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");
						startActivityForResult(
								intent,
								TAKEPICTURERESULTCODE);

					}
				})
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(
								MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(new File(RegulatoryContext
										.getInstance().getFileSysDir("cache"),
										userIcon)));
						startActivityForResult(
								intent,
								TAKEPHOTORESULTCODE);
					}
				}).show();
	}

	/**
	 * One handler serves every view registered in init, switching on the view id. The default
	 * branch sits mid-switch, but Java still takes it only when no case matches, so case order
	 * does not matter.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.version_check:
			//检查更新
			UpdateApp.checkUpdate((TornevelBaseActivity)getActivity(), RegulatoryContext.getInstance().getCurrentUser().getToken());
			break;
		case R.id.cancellation:
			//退出登录
			SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
			editor.putString( "USERNAME", "");
			editor.putString( "PASSWORD", "");
			editor.commit();
			//删除信鸽tags
			if(!TextUtils.isEmpty(userGlobal.getStepCode()) && userGlobal.getStepCode().length()>=4){
				XGPushManager.deleteTag(getActivity().getApplication(), userGlobal.getStepCode().substring(0,4));
				if(userGlobal.getStepCode().length()>=6){
					XGPushManager.deleteTag(getActivity().getApplication(), userGlobal.getStepCode().substring(0,6));
				}
			}
			//注销信鸽推送
			XGPushManager.unregisterPush(getActivity().getApplication());
			// Tags are removed before push is unregistered; then the IM connection is dropped and
			// the login screen replaces the hosting activity.
			RongIM.getInstance().disconnect();
			Intent intent = new Intent(getActivity(), TornevelLoginActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
			break;
		case R.id.user_icon:
			ShowPickDialog();
			break;
		case R.id.qr_code_info:
			TornevelPopWindow.showQrCodeInfoPopwindow(getActivity(), mainView,bu, userGlobal);
			break;
		case R.id.btn_add:
			Intent intent_add = new Intent(getActivity(), CaptureActivity.class);
			// The capture screen's result returns as request code 99 in onActivityResult.
			startActivityForResult(intent_add, 99);
			break;
		default:
			break;
		case R.id.user_layout:
			Intent intent_user = new Intent(getActivity(), TornevelUserInfoActivity.class);
			getActivity().startActivity(intent_user);
			break;
		case R.id.about_us:
			//关于我们界面
			Intent intent_about = new Intent(getActivity(), TornevelWebDetailActivity.class);
			// TornevelWebDetailActivity reads the page title and address from the "title" and
			// "url" extras.
			intent_about.putExtra("title", "关于我们");
			intent_about.putExtra("url", "http://www.company.example/qyx.html");
			getActivity().startActivity(intent_about);
			break;
		case R.id.join:
			//呼出分享的界面
			mController.registerListener(new SocializeListeners.SnsPostListener() {
	            
	            // Both callbacks are empty, so the start and completion of a share produce no
	            // feedback here.
	            @Override
	            public void onStart() {                
	                
	            }

                @Override
                public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {

                }


	        });  
			//设置要分享的平台
			mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
			//打开分享
			mController.openShare(getActivity(),false);
			break;
		case R.id.help:
			//意见反馈界面
			Intent intent_feedback= new Intent(getActivity(), TornevelFeedBackActivity.class);
			getActivity().startActivity(intent_feedback);
			break;
		case R.id.enterprise_info:
			getActivity().startActivity(new Intent(getActivity(), TornevelEnterpriseInfoActivity.class));
			break;
		case R.id.add_customer:
			getActivity().startActivity(new Intent(getActivity(), TornevelEnterpriseAddCustomerActivity.class));
			break;
		case R.id.goods_manager:
			//未审核商品列表(可添加商品)
			Intent intent_goods = new Intent(getActivity(), TornevelEnterpriseGoodsBaseDetailManagerActivity.class);
			intent_goods.putExtra("sourceType", 2);
			getActivity().startActivity(intent_goods);
			break;
		case R.id.reset_pwd:
			//重置密码
			Intent intent_reset= new Intent(getActivity(), TornevelResetPasswordActivity.class);
			getActivity().startActivity(intent_reset);
			break;
		}
		
	}
	

	/**
	 * Results are dispatched by request code. Codes 1 and 2 both lead into startPhotoZoom, 3
	 * delivers the crop to setPicToView, 99 handles the scan, and any other code goes to the share
	 * sign-on handler registered for it. super is called after the switch, except when the scan
	 * branch returns early for an existing friend.
	 */
	@SuppressWarnings("deprecation")
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
		case TAKEPICTURERESULTCODE:
            // The gallery branch checks only for data, not resultCode; a pick that returns no data
            // ends here.
            if(data!=null){
            	startPhotoZoom(data.getData());
            }
			break;
		case TAKEPHOTORESULTCODE:
			// With EXTRA_OUTPUT set, the camera writes to the file instead of returning data, so
			// success is judged by resultCode and the photo is reread from that cache file.
			if (resultCode == Activity.RESULT_OK) {
				File temp = new File(RegulatoryContext.getInstance().getFileSysDir("cache"), userIcon);
				startPhotoZoom(Uri.fromFile(temp));
			}
			break;
		case TAKEZOOMRESULTCODE:
            // The crop result carries the bitmap in its extras because startPhotoZoom asked for
            // return-data.
            if(data!=null){
            	setPicToView(data);
            }
			break;
		case 99:
			//如果是扫描
			if (resultCode == Activity.RESULT_OK) {
                String scanStr = data.getStringExtra("RESULT");
                if(!TextUtils.isEmpty(scanStr)){
                	// Everything after the first "?" is taken as the target user name. "x?abc" has
                	// index 1 and becomes "abc"; a string starting with "?" (index 0) or without
                	// one (index -1) is used whole.
                	int index = scanStr.indexOf("?");
                	if(index>0 && scanStr.length()>index){
                		scanStr = scanStr.substring(index+1);
                	}
                	// A user already in this account's local friend list gets a toast and no
                	// request.
                	boolean checkIsMyFriend = DBUtils.checkIsMyFriend(userGlobal.getUserName(), scanStr);
                	if(checkIsMyFriend){
            			WinToast.toast(MyFragment.this.getActivity(), R.string.add_friend_text7);
                		return;
                	}
                	// The payload carries the sender's user name, real name and portrait with
                	// state "Request" and is sent as the message extra; the content is the
                	// sender's real name followed by a localized phrase.
                	JSONObject json=null;
            		try {
            			json = new JSONObject();
						json.put("userName", userGlobal.getUserName());
						json.put("userRealName", userGlobal.getUserRealName());
						json.put("portrait", userGlobal.getPortrait());
						json.put("state", "Request");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}          			
                    if (json != null) {
                        if (mDialog != null && (! mDialog.isShowing())) {
                        	mDialog.show();
                        }
                        final String extra = json.toString();
                        String content = userGlobal.getUserRealName() + getResources().getString(R.string.activity_add_friend_and_group_4);
                        // The dialog shown above is dismissed in both callbacks. Status "200"
                        // means sent, "1" a token error, "2", "3" and "4" their add-friend
                        // messages, "500" a system error, and anything else a generic failure; a
                        // body without statusCode is only logged.
                        RegulatoryContext.getInstance().getRegulatoryApi().publishMsg(userGlobal.getToken(), "yanzhengxiaoxi", scanStr, extra, content, new RequestCallBack<Object>() {

							@Override
							public void onSuccess(ResponseInfo<Object> response) {
                                if (mDialog != null) {
                                    mDialog.dismiss();
                                }
                                String statusCode ="";
								try {
									statusCode = new JSONObject(response.result.toString()).getString("statusCode");
									if (statusCode.equals("200")) {
										WinToast.toast(MyFragment.this.getActivity(), R.string.activity_add_friend_and_group_1);
									} else if (statusCode.equals("1")){
										WinToast.toast(MyFragment.this.getActivity(), R.string.token_error);
									}else if (statusCode.equals("2")){
										WinToast.toast(MyFragment.this.getActivity(), R.string.add_friend_text6);
									}else if (statusCode.equals("3")){
										WinToast.toast(MyFragment.this.getActivity(), R.string.add_friend_text7);
									}else if (statusCode.equals("4")){
										WinToast.toast(MyFragment.this.getActivity(), R.string.add_friend_text8);
									}else if (statusCode.equals("500")) {
										WinToast.toast(MyFragment.this.getActivity(), R.string.system_error);
									}else{
										WinToast.toast(MyFragment.this.getActivity(), R.string.activity_add_friend_and_group_2);
									} 
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(HttpException error,
									String msg) {
	                            if (mDialog != null) {
	                                mDialog.dismiss();
	                            }
								WinToast.toast(MyFragment.this.getActivity(), R.string.create_group_text10);
							}

                        });
                    }

                }else{
                	Toast.makeText(getActivity(), "不支持当前一维码或二维码格式!", Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), "扫描取消", Toast.LENGTH_SHORT).show();
            }else{
            	Toast.makeText(getActivity(), "扫描异常", Toast.LENGTH_SHORT).show();
            }
			break;
		default:
            /** SSO授权回调 */
			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
			if(ssoHandler != null){
				ssoHandler.authorizeCallBack(requestCode, resultCode, data) ;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Both the picked gallery URI and the camera file URI enter here; the crop result returns as
	 * code 3.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		// return-data makes the crop activity put the cropped bitmap in the result extras under
		// "data", which setPicToView reads.
		intent.putExtra("return-data", true);
		startActivityForResult(intent, TAKEZOOMRESULTCODE);
	}
	
	/**
	 * Writes the cropped bitmap as PNG over the usericon.png cache file, shows it and uploads that
	 * file with the user's token. The loading dialog is shown once and dismissed on every later
	 * exit: save failure, missing user, upload success or upload failure.
	 */
	private void setPicToView(Intent picdata) {

		Bundle extras = picdata.getExtras();

		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");
			if(photo!=null){
				if (mDialog != null && (! mDialog.isShowing())) {
					mDialog.show();
				}
				FileOutputStream stream = null;
				// saved stays false if the file cannot be created, opened or written, so any
				// exception leads to the error toast below instead of an upload.
				boolean saved = false;
				try {
					File userIconFile = new File(RegulatoryContext.getInstance()
							.getFileSysDir("cache"), userIcon);
					if(!userIconFile.exists()){
						userIconFile.createNewFile();
					}
					stream = new FileOutputStream(userIconFile);
					// Quality 100 has no effect for PNG, which is lossless.
					saved = photo.compress(Bitmap.CompressFormat.PNG, 100, stream); // 把数据写入文件
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally{
					// Closing in finally releases the file even if compress threw.
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// On save failure the dialog is closed and the new image is neither shown nor
				// uploaded; on success it is shown at once and stays shown even if the upload then
				// fails.
				if (!saved) {
					WinToast.toast(getActivity(), R.string.upload_usericon_error);
					if (mDialog != null) {
						mDialog.dismiss();
					}
					return;
				}
				// 将新的头像显示出来
				user_icon.setImageBitmap(photo);
				// 上传头像到服务器
				if (userGlobal != null) {
					// Uploads the same cache file that was just written.
					api.picUpload(userGlobal.getToken(), new File(RegulatoryContext.getInstance().getFileSysDir("cache"), userIcon),
						new RequestCallBack<Object>() {
		
							@Override
							public void onSuccess(ResponseInfo<Object> response) {
								if (mDialog != null) {
									mDialog.dismiss();
								}
		
								try {
									JSONObject obj = new JSONObject(
											response.result.toString());
									String statusCode = obj.getString("statusCode");
									// Upload success is statusCode "0", and result holds the
									// server's portrait path. userGlobal and the context's current
									// user both take it, the IM cache gets the new full URL, and
									// userGlobal is reserialized to LONGIN_USER so the next init
									// reads the new portrait.
									if (statusCode.equals("0")) {
										userGlobal.setPortrait(obj.getString("result"));
										RegulatoryContext.getInstance().getCurrentUser().setPortrait(obj.getString("result"));
										UserInfo mUserInfo = new UserInfo(userGlobal.getUserName(), userGlobal.getUserRealName(), Uri.parse(userGlobal.getHttppath()+userGlobal.getPortrait()));
		
										if (RongIM.getInstance() != null) {
											RongIM.getInstance().refreshUserInfoCache(mUserInfo);
										}
		
										Gson gson = new Gson();
										String result = gson.toJson(userGlobal);
										
										SharedPreferences.Editor editor = RegulatoryContext.getInstance().getSharedPreferences().edit();
										editor.putString( "LONGIN_USER", result).commit();
										
										// Renaming to the server's file name, where result
										// "pic/u1.png" gives "u1.png", lets init find the portrait
										// locally next time.
										String newFileName = obj.getString("result").substring(obj.getString("result").lastIndexOf(File.separator)+1);
										File newFile = new File(RegulatoryContext.getInstance().getFileSysDir("cache"),newFileName);
										File oldFile = new File(RegulatoryContext.getInstance().getFileSysDir("cache"),userIcon);
										oldFile.renameTo(newFile);
									} else {
										WinToast.toast(MyFragment.this.getActivity(), R.string.upload_usericon_error);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
									WinToast.toast(MyFragment.this.getActivity(), R.string.upload_usericon_error);
								}
		
							}
		
							@Override
							public void onFailure(HttpException error, String msg) {
								
								WinToast.toast(MyFragment.this.getActivity(), R.string.upload_usericon_error);
								
								if (mDialog != null) {
									mDialog.dismiss();
								}
							}
						});
				}else{
					// Without a user there is no token to upload with, so only the dialog is
					// closed.
					if (mDialog != null) {
						mDialog.dismiss();
					}
				}
			}
		}

	}

}
