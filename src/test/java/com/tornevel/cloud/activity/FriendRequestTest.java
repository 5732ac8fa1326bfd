/*
 * Follows friend requests between accounts. A request is sent from search or published through the
 * API and becomes a local friend notice under the 验证消息 conversation. It is then accepted or
 * rejected, and the answer is sent back while friend lists and caches update. Helpers open the
 * conversation list and the notice list and read notices from the local database. Within one test,
 * FriendListTest.relogin switches the active user so both sides of an exchange run in turn.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.FriendListTest;
import com.tornevel.cloud.model.FriendNotice;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.utils.DBUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** C4 a friend request travelling between two users: sent, listed in 验证消息, accepted or rejected, answered. */
public class FriendRequestTest extends AppTestBase {

	private String token(String user) {
		return server.store().byUserName(user).token;
	}

	/** Opens the conversation list from tab one; returns its list. */
	public static ListView conversations(Activity main) {
		// The chat client must exist before the conversation screen is opened.
		waitFor("the chat connection", () -> io.rong.imkit.RongIM.getInstance().getRongIMClient() != null);
		main.findViewById(R.id.tab_onebg).performClick();
		// Idles the main looper so tab one's views are in place before click_conversation is
		// tapped.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.click_conversation).performClick();
		TornevelConversationActivity screen = next();
		// The list is the first child of the first child of conversation_container.
		return (ListView) ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.conversation_container)).getChildAt(0)).getChildAt(0);
	}

	static List<FriendNotice> notices(String who) {
		List<FriendNotice> l = DBUtils.getFriendNoticeList(who);
		// A null result from the database helper becomes an empty list, so callers can always call
		// size().
		return l == null ? new java.util.ArrayList<>() : l;
	}

	/** Opens 验证消息 from the conversation list once the n notices have arrived. */
	static TornevelFriendNoticeListActivity noticeList(Activity main, String me, int n) {
		// All n notices must be stored before the list opens, so the unread count shown is exactly
		// n.
		waitFor("the friend notice", () -> notices(me).size() == n);
		ListView list = conversations(main);
		waitFor("the verification conversation", () -> list.getCount() == 1);
		assertTrue(String.valueOf(list.getItemAtPosition(0)), String.valueOf(list.getItemAtPosition(0)).startsWith("验证消息 (" + n + ")"));
		list.performItemClick(null, 0, 0);
		TornevelFriendNoticeListActivity screen = next();
		waitFor("the notice rows", () -> ((ListView) screen.findViewById(R.id.friend_list)).getCount() == n);
		// Once the notice list is open, the conversation row drops its unread count.
		assertTrue(String.valueOf(list.getItemAtPosition(0)).startsWith("验证消息\n"));
		return screen;
	}

	@Test
	public void requestIsAcceptedAndBothBecomeFriends() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		TornevelAddFriendOrGroupActivity search = AddFriendOrGroupTest.search(main, "jianguan3");
		waitFor("jianguan3", () -> AddFriendOrGroupTest.rows(search).size() == 1);
		// Taps add on the only search result.
		FriendListTest.row(search, R.id.friends_or_group_list, 0).findViewById(R.id.add_btn).performClick();
		waitFor("the request to be sent", () -> "好友请求已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// Switches to the receiver, who gets a notice for the request just sent.
		main = FriendListTest.relogin(main, "jianguan3");
		TornevelFriendNoticeListActivity notices = noticeList(main, "jianguan3", 1);
		View row = FriendListTest.row(notices, R.id.friend_list, 0);
		assertEquals("张建国", ((TextView) row.findViewById(R.id.user_real_name)).getText().toString());
		assertEquals("请求添加您为好友", ((TextView) row.findViewById(R.id.content)).getText().toString());
		row.findViewById(R.id.add_btn).performClick();
		waitFor("the acceptance", () -> "已添加为好友".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(server.store().friendsOf("jianguan3").contains("jianguan1"));
		// Accepting sets the notice flag to 2 and the row state to 已添加; rejecting, in the next
		// test, sets flag 1 and 已拒绝.
		assertEquals("2", notices("jianguan3").get(0).getFlag());
		assertEquals("已添加", ((TextView) FriendListTest.row(notices, R.id.friend_list, 0).findViewById(R.id.state)).getText().toString());
		waitFor("jianguan3's friend cache", () -> RegulatoryContext.getSystemFriends("jianguan3").size() == 1);

		// Back as the sender, the acceptance arrives as an AcceptResponse notice, and the cache
		// holds the new friend as well as the earlier one.
		main = FriendListTest.relogin(main, "jianguan1");
		waitFor("the answer", () -> notices("jianguan1").size() == 1);
		assertEquals("AcceptResponse", notices("jianguan1").get(0).getState());
		assertEquals("同意了您的好友请求", notices("jianguan1").get(0).getContent());
		waitFor("jianguan1's friend cache", () -> RegulatoryContext.getSystemFriends("jianguan1").size() == 2);
	}

	@Test
	public void rejectedRequestIsAnsweredAndMarked() {
		// The request is published straight through the API as the sender; the reply must contain
		// the quoted 200.
		assertTrue(call(cb -> api().publishMsg(token("jianguan3"), "yanzhengxiaoxi", "jianguan2",
				"{\"userName\":\"jianguan3\",\"userRealName\":\"王芳\",\"portrait\":\"\",\"state\":\"Request\"}", "王芳请求添加您为好友", cb)).contains("\"200\""));
		Activity main = login("jianguan2");
		TornevelFriendNoticeListActivity notices = noticeList(main, "jianguan2", 1);
		FriendListTest.row(notices, R.id.friend_list, 0).findViewById(R.id.reject_btn).performClick();
		waitFor("the rejection", () -> "已拒绝该好友请求".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("1", notices("jianguan2").get(0).getFlag());
		assertEquals("已拒绝", ((TextView) FriendListTest.row(notices, R.id.friend_list, 0).findViewById(R.id.state)).getText().toString());
		// The rejection goes back to the requester as a RejectResponse message, and the rejecting
		// user's friend count stays at one.
		List<Map<String, Object>> answer = server.store().take("jianguan3");
		assertEquals(1, answer.size());
		assertTrue(String.valueOf(answer.get(0).get("content")).contains("RejectResponse"));
		assertTrue(server.store().friendsOf("jianguan2").size() == 1);
	}

	/** a notice without a portrait, bound into a row that showed another notice's portrait, shows the default picture */
	@Test
	public void noticeWithoutAPortraitShowsTheDefaultPicture() throws Exception {
		// One request carries an uploaded portrait and the other an empty one.
		String portrait = server.store().saveUpload(WorkSceneTest.picture());
		assertTrue(call(cb -> api().publishMsg(token("qiye1"), "yanzhengxiaoxi", "jianguan2",
				"{\"userName\":\"qiye1\",\"userRealName\":\"赵康\",\"portrait\":\"" + portrait + "\",\"state\":\"Request\"}", "赵康请求添加您为好友", cb)).contains("\"200\""));
		assertTrue(call(cb -> api().publishMsg(token("jianguan3"), "yanzhengxiaoxi", "jianguan2",
				"{\"userName\":\"jianguan3\",\"userRealName\":\"王芳\",\"portrait\":\"\",\"state\":\"Request\"}", "王芳请求添加您为好友", cb)).contains("\"200\""));
		TornevelFriendNoticeListActivity notices = noticeList(login("jianguan2"), "jianguan2", 2);
		ListView list = notices.findViewById(R.id.friend_list);
		// Finds which position holds the notice with the portrait, since the two may load in
		// either order.
		int pictured = portrait.equals(((FriendNotice) list.getItemAtPosition(0)).getPortrait()) ? 0 : 1;
		View row = list.getAdapter().getView(pictured, null, list);
		ImageView head = row.findViewById(R.id.head_icon);
		// Waits until the portrait has replaced the default drawable in that row.
		waitFor("the portrait", () -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.login_icon_default);
		// Rebinds the same row view to the other notice, as list recycling does; the empty
		// portrait must reset the image to the default rather than keep the previous picture.
		list.getAdapter().getView(1 - pictured, row, list);
		assertEquals(R.drawable.login_icon_default, shadowOf(head.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void openFriendListRefreshesWhenTheAcceptanceArrives() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		waitFor("the friends", () -> rows(main, R.id.friend_list).size() == 1);
		// An AcceptResponse is sent via addFriends while the friend list is open; the reply must
		// contain the quoted 0.
		assertTrue(call(cb -> api().addFriends(token("jianguan3"), "jianguan1", "yanzhengxiaoxi",
				"{\"userName\":\"jianguan3\",\"userRealName\":\"王芳\",\"portrait\":\"\",\"state\":\"AcceptResponse\"}", "王芳同意了您的好友请求", cb)).contains("\"0\""));
		// The open list refreshes by itself and shows the new friend as its second row.
		waitFor("the new friend in the open list", () -> rows(main, R.id.friend_list).size() == 2);
		assertEquals("jianguan3", ((User) rows(main, R.id.friend_list).get(1)).getUserName());
	}
}
