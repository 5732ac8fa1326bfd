/*
 * Runs a keyword search for users or groups, chosen by a mode taken from the launching intent or
 * from the two tab labels, and pages the results into an XListView through
 * TornevelAddFriendAndGroupAdapter. Refresh, the tabs and the search button reset pageNo and clear
 * the adapter's list before calling RefreshDataInBackProcess, while load-more calls it with
 * whatever pageNo the last successful page left. Each request parses one page into userList or
 * groupList, and refreshUI then hands that page to the adapter and shows the load-more footer
 * after a full page and removes it after a short one. The loadNo counter makes callbacks of
 * superseded requests return without touching any state.
 */
package com.tornevel.cloud.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelAddFriendAndGroupAdapter;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelAddFriendOrGroupActivity extends TornevelBaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	/**
	 * Number of results asked for per page; a page of exactly this size is taken to mean more may
	 * follow, so the footer is shown.
	 */
	private static final int pageSize = 20;
	private TextView search_friend;
	private TextView search_group;
	private EditText editText2;
	private ImageView search_btn;
	private ImageView back_bar;
	private XListView friends_or_group_list;
	/**
	 * Holds only the latest page of users: it is cleared before every user request, filled by that
	 * request's callback, then given to the adapter.
	 */
	private ArrayList<User> userList = new ArrayList<User>();
	/**
	 * Same role as userList, for group results.
	 */
	private ArrayList<MyGroup> groupList = new ArrayList<MyGroup>();
	TornevelAddFriendAndGroupAdapter adapter;
	private SimpleDateFormat sDateFormat;
	/**
	 * Time the previous load finished, shown as the list's last refresh time; onLoad replaces it
	 * right after showing it.
	 */
	private String time;
	private User userGlobal;
	private TornevelLoadingDialog dialog;
	private int current = 0;// 0好友、1群
	/**
	 * Next page to request, starting at 1; it advances only after a page parses fully, so a failed
	 * load-more asks for the same page again.
	 */
	private int pageNo = 1;
	private int loadNo;// 最新请求的序号，旧请求的回复不再处理

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friend_or_group);
		initView();
		initData();
	}

	protected void initView() {
		// When the extra is absent the screen starts in user search mode.
		current = getIntent().getIntExtra("current", 0);
		dialog = new TornevelLoadingDialog(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		search_friend = (TextView) findViewById(R.id.search_friend);
		search_group = (TextView) findViewById(R.id.search_group);
		editText2 = (EditText) findViewById(R.id.editText2);
		search_btn = (ImageView) findViewById(R.id.search_btn);
		friends_or_group_list = (XListView) findViewById(R.id.friends_or_group_list);
		back_bar = (ImageView) findViewById(R.id.back_bar);
	}

	protected void initData() {
		friends_or_group_list.setPullLoadEnable(true);
		friends_or_group_list.setXListViewListener(this);
		search_friend.setOnClickListener(this);
		search_group.setOnClickListener(this);
		search_btn.setOnClickListener(this);
		back_bar.setOnClickListener(this);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new Date());
		// The shared context is created on demand, since both the current user and the API client
		// come from it.
		if (RegulatoryContext.getInstance() == null) {
			RegulatoryContext.init(getApplicationContext());
		}
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		adapter = new TornevelAddFriendAndGroupAdapter(this,userGlobal.getToken());
		friends_or_group_list.setAdapter(adapter);
		// No load-more footer until a full page has arrived; refreshUI adds it back when that
		// happens.
		friends_or_group_list.removeFooterView();
		pageNo = 1;
		adapter.setCurrent(current);
	}

	/**
	 * Starts one search request for the given mode: styles the chosen tab, empties that mode's
	 * page buffer and sends the box text, pageNo and pageSize with the user's token. Only the user
	 * branch shows the loading dialog, but both branches end in refreshUI.
	 */
	private void RefreshDataInBackProcess(final int current) {
		if (RegulatoryContext.getInstance() != null) {
			// Each call takes a new sequence number, e.g. switching tabs mid-search makes the
			// first tab's reply carry an old number, so it is dropped.
			final int no = ++loadNo;
			if (current == 0) {
				editText2.setHint(R.string.add_group_text2);
				search_friend.setTextColor(getResources().getColor(
						R.color.friend_or_group));
				search_friend.setBackgroundColor(Color.parseColor("#F8F8F8"));
				search_group.setTextColor(Color.BLACK);
				search_group.setBackgroundColor(Color.parseColor("#E8E7E7"));
				userList.clear();
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				RegulatoryContext
						.getInstance()
						.getRegulatoryApi()
						.searchUser(userGlobal.getToken(),
								editText2.getText().toString(), pageNo, pageSize,
								new RequestCallBack<Object>() {
									@Override
									public void onSuccess(
											ResponseInfo<Object> response) {
										// Ignoring superseded replies keeps them from filling the
										// newer buffer or advancing pageNo twice.
										if (no != loadNo) return;
										// flag stays false unless every array element converts; a
										// status other than 0, a JSON error or a non-array result
										// all fall through to refreshUI(false).
										boolean flag = false;
										try {
											JSONObject obj = new JSONObject(
													response.result.toString());
											String statusCode = obj
													.getString("statusCode");
											if (statusCode.equals("0")) {
												String result = obj
														.getString("result");
												Gson gson = new Gson();
												JsonParser parser = new JsonParser();
												JsonElement el = parser
														.parse(result);
												if (el.isJsonArray()) {
													Iterator<JsonElement> it = el
															.getAsJsonArray()
															.iterator();
													JsonElement e = null;
													try {
														while (it.hasNext()) {
															e = it.next();
															User muser = gson
																	.fromJson(
																			e,
																			User.class);
															userList.add(muser);
														}
														// pageNo advances only here, e.g. a full first page
														// moves it from 1 to 2 so the next load-more asks
														// for page 2.
														flag = true;
														pageNo++;
													} catch (Exception e1) {
														e1.printStackTrace();
													}
												}
											} else if (statusCode.equals("1")) {
												WinToast.toast(
														TornevelAddFriendOrGroupActivity.this,
														R.string.token_error);
											} else if (statusCode
													.equals("500")) {
												WinToast.toast(
														TornevelAddFriendOrGroupActivity.this,
														R.string.system_error);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										} finally {
											// Runs on every path past the loadNo check, so the
											// dialog and the pull indicators are stopped even when
											// parsing fails.
											refreshUI(flag, current);
										}
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										// A network failure only ends the load; pageNo is
										// unchanged, so the next load-more repeats the same page.
										if (no != loadNo) return;
										refreshUI(false, current);
									}
								});
			} else if (current == 1) {
				editText2.setHint(R.string.add_group_text4);
				search_group.setTextColor(getResources().getColor(
						R.color.friend_or_group));
				search_group.setBackgroundColor(Color.parseColor("#F8F8F8"));
				search_friend.setTextColor(Color.BLACK);
				search_friend.setBackgroundColor(Color.parseColor("#E8E7E7"));
				// Unlike the user branch, no loading dialog is shown for a group search.
				groupList.clear();
				RegulatoryContext
						.getInstance()
						.getRegulatoryApi()
						.searchGroup(userGlobal.getToken(),
								editText2.getText().toString(), pageNo, pageSize,
								new RequestCallBack<Object>() {
									@Override
									public void onSuccess(
											ResponseInfo<Object> response) {
										// Same staleness check and parsing as the user branch,
										// converting each element to MyGroup.
										if (no != loadNo) return;
										boolean flag = false;
										try {
											JSONObject obj = new JSONObject(
													response.result.toString());
											String statusCode = obj
													.getString("statusCode");
											if (statusCode.equals("0")) {
												String result = obj
														.getString("result");
												Gson gson = new Gson();
												JsonParser parser = new JsonParser();
												JsonElement el = parser
														.parse(result);
												if (el.isJsonArray()) {
													Iterator<JsonElement> it = el
															.getAsJsonArray()
															.iterator();
													JsonElement e = null;
													try {
														while (it.hasNext()) {
															e = it.next();
															MyGroup group = gson
																	.fromJson(
																			e,
																			MyGroup.class);
															groupList
																	.add(group);
														}
														flag = true;
														pageNo++;
													} catch (Exception e1) {
														e1.printStackTrace();
													}
												}
											} else if (statusCode.equals("1")) {
												WinToast.toast(
														TornevelAddFriendOrGroupActivity.this,
														R.string.token_error);
											} else if (statusCode
													.equals("500")) {
												WinToast.toast(
														TornevelAddFriendOrGroupActivity.this,
														R.string.system_error);
											}
										} catch (JSONException e) {
											e.printStackTrace();
										} finally {
											refreshUI(flag, current);
										}
									}

									@Override
									public void onFailure(HttpException error,
											String msg) {
										if (no != loadNo) return;
										refreshUI(false, current);
									}
								});
			}
		}
	}

	/**
	 * Stops the loading indicators, then, if the page parsed and its mode still matches the
	 * screen's mode, sets the footer from the page size and passes the page to the adapter; a
	 * parsed page for a mode the user has since left is dropped. Example: 20 groups add the footer
	 * for another page, 7 remove it.
	 */
	private void refreshUI(boolean flag, int current) {
		if (dialog != null) {
			dialog.dismiss();
		}
		onLoad();
		if (flag && current == TornevelAddFriendOrGroupActivity.this.current
				&& current == 0) {
			if (userList.size() < pageSize
					&& friends_or_group_list.getFooterViewsCount() > 0) {
				friends_or_group_list.removeFooterView();
			} else if (userList.size() == pageSize
					&& friends_or_group_list.getFooterViewsCount() == 0) {
				friends_or_group_list.setFooterView();
			} else if (userList.size() == 0
					&& friends_or_group_list.getFooterViewsCount() > 0) {// 如果搜索没有任何东西，隐藏footerView
				friends_or_group_list.removeFooterView();
			}
			adapter.addList(userList);
			adapter.notifyDataSetChanged();
		} else if (flag && current == TornevelAddFriendOrGroupActivity.this.current
				&& current == 1) {
			if (groupList.size() < pageSize
					&& friends_or_group_list.getFooterViewsCount() > 0) {
				friends_or_group_list.removeFooterView();
			} else if (groupList.size() == pageSize
					&& friends_or_group_list.getFooterViewsCount() == 0) {
				friends_or_group_list.setFooterView();
			} else if (groupList.size() == 0
					&& friends_or_group_list.getFooterViewsCount() > 0) {// 如果搜索没有任何东西，隐藏footerView
				friends_or_group_list.removeFooterView();
			}
			adapter.addList(groupList);
			adapter.notifyDataSetChanged();
		} else if (!flag) {
			if (adapter.getList().size() > 0
					&& friends_or_group_list.getFooterViewsCount() == 0) {
				friends_or_group_list.setFooterView();
			} else if (adapter.getList().size() == 0
					&& friends_or_group_list.getFooterViewsCount() > 0) {// 如果搜索没有任何东西，隐藏footerView
				friends_or_group_list.removeFooterView();
			}
		}
	}

	/**
	 * Ends both pull gestures; called after each request and also when a refresh has no text to
	 * search for.
	 */
	private void onLoad() {
		friends_or_group_list.stopRefresh();
		friends_or_group_list.stopLoadMore();
		friends_or_group_list.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}

	@Override
	public void onRefresh() {// 请求第一页
		// An empty search box sends no request; the pull gesture is just closed.
		if (TextUtils.isEmpty(editText2.getText().toString())) {
			onLoad();
		} else {
			// A fresh search starts from page 1 with an empty list and no footer until a full page
			// arrives.
			if (friends_or_group_list.getFooterViewsCount() > 0) {
				friends_or_group_list.removeFooterView();
			}
			pageNo = 1;
			adapter.getList().clear();
			adapter.notifyDataSetChanged();
			RefreshDataInBackProcess(current);
		}
	}

	@Override
	public void onLoadMore() {// 接着请求下一页
		// Keeps the adapter's list and reuses pageNo, which the last successful page already
		// advanced.
		RefreshDataInBackProcess(current);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) { // 点击事件
		case R.id.back_bar:
			finish();
			break;
		case R.id.search_friend:
			// Switching tabs reruns the box text under the new mode; onRefresh resets pageNo
			// whenever there is text.
			current = 0;
			adapter.setCurrent(current);
			onRefresh();
			break;
		case R.id.search_group:
			current = 1;
			adapter.setCurrent(current);
			pageNo = 1;
			onRefresh();
			break;
		case R.id.search_btn:
			// Searches only with non-empty text, starting again from page 1 in the current mode.
			if (!TextUtils.isEmpty(editText2.getText().toString())) {
				pageNo = 1;
				// Unlike onRefresh, the footer is not removed here.
				adapter.getList().clear();
				adapter.notifyDataSetChanged();
				RefreshDataInBackProcess(current);
			}
			break;
		}
	}

}
