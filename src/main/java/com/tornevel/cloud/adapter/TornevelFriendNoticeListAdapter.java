/*
 * Backs a list of friend notices: each row shows the sender's portrait, name and message, and
 * notices in state "Request" also get reject and add buttons until they are handled, after which a
 * status label replaces the buttons. A click sends a reply built from the current user's details
 * to the sender through the RegulatoryApi, with a loading dialog shown until the callback. On a
 * success code the notice is marked in the local database through DBUtils, its flag is set in
 * memory and the list is redrawn. Accepting also refreshes the friend list and broadcasts
 * "action_refresh_friend_list".
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.FriendNotice;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelFriendNoticeListAdapter extends BaseAdapter {
	private BitmapUtils bu;

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	private ArrayList<FriendNotice> data = new ArrayList<FriendNotice>();
	/**
	 * The current user and token are read once in the constructor; every portrait URL and request
	 * afterwards uses these values, so a later change of user is not seen by this adapter.
	 */
	private User currentUser;
	private String mToken;

	/**
	 * One loading dialog is shared by all rows; it is shown before each request and dismissed in
	 * both the success and the failure callback.
	 */
	private TornevelLoadingDialog mDialog;

	public TornevelFriendNoticeListAdapter(Context pContext) {
		mDialog = new TornevelLoadingDialog(pContext);
		this.mLayoutInflater = LayoutInflater.from(pContext);
		this.mContext = pContext;
		bu = new BitmapUtils(pContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);
		currentUser = RegulatoryContext.getInstance().getCurrentUser();
		mToken = currentUser.getToken();
	}

	/**
	 * Takes a raw list, so its elements must be FriendNotice objects, or getItem throws
	 * ClassCastException when that row is drawn.
	 */
	@SuppressWarnings("unchecked")
	public void addList(ArrayList list) {
		data.addAll(list);
	}

	public ArrayList<FriendNotice> getList() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public FriendNotice getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view without a ViewHolder tag is inflated anew rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(
					R.layout.item_friend_notice_list, null);
			viewHolder = new ViewHolder();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.user_real_name = (TextView) convertView
					.findViewById(R.id.user_real_name);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.add_btn = (TextView) convertView
					.findViewById(R.id.add_btn);
			viewHolder.reject_btn = (TextView) convertView
					.findViewById(R.id.reject_btn);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final FriendNotice fn = getItem(position);

		// With no portrait the default icon is set, so a recycled row does not keep the previous
		// sender's picture.
		if (!TextUtils.isEmpty(fn.getPortrait())
				&& RegulatoryContext.getInstance() != null) {
			bu.display(viewHolder.head_icon,
					currentUser.getHttppath() + fn.getPortrait());
		} else {
			viewHolder.head_icon.setImageResource(R.drawable.login_icon_default);
		}
		viewHolder.user_real_name.setText(fn.getUserRealName());
		viewHolder.content.setText(fn.getContent());

		if ("Request".equals(fn.getState())) {
			// flag "1" = rejected, "2" = added; empty = not yet handled
			if (!TextUtils.isEmpty(fn.getFlag())) {
				viewHolder.reject_btn.setVisibility(View.GONE);
				viewHolder.add_btn.setVisibility(View.GONE);
				viewHolder.state.setVisibility(View.VISIBLE);
				if ("1".equals(fn.getFlag())) {
					viewHolder.state.setText("已拒绝");
				} else if ("2".equals(fn.getFlag())) {
					viewHolder.state.setText("已添加");
				}
			} else {
				viewHolder.state.setVisibility(View.GONE);
				viewHolder.reject_btn.setVisibility(View.VISIBLE);
				viewHolder.add_btn.setVisibility(View.VISIBLE);

				// Listeners are attached only while the request is unhandled; once a flag is set
				// the buttons are hidden, so listeners left on a recycled row cannot be clicked.
				viewHolder.reject_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The reply's extra payload carries the current user's name, real name and
						// portrait, with state "RejectResponse" marking it as a rejection.
						JSONObject json = null;
						try {
							json = new JSONObject();
							json.put("userName", currentUser.getUserName());
							json.put("userRealName",
									currentUser.getUserRealName());
							json.put("portrait", currentUser.getPortrait());
							json.put("state", "RejectResponse");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						if (json != null) {
							// The dialog is shown only if it is not already showing, so a second
							// click while a request runs does not show it again.
							if (mDialog != null && !mDialog.isShowing()) {
								mDialog.show();
							}

							String extra = json.toString();
							// Readable text of the reply: the current user's real name followed by
							// a localized string resource.
							String content = currentUser.getUserRealName()
									+ mContext
											.getString(R.string.activity_add_friend_and_group_5);
							// The rejection goes out as a message of type "yanzhengxiaoxi"
							// addressed to the sender's user name; here the order is token, type,
							// receiver, while addFriends below takes token, receiver, type.
							RegulatoryContext
									.getInstance()
									.getRegulatoryApi()
									.publishMsg(
											mToken,
											"yanzhengxiaoxi",
											fn.getUserName(),
											extra,
											content,
											new RequestCallBack<Object>() {

												@Override
												public void onSuccess(
														ResponseInfo<Object> response) {
													// Dismissed first, so the dialog closes whatever the
													// status code is and even if parsing fails.
													if (mDialog != null) {
														mDialog.dismiss();
													}
													JSONObject json = null;
													try {
														json = new JSONObject(
																response.result
																		.toString());
														// The body must be JSON holding a "statusCode"
														// string; bad JSON or a missing key throws
														// JSONException, which is only printed, so no toast
														// appears.
														String statusCode = json
																.getString("statusCode");
														// For the rejection reply "200" means success; codes
														// 1 to 4 and 500 map to specific messages, and any
														// other code to a generic one.
														if (statusCode
																.equals("200")) {// 200：成功
															WinToast.toast(
																	mContext,
																	R.string.activity_add_friend_and_group_3);
															// The row is marked rejected only when the database
															// update changes at least one row; flag "1" then
															// redraws this row with the status label instead of
															// the buttons.
															if (DBUtils
																	.rejectNewFriend(fn
																			.get_id()) > 0) {
																// position is the one captured when this row was
																// bound.
																getItem(
																		position)
																		.setFlag(
																				"1");
																notifyDataSetChanged();
															}
														} else if (statusCode
																.equals("1")) {// 1：token无效
															WinToast.toast(
																	mContext,
																	R.string.token_error);
														} else if (statusCode
																.equals("2")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text6);
														} else if (statusCode
																.equals("3")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text7);
														} else if (statusCode
																.equals("4")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text8);
														} else if (statusCode
																.equals("500")) {// 500：系统异常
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
													// On a network failure the notice stays unhandled,
													// so its buttons remain for another try.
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

				viewHolder.add_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same payload as the rejection, but with state "AcceptResponse".
						JSONObject json = null;
						try {
							json = new JSONObject();
							json.put("userName", currentUser.getUserName());
							json.put("userRealName",
									currentUser.getUserRealName());
							json.put("portrait", currentUser.getPortrait());
							json.put("state", "AcceptResponse");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						if (json != null) {
							if (mDialog != null && !mDialog.isShowing()) {
								mDialog.show();
							}

							String extra = json.toString();
							String content = currentUser.getUserRealName()
									+ mContext
											.getString(R.string.activity_add_friend_and_group_6);
							// addFriends takes the receiver's user name before the message type,
							// the reverse of publishMsg above.
							RegulatoryContext
									.getInstance()
									.getRegulatoryApi()
									.addFriends(
											mToken,
											fn.getUserName(),
											"yanzhengxiaoxi",
											extra,
											content,
											new RequestCallBack<Object>() {

												@Override
												public void onSuccess(
														ResponseInfo<Object> response) {
													if (mDialog != null) {
														mDialog.dismiss();
													}
													JSONObject json = null;
													try {
														json = new JSONObject(
																response.result
																		.toString());
														String statusCode = json
																.getString("statusCode");
														// For addFriends success is "0", not "200" as for
														// the rejection reply; codes other than those
														// checked below show no toast.
														if (statusCode
																.equals("0")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text9);
															// The friend list is refreshed as soon as the server
															// accepts, whatever the database update below
															// returns.
															RegulatoryContext
																	.getInstance()
																	.refreshFriendList();
															// As with rejection, flag "2" is set and the list
															// redrawn only when the local update changes a row;
															// the broadcast then tells other listeners to reload
															// friends.
															if (DBUtils
																	.acceptNewFriend(fn
																			.get_id()) > 0) {
																getItem(
																		position)
																		.setFlag(
																				"2");

																notifyDataSetChanged();

																Intent in = new Intent();
																in.setAction("action_refresh_friend_list");
																mContext.sendBroadcast(in);
															}
														} else if (statusCode
																.equals("1")) {// 1：token无效
															WinToast.toast(
																	mContext,
																	R.string.token_error);
														} else if (statusCode
																.equals("2")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text6);
														} else if (statusCode
																.equals("3")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text7);
														} else if (statusCode
																.equals("4")) {
															WinToast.toast(
																	mContext,
																	R.string.add_friend_text8);
														} else if (statusCode
																.equals("500")) {// 500：系统异常
															WinToast.toast(
																	mContext,
																	R.string.system_error);
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}

												@Override
												public void onFailure(
														HttpException error,
														String msg) {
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
			}
		} else {
			// Notices that are not requests show neither buttons nor label; hiding all three
			// resets views recycled from request rows.
			viewHolder.add_btn.setVisibility(View.GONE);
			viewHolder.reject_btn.setVisibility(View.GONE);
			viewHolder.state.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView head_icon;
		TextView user_real_name;
		TextView content;
		TextView add_btn;
		TextView reject_btn;
		TextView state;
	}
}
