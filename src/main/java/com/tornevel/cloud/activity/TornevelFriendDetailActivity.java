/*
 * Shows another user's profile, looked up by the "targetId" extra of the launching intent, and
 * lets the signed-in user remove that user as a friend or send them a friend request. onCreate
 * starts one getUserInfo2 call, and its reply fills targetUser and the views. onClick acts only
 * once that reply has set targetUser. The guanxi code in targetUser decides whether the action
 * button is hidden, runs the delete flow or runs the add flow. Both flows share the isDoHttp flag,
 * so only one of their requests is pending at a time, and each flow clears the flag when its reply
 * or failure arrives.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;

import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class TornevelFriendDetailActivity extends TornevelBaseActivity implements
		View.OnClickListener {
	private ImageView btn_back;
	private ImageView friend_icon, image1, image2, image3;
	private TextView userRealName;
	private TextView userName;
	private RelativeLayout newImages;
	private TextView address;
	private TextView createTime;
	private Button delete_friend;
	/**
	 * Read from the intent's "targetId" extra. When it is null or empty, no lookup is made and
	 * every view keeps its layout defaults.
	 */
	private String targetId;
	private TornevelLoadingDialog dialog;
	private SimpleDateFormat sDateFormat;
	private BitmapUtils utils;
	/**
	 * The signed-in user from RegulatoryContext. Its token authenticates every request in this
	 * class, and its httppath is the prefix of every image URL built here.
	 */
	private User user;
	/**
	 * Set only by a lookup reply with status "0". It stays null while loading or after a failed
	 * lookup, so both click handlers below ignore taps until then.
	 */
	private User targetUser;
	/**
	 * True while a delete or friend-request call is pending. Both confirm handlers check it first,
	 * so a second confirm is dropped instead of sending a duplicate request.
	 */
	private boolean isDoHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_detail);
		user = RegulatoryContext.getInstance().getCurrentUser();
		targetId = getIntent().getStringExtra("targetId");
		// Images are cached under the "cache" directory from RegulatoryContext. The default icon
		// is shown both while an image loads and when it fails to load.
		utils = new BitmapUtils(this, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		utils.configDefaultLoadingImage(R.drawable.login_icon_default);
		utils.configDefaultLoadFailedImage(R.drawable.login_icon_default);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		friend_icon = (ImageView) findViewById(R.id.friend_icon);
		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		userRealName = (TextView) findViewById(R.id.userRealName);
		userName = (TextView) findViewById(R.id.userName);
		newImages = (RelativeLayout) findViewById(R.id.newImages);
		address = (TextView) findViewById(R.id.address);
		createTime = (TextView) findViewById(R.id.createTime);
		delete_friend = (Button) findViewById(R.id.delete_friend);
		btn_back.setOnClickListener(this);
		newImages.setOnClickListener(this);
		delete_friend.setOnClickListener(this);
		dialog = new TornevelLoadingDialog(this);
		// Shows createTime as a date only. The server value is parsed as epoch milliseconds
		// further down.
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// TextUtils.isEmpty already covers null. The loading dialog is shown only when a request
		// is actually sent.
		if (targetId != null && !TextUtils.isEmpty(targetId)) {
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			RegulatoryContext.getInstance()
					.getRegulatoryApi()
					.getUserInfo2(user.getToken(), targetId,
							new RequestCallBack<Object>() {

								@Override
								public void onSuccess(
										ResponseInfo<Object> responseInfo) {
									if (dialog != null) {
										dialog.dismiss();
									}
									// An empty body counts as a server error. The dialog has
									// already been dismissed, so returning here leaves the profile
									// fields at their layout text.
									if (responseInfo.result == null
											|| responseInfo.result.toString().equals("")) {
										WinToast.toast(
												TornevelFriendDetailActivity.this,
												R.string.system_reponse_error);
										return;
									}
									try {
										JSONObject obj = new JSONObject(responseInfo.result.toString());
										// getString throws JSONException if statusCode is missing.
										// The catch below only logs it, so the user sees no
										// message.
										String statusCode = obj.getString("statusCode");
										if (statusCode.equals("0")) {
											String result = obj.getString("result");
											Gson gson = new Gson();
											// Gson maps the nested result string onto User. Any
											// field absent from that JSON stays null in
											// targetUser.
											targetUser = gson.fromJson(result, User.class);
											userRealName.setText(targetUser.getUserRealName());
											userName.setText(targetUser.getUserName());
											address.setText(targetUser.getAddress());
											if(!TextUtils.isEmpty(targetUser.getCreateTime())){
												try {
													// createTime must be a whole number of milliseconds.
													// Any other text, such as an already formatted date,
													// throws NumberFormatException, which is only
													// logged, and the field keeps its layout text.
													createTime
													.setText(sDateFormat
															.format(Long.parseLong(targetUser
																	.getCreateTime())));
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}			
											if (!TextUtils.isEmpty(targetUser.getPortrait())) {
												// The portrait is a relative path appended to the
												// user's base path; a null base becomes the text
												// "null" instead of throwing.
												utils.display(
														friend_icon,
														user.getHttppath() + targetUser.getPortrait());
											}
											// newImages is a comma-separated list of relative
											// paths, and at most the first three are shown, one
											// per slot. For "a.jpg,b.jpg" split gives two entries,
											// so image1 and image2 are made visible and loaded
											// while image3 keeps its layout visibility. split
											// drops trailing empty entries, so "a.jpg," counts as
											// one.
											if (!TextUtils.isEmpty(targetUser.getNewImages())) {
												String[] pics = targetUser
														.getNewImages().split(",");
												if (pics.length > 0) {
													image1.setVisibility(View.VISIBLE);
													utils.display(
															image1,
															user.getHttppath() + pics[0]);
													if (pics.length > 1) {
														image2.setVisibility(View.VISIBLE);
														utils.display(
																image2,
																user.getHttppath() + pics[1]);
														if (pics.length > 2) {
															image3.setVisibility(View.VISIBLE);
															utils.display(
																	image3,
																	user.getHttppath() + pics[2]);

														}
													}
												}

											}
											// guanxi "1" hides the action button. "2" and "3" set
											// its label for the delete and add branches of
											// onClick. Any other value leaves the button as laid
											// out, and a tap on it then does nothing.
											if ("1".equals(targetUser.getGuanxi())) {
												delete_friend
														.setVisibility(View.GONE);
											} else if ("2".equals(targetUser
													.getGuanxi())) {
												delete_friend
														.setText("删除好友");
											} else if ("3".equals(targetUser
													.getGuanxi())) {
												delete_friend.setText("加为好友");
											}
										} else if (statusCode.equals("3")) {
											WinToast.toast(
													TornevelFriendDetailActivity.this,
													R.string.token_error);
										} else if (statusCode.equals("4")) {
											WinToast.toast(
													TornevelFriendDetailActivity.this,
													"用户不存在");
										} else if (statusCode.equals("500")) {
											WinToast.toast(
													TornevelFriendDetailActivity.this,
													R.string.system_error);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}

								// A network failure only closes the dialog. No message is shown,
								// and targetUser stays null.
								@Override
								public void onFailure(HttpException arg0,
										String arg1) {
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:// 返回
			finish();
			break;
		// Opens TornevelFriendsCircleActivity for the loaded user and passes its userName and
		// userRealName. Taps before the profile loads are ignored.
		case R.id.newImages:
			if (targetUser != null) {
				Intent intent = new Intent(this,
						TornevelFriendsCircleActivity.class);
				intent.putExtra("userName", targetUser.getUserName());
				intent.putExtra("userRealName", targetUser.getUserRealName());
				startActivity(intent);
			}
			break;
		case R.id.delete_friend:

			if (targetUser != null) {
				if ("2".equals(targetUser.getGuanxi())) {// 删除好友
					// Reached only when guanxi is "2". The negative-button slot carries the delete
					// action, and the positive slot only closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("删除好友")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dd,
												int which) {
											dd.dismiss();
											dd.dismiss();
											// Dropped while another delete or add request is still
											// pending.
											if (isDoHttp
													|| RegulatoryContext
															.getInstance() == null) {
												return;
											}
											// Set before the call so that a repeated confirm
											// cannot start a second one. It is cleared in the
											// reply's finally block or in onFailure.
											isDoHttp = true;
											// The friend is identified by userName, not by
											// targetId.
											RegulatoryContext.getInstance()
													.getRegulatoryApi()
													.delFriends(
															user.getToken(),
															targetUser.getUserName(),
															new RequestCallBack<Object>() {

																@Override
																public void onSuccess(
																		ResponseInfo<Object> responseInfo) {
																	try {
																		// A null result reads as "null", which fails to parse
																		// like any bad body; the finally block still clears
																		// the flag.
																		JSONObject obj =new JSONObject(String.valueOf(responseInfo.result));
																		String statusCode = obj
																				.getString("statusCode");
																		// On success the shared friend list is reloaded and
																		// "action_refresh_friend_list" is broadcast to any
																		// registered receivers. The app then opens a main
																		// screen by user type: "0" opens the enterprise main
																		// activity and any other value opens the regular
																		// one. finish() closes this screen.
																		if (statusCode
																				.equals("0")) {
																			WinToast.toast(
																					TornevelFriendDetailActivity.this,
																					R.string.activity_friend_detail_1);
																			RegulatoryContext
																					.getInstance()
																					.refreshFriendList();
																			Intent in = new Intent();
																			in.setAction("action_refresh_friend_list");
																			sendBroadcast(in);
																			if("0".equals(user.getUserType())){
																				Intent intent = new Intent(TornevelFriendDetailActivity.this, TornevelEnterpriseMainActivity.class);
																				startActivity(intent);
																			}else{
																				Intent intent = new Intent(TornevelFriendDetailActivity.this, TornevelMainActivity.class);
																				startActivity(intent);
																			}
																			finish();
																		} else if (statusCode
																				.equals("1")) {
																			// In this reply "1" is the token error, unlike in
																			// the lookup above. Unlisted codes end with no
																			// message.
																			WinToast.toast(
																					TornevelFriendDetailActivity.this,
																					R.string.token_error);
																		} else if (statusCode
																				.equals("2")) {
																			WinToast.toast(
																					TornevelFriendDetailActivity.this,
																					"好友userName不存在");
																		} else if (statusCode
																				.equals("3")) {
																			WinToast.toast(
																					TornevelFriendDetailActivity.this,
																					"不是好友关系，不能删除");
																		} else if (statusCode
																				.equals("500")) {
																			WinToast.toast(
																					TornevelFriendDetailActivity.this,
																					R.string.system_error);
																		}
																	} catch (JSONException e) {
																		// A malformed body shows the parser's own message to
																		// the user.
																		WinToast.toast(
																				TornevelFriendDetailActivity.this, e.getMessage());
																	e.printStackTrace();
																	} finally {
																		isDoHttp = false;
																	}

																}

																@Override
																public void onFailure(
																		HttpException error,
																		String arg1) {
																	// Shows the HTTP error text and clears the flag so
																	// the user can try again.
																	WinToast.toast(
																			TornevelFriendDetailActivity.this,
																			error.getMessage());
																	isDoHttp = false;
																}
															});
										}
									})
							.setPositiveButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				} else if ("3".equals(targetUser.getGuanxi())) {// 加为好友
					// Reached only when guanxi is "3". The request goes out as a message to the
					// target instead of a direct friend call.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("加为好友")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dd, int which) {
											dd.dismiss();
											if (isDoHttp || RegulatoryContext.getInstance() == null) {
												return;
											}
											isDoHttp = true;
											// The extra payload holds the sender's userName,
											// userRealName and portrait, plus state "Request".
											JSONObject json = null;
											try {
												json = new JSONObject();
												json.put("userName",
														user.getUserName());
												json.put("userRealName",
														user.getUserRealName());
												json.put("portrait",
														user.getPortrait());
												json.put("state", "Request");
											} catch (JSONException e1) {
												e1.printStackTrace();
											}
											if (json != null) {
												if (dialog != null && !dialog.isShowing()) {
													dialog.show();
												}
												String extra = json.toString();
												// The message text is the sender's real name
												// followed by a string resource.
												String content = user
														.getUserRealName()
														+ getResources()
																.getString(
																		R.string.activity_add_friend_and_group_4);

												// Sent as a "yanzhengxiaoxi" message to the target's
												// userName, carrying the JSON extra and the text.
												RegulatoryContext
														.getInstance()
														.getRegulatoryApi()
														.publishMsg(
																user.getToken(),
																"yanzhengxiaoxi",
																targetUser.getUserName(),
																extra,
																content,
																new RequestCallBack<Object>() {
																	@Override
																	public void onSuccess(ResponseInfo<Object> responseInfo) {																		
																		// Cleared before parsing, so a malformed reply still
																		// frees the flag for another attempt.
																		isDoHttp = false;
																		if (dialog != null) {
																			dialog.dismiss();
																		}
																		try {
																			JSONObject obj =new JSONObject(String.valueOf(responseInfo.result));
																			String statusCode = obj
																					.getString("statusCode");
																			// Success here is "200", not "0" as in the lookup
																			// and delete replies. Unlisted codes fall through to
																			// a generic failure string.
																			if (statusCode
																					.equals("200")) {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.activity_add_friend_and_group_1);
																			} else if (statusCode
																					.equals("1")) {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.token_error);
																			} else if (statusCode
																					.equals("2")) {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.add_friend_text6);
																			} else if (statusCode
																					.equals("3")) {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.add_friend_text7);
																			} else if (statusCode
																					.equals("4")) {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.add_friend_text8);
																			} else if (statusCode
																					.equals("500")) {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.system_error);
																			} else {
																				WinToast.toast(
																						TornevelFriendDetailActivity.this,
																						R.string.activity_add_friend_and_group_2);
																			}
																		} catch (JSONException e) {
																			e.printStackTrace();
																		}
																	}

																	@Override
																	public void onFailure(HttpException arg0,String arg1) {
																		isDoHttp = false;
																		if (dialog != null) {
																			dialog.dismiss();
																		}
																		// Every failure shows one fixed string resource, not
																		// the HTTP error text.
																		WinToast.toast(TornevelFriendDetailActivity.this,R.string.create_group_text10);

																	}
																});
											}
										}
									})
							.setPositiveButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			}
			break;
		}
	}

}
