/*
 * Lists the members of a group passed in the intent and lets the group's owner remove other
 * members. The MyGroup extra supplies both the member rows and the owner name given to the
 * adapter, and tapping a row opens a private chat with that member. A long press by the owner on
 * anyone but themselves opens a confirmation dialog. Its confirm button sends a quitGroup request
 * for that member and, on status 0, drops the member from the adapter. The isDoHttp flag lets only
 * one such request run at a time.
 */
package com.tornevel.cloud.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelGroupMemberAdapter;
import com.tornevel.cloud.model.GroupUser;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.rong.imkit.RongIM;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelGroupMemberActivity extends TornevelBaseActivity {
	private ListView group_member;
	private TornevelGroupMemberAdapter adapter;
	private ImageView btn_back;
	private MyGroup group;
	/**
	 * Compared with the group's owner name to decide whether long presses offer removal; also
	 * supplies the token for the request.
	 */
	private User currUser;
	/**
	 * True while a removal request is in flight; it is set before sending and cleared in both
	 * callbacks.
	 */
	private boolean isDoHttp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member);
		group = (MyGroup) getIntent().getSerializableExtra("group");
		currUser = RegulatoryContext.getInstance().getCurrentUser();
		btn_back = (ImageView) findViewById(R.id.btn_back);
		group_member = (ListView) findViewById(R.id.group_member);
		adapter = new TornevelGroupMemberAdapter(this);
		// Without a member list the adapter stays empty and no owner is set on it.
		if (group.getGroupUsers() != null) {
			adapter.setGroupManager(group.getUserName());
			adapter.addList(group.getGroupUsers());
		}
		group_member.setAdapter(adapter);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		group_member.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				GroupUser user = adapter.getItem(position);
				// Same condition as the group chat: a RongIM instance must exist and RongIMState
				// must be set.
				if (RongIM.getInstance() != null && RongIMState)
					
					RongIM.getInstance().startPrivateChat(
							TornevelGroupMemberActivity.this,
							user.getUserName(), user.getUserRealName());
				else
					WinToast.toast(TornevelGroupMemberActivity.this,"会话数据获取失败,请联系后台管理员");
			}
		});
		group_member
				.setOnItemLongClickListener(new OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, final int position, long arg3) {
						final GroupUser user = adapter.getItem(position);
						// Removal is offered only when the group has an owner, the current user is
						// that owner, and the pressed member is someone else, so the owner cannot
						// remove themselves.
						if (group.getUserName()!=null&&group.getUserName().equals(currUser.getUserName())
								&& !group.getUserName().equals(
										user.getUserName())) {
							// The confirm-labelled button is registered as the negative button and
							// the cancel-labelled one as the positive button, so the request is
							// sent from setNegativeButton.
							new AlertDialog.Builder(
									TornevelGroupMemberActivity.this)
									.setTitle("从本群中移除")
									.setNegativeButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
													// A second confirmation while a request is pending
													// is dropped; a missing context also skips the call
													// without setting the flag.
													if (!isDoHttp
															&& RegulatoryContext
																	.getInstance() != null) {
														isDoHttp = true;
														// Sent with the owner's token, the name of the
														// member being removed and the group id.
														RegulatoryContext
																.getInstance()
																.getRegulatoryApi()
																.quitGroup(
																		currUser.getToken(),
																		user.getUserName(),
																		group.getId(),
																		new RequestCallBack<Object>() {
																			@Override
																			public void onSuccess(
																					ResponseInfo<Object> responseInfo) {
																				try {
																					JSONObject obj = new JSONObject(
																							responseInfo.result
																									.toString());
																					String statusCode = obj
																							.getString("statusCode");
																					// Each non-zero status has its own toast; any other
																					// code leaves the list unchanged with no message.
																					if (statusCode
																							.equals("0")) {
																						// The member captured when the dialog opened is
																						// removed, wherever an earlier removal moved its row.
																						adapter.getList().remove(user);
																						adapter.notifyDataSetChanged();
																					} else if (statusCode
																							.equals("3")) {
																						WinToast.toast(
																								TornevelGroupMemberActivity.this,
																								R.string.token_error);
																					} else if (statusCode
																							.equals("4")) {
																						WinToast.toast(
																								TornevelGroupMemberActivity.this,
																								R.string.parameter_error);
																					} else if (statusCode
																							.equals("5")) {
																						WinToast.toast(
																								TornevelGroupMemberActivity.this,
																								"groupId不存在");
																					} else if (statusCode
																							.equals("6")) {
																						WinToast.toast(
																								TornevelGroupMemberActivity.this,
																								"权限错误，没有权限退出该群组，或该用户不属于该群组");
																					} else if (statusCode
																							.equals("500")) {
																						WinToast.toast(
																								TornevelGroupMemberActivity.this,
																								R.string.system_error);
																					}

																				} catch (JSONException e1) {
																					WinToast.toast(
																							TornevelGroupMemberActivity.this,
																							e1.getMessage());
																					e1.printStackTrace();
																				} finally { 
																					// Cleared in finally, so a parse error or any status
																					// still allows a later removal.
																					isDoHttp = false;
																				}
																			}

																			@Override
																			public void onFailure(
																					HttpException error,
																					String msg) {
																				WinToast.toast(
																						TornevelGroupMemberActivity.this,
																						error.getMessage());
																				// A network failure also releases the flag after
																				// showing the error text.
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
						// Returns true for every long press, including ones that open no dialog,
						// so the press is consumed and no item click, and therefore no private
						// chat, follows it.
						return true;
					}

				});
	}
}
