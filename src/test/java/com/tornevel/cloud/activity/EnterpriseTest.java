/*
 * Exercises the regulator's enterprise screens reached from the Work tab. It covers the list of
 * enterprises in the user's area with keyword search, and an enterprise's detail with
 * certificates, map position and a follow toggle. It also covers a search made while the next page
 * is loading, and the nearby-enterprise map. Setup goes through the real API client or adds
 * records straight to the server's enterprise endpoint. Results are checked on screen and through
 * the server's followed-enterprise API.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.Enterprise;
import com.tornevel.cloud.model.XListView;
import com.tornevel.server.EnterpriseEndpoints;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** R2 and R3: the regulator's enterprise lists (Work tab → 企业监管) and an enterprise's detail. */
public class EnterpriseTest extends AppTestBase {

	/**
	 * Taps the enterprise manager entry on the Work tab and returns the menu screen it opens.
	 */
	static TornevelEnterpriseManagerActivity menu() {
		WorkSceneTest.workTab().findViewById(R.id.enterprise_manager).performClick();
		return next();
	}

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the server directly for the first page of up to 20 enterprises the user follows, with
	 * an empty keyword, and returns the raw reply for substring checks.
	 */
	String followed(String user) throws Exception {
		return api(server, "guanzhuEntityList", "token", server.store().byUserName(user).token, "keyword", "", "pageNo", "1", "pageSize", "20");
	}

	@Test
	public void mineWithSearchThenDetailCertificatesMapAndFollow() throws Exception {
		// The one-element array lets the anonymous callback set a flag that the wait can read; the
		// failure callback leaves it false.
		boolean[] uploaded = {false};
		// The enterprise account uploads a licence picture first, so the detail screen has exactly
		// one certificate to list.
		new RegulatoryApi(RuntimeEnvironment.getApplication()).uploadEntityImage(server.store().byUserName("qiye1").token, "yyzz", "营业执照",
				WorkSceneTest.picture(), new RequestCallBack<Object>() {
					public void onSuccess(ResponseInfo<Object> info) {
						uploaded[0] = true;
					}

					public void onFailure(HttpException e, String msg) {
					}
				});
		waitFor("the enterprise's licence upload", () -> uploaded[0]);

		TornevelEnterpriseManagerActivity menu = menu();
		menu.findViewById(R.id.manager).performClick();
		TornevelEnterpriseInformationManagerActivity mine = next();
		assertEquals("我负责的企业", text(mine, R.id.title_name));
		// Before any search, two enterprises fall in the logged-in regulator's area.
		waitFor("the enterprises in jianguan1's area", () -> rows(mine, R.id.enterprise_information_list).size() == 2);
		type(mine, R.id.editText2, "不存在");
		mine.findViewById(R.id.search_btn).performClick();
		// A keyword with no match shows the no-data toast and leaves the list empty.
		waitFor("no match", () -> mine.getString(R.string.have_no_data).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows(mine, R.id.enterprise_information_list).isEmpty());
		type(mine, R.id.editText2, "康源");
		mine.findViewById(R.id.search_btn).performClick();
		waitFor("the match", () -> rows(mine, R.id.enterprise_information_list).size() == 1);
		assertEquals("QY001", ((Enterprise) rows(mine, R.id.enterprise_information_list).get(0)).getCompNo());

		((AdapterView<?>) mine.findViewById(R.id.enterprise_information_list)).performItemClick(null, 1, 1);
		// The row click opens the detail of the single matching enterprise.
		TornevelEnterpriseDetailActivity detail = next();
		waitFor("the enterprise", () -> text(detail, R.id.compName).equals("济南康源大药房"));
		assertEquals("赵康", text(detail, R.id.compContact));
		ViewGroup certs = detail.findViewById(R.id.GetCert);
		assertEquals(1, certs.getChildCount());
		// Each certificate is a text view labelled with its type code, here the code uploaded
		// above; clicking it starts a viewer whose url points at the local test server's files.
		assertEquals("yyzz", ((TextView) certs.getChildAt(0)).getText().toString());
		certs.getChildAt(0).performClick();
		Intent cert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(cert.getStringExtra("url").matches("http://127\\.0\\.0\\.1:\\d+/files/.+"));
		// The map is centred on the enterprise's stored latitude, compared within 1e-9.
		assertEquals(36.6653, ((MapView) detail.findViewById(R.id.bmapView)).getMap().getMapStatus().target.latitude, 1e-9);

		assertEquals("点击关注", text(detail, R.id.guanzhuBtn));
		detail.findViewById(R.id.guanzhuBtn).performClick();
		waitFor("the follow", () -> text(detail, R.id.guanzhuBtn).equals("取消关注"));
		menu.findViewById(R.id.focus_on).performClick();
		TornevelEnterpriseInformationManagerActivity focus = next();
		assertEquals("我关注的企业", text(focus, R.id.title_name));
		// Two followed enterprises: the one just followed and one the account already followed,
		// which the checks below show is QY003.
		waitFor("both followed enterprises", () -> rows(focus, R.id.enterprise_information_list).size() == 2);

		detail.findViewById(R.id.guanzhuBtn).performClick();
		waitFor("the unfollow", () -> text(detail, R.id.guanzhuBtn).equals("点击关注"));
		// Unfollowing removes only QY001 from the server's followed list.
		assertFalse(followed("jianguan1").contains("QY001"));
		assertTrue(followed("jianguan1").contains("QY003"));
	}

	@Test
	public void searchWhileTheNextPageIsComingShowsOnlyTheMatch() {
		// Adds 21 enterprises in the same step code, so the first page fills at 20 rows and more
		// remain to load.
		for (int i = 1; i <= 21; i++) {
			EnterpriseEndpoints.Enterprise e = new EnterpriseEndpoints.Enterprise();
			// The %02d padding gives ids E101 to E121 and numbers XC01 to XC21.
			e.id = String.format("E1%02d", i);
			e.compNo = String.format("XC%02d", i);
			e.compName = "历下巡查药店" + i;
			e.stepCode = "370102001";
			server.endpoint(EnterpriseEndpoints.class).enterprises.add(e);
		}
		menu().findViewById(R.id.manager).performClick();
		TornevelEnterpriseInformationManagerActivity mine = next();
		waitFor("the first page", () -> rows(mine, R.id.enterprise_information_list).size() == 20);
		XListView view = mine.findViewById(R.id.enterprise_information_list);
		// Builds and clicks the last adapter view to ask for the next page; the search is then
		// made before that page's answer is handled.
		view.getAdapter().getView(view.getAdapter().getCount() - 1, null, view).performClick();
		type(mine, R.id.editText2, "康源");
		mine.findViewById(R.id.search_btn).performClick();
		// Only the match remains: the late page answer is not appended to the search result.
		waitFor("the match", () -> rows(mine, R.id.enterprise_information_list).size() == 1);
		assertEquals("QY001", ((Enterprise) rows(mine, R.id.enterprise_information_list).get(0)).getCompNo());
	}

	@Test
	public void nearOnTheMapWithMarkersCountAndList() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A simulated network fix near the test enterprise; the application's latitude turning
		// non-zero shows that the fix was picked up.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.6700);
		fix.setLongitude(117.0520);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TornevelEnterpriseManagerActivity menu = menu();
		waitFor("a location fix", () -> ((RegulatoryApplication) app).latitude != 0);
		menu.findViewById(R.id.near).performClick();
		TornevelMyNearEnterpriseManagerActivity near = next();
		waitFor("the count tip", () -> text(near, R.id.tip_msg).endsWith("家企业,点击"));
		// Exactly one enterprise lies within 1 km of the fix.
		assertEquals("1km内帮您找到1家企业,点击", text(near, R.id.tip_msg));

		// two pans in a row: only the last one's answer counts, and the map stays where the user put it
		MapView map = near.findViewById(R.id.bmapView);
		((TextView) near.findViewById(R.id.tip_msg)).setText("");
		// The tip was just cleared, so the next wait sees a fresh answer; the two ACTION_UP events
		// 20 pixels right of centre stand for two pans in a row.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f + 20, map.getHeight() / 2f, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, map.getWidth() / 2f + 20, map.getHeight() / 2f, 0));
		// The map position after both pans; it must not move when the answers come back.
		double panned = map.getMap().getMapStatus().target.longitude;
		waitFor("the count tip", () -> text(near, R.id.tip_msg).endsWith("家企业,点击"));
		// The sleep and the looper idle give any later answer time to arrive, so the check sees
		// the final tip and not just the first one.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1km内帮您找到1家企业,点击", text(near, R.id.tip_msg));
		assertEquals(panned, map.getMap().getMapStatus().target.longitude, 1e-12);

		// view_msg opens the nearby list, which holds the one enterprise found.
		near.findViewById(R.id.view_msg).performClick();
		TornevelEnterpriseInformationManagerActivity list = next();
		assertEquals("我附近的企业", text(list, R.id.title_name));
		waitFor("the near enterprise", () -> rows(list, R.id.enterprise_information_list).size() == 1);
		assertEquals("QY003", ((Enterprise) rows(list, R.id.enterprise_information_list).get(0)).getCompNo());
	}
}
