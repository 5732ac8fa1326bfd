/*
 * Adapts a list of posts into list rows showing the author's icon, name, text, pictures, date,
 * likes and comments, and sends delete, comment, like and comment-delete requests through the API
 * held by RegulatoryContext. getView binds each row through a ViewHolder and attaches click
 * listeners that capture the row's post. Each request callback updates the shared post list or
 * that post's fields and then calls notifyDataSetChanged to redraw. One isDoHttp flag is shared by
 * every row, so only one request runs at a time. The flag is cleared in each success path's
 * finally block and in each failure callback. setMainView must be called before the comment popup
 * can open, because the popup is anchored to that view.
 */
package com.tornevel.cloud.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBigViewListActivity;
import com.tornevel.cloud.activity.TornevelFriendDetailActivity;
import com.tornevel.cloud.model.FriendComment;
import com.tornevel.cloud.model.FriendsCircle;
import com.tornevel.cloud.model.SmallViewList;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter holds the posts in its own list, which addList fills and the delete and like
 * callbacks change in place.
 */
public class FriendsCircleAdapter extends BaseAdapter {

	/**
	 * Caches the child views of one inflated row, so a recycled row skips the findViewById
	 * lookups; it is stored as the row view's tag.
	 */
	public static class ViewHolder {

		ImageView user_icon;// 用户图标
		TextView userName;// 发送人名字
		TextView content;// 文本内容
		LinearLayout pic_image;// 图片内容
		LinearLayout content_reply_layout;// 回复内容
		TextView time;// 时间
		TextView delete;// 删除
		ImageView comment_btn;// 评论
		RelativeLayout content_thumb_up;// 赞内容
		TextView thumb_up_tv;// 赞内容
		ImageView thumb_up_btn;// 点赞btn

	}

	private Context mContext;
	/**
	 * The signed-in user; their name decides whether the delete control shows, whether a like is
	 * set or removed, and which comments can be deleted, and their token goes with every request.
	 */
	private User user;
	private LayoutInflater mLayoutInflater;
	/**
	 * Loads author icons, using the default login icon while loading and on failure.
	 */
	private BitmapUtils iconUtil;
	/**
	 * Loads post pictures, using the picture-loading image both while loading and on failure; it
	 * shares the cache directory with iconUtil.
	 */
	private BitmapUtils moreUtil;
	/**
	 * Posts in display order; positions in getView index straight into this list.
	 */
	private ArrayList<FriendsCircle> list = new ArrayList<FriendsCircle>();
	private SimpleDateFormat sDateFormat;
	private View mainView;// 底部view
	/**
	 * Holds the most recent comment popup, so the comment success callback can dismiss it; each
	 * click on a comment button replaces it with a new one.
	 */
	private PopupWindow pw = null;
	/**
	 * Screen density, read once from the host activity in the constructor.
	 */
	private float scale;
	/**
	 * Shared by every row, so while any delete, comment or like request is pending, further taps
	 * on any row are ignored.
	 */
	private boolean isDoHttp;// 是否正在进行网络连接

	/**
	 * mContext must be an Activity: it is cast to read the display metrics, and it is used to
	 * start activities and show dialogs.
	 */
	public FriendsCircleAdapter(Context mContext, User u) {
		super();
		this.mContext = mContext;
		this.user = u;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		iconUtil = new BitmapUtils(mContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		iconUtil.configDefaultLoadingImage(R.drawable.login_icon_default);
		iconUtil.configDefaultLoadFailedImage(R.drawable.login_icon_default);

		moreUtil = new BitmapUtils(mContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		moreUtil.configDefaultLoadingImage(R.drawable.weiboitem_pic_loading);
		moreUtil.configDefaultLoadFailedImage(R.drawable.weiboitem_pic_loading);
		// Dates show only the day, for example 2-digit month and day after a 4-digit year, with no
		// time of day.
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd");

		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		scale = dm.density;
	}

	public View getMainView() {
		return mainView;
	}

	public void setMainView(View mainView) {
		this.mainView = mainView;
	}

	/**
	 * Appends to the current posts rather than replacing them; it does not call
	 * notifyDataSetChanged, so the caller must do that for the list to redraw.
	 */
	public void addList(ArrayList list) {
		this.list.addAll(list);
	}

	public ArrayList<FriendsCircle> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public FriendsCircle getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable when posts are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder viewholder;

		// A null convertView means no row can be recycled, so a row is inflated and its holder
		// built; otherwise the holder is taken from the recycled row's tag.
		if (convertView == null) {

			viewholder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.item_friends_circle, null);
			viewholder.user_icon = (ImageView) convertView
					.findViewById(R.id.user_icon);
			viewholder.userName = (TextView) convertView
					.findViewById(R.id.userName);
			viewholder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewholder.pic_image = (LinearLayout) convertView
					.findViewById(R.id.pic_image);
			viewholder.content_reply_layout = (LinearLayout) convertView
					.findViewById(R.id.content_reply_layout);
			viewholder.time = (TextView) convertView.findViewById(R.id.time);
			viewholder.delete = (TextView) convertView.findViewById(R.id.delete);
			viewholder.comment_btn = (ImageView) convertView
					.findViewById(R.id.comment_btn);
			viewholder.content_thumb_up = (RelativeLayout) convertView
					.findViewById(R.id.content_thumb_up);
			viewholder.thumb_up_tv = (TextView) convertView
					.findViewById(R.id.thumb_up_tv);
			viewholder.thumb_up_btn = (ImageView) convertView
					.findViewById(R.id.thumb_up_btn);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		// Every listener below captures this post, so a listener set on a recycled row is always
		// replaced with one for the post now shown.
		final FriendsCircle info = list.get(position);
		// 点击用户图标，进去用户主页
		viewholder.user_icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						TornevelFriendDetailActivity.class);
				intent.putExtra("targetId", info.getUserName());
				mContext.startActivity(intent);
			}
		});

		// The icon URL is the current user's HTTP base path followed by the post's portrait path.
		iconUtil.display(viewholder.user_icon, RegulatoryContext.getInstance()
				.getCurrentUser().getHttppath()
				+ info.getUserPortrait());
		viewholder.userName.setText(info.getUserRealName());
		if (TextUtils.isEmpty(info.getContent())) {
			viewholder.content.setVisibility(View.GONE);
		} else {
			viewholder.content.setVisibility(View.VISIBLE);
			viewholder.content.setText(info.getContent());
		}
		// 显示发送图片
		if (TextUtils.isEmpty(info.getPicturePath())) {
			viewholder.pic_image.setVisibility(View.GONE);
		} else {

			if (RegulatoryContext.getInstance() != null) {
				viewholder.pic_image.setVisibility(View.VISIBLE);
				// Cleared first so that a recycled row does not keep the pictures of the post it
				// showed before.
				viewholder.pic_image.removeAllViews();
				String samllPicStr = info.getPicturePath();
				// Full-size paths are the thumbnail paths with s_images swapped for b_images, so
				// after splitting on commas both arrays keep the same order and index i refers to
				// the same picture in each.
				final String bigPicStr = samllPicStr.replaceAll("s_images",
						"b_images");
				final String[] smallPics = samllPicStr.split(",");
				final String[] bigPics = bigPicStr.split(",");
				// One picture is shown as a single tappable image that opens the viewer at index
				// 0; two or more are handed to SmallViewList together with both path arrays.
				if (smallPics.length == 1) {
					ImageView iv = new ImageView(mContext);
					iv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(mContext,
									TornevelBigViewListActivity.class);
							intent.putExtra("index", 0);
							intent.putExtra("smallPics", smallPics);
							intent.putExtra("bigPics", bigPics);
							mContext.startActivity(intent);
						}
					});
					moreUtil.display(iv, RegulatoryContext.getInstance()
							.getCurrentUser().getHttppath()
							+ smallPics[0]);
					viewholder.pic_image.addView(iv);
				} else {
					SmallViewList sv = new SmallViewList(mContext, smallPics,
							bigPics);
					viewholder.pic_image.addView(sv);

				}
			}
		}
		// The time field must be a decimal number of epoch milliseconds; Long.parseLong throws
		// NumberFormatException on anything else, including null or empty text.
		viewholder.time.setText(sDateFormat.format(Long.parseLong(info
				.getTime())));

		// 删除图标
		if (info.getUserName().equals(user.getUserName())) {
			viewholder.delete.setVisibility(View.VISIBLE);
			// The row position is stored on the view and read back on click as the index to remove
			// from list.
			viewholder.delete.setTag(position);
			viewholder.delete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					if (!isDoHttp) {
						final int index = (Integer) v.getTag();
						if (RegulatoryContext.getInstance() != null) {
							isDoHttp = true;
							RegulatoryContext
									.getInstance()
									.getRegulatoryApi()
									.delFriendGroup(user.getToken(), String.valueOf(info
													.getId()),
											new RequestCallBack<Object>() {
												@Override
												public void onSuccess(
														ResponseInfo<Object> responseInfo) {
													try {
														JSONObject jsonObject = new JSONObject(
																responseInfo.result
																		.toString());
														String statusCode = jsonObject
																.getString("statusCode");

														// Status 0 removes the post locally and redraws;
														// status 500 shows a system error; any other status
														// only clears the busy flag without a message.
														if (statusCode
																.equals("0")) {
															list.remove(index);
															notifyDataSetChanged();
														} else if (statusCode
																.equals("500")) {
															WinToast.toast(
																	mContext,
																			R.string.system_error);

														}

													} catch (JSONException e) {
														// A reply that is not JSON or has no statusCode ends
														// here and shows the parser's message.
														WinToast.toast(
																mContext,
																 e.getMessage());
														e.printStackTrace();
													} finally {
														isDoHttp = false;
													}

												}

												@Override
												public void onFailure(
														HttpException error,
														String msg) {
													WinToast.toast(
															mContext,
															error.getMessage());
													isDoHttp = false;
												}
											});
						}
					}
				}
			});

		} else {
			viewholder.delete.setVisibility(View.GONE);
		}

		// 评论图标
		viewholder.comment_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Nothing happens until setMainView has supplied the view the popup is anchored
				// to.
				if (mainView != null) {
					View contentView = LayoutInflater.from(mContext).inflate(
							R.layout.item_add_comment, null);

					// The popup's height is 120 dp, scaled to pixels by the screen density.
					pw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
							(int) (120 * mContext.getResources().getDisplayMetrics().density));
					final EditText et = ((EditText) contentView
							.findViewById(R.id.et_msg));
					Button send_btn = ((Button) contentView
							.findViewById(R.id.send_btn));
					send_btn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The send button does nothing while a request is pending, and empty
							// input shows a toast instead of being sent.
							if (!isDoHttp) {
								if (!TextUtils.isEmpty(et.getText().toString())) {
									if (RegulatoryContext.getInstance() != null) {
										isDoHttp = true;
										RegulatoryContext
												.getInstance()
												.getRegulatoryApi()
												.addComment(
														user.getToken(),
														 String
																.valueOf(info
																		.getId()),
														 et.getText()
																.toString(),
														user.getUserRealName(),
														user.getPortrait(),
														new RequestCallBack<Object>() {
															@Override
															public void onSuccess(
																	ResponseInfo<Object> responseInfo) {
																try {
																	JSONObject jsonObject = new JSONObject(
																			responseInfo.result
																					.toString());
																	String statusCode = jsonObject
																			.getString("statusCode");
																	// On success the popup closes and the comment is
																	// added locally with the id the server returns in
																	// result, so it can be deleted later without
																	// reloading.
																	if (statusCode
																			.equals("0")) {
																		pw.dismiss();
																		FriendComment fc = new FriendComment();
																		fc.setUserRealName(user.getUserRealName());
																		fc.setUserName(user.getUserName());
																		fc.setComment(et
																				.getText()
																				.toString());
																		fc.setId(jsonObject
																				.getString("result"));

																		info.getComments()
																				.add(fc);
																		notifyDataSetChanged();
																	} else if (statusCode
																			.equals("4")) {
																		WinToast.toast(
																				mContext,
																						R.string.create_group_text9);
																	} else if (statusCode
																			.equals("500")) {
																		// 系统错误
																		WinToast.toast(
																				mContext,
																						R.string.system_error);
																	} else if (statusCode
																			.equals("3")) {
																		// 没有权限
																		WinToast.toast(
																				mContext,
																						R.string.token_error);
																	}

																} catch (JSONException e) {
																	WinToast.toast(
																			mContext,
																			 e.getMessage());
																	e.printStackTrace();
																} finally {
																	isDoHttp = false;
																}

															}

															@Override
															public void onFailure(
																	HttpException error,
																	String msg) {
																WinToast.toast(
																		mContext,
																		error.getMessage());
																isDoHttp = false;
															}
														});
									}
								} else {
									WinToast.toast(
											mContext,
											"输入不能为空");
								}
							}
						}
					});
					// Setting a background together with outside touch and focus lets the popup
					// take keyboard input and close on a tap outside it.
					pw.setBackgroundDrawable(new BitmapDrawable());
					pw.setOutsideTouchable(true);
					pw.setFocusable(true);
					// The keyboard is shown at once and the window resizes, so the input row at
					// the bottom stays above the keyboard.
					pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					pw.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
				}

			}
		});

		// 点赞是否显示
		if (TextUtils.isEmpty(info.getZanUserNames())) {
			viewholder.content_thumb_up.setVisibility(View.GONE);
			viewholder.thumb_up_btn
					.setImageResource(R.drawable.thumb_up_btn_normal);
		} else {
			viewholder.content_thumb_up.setVisibility(View.VISIBLE);

			// 点赞的图标是否选中
			if (("," + info.getZanUserNames() + ",").contains("," + user.getUserName() + ",")) {
				viewholder.thumb_up_btn
						.setImageResource(R.drawable.thumb_up_btn_selected);
			} else {
				viewholder.thumb_up_btn
						.setImageResource(R.drawable.thumb_up_btn_normal);
			}

			// Liker real names are shown in one colour followed by fixed text in black, rendered
			// as HTML.
			String msg = "<font color='#5B6E97'>" + info.getZanUserRealNames()
					+ "</>" + "<font color='#000000'>觉得很赞</>";
			
			viewholder.thumb_up_tv.setText(Html.fromHtml(msg));
		}

		// 点击赞
		viewholder.thumb_up_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Type 1 asks the server to add a like and type 2 to remove it; the choice follows
				// whether the user's name is already in the post's liker list.
				String type = "1";
				// The names are matched whole, commas included, so a user name that is part of
				// another liker's name does not count as liked.
				if (info.getZanUserNames() != null
						&& ("," + info.getZanUserNames() + ",").contains(
								"," + user.getUserName() + ",")) {
					type = "2";
				}

				if (!isDoHttp
						&& (RegulatoryContext.getInstance() != null)) {
					isDoHttp = true;
					RegulatoryContext
							.getInstance()
							.getRegulatoryApi()
							.zanFriendGroup(
									user.getToken(),
									 String.valueOf(info.getId()),
									type,
									new RequestCallBack<Object>() {
										@Override
										public void onSuccess(
												ResponseInfo<Object> responseInfo) {
											try {
												JSONObject jsonObject = new JSONObject(
														responseInfo.result
																.toString());
												String statusCode = jsonObject
														.getString("statusCode");
												// On success the local liker lists are changed to
												// match, without reloading. The name list and the
												// real-name list are comma-separated strings kept in
												// the same order, so each branch edits both at the
												// same place.
												if (statusCode.equals("0")) {
													if (info.getZanUserNames() != null
															&& ("," + info.getZanUserNames() + ",")
																	.contains(
																			"," + user.getUserName() + ",")) {
														// The user is the only liker, so both lists become
														// empty.
														if (info.getZanUserNames()
																.equals(
																		user.getUserName())) {
															info.setZanUserNames("");
															info.setZanUserRealNames("");
														} else if (info
																.getZanUserNames()
																.startsWith(
																		user.getUserName() + ",")) {
															info.setZanUserNames(info
																	.getZanUserNames()
																	.substring(
																			user.getUserName()
																					.length() + 1));
															info.setZanUserRealNames(info
																	.getZanUserRealNames()
																	.substring(
																			user.getUserRealName()
																					.length() + 1));
														} else if (!info
																.getZanUserNames()
																.endsWith(
																		"," + user.getUserName())) {
															String[] userNames = info
																	.getZanUserNames()
																	.split(",");
															String[] userRealNames = info
																	.getZanUserRealNames()
																	.split(",");
															StringBuilder sb1 = new StringBuilder();
															StringBuilder sb2 = new StringBuilder();
															// The real-name array is read with the same index as
															// the name array, so both lists must hold the same
															// number of entries.
															for (int i = 0; i < userNames.length; i++) {
																if (!userNames[i]
																		.equals(user.getUserName())) {
																	// A comma is added only before the second and later
																	// entries, so the rebuilt list has no leading comma.
																	if (sb1.toString()
																			.equals("")) {
																		sb1.append(userNames[i]);
																	} else {
																		sb1.append(
																				",")
																				.append(userNames[i]);
																	}
																	if (sb2.toString()
																			.equals("")) {
																		sb2.append(userRealNames[i]);
																	} else {
																		sb2.append(
																				",")
																				.append(userRealNames[i]);
																	}
																}

															}
															info.setZanUserNames(sb1
																	.toString());
															info.setZanUserRealNames(sb2
																	.toString());
														} else {
															info.setZanUserNames(info
																	.getZanUserNames()
																	.substring(
																			0,
																			info.getZanUserNames()
																					.length()
																					- user.getUserName()
																							.length()
																					- 1));
															info.setZanUserRealNames(info
																	.getZanUserRealNames()
																	.substring(
																			0,
																			info.getZanUserRealNames()
																					.length()
																					- user.getUserRealName()
																							.length()
																					- 1));
														}
													} else {
														// A new like is put in front of any existing likers;
														// for likes "bob" and user "amy", the list becomes
														// "amy,bob".
														if (info.getZanUserNames() != null
																&& !TextUtils
																		.isEmpty(info
																				.getZanUserNames())) {
															info.setZanUserNames(user.getUserName()
																	+ ","
																	+ info.getZanUserNames());
															info.setZanUserRealNames(user.getUserRealName()
																	+ ","
																	+ info.getZanUserRealNames());
														} else {
															info.setZanUserNames(user.getUserName());
															info.setZanUserRealNames(user.getUserRealName());
														}

													}
													// A redraw rebinds the row, so the like button image
													// and the liker text follow the changed lists.
													notifyDataSetChanged();
												} else if (statusCode
														.equals("1")) {
													WinToast.toast(
															mContext,
																	R.string.activity_friend_circle_1);
												} else if (statusCode
														.equals("2")) {
													WinToast.toast(
															mContext,
																	R.string.activity_friend_circle_2);
												} else if (statusCode
														.equals("3")) {
													WinToast.toast(
															mContext,
																	R.string.activity_friend_circle_3);
												} else if (statusCode
														.equals("4")) {
													// 参数错误
													WinToast.toast(
															mContext,
																	R.string.parameter_error);
												} else if (statusCode
														.equals("5")) {
													// 用户没有权限
													WinToast.toast(
															mContext,
																	R.string.token_error);
												} else if (statusCode
														.equals("500")) {
													// 系统错误
													WinToast.toast(
															mContext,
																	R.string.system_error);
												}

											} catch (JSONException e) {
												WinToast.toast(
														mContext,
														 e.getMessage());
												e.printStackTrace();
											} finally {
												isDoHttp = false;
											}

										}

										@Override
										public void onFailure(
												HttpException error, String msg) {
											WinToast.toast(
													mContext,
													error.getMessage());
											isDoHttp = false;
										}
									});
				}

			}
		});

		// 评论显示
		if (info.getComments() != null && info.getComments().size() > 0) {
			viewholder.content_reply_layout.removeAllViews();
			viewholder.content_reply_layout.setVisibility(View.VISIBLE);
			for (int i = 0; i < info.getComments().size(); i++) {
				final FriendComment fc = info.getComments().get(i);
				TextView tv = new TextView(mContext);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				// Each comment shows the commenter's real name in one colour, then a colon, then
				// the text in black, rendered as HTML.
				String commentHtml = "<font color='#5B6E97'>" + fc.getUserRealName()
						+ "</>:" + "<font color='#000000'>" + fc.getComment()
						+ "</>";
				tv.setText(Html.fromHtml(commentHtml));
				// Only the user's own comments can be tapped; the comment's index is stored on its
				// view as the position to remove after a confirmed delete.
				if (user.getUserName().equals(fc.getUserName())) {
					tv.setTag(i);
					tv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							if (!isDoHttp) {
								final int index = (Integer) v.getTag();
								// The negative button carries the confirm label and runs the
								// delete; the positive button carries the cancel label and only
								// closes the dialog.
								new AlertDialog.Builder(mContext)
										.setTitle("删除")
										.setNegativeButton("确定",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														if (RegulatoryContext
																.getInstance() != null) {
															isDoHttp = true;
															RegulatoryContext
																	.getInstance()
																	.getRegulatoryApi()
																	.deleteComment(
																			user.getToken(),
																			String.valueOf(fc
																					.getId()),
																			new RequestCallBack<Object>() {
																				@Override
																				public void onSuccess(
																						ResponseInfo<Object> responseInfo) {
																					try {
																						JSONObject jsonObject = new JSONObject(
																								responseInfo.result
																										.toString());
																						String statusCode = jsonObject
																								.getString("statusCode");

																						// Status 0 removes the comment from the post's local
																						// list and redraws; status 500 shows a system error;
																						// any other status only clears the busy flag.
																						if (statusCode
																								.equals("0")) {
																							info.getComments()
																									.remove(index);
																							notifyDataSetChanged();
																						} else if (statusCode
																								.equals("500")) {
																							WinToast.toast(
																									mContext,
																											R.string.system_error);
																						}

																					} catch (JSONException e) {
																						WinToast.toast(
																								mContext,
																								 e.getMessage());
																						e.printStackTrace();
																					} finally {
																						isDoHttp = false;
																					}

																				}

																				@Override
																				public void onFailure(
																						HttpException error,
																						String msg) {
																					WinToast.toast(
																							mContext,
																							error.getMessage());
																					isDoHttp = false;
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

					});
				}

				viewholder.content_reply_layout.addView(tv);
			}

		} else {
			// A post with no comments, or a null comment list, hides the layout and drops any
			// comment rows left from a recycled row.
			viewholder.content_reply_layout.setVisibility(View.GONE);
			viewholder.content_reply_layout.removeAllViews();
		}

		return convertView;

	}

	/**
	 * Builds lowercase hex with two characters per byte. Masking with 0xFF turns a negative byte
	 * such as -1 into 255, which gives ff; a one-digit result such as a for 10 is padded to 0a. An
	 * empty array gives an empty string.
	 */
	private String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			String sTemp = Integer.toHexString(0xFF & bytes[i]);
			if (sTemp.length() == 1)
				sb.append('0');
			sb.append(sTemp);
		}
		return sb.toString();
	}

}
