/*
 * Covers the friend list under Communication. The static helpers log in, wait for the chat
 * connection and open a sub tab, or log out and back in. They also read rows with the header views
 * skipped, so FriendListTest and its sibling tests can share them. The tests compare what the list
 * shows with the friends stored locally, and check the call and SMS intents. They also check that
 * a pull picks up a friend added on the server, and that cached friends stay on screen when the
 * server refuses the token.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.RongCloudActivtiy;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.activity.TornevelLoginActivity;
import com.tornevel.cloud.model.User;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** C1 the friend list (Communication → 好友). */
public class FriendListTest extends AppTestBase {

	/** Logs out of main and in again as user, once the chat is connected as that user. */
	public static Activity relogin(Activity main, String user) {
		TornevelLoginActivity login = LogoutTest.logout(main);
		Activity main2 = login(login, user, "123456");
		// Waits for the chat client to report the new user. Until then the client can still hold
		// the previous one.
		waitFor("the chat connection of " + user, () -> RongIMClient.getInstance() != null && user.equals(RongIMClient.getInstance().getCurrentUserId()));
		return main2;
	}

	/** Logs user in from the start and opens Communication → the given sub tab (R.id.tab_*_layout). */
	public static Activity communication(String user, int subTab) {
		Activity main = login(user);
		// The static RongIMState flag has to be set before the tab is opened.
		waitFor("the chat connection", () -> TornevelBaseActivity.RongIMState);
		main.findViewById(R.id.tab_twobg).performClick();
		// Idling after each click lets the fragment changes run before the next view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(subTab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The bound view of row i (header excluded). */
	public static View row(Activity screen, int listId, int i) {
		ListView list = screen.findViewById(listId);
		// Adding the header count makes i = 0 the first data row.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static String names(List<User> users) {
		StringBuilder s = new StringBuilder();
		for (User u : users) s.append(u.getUserName()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void friendsLoadRefreshCallTextAndChat() {
		Activity main = communication("jianguan1", R.id.tab_two_layout);
		waitFor("the friends", () -> names(rows(main, R.id.friend_list)).equals("jianguan2"));
		// The loaded friends are also saved to the local store that getSystemFriends reads.
		assertEquals("jianguan2", names(RegulatoryContext.getSystemFriends("jianguan1")));

		row(main, R.id.friend_list, 0).findViewById(R.id.take_phone).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000002", call.getDataString());
		row(main, R.id.friend_list, 0).findViewById(R.id.send_message).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());

		// The friendship is added only on the server. The pull on the next line is what brings it
		// into the list.
		server.store().befriend("jianguan1", "jianguan3");
		pull(main.findViewById(R.id.friend_list));
		waitFor("the new friend", () -> names(rows(main, R.id.friend_list)).equals("jianguan2 jianguan3"));
		assertEquals("jianguan2 jianguan3", names(RegulatoryContext.getSystemFriends("jianguan1")));

		ListView list = main.findViewById(R.id.friend_list);
		// The position counts header views, so 2 reaches the second friend, jianguan3, as the
		// asserts show.
		list.performItemClick(null, 2, 0);
		RongCloudActivtiy chat = next();
		assertEquals("jianguan3", chat.getIntent().getData().getQueryParameter("targetId"));
		assertEquals("王芳", chat.getIntent().getData().getQueryParameter("title"));
	}

	@Test
	public void cachedFriendsShowAndStayWhenTheServerRefusesTheToken() {
		Activity main = login("jianguan1");
		ContentValues cv = new ContentValues();
		cv.put("username", "jianguan3");
		cv.put("userrealname", "王芳");
		cv.put("who", "jianguan1");
		// Puts a cached friend row straight into tbl_friends, with no phone number, before the tab
		// is opened.
		RegulatoryContext.dbHelper.getWritableDatabase().insert("tbl_friends", null, cv);
		main.findViewById(R.id.tab_twobg).performClick();
		waitFor("the org tree", () -> ((android.view.ViewGroup) main.findViewById(R.id.content)).getChildCount() == 2);
		// Changing the stored token makes the next refresh fail with the token-error toast.
		server.store().byUserName("jianguan1").token = "expired";
		main.findViewById(R.id.tab_two_layout).performClick();
		waitFor("the token error", () -> "登录已失效，请重新登录".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The cached row is still shown after the failed refresh.
		assertEquals("jianguan3", names(rows(main, R.id.friend_list)));
		row(main, R.id.friend_list, 0).findViewById(R.id.take_phone).performClick();
		// With no phone number cached, the call is refused with a toast instead of being started.
		assertEquals("电话号码为空!", ShadowToast.getTextOfLatestToast());
	}
}
