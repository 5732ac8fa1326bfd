/*
 * Drives the work-scene screens end to end as the jianguan1 regulator and checks them against the
 * test server. Every test first gets a fixed network location from the @Before method, which the
 * add form stores with a new scene. Helpers build each route into the list: the Work tab, the web
 * bridge, and the address book. The tests then cover adding with a picture, company and place,
 * searching by company and dates, paging both ways, and a company fixed by the caller. A few
 * static helpers (popup, pickDate, tapRow) work on whatever popup or view tree is current.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.model.AndroidBridge;
import com.tornevel.cloud.model.WorkScene;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.DateSelection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** R1: a regulator's work scenes (Work tab → 现场巡查). */
public class WorkSceneTest extends AppTestBase {

	/**
	 * Runs before each test, so every test starts with a location fix. The add test waits for this
	 * fix and then checks that the server stored its coordinates.
	 */
	@Before
	public void placeDevice() {
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.6702);
		fix.setLongitude(117.0521);
		fix.setTime(System.currentTimeMillis());
		// The fix goes through the shadow LocationManager with the current time, so location
		// requests in the app get it without a real provider.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Logs jianguan1 in from the start and opens the Work tab. */
	static Activity workTab() {
		// Logs in from scratch each time, so each helper that builds on workTab starts from a
		// fresh main screen.
		Activity main = login("jianguan1");
		main.findViewById(R.id.tab_threebg).performClick();
		// Lets the tab switch finish on the main looper, so the Work tab's views can be found by
		// id.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Opens the scene list from the Work tab's entry and returns the next started activity, cast
	 * as the list screen.
	 */
	static TornevelWorkSceneListActivity sceneList() {
		workTab().findViewById(R.id.work_scene).performClick();
		return next();
	}

	/** A real PNG file, as the picker returns. */
	static File picture() throws java.io.IOException {
		File png = File.createTempFile("shelf", ".png");
		// Writes an empty 40×30 RGB image as PNG, so the app decodes a real image rather than a
		// bare path.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		return png;
	}

	/**
	 * The list starts with jianguan1's two scenes, and the newest is on top. The new scene is
	 * added, then comes back as row 0 with three rows in all.
	 */
	@Test
	public void listAddWithPictureEnterpriseAndPlaceThenMap() throws Exception {
		TornevelWorkSceneListActivity list = sceneList();
		waitFor("jianguan1's scenes", () -> rows(list, R.id.friends_cricle).size() == 2);
		assertEquals("抽查散装食品标签，责令整改两处。", ((WorkScene) rows(list, R.id.friends_cricle).get(0)).getContent());

		list.findViewById(R.id.add_or_edit).performClick();
		IntentForResult[] add = new IntentForResult[1];
		// The add form is opened for a result, and add[0] keeps the request intent. The list is
		// handed that intent later, together with the form's result code.
		TornevelAddWorkSceneActivity form = forResult(list, add);
		form.findViewById(R.id.compNameET).performClick();
		IntentForResult[] pick = new IntentForResult[1];
		TornevelEnterpriseInformationManagerActivity picker = forResult(form, pick);
		waitFor("the enterprises in jianguan1's area", () -> rows(picker, R.id.enterprise_information_list).size() == 2);
		AdapterView<?> enterprises = picker.findViewById(R.id.enterprise_information_list);
		enterprises.performItemClick(null, 2, 2);
		assertTrue(picker.isFinishing());
		// Passes the picker's result back to the form by hand, so the form's result handler fills
		// in the company name.
		shadowOf(form).receiveResult(pick[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("历下惠民超市", ((TextView) form.findViewById(R.id.compNameET)).getText().toString());

		GridView grid = form.findViewById(R.id.gridview);
		// Cell 0 of an empty grid is the add cell. The dialog's negative button leads to the
		// picture chooser, whose start is read after the looper has run.
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
		File png = picture();
		shadowOf(form).receiveResult(choose.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("data", new ArrayList<>(Collections.singletonList(png.getPath()))));
		// The grid holds the add cell plus one cell per picture, so one picked file gives a count
		// of 2.
		waitFor("the picture in the grid", () -> grid.getAdapter().getCount() == 2);
		// The send must wait until the app has stored a nonzero latitude. Otherwise the server
		// check below would not see 36.6702.
		waitFor("a location fix", () -> ((RegulatoryApplication) form.getApplication()).latitude != 0);
		type(form, R.id.et_content, "冷柜温度超标，当场整改。");
		form.findViewById(R.id.send).performClick();
		waitFor("the scene to be saved", form::isFinishing);
		// The form ends with result code 222. That same code is passed to the list, and the list
		// then reloads with the new scene on top.
		assertEquals(222, shadowOf(form).getResultCode());

		shadowOf(list).receiveResult(add[0].intent, 222, null);
		waitFor("the new scene on top", () -> rows(list, R.id.friends_cricle).size() == 3);
		WorkScene added = (WorkScene) rows(list, R.id.friends_cricle).get(0);
		assertEquals("冷柜温度超标，当场整改。", added.getContent());
		assertEquals("QY003", added.getCompNo());
		// A PNG went in, but the stored path ends in .jpg, so the saved picture does not keep the
		// picked file's name.
		assertTrue(added.getPicturePath().endsWith(".jpg"));
		// Asks the server directly for a one-row page of jianguan1's scenes, to check the stored
		// fields and not only what the list shows.
		String saved = api(server, "getWorkSceneList2", "token", server.store().byUserName("jianguan1").token, "id", "0", "pageSize", "1", "type", "1", "userName", "jianguan1");
		// The stored coordinates are the @Before fix, 36.6702 and 117.0521, as strings.
		assertTrue(saved, saved.contains("\"latitude\":\"36.6702\",\"longitude\":\"117.0521\""));

		AdapterView<?> scenes = list.findViewById(R.id.friends_cricle);
		// Tapping a row's company name starts the enterprise detail with that row's company
		// number, here QY003.
		scenes.getAdapter().getView(1, null, scenes).findViewById(R.id.compName).performClick();
		Intent company = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TornevelEnterpriseDetailActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("QY003", company.getStringExtra("id"));

		// The map button opens the web detail screen, whose url ends in url=WorkScene.html.
		list.findViewById(R.id.map_view).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TornevelWebDetailActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getStringExtra("url").endsWith("url=WorkScene.html"));
	}

	/**
	 * The content of the popup window shown most recently. Callers cast it to the view type they
	 * expect, such as DateSelection.
	 */
	static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Opens the date popup behind the search popup's field and confirms the date ymd ("yyyy-MM-dd"). */
	static void pickDate(View search, int field, String ymd) {
		search.findViewById(field).performClick();
		DateSelection ds = (DateSelection) popup();
		int[][] parts = {{R.id.year, R.id.year_grow, R.id.year_reduce}, {R.id.month, R.id.month_grow, R.id.month_reduce}, {R.id.day, R.id.day_grow, R.id.day_reduce}};
		// Sets year, month and day in turn by clicking grow or reduce until the shown number
		// equals the wanted part. For example, a shown month of 5 and a wanted 3 take two reduce
		// clicks. Each wanted value must be reachable with these buttons, or the loop never ends.
		for (int k = 0; k < 3; k++) {
			int want = Integer.parseInt(ymd.split("-")[k]);
			// The shown value is read again after each click, because that click changes it.
			for (int now; (now = Integer.parseInt(((TextView) ds.findViewById(parts[k][0])).getText().toString())) != want; ) {
				ds.findViewById(now < want ? parts[k][1] : parts[k][2]).performClick();
			}
		}
		ds.findViewById(R.id.sure).performClick();
	}

	/**
	 * An end date earlier than the start date is rejected with a toast, and the end field is left
	 * empty. The search with a valid range returns one scene, and the name search returns none.
	 */
	@Test
	public void searchByCompanyAndDatesRejectsEndBeforeStartAndReportsNoMatch() {
		TornevelWorkSceneListActivity list = sceneList();
		waitFor("jianguan1's scenes", () -> rows(list, R.id.friends_cricle).size() == 2);
		list.findViewById(R.id.search).performClick();
		View search = popup();
		pickDate(search, R.id.start_time_layout, "2016-03-02");
		pickDate(search, R.id.end_time_layout, "2016-03-01");
		// With start 2016-03-02 and end 2016-03-01, the end is rejected.
		assertEquals(list.getString(R.string.activity_workscene_list_1), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) search.findViewById(R.id.end_time)).getText().toString());
		pickDate(search, R.id.end_time_layout, "2016-03-31");
		search.findViewById(R.id.search_btn).performClick();
		waitFor("the search", () -> rows(list, R.id.friends_cricle).size() == 1);
		assertEquals("历下惠民超市", ((WorkScene) rows(list, R.id.friends_cricle).get(0)).getCompName());

		// The name search runs with the same popup view, so the date fields picked above are still
		// set in it.
		list.findViewById(R.id.search).performClick();
		((EditText) search.findViewById(R.id.name)).setText("康源");
		search.findViewById(R.id.search_btn).performClick();
		waitFor("no match", () -> list.getString(R.string.have_no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows(list, R.id.friends_cricle).isEmpty());

		// Opens the end-date popup, changes the year and dismisses it without confirming. The
		// later start-date pick must still work and show its own date.
		search.findViewById(R.id.end_time_layout).performClick();
		popup().findViewById(R.id.year_reduce).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		pickDate(search, R.id.start_time_layout, "2016-03-30");
		assertEquals("2016-03-30", ((TextView) search.findViewById(R.id.start_time)).getText().toString());
	}

	/**
	 * Adds 20 scenes through the server before the list opens, so the first page of 20 leaves
	 * older scenes for the footer to load.
	 */
	@Test
	public void olderPageByTheFooterNewerByPulling() throws Exception {
		Activity main = workTab();
		String token = server.store().byUserName("jianguan1").token;
		for (int i = 0; i < 20; i++) api(server, "addWorkScene", "token", token, "content", "复查" + i, "compNo", "QY001", "compName", "济南康源大药房");
		main.findViewById(R.id.work_scene).performClick();
		TornevelWorkSceneListActivity list = next();
		waitFor("the newest page", () -> rows(list, R.id.friends_cricle).size() == 20);
		XListView view = list.findViewById(R.id.friends_cricle);
		api(server, "addWorkScene", "token", token, "content", "新的一条", "compNo", "QY001", "compName", "济南康源大药房");
		// a pull while the older page is still coming puts the newer scene on top; the older page comes with the next load
		view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view).performClick();
		pull(view);
		// After the pull, the list has 21 rows: the first page plus the one new scene.
		waitFor("the newer scene", () -> rows(list, R.id.friends_cricle).size() == 21);
		assertEquals("新的一条", ((WorkScene) rows(list, R.id.friends_cricle).get(0)).getContent());
		view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view).performClick();
		// The second footer tap brings the rest. That is 23 rows in all, and the last row is scene
		// 1.
		waitFor("the older page", () -> rows(list, R.id.friends_cricle).size() == 23);
		assertEquals(1, ((WorkScene) rows(list, R.id.friends_cricle).get(22)).getId());
		// Once no older scenes are left, the footer is removed.
		assertEquals(0, view.getFooterViewsCount());
	}

	/** The bridge a web page opened from the Work tab calls. */
	static AndroidBridge bridge() {
		// Opens a web page from the Work tab, then takes the JavaScript interface registered on
		// its WebView under the name "android".
		workTab().findViewById(R.id.food_distribution).performClick();
		TornevelWebDetailActivity web = next();
		return (AndroidBridge) shadowOf((WebView) web.findViewById(R.id.web_view)).getJavascriptInterface("android");
	}

	/**
	 * Opened through the bridge with a company, the list shows only that company's scene. The
	 * search popup hides the name field, and the add form's company is filled in and cannot be
	 * edited.
	 */
	@Test
	public void fromTheBridgeTheCompanyIsFixed() {
		bridge().goToWorkScene("QY001", "济南康源大药房");
		TornevelWorkSceneListActivity list = next();
		waitFor("QY001's scenes", () -> rows(list, R.id.friends_cricle).size() == 1);
		assertEquals("QY001", ((WorkScene) rows(list, R.id.friends_cricle).get(0)).getCompNo());
		list.findViewById(R.id.search).performClick();
		assertEquals(View.GONE, popup().findViewById(R.id.name).getVisibility());
		list.findViewById(R.id.add_or_edit).performClick();
		TornevelAddWorkSceneActivity form = forResult(list, new IntentForResult[1]);
		TextView company = form.findViewById(R.id.compNameET);
		assertEquals("济南康源大药房", company.getText().toString());
		assertFalse(company.isEnabled());
	}

	/** Taps the address-book row that shows this name. */
	static void tapRow(View root, String name) {
		// findViewsWithText adds its matches to found. The wait ends as soon as at least one view
		// shows the name.
		ArrayList<View> found = new ArrayList<>();
		waitFor(name, () -> {
			root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		View v = found.get(0);
		while (!v.hasOnClickListeners()) v = (View) v.getParent();
		v.performClick();
	}

	/**
	 * The address book reaches another user's scenes. Tapping an organisation and then a unit
	 * lists their members, and each member has a view whose content description is the work-scene
	 * text.
	 */
	@Test
	public void anotherUsersScenesFromTheAddressBook() {
		Activity main = workTab();
		main.findViewById(R.id.tab_twobg).performClick();
		View root = main.getWindow().getDecorView();
		tapRow(root, "济南市市场监督管理局");
		tapRow(root, "历下区分局");
		ArrayList<View> members = new ArrayList<>();
		waitFor("the members", () -> {
			// Cleared on every poll, because findViewsWithText appends to the list.
			members.clear();
			root.findViewsWithText(members, "工作现场", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			return members.size() == 2;
		});
		// Index 1 is the second member's entry, whose list shows jianguan2's single scene.
		members.get(1).performClick();
		TornevelWorkSceneListActivity list = next();
		waitFor("jianguan2's scene", () -> rows(list, R.id.friends_cricle).size() == 1);
		assertEquals("jianguan2", ((WorkScene) rows(list, R.id.friends_cricle).get(0)).getUserName());
	}
}
