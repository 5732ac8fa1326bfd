/*
 * Covers sending notices from three starting points and reading them back: the address-book form
 * used by a logged-in regulator, the server API called directly, and the JS bridge's sendMsg. Each
 * test drives the real activities through the AppTestBase helpers against the test server. It then
 * checks the effect on screen and in either server.store() or the notices the device's regulatory
 * API reports through stored(). Every step follows the same order: act on a view, idle the main
 * looper or waitFor the asynchronous result, then assert.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.LogoutTest;
import com.tornevel.cloud.model.NoticeDetail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** R5: a regulator sends a notification from the address book; R4: the notices a user received (Found tab → 通知公告). */
public class NotificationTest extends AppTestBase {

	/** The notices stored on this device for user. */
	static ArrayList<NoticeDetail> stored(String user) {
		// getNoticeList fills the list passed in rather than returning one, so each call makes a
		// fresh list and repeated polls inside waitFor never see rows from an earlier call.
		ArrayList<NoticeDetail> out = new ArrayList<>();
		// The call asks with arguments 1 and 20 and an empty last argument; the tests here never
		// expect more than two notices.
		RegulatoryContext.getInstance().getRegulatoryApi().getNoticeList(1, 20, user, out, "");
		return out;
	}

	static TornevelNoticeListActivity notices(Activity main) {
		// The looper is idled after the tab click so the tab switch posted by the click has run
		// before the notice tile is clicked.
		main.findViewById(R.id.tab_fourbg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.notice).performClick();
		return next();
	}

	@Test
	public void sendWithPictureToRegulatorsWhoReceiveIt() throws Exception {
		Activity main = login("jianguan1");
		main.findViewById(R.id.tab_twobg).performClick();
		waitFor("the address book", () -> main.findViewById(R.id.sendNotification) != null);
		main.findViewById(R.id.sendNotification).performClick();
		TornevelSendNotificationActivity form = next();
		// The form arrives carrying the sender's cId extra, which is c1 for jianguan1.
		assertEquals("c1", form.getIntent().getStringExtra("cId"));

		// Title is checked before content: with both empty only the title toast shows, and the
		// content toast appears once a title is typed.
		form.findViewById(R.id.send).performClick();
		assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_title, "关于开展春季食品安全检查的通知");
		form.findViewById(R.id.send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

		// Item 1 of the user-type dialog is written back as the field's own text.
		form.findViewById(R.id.user_type).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("下属监管干部", ((TextView) form.findViewById(R.id.user_type)).getText().toString());
		GridView grid = form.findViewById(R.id.gridview);
		// Grid cell 0 opens a dialog whose negative button starts a chooser for a result; the test
		// answers it with one picture path in the data extra.
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
		shadowOf(form).receiveResult(choose.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("data", new ArrayList<>(Collections.singletonList(WorkSceneTest.picture().getPath()))));
		// The grid grows from its single add cell to 2 once the chosen picture has been added.
		waitFor("the picture in the grid", () -> grid.getAdapter().getCount() == 2);
		form.findViewById(R.id.send).performClick();
		// Sending is asynchronous and the form finishes only on success, so isFinishing is awaited
		// before the toast is read.
		waitFor("the notification to be sent", form::isFinishing);
		assertEquals("发送通知成功", ShadowToast.getTextOfLatestToast());

		// logout returns the login screen that is reused for jianguan2; the notice reaches the
		// device only after that login, hence polling stored.
		Activity other = login(LogoutTest.logout(main), "jianguan2", "123456");
		waitFor("the notice to arrive", () -> stored("jianguan2").size() == 1);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The system notification with id 999 holds an intent whose url extra must equal the
		// stored notice's content, so tapping it opens the same page as the list row.
		Intent opens = shadowOf(shadowOf(nm).getNotification(999).contentIntent).getSavedIntent();
		assertEquals(stored("jianguan2").get(0).getContent(), opens.getStringExtra("url"));
		TornevelNoticeListActivity list = notices(other);
		NoticeDetail notice = (NoticeDetail) rows(list, R.id.notice_list).get(0);
		assertEquals("关于开展春季食品安全检查的通知", notice.getTitle());
		// The notice content is a URL to an HTML page on the server, which must contain the title
		// and an img tag for the uploaded picture.
		String page = new String(new java.net.URL(notice.getContent()).openStream().readAllBytes(), "UTF-8");
		assertTrue(page, page.contains("关于开展春季食品安全检查的通知") && page.contains("<img"));
	}

	@Test
	public void noticesSearchOpenMarksReadLongPressDeletes() throws Exception {
		// Two notices are posted straight through the API with jianguan2's token, usertype 2 and
		// cId c11, and both end up on jianguan1's device without using the form.
		String token = server.store().byUserName("jianguan2").token;
		api(server, "sendNotification", "token", token, "usertype", "2", "type", "2", "cId", "c11", "title", "春季检查通知", "content", "请做好准备");
		api(server, "sendNotification", "token", token, "usertype", "2", "type", "2", "cId", "c11", "title", "药品经营许可证换证提醒", "content", "月底前办理");
		Activity main = login("jianguan1");
		waitFor("both notices", () -> stored("jianguan1").size() == 2);
		TornevelNoticeListActivity list = notices(main);
		assertEquals(2, rows(list, R.id.notice_list).size());

		// Search filters by title: a term matching nothing empties the list, while 换证 matches
		// exactly one of the two titles.
		type(list, R.id.editText2, "不存在");
		list.findViewById(R.id.search_btn).performClick();
		assertTrue(rows(list, R.id.notice_list).isEmpty());
		type(list, R.id.editText2, "换证");
		list.findViewById(R.id.search_btn).performClick();
		assertEquals(1, rows(list, R.id.notice_list).size());
		AdapterView<?> view = list.findViewById(R.id.notice_list);
		// Adapter position 1 holds rows index 0, so list positions are offset by one from the
		// data; the remaining row starts unread.
		assertEquals(View.VISIBLE, view.getAdapter().getView(1, null, view).findViewById(R.id.unread).getVisibility());

		// Clicking the row opens the web page screen with the notice content as url, hides its
		// unread mark and, on the device, sets only that notice's state from 0 to 1.
		view.performItemClick(null, 1, 1);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TornevelWebDetailActivity.class.getName(), page.getComponent().getClassName());
		NoticeDetail opened = (NoticeDetail) rows(list, R.id.notice_list).get(0);
		assertEquals(opened.getContent(), page.getStringExtra("url"));
		assertEquals(View.GONE, view.getAdapter().getView(1, null, view).findViewById(R.id.unread).getVisibility());
		for (NoticeDetail n : stored("jianguan1")) assertEquals(n.getTitle().equals("药品经营许可证换证提醒") ? "1" : "0", n.getState());

		// An empty search restores both rows; the long press then deletes rows index 0 once the
		// dialog's negative button confirms, removing it from the list and the device alike.
		type(list, R.id.editText2, "");
		list.findViewById(R.id.search_btn).performClick();
		String gone = ((NoticeDetail) rows(list, R.id.notice_list).get(0)).getTitle();
		view.getOnItemLongClickListener().onItemLongClick(view, null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows(list, R.id.notice_list).size());
		assertEquals(1, stored("jianguan1").size());
		assertTrue(!stored("jianguan1").get(0).getTitle().equals(gone));
	}

	@Test
	public void fromTheBridgePrefilledToTheAreasEnterprises() {
		// The bridge call opens the send form by itself; its tips field shows the last argument's
		// text without the bold tags.
		WorkSceneTest.bridge().sendMsg("2", "c11", "整改通知", "请于三日内整改", "<b>发送给辖区企业</b>");
		TornevelSendNotificationActivity form = next();
		TextView tips = form.findViewById(R.id.tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals("发送给辖区企业", tips.getText().toString());
		form.findViewById(R.id.user_type).performClick();
		// Item 0 of the user-type dialog targets enterprises; of the accounts checked only qiye1
		// receives anything, and the regulator jianguan2 receives nothing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		form.findViewById(R.id.send).performClick();
		waitFor("the notification to be sent", form::isFinishing);
		assertEquals(1, server.store().take("qiye1").size());
		assertTrue(server.store().take("qiye2").isEmpty());
		assertTrue(server.store().take("jianguan2").isEmpty());
	}
}
