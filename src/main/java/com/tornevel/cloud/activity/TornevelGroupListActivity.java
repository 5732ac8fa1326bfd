/*
 * Shows the logged-in user's groups in a pull-to-refresh list and opens a group chat when a row is
 * tapped. Start-up reads the stored user, fills the adapter from the locally cached group list,
 * then asks the server for the current groups. A successful reply is parsed into the shared list
 * field, written back to the tbl_group table for this user, and handed to the adapter on the UI
 * thread. The same server refresh runs on a new intent, on pull-to-refresh and on return from the
 * create or search screens. A popup from the add button leads to those screens and is closed by a
 * tap on its background, a touch on the activity or the back key.
 */
package com.tornevel.cloud.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelGroupListAdapter;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.model.XListView.IXListViewListener;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.LogUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.rong.imkit.RongIM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组信息
 * 
 */
public class TornevelGroupListActivity extends TornevelBaseActivity implements
		OnItemClickListener, IXListViewListener {
	/**
	 * Filled by the network callback and copied into the adapter by refreshUI; it is cleared as
	 * soon as a status-0 reply arrives, before the result is parsed.
	 */
	ArrayList<MyGroup> list = new ArrayList<MyGroup>();
	private TornevelLoadingDialog mDialog;
	private ImageView btn_back, add_or_edit;
	private XListView listview;
	private TornevelGroupListAdapter mGroupListAdapter;
	User user;
	/**
	 * Current menu popup, or null when closed; each close path sets it to null, so the next tap on
	 * the add button builds a fresh one.
	 */
	private PopupWindow pw;
	/**
	 * Request code shared by the create and the search screen; onActivityResult refreshes on it
	 * whatever the result code is.
	 */
	private static final int ADDGROUPDCODE = 111;
	/** 系统时间 **/
	private String time;
	private SimpleDateFormat sDateFormat;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_list);
		initView();
		// initView must run first, because initData binds listeners and the adapter to the views
		// it looks up.
		initData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		LogUtils.e("mylog", "TornevelGroupListActivity---onNewIntent");
		RefreshDataInBackProcess();
	
	}

	protected void initView() {
		btn_back = (ImageView) this.findViewById(R.id.btn_back);
		add_or_edit = (ImageView) this.findViewById(R.id.add_or_edit);
		listview = (XListView) this.findViewById(R.id.media_list);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		mDialog = new TornevelLoadingDialog(this);
		// The dialog stays up until refreshUI runs after a server reply or failure.
		mDialog.show();
	}

	protected void initData() {
		String userStr = RegulatoryContext.getInstance().getSharedPreferences()
				.getString("LONGIN_USER", "");
		Gson gson = new Gson();
		// The user parsed here supplies the name for the cache lookup and the table rows, and the
		// token for every refresh.
		user = gson.fromJson(userStr, User.class);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// First value that onLoad shows as the last refresh time.
		time = sDateFormat.format(new Date());
		ArrayList<MyGroup> groups = RegulatoryContext
				.getSystemGroupList(user.getUserName());
		add_or_edit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Taps are ignored while the popup is open, so popups are never stacked.
				if (pw != null && pw.isShowing()) {
					return;
				}
				View view = LayoutInflater.from(getApplication()).inflate(
						R.layout.group_eidt_layout1, null);
				View create_group = view.findViewById(R.id.create_group);
				View search_group = view.findViewById(R.id.search_group);
				create_group.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (pw != null && pw.isShowing()) {
							pw.dismiss();
							pw = null;
						}
						Intent intent = new Intent(
								TornevelGroupListActivity.this,
								TornevelCreateGroupActivity.class);
						startActivityForResult(intent, ADDGROUPDCODE);
					}
				});
				search_group.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (pw != null && pw.isShowing()) {
							pw.dismiss();
							pw = null;
						}
						Intent intent = new Intent(
								TornevelGroupListActivity.this,
								TornevelAddFriendOrGroupActivity.class);
						intent.putExtra("current", 1);
						startActivityForResult(intent, ADDGROUPDCODE);
					}
				});
				// The popup fills the full width and height below the anchor, so a tap outside the
				// two options lands on the root view and closes it.
				pw = new PopupWindow(view, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				pw.setBackgroundDrawable(new BitmapDrawable());
				pw.showAsDropDown(findViewById(R.id.layout));
				pw.setFocusable(true);
				// Taps on the popup's background close it; the two option views have their own
				// listeners.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (pw != null && pw.isShowing()) {
							pw.dismiss();
							pw = null;
						}
					}
				});
			}
		});
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		mGroupListAdapter = new TornevelGroupListAdapter(this);
		mGroupListAdapter.addList(groups);
		listview.setAdapter(mGroupListAdapter);
		listview.setOnItemClickListener(this);
		listview.removeFooterView();
		RefreshDataInBackProcess();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no child view consumes closes an open popup before normal handling.
		if (pw != null)
			if (pw.isShowing()) {
				pw.dismiss();
				pw = null;
			}
		return super.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open popup; the activity finishes only when none is
		// showing.
		if (pw != null) {
			if (pw.isShowing()) {
				pw.dismiss();
				pw = null;
			} else
				finish();
		} else {
			finish();
		}
	}

	private void RefreshDataInBackProcess() {
		// With no context instance the request is skipped entirely and no UI update follows.
		if (RegulatoryContext.getInstance() != null)
			RegulatoryContext.getInstance().getRegulatoryApi()
					.getGroups(user.getToken(), new RequestCallBack<Object>() {
						@Override
						public void onSuccess(ResponseInfo<Object> responseInfo) {
							// Tells refreshUI whether to replace the adapter contents; it ends
							// true only when at least one group row was inserted and the loop
							// finished without an exception, so an empty array leaves the shown
							// list as it was.
							boolean flag = false;
							try {
								JSONObject obj = new JSONObject(responseInfo.result.toString());
										String statusCode = obj.getString("statusCode");
										// Only status 0 carries a group list; 3, 4 and 5 show a
										// message and other codes are ignored, but refreshUI still
										// runs from the finally block.
										if (statusCode.equals("0")) {
											String result = obj.getString("result");
											list.clear();
											MyGroup group;
											Gson gson = new Gson();
											JsonParser parser = new JsonParser();
											JsonElement el = parser
													.parse(result);
											if (el.isJsonArray()) {
												Iterator<JsonElement> it = el
														.getAsJsonArray()
														.iterator();
												SQLiteDatabase db = RegulatoryContext.dbHelper
														.getWritableDatabase();
												// The delete and the inserts share one transaction,
												// so this user's cached rows are replaced as a whole
												// or, on an exception, left as they were.
												db.beginTransaction();
												try {
													// Only rows whose who column matches the current
													// user are removed, so cached groups of other
													// accounts stay.
													db.delete("tbl_group",
															"who=?",
															new String[] { user
																	.getUserName() });
													while (it.hasNext()) {
														JsonElement e = it
																.next();
														group = gson.fromJson(
																e, MyGroup.class);
														list.add(group);
														ContentValues cv = new ContentValues();
														cv.put("id",
																group.getId());
														cv.put("groupname",
																group.getGroupName());
														cv.put("createtime",
																group.getCreateTime());
														cv.put("username",
																group.getUserName());
														cv.put("groupicon",
																group.getGroupIcon());
														// Tags each row with the account it was fetched for;
														// the delete above keys on this column.
														cv.put("who",
																user.getUserName());
														db.insert("tbl_group",
																null, cv);
														flag = true;
													}
													db.setTransactionSuccessful();
												} catch (Exception e) {
													e.printStackTrace();
													flag = false;
												} finally {
													db.endTransaction();
												}

											}

										} else if (statusCode.equals("3")) {
											WinToast.toast(TornevelGroupListActivity.this,
													R.string.token_error);
										} else if (statusCode.equals("4")) {
											WinToast.toast(TornevelGroupListActivity.this,
													R.string.get_groups_error);
										} else if (statusCode.equals("5")) {
											WinToast.toast(TornevelGroupListActivity.this,
													R.string.current_user_not_group);
										}
										
									} catch (JSONException e1) {
										e1.printStackTrace(); 
									} finally {
										// Runs whatever the status code or parse outcome, so the
										// dialog and the refresh header are reset after every
										// reply.
										refreshUI(flag);
									} 
									
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure keeps the current rows and only ends the loading
							// state.
							refreshUI(false);
						}
					});
	}

	private void refreshUI(final boolean flag) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
				onLoad();
				if (flag) {
					// Replaces the adapter contents rather than appending, so repeated refreshes
					// do not duplicate rows.
					mGroupListAdapter.getList().clear();
					mGroupListAdapter.addList(list);
					mGroupListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position is shifted down by one before indexing the adapter, so position 1
		// maps to adapter item 0.
		MyGroup group = mGroupListAdapter.getItem(position - 1);
		// The chat starts only when RongIM has an instance and RongIMState is set; otherwise a
		// toast is shown.
		if (RongIM.getInstance() != null&& RongIMState)
			RongIM.getInstance().startGroupChat(this, group.getId(),
					group.getGroupName());
		else
			WinToast.toast(TornevelGroupListActivity.this,
					"会话数据获取失败,请联系后台管理员");
	}

	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		// Shows the time of the previous refresh, then stamps the current one for next time; for
		// example, a list opened at 09:00:00 and refreshed with a reply at 09:05:10 shows 09:00:00
		// and stores 09:05:10.
		listview.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}

	@Override
	public void onRefresh() {
		RefreshDataInBackProcess();
	}

	/**
	 * Loading more does nothing; each refresh already fetches the full group list.
	 */
	@Override
	public void onLoadMore() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADDGROUPDCODE:
			RefreshDataInBackProcess();
			break;
		default:
			break;
		}

	}
}
