/*
 * Checks both main screens' five-tab bars for a regulator login (jianguan1) and an enterprise
 * login (qiye1). Each opens on the Work tab, and each tab button must show its own fragment while
 * the rest are absent or hidden. Two tests recreate the activity and expect the last chosen tab to
 * be shown and marked in the bar. The last test sends a like and a contact notice from the server
 * side and expects the first tab's badges to count them.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.enterprise.fragment.EnterpriseCommunicationFragment;
import com.tornevel.cloud.enterprise.fragment.EnterpriseFoundFragment;
import com.tornevel.cloud.enterprise.fragment.EnterpriseWorkFragment;
import com.tornevel.cloud.fragment.CommunicationFragment;
import com.tornevel.cloud.fragment.EatMedicineFragment;
import com.tornevel.cloud.fragment.FoundFragment;
import com.tornevel.cloud.fragment.MyFragment;
import com.tornevel.cloud.fragment.WorkFragment;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** M1/M2: the five tabs of both main screens, and the first tab's badges. */
public class MainTabsTest extends AppTestBase {

	/**
	 * TABS and TAGS are parallel: the button at index i shows the fragment tagged TAGS[i].
	 */
	private static final int[] TABS = {R.id.tab_onebg, R.id.tab_twobg, R.id.tab_threebg, R.id.tab_fourbg, R.id.tab_fivebg};
	private static final String[] TAGS = {"tab_one", "tab_two", "tab_three", "tab_four", "tab_five"};

	/** Work is shown first; tapping each tab shows its fragment alone. */
	private static void checkTabs(FragmentActivity main, Class<?>... fragments) {
		// Idling lets the initial fragment commit first; index 2 is Work in both fragment lists
		// passed in, given in TABS order.
		shadowOf(Looper.getMainLooper()).idle();
		assertVisible(main, 2, fragments[2]);
		for (int i = 0; i < TABS.length; i++) {
			main.findViewById(TABS[i]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertVisible(main, i, fragments[i]);
		}
	}

	private static void assertVisible(FragmentActivity main, int tab, Class<?> type) {
		for (int i = 0; i < TAGS.length; i++) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
			// Only the chosen tag must be visible; any other may be not yet added, hence the null
			// case, or hidden.
			if (i == tab) {
				assertEquals(type, f.getClass());
				assertTrue(TAGS[i], f.isVisible());
			} else {
				assertTrue(TAGS[i], f == null || !f.isVisible());
			}
		}
	}

	@Test
	public void regulatorMainHasItsFiveTabs() {
		checkTabs((FragmentActivity) login("jianguan1"),
				EatMedicineFragment.class, CommunicationFragment.class, WorkFragment.class, FoundFragment.class, MyFragment.class);
	}

	@Test
	public void enterpriseMainHasItsFiveTabs() {
		checkTabs((FragmentActivity) login("qiye1"),
				EatMedicineFragment.class, EnterpriseCommunicationFragment.class, EnterpriseWorkFragment.class, EnterpriseFoundFragment.class, MyFragment.class);
	}

	/** M2: after a rotation the tab that was open is still shown, and the bar marks it */
	@Test
	public void enterpriseMainKeepsItsTabOnRotation() {
		FragmentActivity main = (FragmentActivity) login("qiye1");
		// The footer fragment is captured before recreate(), and the recreated screen is then
		// reached through it.
		Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.enterprise_footer_tab);
		main.findViewById(R.id.tab_fivebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		main = tabs.getActivity();
		assertVisible(main, 4, MyFragment.class);
		// The fifth tab's label must keep the pressed colour after recreation.
		assertEquals(main.getResources().getColor(R.color.tab_textcolor_pressed), ((TextView) main.findViewById(R.id.tab_five_tv)).getCurrentTextColor());
	}

	@Test
	public void rotationKeepsTheChosenTab() {
		FragmentActivity main = (FragmentActivity) login("jianguan1");
		main.findViewById(R.id.tab_fivebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.footer_tab);
		main.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		FragmentActivity rotated = tabs.getActivity();
		assertVisible(rotated, 4, MyFragment.class);
		assertEquals(rotated.getResources().getColor(R.color.tab_textcolor_pressed), ((TextView) rotated.findViewById(R.id.tab_five_tv)).getCurrentTextColor());
	}

	@Test
	public void circleNewsAndContactNoticesShowBadges() throws Exception {
		FragmentActivity main = (FragmentActivity) login("jianguan2");
		main.findViewById(R.id.tab_onebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The like is sent as a raw form POST with jianguan3's token, outside the app's own
		// client.
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/zanFriendGroup").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("type=1&postId=1&token=" + server.store().byUserName("jianguan3").token).getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response sends the request and waits for the server's answer.
		assertTrue(c.getInputStream().readAllBytes().length > 0);
		TextView news = (TextView) main.findViewById(R.id.show_num_1);
		// A like on jianguan2's post shows as a circle-news count of 1 on the first tab.
		waitFor("the circle news badge", () -> news.getVisibility() == View.VISIBLE);
		assertEquals("1", news.getText().toString());
		// A contact notification delivered to jianguan2 raises the other badge to 1.
		server.store().deliver("jianguan3", "jianguan2", "SYSTEM", "jianguan3", "RC:ContactNtf", "{\"message\":\"好友请求\"}");
		TextView notices = (TextView) main.findViewById(R.id.show_num);
		waitFor("the notice badge", () -> notices.getVisibility() == View.VISIBLE);
		assertEquals("1", notices.getText().toString());
	}
}
