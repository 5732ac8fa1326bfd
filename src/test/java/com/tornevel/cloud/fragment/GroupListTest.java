/*
 * Covers the group list under Communication and the group screen reached from tab one. Groups are
 * read from the list rows and from the locally stored group list. The create and search entries
 * are opened through the popup window. forResult keeps the request so that the test can later hand
 * a result back to the screen that asked for it. Changes are made on the server's store, and the
 * tests then check that the list reloads when the result comes back.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.RongCloudActivtiy;
import com.tornevel.cloud.activity.TornevelAddFriendOrGroupActivity;
import com.tornevel.cloud.activity.TornevelCreateGroupActivity;
import com.tornevel.cloud.activity.TornevelGroupListActivity;
import com.tornevel.cloud.model.MyGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** C2 the group list (Communication → 群组, and the group screen of tab one) with its create / search popup. */
public class GroupListTest extends AppTestBase {

	private static String names(List<MyGroup> groups) {
		StringBuilder s = new StringBuilder();
		for (MyGroup g : groups) s.append(g.getGroupName()).append(' ');
		return s.toString().trim();
	}

	private static PopupWindow popup() {
		// Returns the popup window the application shadow recorded most recently.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void groupsLoadOpenTheGroupChatAndCreateAGroup() {
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_three_layout);
		waitFor("the groups", () -> names(rows(main, R.id.media_list)).equals("历下区监管群"));
		assertEquals("历下区监管群", names(RegulatoryContext.getSystemGroupList("jianguan1")));
		((ListView) main.findViewById(R.id.media_list)).performItemClick(null, 1, 0);
		RongCloudActivtiy chat = next();
		assertEquals("rong://com.tornevel.cloud/conversation/group?targetId=3001&title=%E5%8E%86%E4%B8%8B%E5%8C%BA%E7%9B%91%E7%AE%A1%E7%BE%A4",
				chat.getIntent().getDataString());

		main.findViewById(R.id.btn_add).performClick();
		popup().getContentView().findViewById(R.id.create_group).performClick();
		// Choosing an entry closes the popup before the create screen opens.
		assertFalse(popup().isShowing());
		// forResult fills request[0], so that receiveResult can later deliver the answer to the
		// same request.
		IntentForResult[] request = new IntentForResult[1];
		TornevelCreateGroupActivity create = forResult(main, request);
		create.findViewById(R.id.btn_commit).performClick();
		// An empty group name is refused with a toast.
		assertEquals("群名称不能为空", ShadowToast.getTextOfLatestToast());
		type(create, R.id.group_name, "稽查群");
		create.findViewById(R.id.btn_commit).performClick();
		waitFor("the group to be created", create::isFinishing);
		// A successful create finishes the screen with result code 222. The new group is then the
		// second one in the server's store, owned by jianguan1.
		assertEquals(222, shadowOf(create).getResultCode());
		assertEquals("jianguan1", server.store().groups().get(1).userName);

		// Handing code 222 back to main makes it reload the list, which then shows both groups.
		shadowOf(main).receiveResult(request[0].intent, 222, null);
		waitFor("the new group in the list", () -> names(rows(main, R.id.media_list)).equals("历下区监管群 稽查群"));
	}

	@Test
	public void groupScreenOfTabOneShowsNoGroupsThenSearchesAndRefreshesOnReturn() {
		Activity main = login("jianguan3");
		main.findViewById(R.id.tab_onebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.click_groups).performClick();
		TornevelGroupListActivity groups = next();
		// This wait expects a dialog to exist, so getLatestDialog must not be null here.
		waitFor("the empty reply", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, rows(groups, R.id.media_list).size());

		groups.findViewById(R.id.add_or_edit).performClick();
		popup().getContentView().findViewById(R.id.search_group).performClick();
		IntentForResult[] request = new IntentForResult[1];
		TornevelAddFriendOrGroupActivity search = forResult(groups, request);
		// The search screen is opened with current set to 1 when it is reached through the
		// search-group entry.
		assertEquals(1, search.getIntent().getIntExtra("current", 0));
		type(search, R.id.editText2, "监管");
		search.findViewById(R.id.search_btn).performClick();
		waitFor("the found group", () -> names(rows(search, R.id.friends_or_group_list)).equals("历下区监管群"));

		// jianguan3 joins group 3001 only on the server. The RESULT_CANCELED return on the next
		// line still makes the group screen reload.
		server.store().group("3001").members.add("jianguan3");
		shadowOf(groups).receiveResult(request[0].intent, Activity.RESULT_CANCELED, null);
		waitFor("the joined group", () -> names(rows(groups, R.id.media_list)).equals("历下区监管群"));
	}
}
