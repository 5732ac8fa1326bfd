/*
 * Drives the circle feed end to end under Robolectric against the in-process test server. Posts
 * are either appended straight to the server's circle list by seedPost or created through the API.
 * The feed is then opened the way a user reaches it: login, the Found tab, then its circle entry.
 * Tests compare the rows the list binds with the server's post objects, and wait for each visible
 * change before checking the server. The static feed(), rows() and row() helpers are also used by
 * other tests.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.FriendListTest;
import com.tornevel.cloud.model.BigImageView;
import com.tornevel.cloud.model.FriendsCircle;
import com.tornevel.cloud.model.RongIMMessage_1;
import com.tornevel.cloud.model.SmallViewList;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.BigViewPager;
import com.tornevel.cloud.utils.DBUtils;
import com.tornevel.server.Account;
import com.tornevel.server.CircleEndpoints;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** F1–F5: the friend circle (Found tab → 食药圈) and the picture viewer. */
public class FriendsCircleTest extends AppTestBase {

	/**
	 * Tests mutate this endpoint's posts list directly to change what the server holds between app
	 * requests.
	 */
	private CircleEndpoints circle() {
		return server.endpoint(CircleEndpoints.class);
	}

	/**
	 * Linear search by id; returns null once a post is gone, which is how deletions are checked.
	 */
	private CircleEndpoints.Post post(long id) {
		for (CircleEndpoints.Post p : circle().posts) if (p.id == id) return p;
		return null;
	}

	/** A text post of user put straight into the server's circle. */
	private CircleEndpoints.Post seedPost(String userName, String content) {
		CircleEndpoints.Post p = new CircleEndpoints.Post();
		// The store hands out ids as strings, so this one must parse as a long to fit the post's
		// numeric id.
		p.id = Long.parseLong(server.store().newId());
		// The same from and visibility values that postWithTextVisibilityAndPictures expects from
		// a post made in the form with the first visibility item, so seeded posts match app-made
		// ones.
		p.from = "1";
		p.visibility = "2";
		p.userName = userName;
		// The real name is copied from the store's account for this user name.
		p.userRealName = server.store().byUserName(userName).userRealName;
		p.userPortrait = "";
		p.content = content;
		// Creation time is the current clock, so each later seed counts as newer; the feed lists
		// newest first, as the first test shows with its last seed on top.
		p.time = String.valueOf(System.currentTimeMillis());
		// Appended without any request, so the app only sees it on its next load or pull.
		circle().posts.add(p);
		return p;
	}

	/** Logs user in from the start and opens Found → 食药圈. */
	static TornevelFriendsCircleActivity feed(String user) {
		Activity main = login(user);
		main.findViewById(R.id.tab_fourbg).performClick();
		// Idling lets the Found tab's content attach, so the circle button exists before it is
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.friend_circle).performClick();
		return next();
	}

	static List<FriendsCircle> rows(Activity feed) {
		return rows(feed, R.id.friends_cricle);
	}

	/** The bound view of the feed's row i. */
	static View row(Activity feed, int i) {
		return FriendListTest.row(feed, R.id.friends_cricle, i);
	}

	@Test
	public void feedPullsNewerLoadsOlderAndOpensOneUsersPosts() {
		// Twenty seeds, all newer than the server's own visible post, fill exactly one page of 20,
		// leaving that older post for the load-more step.
		for (int i = 1; i <= 19; i++) seedPost("jianguan2", "巡查记录" + i);
		seedPost("jianguan1", "我的记录");
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		assertEquals("食药圈", ((TextView) feed.findViewById(R.id.title_name)).getText().toString());
		waitFor("the first page", () -> rows(feed).size() == 20);
		assertEquals("我的记录", rows(feed).get(0).getContent());

		XListView list = feed.findViewById(R.id.friends_cricle);
		ListAdapter all = list.getAdapter();
		// The adapter's last position lies past the data rows, at the footer, so clicking its view
		// asks for the next, older page.
		all.getView(all.getCount() - 1, null, list).performClick();
		// jianguan3's post is for friends only and jianguan3 is no friend of jianguan1
		waitFor("the older post", () -> rows(feed).size() == 21);
		assertEquals("今天检查了辖区内三家药店，整体情况良好。", rows(feed).get(20).getContent());
		// With nothing older left, the footer is removed and no further page can be requested.
		assertEquals(0, list.getFooterViewsCount());

		seedPost("jianguan2", "新的巡查");
		// A pull refresh fetches posts newer than the top row, and the new one must land at index
		// 0, not at the end.
		pull(list);
		waitFor("the newer post on top", () -> rows(feed).size() == 22);
		assertEquals("新的巡查", rows(feed).get(0).getContent());

		// Row 0 is now jianguan2's newest post; its avatar opens that author's profile.
		row(feed, 0).findViewById(R.id.user_icon).performClick();
		TornevelFriendDetailActivity detail = next();
		waitFor("jianguan2's profile", () -> "jianguan2".equals(((TextView) detail.findViewById(R.id.userName)).getText().toString()));
		detail.findViewById(R.id.newImages).performClick();
		// The profile's newImages button reopens the circle screen for one user: the title shows
		// that user's real name and the add button is hidden.
		TornevelFriendsCircleActivity home = next();
		assertEquals("李明", ((TextView) home.findViewById(R.id.title_name)).getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.add_or_edit).getVisibility());
		// jianguan2 owns 21 posts by now (19 seeds, the pulled one and post 1), so one full page
		// of 20 is expected, every row theirs.
		waitFor("jianguan2's posts", () -> rows(home).size() == 20);
		for (FriendsCircle p : rows(home)) assertEquals("jianguan2", p.getUserName());
	}

	@Test
	public void postWithTextVisibilityAndPictures() throws Exception {
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		// A fresh feed for jianguan1 holds only the server's one visible post.
		waitFor("the feed", () -> rows(feed).size() == 1);
		feed.findViewById(R.id.add_or_edit).performClick();
		IntentForResult[] add = new IntentForResult[1];
		// forResult stores the caught request in add[0], which is replayed to the feed at the end
		// to make it refresh.
		TornevelAddFriendCircleActivity form = forResult(feed, add);

		// Sending with no text is refused on the spot: a toast appears and the form stays open.
		form.findViewById(R.id.send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		GridView grid = form.findViewById(R.id.gridview);
		// Grid position 0 is the add-picture cell; the negative button of its dialog starts the
		// picture chooser for a result.
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling lets the click's work run before the started request is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
		ArrayList<String> two = new ArrayList<>(Arrays.asList(WorkSceneTest.picture().getPath(), WorkSceneTest.picture().getPath()));
		// The chooser answers with a string list of paths under the data extra.
		shadowOf(form).receiveResult(choose.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", two));
		// Three cells: the two chosen pictures plus the add cell.
		waitFor("two pictures in the grid", () -> grid.getAdapter().getCount() == 3);

		form.findViewById(R.id.is_public_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("仅限好友", ((TextView) form.findViewById(R.id.msg_show)).getText().toString());
		type(form, R.id.et_content, "药店检查照片");
		form.findViewById(R.id.send).performClick();
		// Saving goes through the server, so the test waits until the form finishes; success
		// returns result code 222.
		waitFor("the post to be saved", form::isFinishing);
		assertEquals(222, shadowOf(form).getResultCode());

		// The new post is the last one in the server's list.
		CircleEndpoints.Post saved = circle().posts.get(circle().posts.size() - 1);
		assertEquals("药店检查照片", saved.content);
		assertEquals("2", saved.visibility);
		assertEquals("1", saved.from);
		// picturePath is comma-separated; its two entries must match, in order, the images the
		// store recorded for jianguan1.
		String[] pics = saved.picturePath.split(",");
		assertEquals(2, pics.length);
		assertEquals(Arrays.asList(pics), server.store().postImages("jianguan1"));

		// Replaying the caught request with code 222 makes the feed reload; the new post must be
		// row 0 and carry the server's id.
		shadowOf(feed).receiveResult(add[0].intent, 222, null);
		waitFor("the new post on top", () -> rows(feed).size() == 2);
		assertEquals(saved.id, rows(feed).get(0).getId());
		// Picture posts show their thumbnails as a SmallViewList inside pic_image.
		assertTrue(((ViewGroup) row(feed, 0).findViewById(R.id.pic_image)).getChildAt(0) instanceof SmallViewList);
	}

	@Test
	public void pictureLimitIsNine() throws Exception {
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		feed.findViewById(R.id.add_or_edit).performClick();
		TornevelAddFriendCircleActivity form = forResult(feed, new IntentForResult[1]);
		GridView grid = form.findViewById(R.id.gridview);
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> ten = new ArrayList<>();
		for (int i = 0; i < 10; i++) ten.add(WorkSceneTest.picture().getPath());
		// Ten paths in one answer exceed the nine-picture limit.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("data", ten));
		assertEquals("最多发表9张图片", ShadowToast.getTextOfLatestToast());
		// The whole batch is rejected rather than trimmed to nine: only the add cell remains.
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void commentDeleteCommentLikeUnlikeAndDeletePost() {
		CircleEndpoints.Post mine = seedPost("jianguan1", "我的记录");
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		// The seed is newer, so it is row 0 and the server's post 1 is row 1.
		waitFor("the feed", () -> rows(feed).size() == 2);
		CircleEndpoints.Post theirs = post(1);
		assertEquals(View.GONE, row(feed, 1).findViewById(R.id.delete).getVisibility());

		// seed: jianguan1 already likes jianguan2's post
		row(feed, 1).findViewById(R.id.thumb_up_btn).performClick();
		// Post 1 is already liked, so the first tap unlikes: the row's and the server's liker
		// lists both become empty and the like area hides.
		waitFor("the unlike", () -> rows(feed).get(1).getZanUserNames().isEmpty());
		assertEquals("", theirs.zanUserNames);
		assertEquals(View.GONE, row(feed, 1).findViewById(R.id.content_thumb_up).getVisibility());
		row(feed, 1).findViewById(R.id.thumb_up_btn).performClick();
		waitFor("the like", () -> "jianguan1".equals(rows(feed).get(1).getZanUserNames()));
		assertEquals("jianguan1", theirs.zanUserNames);

		row(feed, 1).findViewById(R.id.comment_btn).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		View content = pw.getContentView();
		// The popup content is measured at a fixed 640 px width with unbounded height, and its
		// natural height must not exceed the popup's own.
		content.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue("the comment row fits the popup", content.getMeasuredHeight() <= pw.getHeight());
		((EditText) pw.getContentView().findViewById(R.id.et_msg)).setText("");
		pw.getContentView().findViewById(R.id.send_btn).performClick();
		// An empty comment is refused locally: a toast, the popup stays open, and the server still
		// has only its seeded comment.
		assertEquals("输入不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(pw.isShowing());
		assertEquals(1, theirs.comments.size());
		((EditText) pw.getContentView().findViewById(R.id.et_msg)).setText("同意");
		pw.getContentView().findViewById(R.id.send_btn).performClick();
		// The new comment is appended after the existing one, both on the server and in the row,
		// with the same id on each side.
		waitFor("the comment", () -> rows(feed).get(1).getComments().size() == 2);
		assertFalse(pw.isShowing());
		assertEquals("同意", theirs.comments.get(1).comment);
		assertEquals(theirs.comments.get(1).id, rows(feed).get(1).getComments().get(1).getId());

		ViewGroup comments = row(feed, 1).findViewById(R.id.content_reply_layout);
		// Comment lines read real name, colon, text; this first one is jianguan1's own, so tapping
		// it offers deletion, confirmed here with the negative button.
		assertEquals("张建国:辛苦了", ((TextView) comments.getChildAt(0)).getText().toString());
		comments.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor("the comment to go", () -> rows(feed).get(1).getComments().size() == 1);
		assertEquals(1, theirs.comments.size());
		// Only the new comment is left, now at index 0.
		assertEquals("同意", theirs.comments.get(0).comment);

		// Row 0 is jianguan1's own post and does offer delete; afterwards the server lacks it and
		// post 1 is the only row.
		row(feed, 0).findViewById(R.id.delete).performClick();
		waitFor("the post to go", () -> rows(feed).size() == 1);
		assertNull(post(mine.id));
		assertEquals(1L, rows(feed).get(0).getId());
	}

	@Test
	public void unlikingAPostDeletedMeanwhileSaysItIsGone() {
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		waitFor("the feed", () -> rows(feed).size() == 1);
		// Removed on the server after the feed loaded it, so the row still shows jianguan1's like
		// and the tap sends an unlike.
		circle().posts.remove(post(1));
		row(feed, 0).findViewById(R.id.thumb_up_btn).performClick();
		waitFor("the answer", () -> "该动态不存在或已被删除".equals(ShadowToast.getTextOfLatestToast()));
		// After the not-found answer, the row's liker list is left as it was.
		assertEquals("jianguan1", rows(feed).get(0).getZanUserNames());
	}

	/** a user whose name is part of another liker's name has not liked the post: the tap likes it */
	@Test
	public void likeByAUserWhoseNameIsPartOfAnotherLikersName() {
		CircleEndpoints.Post theirs = post(1);
		// The stored liker jianguan11 contains jianguan1 as text, so deciding whether jianguan1
		// has liked must compare whole names.
		theirs.zanUserNames = "jianguan11";
		theirs.zanUserRealNames = "赵强";
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		waitFor("the feed", () -> rows(feed).size() == 1);
		row(feed, 0).findViewById(R.id.thumb_up_btn).performClick();
		// The new liker goes in front of the existing one, in both the user-name and real-name
		// lists.
		waitFor("the like", () -> "jianguan1,jianguan11".equals(rows(feed).get(0).getZanUserNames()));
		assertEquals("jianguan1,jianguan11", theirs.zanUserNames);
		assertEquals("张建国,赵强", rows(feed).get(0).getZanUserRealNames());
	}

	@Test
	public void othersCommentAndLikeReachTheAuthorsCircleNews() throws Exception {
		// jianguan3 comments on and likes post 1 through the API, so its author, jianguan2, gets
		// two circle news items.
		Account other = server.store().byUserName("jianguan3");
		// The portrait is set only for the comment and cleared before the like, so only one news
		// row has a portrait.
		other.portrait = server.store().saveUpload(WorkSceneTest.picture());
		// The regex keeps only the statusCode value from the JSON answer; 0 marks success.
		assertEquals("0", call(cb -> api().addComment(other.token, "1", "写得好", other.userRealName, "", cb)).replaceAll(".*\"statusCode\":\"(\\w+)\".*", "$1"));
		other.portrait = "";
		assertEquals("0", call(cb -> api().zanFriendGroup(other.token, "1", "1", cb)).replaceAll(".*\"statusCode\":\"(\\w+)\".*", "$1"));

		Activity main = login("jianguan2");
		// Both news items must be stored locally for jianguan2 before the feed opens, since the
		// tips count is read from them.
		waitFor("the circle news over the chat", () -> DBUtils.countRongIMMessage_1("jianguan2", RegulatoryContext.dbHelper) == 2);
		main.findViewById(R.id.tab_fourbg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.friend_circle).performClick();
		TornevelFriendsCircleActivity feed = next();
		assertEquals(View.VISIBLE, feed.findViewById(R.id.tips_layout).getVisibility());
		assertEquals("2条新信息", ((TextView) feed.findViewById(R.id.tips_message)).getText().toString());

		// Tapping the tips hides them, clears jianguan2's stored news and opens the news list.
		feed.findViewById(R.id.tips_layout).performClick();
		assertEquals(View.GONE, feed.findViewById(R.id.tips_layout).getVisibility());
		assertEquals(0, DBUtils.countRongIMMessage_1("jianguan2", RegulatoryContext.dbHelper));
		TornevelCircleChangeMessageActivity news = next();
		waitFor("the news list", () -> ((ListView) news.findViewById(R.id.message_list)).getAdapter().getCount() == 2);
		ListView list = news.findViewById(R.id.message_list);
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			RongIMMessage_1 m = (RongIMMessage_1) list.getAdapter().getItem(i);
			View v = list.getAdapter().getView(i, null, list);
			assertEquals("王芳", ((TextView) v.findViewById(R.id.userRealName)).getText().toString());
			// Type 5 rows carry the comment text; any other row counts as a like only if its like
			// mark is visible.
			seen.add(m.getType().equals("5") ? ((TextView) v.findViewById(R.id.comment)).getText().toString()
					: v.findViewById(R.id.dianzan).getVisibility() == View.VISIBLE ? "赞" : "?");
		}
		// Sorting removes any dependence on the list's order.
		seen.sort(null);
		assertEquals(Arrays.asList("写得好", "赞"), seen);
		// the like's row, with no portrait, reuses the comment's row that shows one
		int comment = ((RongIMMessage_1) list.getAdapter().getItem(0)).getType().equals("5") ? 0 : 1;
		View commentRow = list.getAdapter().getView(comment, null, list);
		ImageView icon = commentRow.findViewById(R.id.icon);
		// The portrait loads asynchronously, so this waits until the icon no longer shows the
		// default picture.
		waitFor("the portrait", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.login_icon_default);
		list.getAdapter().getView(1 - comment, commentRow, list);
		// Rebinding must reset the icon, or the comment's portrait would stay on the like's row.
		assertEquals(R.drawable.login_icon_default, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void thumbnailOpensTheViewerAtThatPictureWhichZoomsAndPages() throws Exception {
		Account author = server.store().byUserName("jianguan2");
		ArrayList<String> three = new ArrayList<>();
		for (int i = 0; i < 3; i++) three.add(WorkSceneTest.picture().getPath());
		// jianguan2 posts three picture paths through the API, so the feed gains a newer picture
		// post on top.
		assertEquals("0", call(cb -> api().addFriendGroup(author.token, "1", author.userRealName, "", "2", "三张照片", "0", "0", "", three, cb)).replaceAll(".*\"statusCode\":\"(\\w+)\".*", "$1"));
		TornevelFriendsCircleActivity feed = feed("jianguan1");
		waitFor("the feed", () -> rows(feed).size() == 2);
		SmallViewList thumbs = (SmallViewList) ((ViewGroup) row(feed, 0).findViewById(R.id.pic_image)).getChildAt(0);
		((ViewGroup) thumbs.getChildAt(0)).getChildAt(1).performClick();

		// The tapped thumbnail is the second picture, so the viewer opens there and its 1-based
		// counter reads 2/3.
		TornevelBigViewListActivity viewer = next();
		BigViewPager pager = viewer.findViewById(R.id.big_view_pager);
		TextView pageNum = viewer.findViewById(R.id.page_num);
		assertEquals("2/3", pageNum.getText().toString());
		// The full-size address is the second small path with s_images replaced by b_images,
		// cached under its last path segment.
		String big = rows(feed).get(0).getPicturePath().split(",")[1].replace("s_images", "b_images");
		File local = new File(RegulatoryContext.getInstance().getFileSysDir("cache"), big.substring(big.lastIndexOf('/') + 1));
		BigImageView page = null;
		// The pager holds several page views; the one whose bigHttpPath ends with that address is
		// the page under test.
		for (int i = 0; i < pager.getChildCount(); i++) {
			BigImageView v = (BigImageView) pager.getChildAt(i);
			if (v.bigHttpPath.endsWith(big)) page = v;
		}
		BigImageView shown = page;
		waitFor("the big picture downloaded and shown", () -> local.isFile() && shown.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 40);
		// The cached file holds exactly the bytes of the second uploaded picture.
		assertTrue(Arrays.equals(Files.readAllBytes(new File(three.get(1)).toPath()), Files.readAllBytes(local.toPath())));

		long t = SystemClock.uptimeMillis();
		// Two taps at one point, 100 ms apart and each held 30 ms, form a double tap that must
		// zoom to scale 2.
		for (int i = 0; i < 2; i++) {
			shown.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_DOWN, 200, 200, 0));
			shown.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100 + 30, MotionEvent.ACTION_UP, 200, 200, 0));
		}
		assertEquals(2f, shown.getScale(), 0.01);

		// The counter follows the pager: index 2 shows as 3/3.
		pager.setCurrentItem(2);
		assertEquals("3/3", pageNum.getText().toString());
	}

}
