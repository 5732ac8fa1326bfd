/*
 * Drives the organisation address book under Communication through Robolectric and checks it from
 * the outside. Each level is found by walking the window's view tree for the shown container with
 * id content. Node rows are matched by their name text, and each button tap is checked by taking
 * the next intent the application recorded. Search tests type a keyword, tap search and poll the
 * popup's list until exactly one person is listed. The last test adds 21 extra members to the
 * stored contacts before logging in, so that a search has more than one page of results.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.AddFriendOrGroupTest;
import com.tornevel.cloud.activity.TornevelAddressBookActivity;
import com.tornevel.cloud.activity.TornevelSendNotificationActivity;
import com.tornevel.cloud.activity.TornevelWorkSceneListActivity;
import com.tornevel.cloud.model.AddressBook;
import com.tornevel.cloud.model.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** C7 the organisation address book (Communication → 组织) and contact search. */
public class AddressBookTest extends AppTestBase {

	/**
	 * The walk keeps overwriting shown, so when several shown views have the id content, the last
	 * one in pre-order wins, which is the innermost one. If none is shown it returns null: names
	 * copes with that, while node would fail on it.
	 */
	private static ViewGroup level(Activity screen) {
		ViewGroup shown = null;
		for (View v : all(screen.getWindow().getDecorView())) {
			if (v.getId() == R.id.content && v.isShown()) shown = (ViewGroup) v;
		}
		return shown;
	}

	/**
	 * Builds a pre-order list in which each parent comes before its children. This order is what
	 * lets level end on the innermost match.
	 */
	private static List<View> all(View v) {
		List<View> l = new java.util.ArrayList<>();
		l.add(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) l.addAll(all(((ViewGroup) v).getChildAt(i)));
		return l;
	}

	/** The names of the node rows in the shown level, e.g. "历下区分局(2) 市中区分局(1)". */
	private static String names(Activity screen) {
		StringBuilder s = new StringBuilder();
		ViewGroup level = level(screen);
		// A null level stops the loop before the first row and gives an empty string, so the
		// waitFor in the tests keeps polling instead of failing.
		for (int i = 0; level != null && i < level.getChildCount(); i++) {
			TextView name = level.getChildAt(i).findViewById(R.id.name);
			// Rows without a name view, such as the member list, are skipped. The count text is
			// appended with no space between, so "历下区分局" and "(2)" become "历下区分局(2)". Any row that
			// has a name view is assumed to also have a number view.
			if (name != null) s.append(name.getText()).append(((TextView) level.getChildAt(i).findViewById(R.id.number)).getText()).append(' ');
		}
		return s.toString().trim();
	}

	private static View node(Activity screen, String name) {
		ViewGroup level = level(screen);
		for (int i = 0; i < level.getChildCount(); i++) {
			TextView t = level.getChildAt(i).findViewById(R.id.name);
			// The match is on the bare name, without the count, and it must be exact.
			if (t != null && t.getText().toString().equals(name)) return level.getChildAt(i);
		}
		// Fails the test with the missing name as the message.
		throw new AssertionError(name);
	}

	private static Intent started() {
		// getNextStartedActivity removes the intent it returns from the queue. Calling it once
		// after each tap pairs every intent with the tap that started it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void levelsBreadcrumbMembersAndNotification() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_one_layout);
		waitFor("the root level", () -> names(main).equals("济南市市场监督管理局(3) 企业联络员(2)"));
		node(main, "济南市市场监督管理局").performClick();
		waitFor("the second level", () -> names(main).equals("历下区分局(2) 市中区分局(1)"));
		// After going down one level, the breadcrumb item2 shows the chosen unit and item3 becomes
		// visible.
		assertEquals("济南市市场监督管理局", ((TextView) main.findViewById(R.id.item2)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.item3).getVisibility());

		node(main, "历下区分局").performClick();
		// Opening a unit's members adds a third child to the level. The member ListView is then
		// taken as child 1.
		waitFor("the members", () -> level(main).getChildCount() == 3);
		ListView members = (ListView) level(main).getChildAt(1);
		assertEquals(View.VISIBLE, members.getVisibility());
		assertEquals("李明", ((AddressBook) members.getAdapter().getItem(1)).getUserRealName());
		View li = members.getAdapter().getView(1, null, members);
		assertEquals("李明", ((TextView) li.findViewById(R.id.username)).getText().toString());
		li.findViewById(R.id.take_phone).performClick();
		assertEquals("tel:13800000002", started().getDataString());
		li.findViewById(R.id.send_message).performClick();
		assertEquals("smsto:13800000002", started().getDataString());
		li.findViewById(R.id.view_work_scene).performClick();
		Intent scenes = started();
		assertEquals(TornevelWorkSceneListActivity.class.getName(), scenes.getComponent().getClassName());
		assertEquals("jianguan2", scenes.getStringExtra("userName"));
		li.findViewById(R.id.layout).performClick();
		// The title parameter is the member's real name in UTF-8 percent-encoding.
		assertEquals("rong://com.tornevel.cloud/conversation/private?targetId=jianguan2&title=%E6%9D%8E%E6%98%8E", started().getDataString());
		// Tapping the same node again collapses it, and the same ListView object goes GONE.
		node(main, "历下区分局").performClick();
		assertEquals(View.GONE, members.getVisibility());

		node(main, "市中区分局").findViewById(R.id.sendNotification).performClick();
		Intent send = started();
		assertEquals(TornevelSendNotificationActivity.class.getName(), send.getComponent().getClassName());
		// Sending a notification to a unit passes type "2" and that unit's cId.
		assertEquals("2", send.getStringExtra("type"));
		assertEquals("c12", send.getStringExtra("cId"));

		// Tapping the first breadcrumb item returns to the root level, clears item2 and hides
		// item3 again.
		main.findViewById(R.id.item2).performClick();
		waitFor("the root level again", () -> names(main).equals("济南市市场监督管理局(3) 企业联络员(2)"));
		assertEquals("", ((TextView) main.findViewById(R.id.item2)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.item3).getVisibility());
	}

	@Test
	public void rotationShowsTheOrgTreeAgain() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_one_layout);
		waitFor("the root level", () -> names(main).equals("济南市市场监督管理局(3) 企业联络员(2)"));
		// The tab fragment is looked up before recreate. The activity it reports afterwards is
		// then treated as the rotated screen.
		Fragment tabs = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.footer_tab);
		main.recreate();
		// Idling the main looper runs the recreation before the fragment is asked for its
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		Activity rotated = tabs.getActivity();
		waitFor("the root level again", () -> names(rotated).equals("济南市市场监督管理局(3) 企业联络员(2)"));
	}

	@Test
	public void contactSearchFindsPeopleAgainAndRefusesAnEmptyKeyword() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_one_layout);
		assertEquals("王芳", found(main, "王").get(0).getUserRealName());
		assertEquals("李明", found(main, "李").get(0).getUserRealName());
		type(main, R.id.editText2, "");
		main.findViewById(R.id.search_btn).performClick();
		// An empty keyword brings up a toast instead of a search.
		waitFor("the refusal", () -> "搜索内容不能为空".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aSearchSentWhileAnotherIsLoadingShowsItsOwnResults() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_one_layout);
		type(main, R.id.editText2, "王");
		main.findViewById(R.id.search_btn).performClick();
		assertEquals("李明", found(main, "李").get(0).getUserRealName());
	}

	@Test
	public void bookFromTabOneSearchesAgainWhilePendingAndPullsWhileTheNextPageIsComing() {
		// Takes the member array of the second child unit under the first root entry of the seeded
		// contacts.
		JsonArray members = server.store().seed.getAsJsonArray("contacts").get(0).getAsJsonObject().getAsJsonArray("children")
				.get(1).getAsJsonObject().getAsJsonArray("members");
		AddFriendOrGroupTest.addInspectors(server.store());
		// The %02d format pads the number, so i = 1 gives "xuncha01" and i = 21 gives "xuncha21".
		for (int i = 1; i <= 21; i++) members.add(String.format("xuncha%02d", i));
		// The login comes after the seeding, so the server already holds the extra members when
		// the book loads.
		Activity main = login("jianguan1");
		main.findViewById(R.id.tab_onebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.click_book).performClick();
		TornevelAddressBookActivity book = next();
		// a new search while the previous one is still pending gets its own answer
		type(book, R.id.editText2, "王");
		book.findViewById(R.id.search_btn).performClick();
		assertEquals("李明", found(book, "李").get(0).getUserRealName());

		type(book, R.id.editText2, "巡查员");
		book.findViewById(R.id.search_btn).performClick();
		XListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.address_book_list);
		// ListView's count includes header and footer views. Waiting for 22 entries means the
		// first page has arrived.
		waitFor("the first page", () -> list.getCount() == 22);
		// Taps the last view the adapter builds, to ask for the next page. The pull then refreshes
		// the list before that page comes back.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		pull(list);
		// After the refresh the count has to settle back at 22, which means only the first page is
		// left.
		waitFor("the first page again", () -> list.getCount() == 22);
		assertEquals("巡查员1", ((AddressBook) list.getItemAtPosition(1)).getUserRealName());
	}

	/** Searches the address book and returns the people the popup lists. */
	private static List<AddressBook> found(Activity screen, String keyword) {
		type(screen, R.id.editText2, keyword);
		screen.findViewById(R.id.search_btn).performClick();
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.address_book_list);
		List<AddressBook> rows = new java.util.ArrayList<>();
		// The rows are cleared on each poll so that earlier polls don't pile up. Positions with no
		// item are skipped, and the wait ends only when exactly one person is listed.
		waitFor("the people found", () -> {
			rows.clear();
			for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i) != null) rows.add((AddressBook) list.getItemAtPosition(i));
			return rows.size() == 1;
		});
		return rows;
	}
}
