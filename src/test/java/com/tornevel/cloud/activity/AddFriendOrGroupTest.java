/*
 * Robolectric tests of the add-friend-or-group screen against the stub server. They cover
 * searching users and groups in pages of 20, loading the next page through the list footer, and
 * friend requests that land in the target user's inbox in the server store. search opens the
 * screen for a result from the main screen and runs find; rows reads the result list's adapter.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.fragment.FriendListTest;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.server.Account;
import com.tornevel.server.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** C3 finding users (paged) and sending a friend request from Communication → 好友 → +. */
public class AddFriendOrGroupTest extends AppTestBase {

	static TornevelAddFriendOrGroupActivity search(Activity main, String keyword) {
		main.findViewById(R.id.btn_add).performClick();
		TornevelAddFriendOrGroupActivity screen = forResult(main, new IntentForResult[1]);
		find(screen, keyword);
		return screen;
	}

	static void find(TornevelAddFriendOrGroupActivity screen, String keyword) {
		type(screen, R.id.editText2, keyword);
		screen.findViewById(R.id.search_btn).performClick();
	}

	static List<User> rows(Activity screen) {
		return rows(screen, R.id.friends_or_group_list);
	}

	/** Adds the regulators xuncha01..xuncha21 (巡查员1..巡查员21 of 历城区分局). */
	public static void addInspectors(Store store) {
		// User names are zero-padded (xuncha01) but real names are not (巡查员1), and every real name
		// contains the keyword 巡查员 used by the search.
		for (int i = 1; i <= 21; i++) {
			Account a = new Account();
			a.userName = String.format("xuncha%02d", i);
			a.userRealName = "巡查员" + i;
			a.password = "123456";
			a.userType = "1";
			a.entityName = "历城区分局";
			store.add(a);
		}
	}

	@Test
	public void searchPagesAndAddSendsARequestToTheUser() {
		addInspectors(server.store());
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		TornevelAddFriendOrGroupActivity screen = search(main, "巡查员");
		// 21 matches give a first page of 20 rows plus one footer view.
		waitFor("the first page", () -> rows(screen).size() == 20);
		XListView list = screen.findViewById(R.id.friends_or_group_list);
		assertEquals(1, list.getFooterViewsCount());
		// The adapter counts the footer, so its last position is the footer view; clicking it
		// fetches the second page, which holds only xuncha21, after which the footer is gone.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor("the second page", () -> rows(screen).size() == 21);
		assertEquals("xuncha21", rows(screen).get(20).getUserName());
		assertEquals(0, list.getFooterViewsCount());

		android.view.View first = FriendListTest.row(screen, R.id.friends_or_group_list, 0);
		assertEquals("巡查员1", ((TextView) first.findViewById(R.id.username)).getText().toString());
		assertEquals("历城区分局", ((TextView) first.findViewById(R.id.compName)).getText().toString());
		first.findViewById(R.id.add_btn).performClick();
		waitFor("the request to be sent", () -> "好友请求已发送".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// The request arrives as a message from yanzhengxiaoxi whose content carries JSON inside a
		// string, hence the backslash-escaped quotes in the expected text.
		List<Map<String, Object>> inbox = server.store().take("xuncha01");
		assertEquals(1, inbox.size());
		assertEquals("yanzhengxiaoxi", inbox.get(0).get("senderUserId"));
		String content = (String) inbox.get(0).get("content");
		assertTrue(content, content.contains("张建国请求添加您为好友") && content.contains("\\\"state\\\":\\\"Request\\\"")
				&& content.contains("\\\"userName\\\":\\\"jianguan1\\\""));
	}

	@Test
	public void groupSearchKeepsLoadMoreWhenSearchedAgain() {
		// Groups 5001..5021, named 巡查组01..巡查组21, are each owned by jianguan2 and list only
		// jianguan2 as a member.
		for (int i = 1; i <= 21; i++) {
			Store.Group g = new Store.Group();
			g.id = String.valueOf(5000 + i);
			g.groupName = String.format("巡查组%02d", i);
			g.createTime = "1451606400000";
			g.userName = "jianguan2";
			g.groupIcon = "";
			g.members.add("jianguan2");
			server.store().groups().add(g);
		}
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_two_layout);
		main.findViewById(R.id.btn_add).performClick();
		TornevelAddFriendOrGroupActivity screen = forResult(main, new IntentForResult[1]);
		XListView list = screen.findViewById(R.id.friends_or_group_list);
		type(screen, R.id.editText2, "巡查组");
		screen.findViewById(R.id.search_group).performClick();
		waitFor("the first page of groups", () -> rows(screen).size() == 20);
		assertEquals(1, list.getFooterViewsCount());
		// Pressing search again must still give a first page of 20 with the footer attached.
		screen.findViewById(R.id.search_btn).performClick();
		waitFor("the first page again", () -> rows(screen).size() == 20);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void aRequestToAFriendIsRefused() {
		TornevelAddFriendOrGroupActivity screen = search(FriendListTest.communication("jianguan1", R.id.tab_two_layout), "jianguan2");
		// The refusal toast is expected, and jianguan2's inbox must stay empty, so no request
		// reaches an existing friend.
		waitFor("jianguan2", () -> rows(screen).size() == 1);
		FriendListTest.row(screen, R.id.friends_or_group_list, 0).findViewById(R.id.add_btn).performClick();
		waitFor("the refusal", () -> "对方已经是您的好友".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(server.store().take("jianguan2").isEmpty());
	}
}
