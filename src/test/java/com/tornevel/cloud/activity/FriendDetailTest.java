/*
 * Covers the profile screen opened by tapping a sender's name in a chat. From there a friend is
 * deleted, a request goes to a non-friend, and an unknown sender gives an error. The file also
 * holds view helpers that other tests use to find views by type and text and to build chat message
 * rows.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.FriendListTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** C5 a user's profile opened from a chat portrait: delete a friend, ask a stranger, unknown users. */
public class FriendDetailTest extends AppTestBase {

	/** The first view of the type (with the text, if given) under root. */
	public static <T extends View> T find(View root, Class<T> type, String text) {
		// Depth-first, pre-order: root is tested before its children, so the first match in layout
		// order wins; a non-null text casts root to TextView, so it must come with a TextView
		// type.
		if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T v = find(((ViewGroup) root).getChildAt(i), type, text);
			if (v != null) return v;
		}
		// Null when nothing under root matches.
		return null;
	}

	public static ListView listIn(View view) {
		return find(view, ListView.class, null);
	}

	/** Message row i of a chat screen: its sender name view (child 0) and its body (child 1). */
	public static ViewGroup message(Activity chat, int i) {
		ListView list = listIn(chat.getWindow().getDecorView());
		// Builds the row fresh from the adapter with no recycled view, so rows that are not on
		// screen can be read too.
		return (ViewGroup) list.getAdapter().getView(i, null, list);
	}

	private void text(String from, String to, String text) {
		// The text is pasted into the JSON unescaped, so it must hold no quotes or backslashes.
		server.store().deliver(from, to, "PRIVATE", from, "RC:TxtMsg", "{\"content\":\"" + text + "\"}");
	}

	private static TornevelFriendDetailActivity detailFromChat(Activity main, int conversation) {
		ListView list = FriendRequestTest.conversations(main);
		// Waits until the list has a row at that position, then opens that chat and taps the first
		// message's sender name.
		waitFor("the conversation", () -> list.getCount() > conversation);
		list.performItemClick(null, conversation, 0);
		RongCloudActivtiy chat = next();
		message(chat, 0).getChildAt(0).performClick();
		return next();
	}

	@Test
	public void friendIsDeletedFromTheProfileOpenedByTheirChatPortrait() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		waitFor("the friends", () -> rows(main, R.id.friend_list).size() == 1);
		// The friend's message is delivered before the chat is opened.
		text("jianguan2", "jianguan1", "下午开会");
		((ListView) main.findViewById(R.id.friend_list)).performItemClick(null, 1, 0);
		RongCloudActivtiy chat = next();
		waitFor("the message", () -> listIn(chat.getWindow().getDecorView()).getCount() == 1);
		assertEquals("李明", ((TextView) message(chat, 0).getChildAt(0)).getText().toString());
		assertEquals("下午开会", ((TextView) message(chat, 0).getChildAt(1)).getText().toString());

		message(chat, 0).getChildAt(0).performClick();
		TornevelFriendDetailActivity detail = next();
		waitFor("the profile", () -> "删除好友".equals(((TextView) detail.findViewById(R.id.delete_friend)).getText().toString()));
		assertEquals("jianguan2", ((TextView) detail.findViewById(R.id.userName)).getText().toString());
		assertEquals("李明", ((TextView) detail.findViewById(R.id.userRealName)).getText().toString());
		assertEquals("济南市历下区泉城路1号", ((TextView) detail.findViewById(R.id.address)).getText().toString());
		detail.findViewById(R.id.delete_friend).performClick();
		// The negative button confirms the delete, after which the main screen is started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TornevelMainActivity home = next();
		assertTrue(home != null);
		assertFalse(server.store().friendsOf("jianguan1").contains("jianguan2"));
		// The friend is removed at the server first; the local friend cache follows later, hence
		// the wait.
		waitFor("the friend cache", () -> RegulatoryContext.getSystemFriends("jianguan1").isEmpty());
	}

	@Test
	public void strangerIsAskedAndAnUnknownSenderIsReported() {
		text("jianguan3", "jianguan1", "你好");
		// A sender with no account in the store.
		text("ghost", "jianguan1", "在吗");
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_one_layout);
		// Position 1 is expected to hold the stranger's conversation and position 0 the unknown
		// sender's.
		TornevelFriendDetailActivity stranger = detailFromChat(main, 1);
		waitFor("the profile", () -> "jianguan3".equals(((TextView) stranger.findViewById(R.id.userName)).getText().toString()));
		assertEquals("加为好友", ((TextView) stranger.findViewById(R.id.delete_friend)).getText().toString());
		stranger.findViewById(R.id.delete_friend).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the request", () -> "好友请求已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The request reaches the stranger as a message whose content carries an escaped Request
		// state.
		assertTrue(String.valueOf(server.store().take("jianguan3").get(0).get("content")).contains("\\\"state\\\":\\\"Request\\\""));

		TornevelFriendDetailActivity ghost = detailFromChat(main, 0);
		waitFor("the error", () -> "用户不存在".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// For an unknown user the profile stays empty.
		assertEquals("", ((TextView) ghost.findViewById(R.id.userName)).getText().toString());
	}
}
