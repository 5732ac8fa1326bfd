/*
 * Opens jianguan1's only group chat from the communication tab and works through its menu. Menu
 * item 2 adds a friend through the friends picker. Menu item 1 lists the members, whose rows let
 * the owner call a member, chat with them and remove one. Each change is checked on screen and in
 * the server store's group 3001.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.fragment.FriendListTest;
import com.tornevel.cloud.model.GroupUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** C6 a group chat's menu: adding friends to the group, and its members (chat, call, the owner removes one). */
public class GroupMemberTest extends AppTestBase {

	private static RongCloudActivtiy groupChat() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_three_layout);
		waitFor("the group", () -> rows(main, R.id.media_list).size() == 1);
		((ListView) main.findViewById(R.id.media_list)).performItemClick(null, 1, 0);
		return next();
	}

	/** also: a recycled row shows its own user's check and, without a portrait, the default picture */
	@Test
	public void ownerAddsAFriendToTheGroupThenRemovesThem() throws Exception {
		// jianguan3 becomes a friend so the picker holds two friends; jianguan2 gets a portrait
		// for the recycled-row check.
		server.store().befriend("jianguan1", "jianguan3");
		server.store().byUserName("jianguan2").portrait = server.store().saveUpload(WorkSceneTest.picture());
		RongCloudActivtiy chat = groupChat();
		assertTrue(shadowOf(chat).clickMenuItem(2));
		TornevelFriendsListActivity friends = next();
		waitFor("the friends", () -> rows(friends, R.id.friend_list).size() == 2);
		friends.findViewById(R.id.add_or_edit).performClick();
		assertEquals("请至少选择一位好友", ShadowToast.getTextOfLatestToast());
		View checked = FriendListTest.row(friends, R.id.friend_list, 1);
		((CheckBox) checked.findViewById(R.id.check)).setChecked(true);
		ListView friendList = friends.findViewById(R.id.friend_list);
		// Rebinding the first data row into row 1's view must clear the box, so a check belongs to
		// its user, not to the reused view.
		friendList.getAdapter().getView(friendList.getHeaderViewsCount(), checked, friendList);
		assertFalse(((CheckBox) checked.findViewById(R.id.check)).isChecked());
		// Row 1's user is still checked, so sending adds just that friend and closes with result
		// 222.
		friends.findViewById(R.id.add_or_edit).performClick();
		waitFor("the members to be added", friends::isFinishing);
		assertEquals(222, shadowOf(friends).getResultCode());
		assertEquals("[jianguan1, jianguan2, jianguan3]", server.store().group("3001").members.toString());
		// The added friend receives a notice message naming the owner and the group.
		assertTrue(String.valueOf(server.store().take("jianguan3").get(0).get("content")).contains("张建国将你加入历下区监管群群"));

		assertTrue(shadowOf(chat).clickMenuItem(1));
		TornevelGroupMemberActivity members = next();
		List<GroupUser> rows = rows(members, R.id.group_member);
		assertEquals(3, rows.size());
		View owner = FriendListTest.row(members, R.id.group_member, 0);
		// Row 0 is the owner and carries the owner label; other rows hide it.
		assertEquals("群主", ((TextView) owner.findViewById(R.id.manager)).getText().toString());
		View member = FriendListTest.row(members, R.id.group_member, 1);
		assertEquals(View.GONE, member.findViewById(R.id.manager).getVisibility());
		ImageView head = member.findViewById(R.id.head_icon);
		waitFor("jianguan2's portrait", () -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.login_icon_default);
		ListView list = members.findViewById(R.id.group_member);
		// Binding the owner, who has no portrait, into jianguan2's row must reset it to the
		// default picture.
		list.getAdapter().getView(0, member, list);
		assertEquals(R.drawable.login_icon_default, shadowOf(head.getDrawable()).getCreatedFromResId());

		FriendListTest.row(members, R.id.group_member, 1).findViewById(R.id.take_phone).performClick();
		// The call button starts a tel: intent with the member's number.
		assertEquals("tel:13800000002", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		// Tapping a member opens a private conversation URI with the member's id and the
		// URL-encoded real name as title.
		list.performItemClick(null, 1, 0);
		assertEquals("rong://com.tornevel.cloud/conversation/private?targetId=jianguan2&title=%E6%9D%8E%E6%98%8E",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// Long-pressing the owner's own row shows no dialog; a member's row offers removal,
		// confirmed with the negative button.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("从本群中移除", shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the member to be removed", () -> rows(members, R.id.group_member).size() == 2);
		assertEquals("[jianguan1, jianguan2]", server.store().group("3001").members.toString());
	}
}
