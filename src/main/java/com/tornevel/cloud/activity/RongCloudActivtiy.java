/*
 * Fills the window with the chat SDK's conversation fragment and builds the options menu from the
 * launching intent's data URI. When that URI's last path segment is "group", two items are added,
 * and their ids 1 and 2 are what onOptionsItemSelected branches on. Both items read the group id
 * from the URI's "targetId" query parameter. Item 1 opens the member screen only after a
 * group-info request with the current user's token returns statusCode "0".
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.Gson;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.ui.WinToast;

import io.rong.imkit.fragment.ConversationFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the chat SDK's conversation screen, opened by RongIM.startPrivateChat/startGroupChat;
 * a group chat's menu opens its members and adding friends to it.
 */
public class RongCloudActivtiy extends TornevelBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached straight to android.R.id.content, so no layout file is inflated
		// for this screen.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationFragment()).commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A private chat gets no items, but returning true still counts the menu as handled.
		if ("group".equals(getIntent().getData().getLastPathSegment())) {
			menu.add(0, 1, 0, "群成员");
			menu.add(0, 2, 0, "添加成员");
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Uri uri = getIntent().getData();
		// Id 2 ("添加成员") forwards the group's id and title to the friends list. Id 1 ("群成员") needs
		// a server round-trip first.
		if (item.getItemId() == 2) {
			startActivity(new Intent(this, TornevelFriendsListActivity.class).putExtra("groupId", uri.getQueryParameter("targetId"))
					.putExtra("groupName", uri.getQueryParameter("title")));
		} else if (item.getItemId() == 1) {
			RegulatoryContext.getInstance().getRegulatoryApi().getGroupInfo(RegulatoryContext.getInstance().getCurrentUser().getToken(),
					uri.getQueryParameter("targetId"), new RequestCallBack<Object>() {
				@Override
				public void onSuccess(ResponseInfo<Object> responseInfo) {
					try {
						JSONObject obj = new JSONObject(responseInfo.result.toString());
						// The member screen receives the "result" object deserialized into a
						// MyGroup. Any other status shows get_groups_error, and a body that isn't
						// valid JSON is only logged.
						if ("0".equals(obj.getString("statusCode"))) {
							startActivity(new Intent(RongCloudActivtiy.this, TornevelGroupMemberActivity.class)
									.putExtra("group", new Gson().fromJson(obj.getString("result"), MyGroup.class)));
						} else {
							WinToast.toast(RongCloudActivtiy.this, R.string.get_groups_error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// A network or HTTP failure shows a different message from a bad status code.
					WinToast.toast(RongCloudActivtiy.this, R.string.create_group_text10);
				}
			});
		}
		return true;
	}
}
