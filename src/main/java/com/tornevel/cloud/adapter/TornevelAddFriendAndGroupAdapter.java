/*
 * Lists search results for adding either friends (User rows) or groups (MyGroup rows), choosing
 * the row layout from the current field. Friend rows load a portrait through BitmapUtils and have
 * an add button that sends a friend request. The request is a JSON payload built from the
 * logged-in user's details, sent through publishMsg with the token given to the constructor while
 * a loading dialog is shown. The callback closes the dialog and turns the reply's statusCode into
 * a toast. Set current to match the items before the list is drawn, because getView casts each
 * item to the type the current mode expects.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelAddFriendAndGroupAdapter extends android.widget.BaseAdapter {

	/**
	 * Raw list holding User objects in friend mode and MyGroup objects in group mode; getView
	 * casts by current, so an item of the other type throws ClassCastException when its row is
	 * drawn.
	 */
	private ArrayList items = new ArrayList();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private BitmapUtils bu;
	private User currentUser;

	private TornevelLoadingDialog mDialog;
	private String mToken;

	/**
	 * 0代表好友  ，1代表群组
	 */
	private int current = 0;

	public int getCurrent() {
		return current;
	}

	public void setCurrent(int current) {
		this.current = current;
	}

	/**
	 * Appends only and does not call notifyDataSetChanged, so the caller must refresh the list
	 * after adding.
	 */
	public void addList(ArrayList list) {
		items.addAll(list);
	}

	public ArrayList getList() {
		return items;
	}

	/**
	 * The cache directory comes from RegulatoryContext, and the same default picture is used while
	 * loading and on failure; currentUser is read once here, so every URL and request later uses
	 * the user who was logged in at construction.
	 */
	public TornevelAddFriendAndGroupAdapter(Context context, String token) {
		mDialog=new TornevelLoadingDialog(context);
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		mToken = token;
		bu = new BitmapUtils(context, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);
		currentUser = RegulatoryContext.getInstance().getCurrentUser();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused: each call inflates a fresh row, and the holder stored as its
		// tag is never read back.
		if (current == 0) {
			convertView = mLayoutInflater.inflate(R.layout.item_add_friend_list,
					null);
			ViewHolderFriend viewHolder = new ViewHolderFriend();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.compName=(TextView) convertView
					.findViewById(R.id.compName);
			viewHolder.userType=(TextView) convertView
					.findViewById(R.id.userType);
			viewHolder.add_btn = (ImageView) convertView
					.findViewById(R.id.add_btn);
			convertView.setTag(viewHolder);
			final User user = (User) getItem(position);
			// A portrait is requested only when its path is non-empty; the URL is the current
			// user's http path followed directly by the portrait path.
			if (!(TextUtils.isEmpty(user.getPortrait()))) {
				if (RegulatoryContext.getInstance() != null) {
					bu.display(viewHolder.head_icon, currentUser.getHttppath()
							+ user.getPortrait());
				}
			}
			viewHolder.username.setText(user.getUserRealName());
			viewHolder.compName.setText(user.getCompName());
			viewHolder.userType.setText(user.getUserType());
			viewHolder.add_btn.setTag(user.getId());
			viewHolder.add_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// json is assigned before any put, so if a put throws, the trace is printed
					// and the request still goes out with the fields set before the failure.
					JSONObject json = null;
					try {
						json = new JSONObject();
						json.put("userName", currentUser.getUserName());
						json.put("userRealName", currentUser.getUserRealName());
						json.put("portrait", currentUser.getPortrait());
						json.put("state", "Request");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (json != null) {
						// The dialog is shown only when it is not already showing; both callbacks
						// dismiss it.
						if(mDialog!=null){
							if(!mDialog.isShowing()){
								mDialog.show();
							}
						}
						String jsonStr = json.toString();
						// The notification text is the current user's real name followed by a
						// localized string.
						String content = currentUser.getUserRealName() + mContext.getString(R.string.activity_add_friend_and_group_4);
						// Arguments are the token, the message type "yanzhengxiaoxi", the target's
						// login name, the JSON payload, the text and the callback.
						RegulatoryContext.getInstance()
								.getRegulatoryApi()
								.publishMsg(
										mToken,
										"yanzhengxiaoxi",
										user.getUserName(),
										jsonStr,
										content,
										new RequestCallBack<Object>() {

											@Override
											public void onSuccess(
													ResponseInfo<Object> responseInfo) {
												if (mDialog != null) {
													mDialog.dismiss();
												}
												try {
													JSONObject jsonObject = new JSONObject(
															responseInfo.result
																	.toString());
													// statusCode is compared as a string: "200" is
													// success, "1" a token error, "2", "3" and "4" each
													// have their own message, "500" a system error, and
													// any other value a generic failure. A reply without
													// statusCode throws JSONException, which is printed,
													// and no toast is shown.
													String statusCode = jsonObject.getString("statusCode");
													if (statusCode.equals("200")) {
														WinToast.toast(
																mContext,
																R.string.activity_add_friend_and_group_1);
													} else if (statusCode.equals("1")) {
														WinToast.toast(
																mContext,
																R.string.token_error);
													}else if (statusCode.equals("2")) {
														WinToast.toast(
																mContext,
																R.string.add_friend_text6);
													}else if (statusCode.equals("3")) {
														WinToast.toast(
																mContext,
																R.string.add_friend_text7);
													}else if (statusCode.equals("4")) {
														WinToast.toast(
																mContext,
																R.string.add_friend_text8);
													}else if (statusCode.equals("500")) {
														WinToast.toast(
																mContext,
																R.string.system_error);
													} else {
														WinToast.toast(
																mContext,
																R.string.activity_add_friend_and_group_2);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}

											@Override
											public void onFailure(
													HttpException error,
													String msg) {
												// On a network or HTTP failure, the dialog is closed
												// and a generic error toast is shown.
												if (mDialog != null) {
													mDialog.dismiss();
												}
												WinToast.toast(
														mContext,
														R.string.create_group_text10);
											}
										});
					}
				}
			});
		} else {
			// The group row shows the icon and name; the add button gets no click handler here.
			convertView = mLayoutInflater.inflate(R.layout.item_add_group_list,
					null);
			ViewHolderGroup viewHolder = new ViewHolderGroup();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.add_btn = (ImageView) convertView
					.findViewById(R.id.add_btn);
			convertView.setTag(viewHolder);

			// Group icons use the same URL rule as portraits: the current user's http path plus
			// the icon path.
			final MyGroup myGroup = (MyGroup) getItem(position);
			viewHolder.username.setText(myGroup.getGroupName());
			if (!(TextUtils.isEmpty(myGroup.getGroupIcon()))) {
				if (RegulatoryContext.getInstance() != null) {
					bu.display(viewHolder.head_icon, currentUser.getHttppath()
							+ myGroup.getGroupIcon());
				}
			}
		}

		return convertView;
	}

	static class ViewHolderFriend {
		ImageView head_icon;
		TextView username;
		TextView compName;
		TextView userType;
		ImageView add_btn;

	}

	static class ViewHolderGroup {
		ImageView head_icon;
		TextView username;
		ImageView add_btn;
	}
}
