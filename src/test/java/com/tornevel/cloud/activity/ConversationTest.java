/*
 * Drives the chat screen against the in-test server: text, picture and location messages to a
 * friend, two quick texts kept in order, a contact picked from a stub contacts provider, and
 * replies arriving while the chat is open. It also covers the system conversations made by notice
 * and news pushes. Each scenario opens a chat from the friend list or the conversation list and
 * acts on views found by type and label. It then checks the rows drawn on screen and what the
 * server store queued for the recipient.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.FriendListTest;
import com.tornevel.cloud.fragment.PhoneListTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** C9 the chat screen (text, image, location) and the conversation list's system conversations; C10 notice and news pushes. */
public class ConversationTest extends AppTestBase {

	/**
	 * Counts the rows of the first ListView under the chat window; callers use this as the number
	 * of messages shown.
	 */
	private static int count(Activity chat) {
		return FriendDetailTest.listIn(chat.getWindow().getDecorView()).getCount();
	}

	/** The next message the server queued for user to: its type and content. */
	private String sent(String to) {
		List<Map<String, Object>> got = new ArrayList<>();
		// take drains the recipient's queue, and addAll returns true only when it added something,
		// so the condition holds at the first non-empty take; the size check then rejects a batch
		// of more than one.
		waitFor("the message at the server", () -> got.addAll(server.store().take(to)));
		assertEquals(1, got.size());
		// Formats as objectName, a space, then the content JSON, for example RC:TxtMsg followed by
		// {"content":...; callers match on the prefix.
		return got.get(0).get("objectName") + " " + got.get(0).get("content");
	}

	@Test
	public void chatSendsTextPictureAndPlace() throws Exception {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		waitFor("the friends", () -> rows(main, R.id.friend_list).size() == 1);
		((ListView) main.findViewById(R.id.friend_list)).performItemClick(null, 1, 0);
		RongCloudActivtiy chat = next();
		View root = chat.getWindow().getDecorView();

		FriendDetailTest.find(root, EditText.class, null).setText("收到");
		FriendDetailTest.find(root, Button.class, "发送").performClick();
		waitFor("the text", () -> count(chat) == 1);
		assertEquals("收到", ((TextView) FriendDetailTest.message(chat, 0).getChildAt(1)).getText().toString());
		String text = sent("jianguan2");
		assertTrue(text, text.startsWith("RC:TxtMsg {\"content\":\"收到\""));

		FriendDetailTest.find(root, Button.class, "图片").performClick();
		// The picture button starts an activity for result; the test answers that request itself,
		// with one file path in the data extra, as the picker would.
		IntentForResult choose = shadowOf(chat).getNextStartedActivityForResult();
		String picture = WorkSceneTest.picture().getPath();
		shadowOf(chat).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(picture))));
		waitFor("the picture", () -> count(chat) == 2);
		assertTrue(sent("jianguan2").startsWith("RC:ImgMsg"));
		// Child 1 of a message row is its body; for a picture it is an ImageView, and clicking it
		// opens the photo screen with the file's Uri.
		View image = FriendDetailTest.message(chat, 1).getChildAt(1);
		assertTrue(image instanceof ImageView);
		image.performClick();
		PhotoActivity photo = next();
		assertEquals(Uri.fromFile(new java.io.File(picture)), photo.getIntent().getParcelableExtra("photo"));

		// The coordinates and address put on the application object are what the location picker
		// is expected to show and then send.
		RegulatoryApplication app = (RegulatoryApplication) RuntimeEnvironment.getApplication();
		app.latitude = 36.6612;
		app.longitude = 117.0202;
		app.address = "济南市历下区泉城路";
		FriendDetailTest.find(root, Button.class, "位置").performClick();
		SOSOLocationActivity pick = next();
		assertEquals("济南市历下区泉城路", ((TextView) pick.findViewById(R.id.address)).getText().toString());
		pick.findViewById(R.id.send).performClick();
		waitFor("the place", () -> count(chat) == 3);
		assertEquals("[位置] 济南市历下区泉城路", ((TextView) FriendDetailTest.message(chat, 2).getChildAt(1)).getText().toString());
		assertTrue(sent("jianguan2").startsWith("RC:LBSMsg"));
		FriendDetailTest.message(chat, 2).getChildAt(1).performClick();
		SOSOLocationActivity show = next();
		// Opened from a sent location, the same screen only displays the place: its send button is
		// gone.
		assertEquals(View.GONE, show.findViewById(R.id.send).getVisibility());
		assertEquals("济南市历下区泉城路", ((TextView) show.findViewById(R.id.address)).getText().toString());
	}

	/** Two quick texts leave in order; 联系人 sends the picked contact as text (a cancelled pick sends nothing); a reply read in the open chat counts as read. */
	@Test
	public void chatSendsTextsInOrderAndAPickedContactAndReadsWhatArrivesWhileOpen() {
		// Registers the stub contacts provider so the contact pick below can resolve a phone row.
		Robolectric.setupContentProvider(PhoneListTest.Contacts.class, ContactsContract.AUTHORITY);
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		waitFor("the friends", () -> rows(main, R.id.friend_list).size() == 1);
		// The conversation list is opened first and kept for the checks on the reply at the end.
		ListView conversations = FriendRequestTest.conversations(main);
		((ListView) main.findViewById(R.id.friend_list)).performItemClick(null, 1, 0);
		RongCloudActivtiy chat = next();
		View root = chat.getWindow().getDecorView();
		for (String text : new String[]{"第一条", "第二条"}) {
			FriendDetailTest.find(root, EditText.class, null).setText(text);
			FriendDetailTest.find(root, Button.class, "发送").performClick();
		}
		List<Map<String, Object>> got = new ArrayList<>();
		// Both texts may come in one take or over several; got accumulates until it holds two, and
		// their order there is the order in which they were sent.
		waitFor("both texts at the server", () -> got.addAll(server.store().take("jianguan2")) && got.size() == 2);
		assertTrue(((String) got.get(0).get("content")).startsWith("{\"content\":\"第一条\""));
		assertTrue(((String) got.get(1).get("content")).startsWith("{\"content\":\"第二条\""));

		FriendDetailTest.find(root, Button.class, "联系人").performClick();
		IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A cancelled pick returns no data; the later sent() call sees exactly one message, which
		// shows the cancel queued nothing.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		FriendDetailTest.find(root, Button.class, "联系人").performClick();
		// Phone row 2 of the stub provider is picked; its name and number go out as a plain text
		// message.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "2")));
		assertTrue(sent("jianguan2").startsWith("RC:TxtMsg {\"content\":\"刘所长 13900002222\""));
		// Three rows: the two texts and the contact text.
		assertEquals(3, count(chat));

		// A reply from the friend while the chat is open; its list row must then show the sender
		// and the last text with no bracketed unread count.
		server.store().deliver("jianguan2", "jianguan1", "PRIVATE", "jianguan2", "RC:TxtMsg", "{\"content\":\"好的\"}");
		waitFor("the reply in the chat", () -> count(chat) == 4);
		waitFor("the reply in the list", () -> conversations.getCount() == 1 && ((String) conversations.getItemAtPosition(0)).endsWith("好的"));
		assertEquals("李明\n好的", conversations.getItemAtPosition(0));
	}

	@Test
	public void noticeAndNewsPushesAreKeptAndTheirConversationsOpenTheirPages() {
		// The pushes come from the notice and news senders before login; extra holds a nested,
		// escaped JSON string with the item's fields.
		server.store().deliver("tongzhigonggao", "jianguan1", "PRIVATE", "tongzhigonggao", "RC:TxtMsg",
				"{\"content\":\"防汛通知\",\"extra\":\"{\\\"title\\\":\\\"防汛通知\\\",\\\"content\\\":\\\"请做好防汛准备\\\",\\\"time\\\":\\\"2016-06-01 10:00:00\\\"}\"}");
		server.store().deliver("shiyaoxinwen", "jianguan1", "PRIVATE", "shiyaoxinwen", "RC:TxtMsg",
				"{\"content\":\"今日新闻\",\"extra\":\"{\\\"title\\\":\\\"今日新闻\\\"}\"}");
		Activity main = login("jianguan1");
		ListView list = FriendRequestTest.conversations(main);
		// The news conversation is expected at position 0 and the notice at position 1, each with
		// an unread count of one in brackets.
		waitFor("the two conversations", () -> list.getCount() == 2);
		assertEquals("食药新闻 (1)\n今日新闻", list.getItemAtPosition(0));
		assertEquals("通知 (1)\n防汛通知", list.getItemAtPosition(1));
		// The notice push is also saved in tbl_notice for the user, and its row id becomes
		// latest_notice_id.
		Cursor c = RegulatoryContext.dbHelper.getReadableDatabase().rawQuery("select id, title, content from tbl_notice where who = ?", new String[]{"jianguan1"});
		assertTrue(c.moveToNext());
		assertEquals("防汛通知", c.getString(1));
		assertEquals("请做好防汛准备", c.getString(2));
		assertEquals(c.getString(0), RegulatoryContext.getInstance().getSharedPreferences().getString("latest_notice_id", null));
		c.close();
		// For the news push, only its extra JSON is kept, under latest_news_detail.
		assertEquals("{\"title\":\"今日新闻\"}", RegulatoryContext.getInstance().getSharedPreferences().getString("latest_news_detail", null));

		list.performItemClick(null, 1, 0);
		assertEquals(TornevelNoticeListActivity.class, next().getClass());
		list.performItemClick(null, 0, 0);
		TornevelWebDetailActivity news = next();
		assertEquals("新闻", news.getIntent().getStringExtra("title"));
		assertTrue(news.getIntent().getStringExtra("url").startsWith("https://www.portal.example/wap/?"));
		// Opening each conversation clears its unread mark, so both rows lose the bracketed count.
		waitFor("the unread marks to go", () -> "食药新闻\n今日新闻".equals(list.getItemAtPosition(0)) && "通知\n防汛通知".equals(list.getItemAtPosition(1)));
	}
}
