/*
 * Checks the knowledge list reached from the Found tab. The list shows section headers and titles,
 * and a keyword search narrows it. The rows helper turns the adapter into plain strings, headers
 * in brackets, so one list assertion checks both the order and the grouping.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** S13: the ZhiDao list (Found tab → 食药知道) with keyword search. */
public class ZhiDaoTest extends AppTestBase {

	static TornevelZhiDaoActivity open() {
		FragmentActivity main = (FragmentActivity) login("jianguan1");
		main.findViewById(R.id.tab_fourbg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The button lives in the view of the fragment tagged tab_four. That view exists only
		// after the tab click has been idled.
		main.getSupportFragmentManager().findFragmentByTag("tab_four").getView().findViewById(R.id.zhidao).performClick();
		return next();
	}

	/** The rows as shown: section headers as "[type]", entries by title. */
	static List<String> rows(TornevelZhiDaoActivity screen) {
		ListView list = screen.findViewById(R.id.zhidao_list);
		ListAdapter a = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			// View type 0 is a section header, whose view is itself the TextView. Any other type
			// is an entry, whose title is a child with id title.
			TextView v = (TextView) (a.getItemViewType(i) == 0 ? a.getView(i, null, list) : a.getView(i, null, list).findViewById(R.id.title));
			rows.add(a.getItemViewType(i) == 0 ? "[" + v.getText() + "]" : v.getText().toString());
		}
		return rows;
	}

	static void search(TornevelZhiDaoActivity screen, String keyword) {
		type(screen, R.id.editText2, keyword);
		screen.findViewById(R.id.search_btn).performClick();
	}

	/**
	 * The full list has 8 rows under 3 headers. Searching for the keyword leaves 5 rows, and a
	 * section with no matching title loses its header too.
	 */
	@Test
	public void listsByTypeAndSearches() {
		TornevelZhiDaoActivity screen = open();
		waitFor("the list", () -> ((ListView) screen.findViewById(R.id.zhidao_list)).getAdapter().getCount() > 0);
		assertEquals(List.of("[法规]", "药品经营质量管理规范", "食品安全法", "[常见问题]", "如何办理药品经营许可证", "过期药品如何处理", "[办事指南]", "投诉举报途径"), rows(screen));
		search(screen, "药品");
		waitFor("the search", () -> rows(screen).size() == 5);
		assertEquals(List.of("[法规]", "药品经营质量管理规范", "[常见问题]", "如何办理药品经营许可证", "过期药品如何处理"), rows(screen));
	}

	@Test
	public void searchWithoutHitsSaysSoAndEmptiesTheList() {
		TornevelZhiDaoActivity screen = open();
		// Waits for all 8 rows, so the search starts from a loaded list.
		waitFor("the list", () -> rows(screen).size() == 8);
		search(screen, "没有这个词");
		waitFor("the answer", () -> "暂无数据".equals(ShadowToast.getTextOfLatestToast()));
		// A search without results clears the rows instead of keeping the previous list.
		assertEquals(0, rows(screen).size());
	}
}
