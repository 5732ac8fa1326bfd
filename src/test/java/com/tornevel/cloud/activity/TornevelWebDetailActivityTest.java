/*
 * Tests the web page screen and the android JavaScript bridge against Robolectric's WebView
 * shadow, which records loaded URLs but loads nothing. lastJs therefore reads both page loads and
 * the javascript: calls the screen sends back, and history is pushed by hand with
 * pushEntryToHistory. Tests reach the screen through the real tabs and tiles, call bridge methods
 * directly as a page script would and answer started-for-result activities with receiveResult.
 * Network state and location fixes are faked through system service shadows.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.model.AndroidBridge;
import com.tornevel.cloud.model.WorkScene;
import com.tornevel.cloud.utils.MD5;
import com.tornevel.server.Account;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** W1 the web page screen as the tiles open it; W2 the JS bridge ("android") as a page calls it. */
public class TornevelWebDetailActivityTest extends AppTestBase {

	/** Logs user in, taps the tab and then the tile; returns the screen that opens. */
	static <T extends Activity> T open(String user, int tab, int tile) {
		Activity main = login(user);
		main.findViewById(tab).performClick();
		// Idling after the tab click lets the tab switch finish before the tile is looked up and
		// clicked.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(tile).performClick();
		return next();
	}

	static WebView web(Activity page) {
		return page.findViewById(R.id.web_view);
	}

	/** The object the page reaches as window.android. */
	static AndroidBridge android(WebView web) {
		// Fetched under the name the page script uses, so calls here run the same object
		// window.android reaches.
		return (AndroidBridge) shadowOf(web).getJavascriptInterface("android");
	}

	static String lastJs(WebView web) {
		// The shadow keeps only the last loadUrl argument, so each check has to follow right after
		// the call it expects.
		return shadowOf(web).getLastLoadedUrl();
	}

	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online installs a connected Wi-Fi network info; offline installs none, which checkNet
		// and the back key treat as no connection.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	static void back(Activity page) {
		// Calls onKeyDown directly so the screen's own back handling runs.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void workTileThatFailsShowsTheErrorPageWhoseRetryChecksTheNet() throws Exception {
		TornevelWebDetailActivity page = open("jianguan1", R.id.tab_threebg, R.id.food_distribution);
		WebView w = web(page);
		String tile = "http://www.foodcloud.example/PortalSystem/index.jsp?isnew=1&url=TiaomaCompany.html";
		// The food distribution tile loads the portal URL with the title bar hidden and JavaScript
		// enabled.
		assertEquals(tile, lastJs(w));
		assertEquals(View.GONE, page.findViewById(R.id.title_layout).getVisibility());
		assertTrue(w.getSettings().getJavaScriptEnabled());
		String error = "file:///android_asset/www/error/error.html";
		// The bundled error page must call window.android.checkNet(), because its retry goes
		// through the bridge.
		try (InputStream in = page.getAssets().open("www/error/error.html")) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("window.android.checkNet()"));
		}
		// the portal host is not served: the engine reports the error for the page it tried
		shadowOf(w).pushEntryToHistory(tile);
		// An error reported for the tile URL makes the client load the bundled error page, which
		// is then pushed to history so getUrl returns it.
		shadowOf(w).getWebViewClient().onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", tile);
		assertEquals(error, lastJs(w));
		shadowOf(w).pushEntryToHistory(error);

		// Offline, checkNet shows the network toast and stays on the error page; online, it
		// returns to the tile URL.
		online(false);
		android(w).checkNet();
		assertEquals("网络连接失败，请检测网络", ShadowToast.getTextOfLatestToast());
		assertEquals(error, w.getUrl());
		online(true);
		android(w).checkNet();
		assertEquals(tile, w.getUrl());

		// offline, the back key closes the screen instead of going back from the error page
		shadowOf(w).pushEntryToHistory(error);
		online(false);
		back(page);
		assertTrue(page.isFinishing());
		// The WebView is left on the error page while the screen finishes.
		assertEquals(error, w.getUrl());
	}

	@Test
	public void aboutUsShowsTitleAndProgressDialsTelLinksAndGoesBackThroughHistory() {
		TornevelWebDetailActivity page = open("jianguan1", R.id.tab_fivebg, R.id.about_us);
		WebView w = web(page);
		String about = "http://www.company.example/qyx.html";
		assertEquals(about, lastJs(w));
		shadowOf(w).pushEntryToHistory(about);
		// About us keeps the title bar visible and titled.
		assertEquals(View.VISIBLE, page.findViewById(R.id.title_layout).getVisibility());
		assertEquals("关于我们", ((TextView) page.findViewById(R.id.title_name)).getText().toString());

		ProgressBar bar = page.findViewById(R.id.myProgressBar);
		WebChromeClient chrome = shadowOf(w).getWebChromeClient();
		// Progress 100 hides the bar; a lower value shows it at that value, so 30 shows the bar at
		// 30.
		chrome.onProgressChanged(w, 100);
		assertEquals(View.GONE, bar.getVisibility());
		chrome.onProgressChanged(w, 30);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(30, bar.getProgress());

		WebViewClient client = shadowOf(w).getWebViewClient();
		// A tel: link is consumed by starting an ACTION_VIEW dial intent, and the WebView loads
		// nothing, so the last load stays the about page.
		assertTrue(client.shouldOverrideUrlLoading(w, "tel:0531-8000001"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals("tel:0531-8000001", dial.getDataString());
		assertEquals(about, lastJs(w));
		String contact = "http://www.company.example/contact.html";
		// A link on the same host is handled by loading it in this WebView.
		assertTrue(client.shouldOverrideUrlLoading(w, contact));
		assertEquals(contact, lastJs(w));
		shadowOf(w).pushEntryToHistory(contact);
		// a link to another site opens outside, away from the page's bridge
		String outside = "http://www.elsewhere.example/news.html";
		assertTrue(client.shouldOverrideUrlLoading(w, outside));
		assertEquals(outside, shadowOf(page).getNextStartedActivity().getDataString());
		// Only an intent was started for the outside link; the last WebView load is still the
		// contact page.
		assertEquals(contact, lastJs(w));

		// With two pushed entries, back returns to the about page and keeps the screen; with one
		// left, back finishes it.
		back(page);
		assertEquals(about, w.getUrl());
		assertFalse(page.isFinishing());
		back(page);
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageGetsTheUserTheCoordinatesAndTheTappedWorkSceneId() {
		// The network-provider fix reaches the application asynchronously, so the test later waits
		// for a non-zero latitude before asking for coordinates.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.6702);
		fix.setLongitude(117.0521);
		fix.setTime(System.currentTimeMillis());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// A real name containing an apostrophe checks that values are escaped inside the
		// single-quoted JavaScript arguments.
		server.store().byUserName("jianguan1").userRealName = "张建国 O'Neil";
		TornevelWorkSceneListActivity list = WorkSceneTest.sceneList();
		waitFor("jianguan1's scenes", () -> rows(list, R.id.friends_cricle).size() == 2);
		WorkScene scene = (WorkScene) rows(list, R.id.friends_cricle).get(1);
		ListView rows = list.findViewById(R.id.friends_cricle);
		// The list's adapter is wrapped for header views; unwrapping it makes position 1 match
		// rows index 1, the scene read above.
		ListAdapter adapter = ((android.widget.HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		adapter.getView(1, null, rows).findViewById(R.id.address).performClick();
		TornevelWebDetailActivity page = next();
		WebView w = web(page);
		AndroidBridge android = android(w);

		android.getWorkSceneId();
		assertEquals("javascript:setWorkSceneId('" + scene.getId() + "')", lastJs(w));
		Account me = server.store().byUserName("jianguan1");
		String files = server.url() + "/files/";
		android.getUser();
		// Only the prefix is compared; the apostrophe arrives escaped as a backslash and a quote.
		assertTrue(lastJs(w), lastJs(w).startsWith("javascript:setUser('jianguan1','张建国 O\\'Neil','13800000001','','" + me.token + "','" + files + "','370102001','"));
		android.getUserinfo();
		assertEquals("javascript:setUserinfo('1001','张建国 O\\'Neil','" + files + "')", lastJs(w));
		RegulatoryApplication application = (RegulatoryApplication) page.getApplication();
		waitFor("a location fix", () -> application.latitude != 0);
		android.getCoordinates();
		// Coordinates are passed longitude first: 117.0521, then 36.6702.
		assertEquals("javascript:setCoordinates('117.0521','36.6702')", lastJs(w));
	}

	@Test
	public void pageDrivesTheLoadingDialogTitleButtonsAndClosesTheScreenWithOrWithoutAResult() {
		TornevelWebDetailActivity page = open("jianguan1", R.id.tab_threebg, R.id.food_flow);
		WebView w = web(page);
		AndroidBridge android = android(w);
		// startOn shows a loading dialog and startOff hides that same dialog.
		android.startOn();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		android.startOff();
		assertFalse(loading.isShowing());

		View titleBar = page.findViewById(R.id.title_layout), scan = page.findViewById(R.id.add_or_edit), search = page.findViewById(R.id.searchBtn);
		android.showTitleLayout();
		android.setTitle("批次追溯");
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals("批次追溯", ((TextView) page.findViewById(R.id.title_name)).getText().toString());
		android.showScan();
		android.showSearchBtn();
		assertEquals(View.VISIBLE, scan.getVisibility());
		assertEquals(View.VISIBLE, search.getVisibility());
		// The search button calls openSearch in the page rather than searching natively.
		search.performClick();
		assertEquals("javascript:openSearch()", lastJs(w));
		android.hideScan();
		android.hideSearchBtn();
		android.hideTitleLayout();
		assertEquals(View.GONE, scan.getVisibility());
		assertEquals(View.GONE, search.getVisibility());
		assertEquals(View.GONE, titleBar.getVisibility());

		// closeActivity finishes the screen; goToLogin sets result code 222 with the given JSON as
		// the data extra.
		android.closeActivity();
		assertTrue(page.isFinishing());
		android.goToLogin("{\"statusCode\":\"0\"}");
		assertEquals(222, shadowOf(page).getResultCode());
		assertEquals("{\"statusCode\":\"0\"}", shadowOf(page).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void areaPickerWalksProvinceCityCountyAndGivesThePageCodeAndName() {
		TornevelWebDetailActivity page = open("jianguan1", R.id.tab_threebg, R.id.parameter_query);
		WebView w = web(page);
		// chooseArea shows a popup; picking a province, city and county closes it and sends the
		// county code with the names joined by hyphens.
		android(w).chooseArea();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View picker = popup.getContentView();
		pick(picker, R.id.province, "山东省");
		pick(picker, R.id.city, "济南市");
		pick(picker, R.id.county, "历下区");
		assertFalse(popup.isShowing());
		assertEquals("javascript:setArea('370102','山东省-济南市-历下区')", lastJs(w));

		// the "all counties" row gives the city
		android(w).chooseArea();
		pick(picker, R.id.county, "全部区县");
		// The all-counties row sends the city's code and name, 3701 here against 370102 for the
		// county.
		assertEquals("javascript:setArea('3701','山东省-济南市')", lastJs(w));

		// another province hides the counties of the city picked before
		android(w).chooseArea();
		pick(picker, R.id.province, "江苏省");
		assertEquals(View.GONE, picker.findViewById(R.id.county).getVisibility());
	}

	/**
	 * Finds the row by step name rather than position, because list contents depend on earlier
	 * picks; the list must be visible, and a missing name fails the test with that name.
	 */
	static void pick(View picker, int listId, String name) {
		ListView list = picker.findViewById(listId);
		assertEquals(View.VISIBLE, list.getVisibility());
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(((com.tornevel.cloud.ui.AreaPopupWindow.Region) list.getItemAtPosition(i)).getStepname())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(name + " not in the list");
	}

	@Test
	public void scanAndSignatureResultsGoBackToThePage() throws Exception {
		TornevelWebDetailActivity page = open("jianguan1", R.id.tab_threebg, R.id.food_distribution);
		WebView w = web(page);
		AndroidBridge android = android(w);
		// turnOnScan starts the capture screen with request code 99 and returns the scan through
		// setTiaoma, prefixed by its argument and a semicolon: 3 and 6901234567892 give
		// 3;6901234567892.
		android.turnOnScan("3");
		IntentForResult scan = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		assertEquals(99, scan.requestCode);
		shadowOf(page).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "6901234567892"));
		assertEquals("javascript:setTiaoma('3;6901234567892')", lastJs(w));
		android.showScan();
		page.findViewById(R.id.add_or_edit).performClick();
		// The scan button sends the raw result with no prefix, and an apostrophe in it arrives
		// escaped.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "O'Neil"));
		assertEquals("javascript:setTiaoma('O\\'Neil')", lastJs(w));
		// A cancelled scan only shows a toast.
		android.turnOnScan(null);
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("扫描取消", ShadowToast.getTextOfLatestToast());

		android.goToSignature();
		// A one-slot array lets forResult hand back the captured request alongside the signature
		// screen it returns.
		IntentForResult[] sign = new IntentForResult[1];
		TornevelSignatureActivity pad = forResult(page, sign);
		assertEquals(TornevelWebDetailActivity.SIGNATUR_REQUESTE_CODE, sign[0].requestCode);
		View board = pad.findViewById(R.id.sign_view);
		// Event times start from the current uptime so the stroke's events are ordered on the
		// running clock.
		long t = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 40, 0));
		pad.findViewById(R.id.sure).performClick();
		waitFor("the signature to be uploaded", pad::isFinishing);
		Intent signed = shadowOf(pad).getResultIntent();
		try (InputStream in = new URL(server.url() + "/files/" + signed.getStringExtra("path")).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		// The page receives the pad's own result code, here RESULT_OK, and calls setPath with the
		// uploaded path.
		shadowOf(page).receiveResult(sign[0].intent, shadowOf(pad).getResultCode(), signed);
		assertEquals("javascript:setPath('" + signed.getStringExtra("path") + "')", lastJs(w));
	}

	@Test
	public void pageOpensMessageWorkScenesAndPictureScreens() throws Exception {
		TornevelWebDetailActivity page = open("jianguan1", R.id.tab_threebg, R.id.food_distribution);
		WebView w = web(page);
		AndroidBridge android = android(w);
		// sendMsg opens the send form with the title and content filled in and the tip shown
		// without its bold tags.
		android.sendMsg("1", "dept1", "整改通知", "请于三日内整改。", "<b>将发给辖区企业</b>");
		TornevelSendNotificationActivity send = next();
		assertEquals("整改通知", ((EditText) send.findViewById(R.id.et_title)).getText().toString());
		assertEquals("请于三日内整改。", ((EditText) send.findViewById(R.id.et_content)).getText().toString());
		assertEquals("将发给辖区企业", ((TextView) send.findViewById(R.id.tips)).getText().toString());

		// goToWorkScene lists only the scenes of the given company number, here one.
		android.goToWorkScene("QY003", "历下惠民超市");
		TornevelWorkSceneListActivity scenes = next();
		waitFor("the company's scenes", () -> rows(scenes, R.id.friends_cricle).size() == 1);
		assertEquals("QY003", ((WorkScene) rows(scenes, R.id.friends_cricle).get(0)).getCompNo());

		String pics = server.url() + "/files/a.jpg;" + server.url() + "/files/b.jpg";
		// showImages splits the semicolon list into bigPics, marks the source as web, and its
		// index argument 2 shows as 2/2.
		android.showImages(pics, "", 2);
		TornevelBigViewListActivity viewer = next();
		assertEquals("web", viewer.getIntent().getStringExtra("source"));
		assertArrayEquals(pics.split(";"), viewer.getIntent().getStringArrayExtra("bigPics"));
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.page_num)).getText().toString());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		String base64 = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
		// Base64 images are written to a local PNG named by the MD5 of the Base64 text, and the
		// viewer receives that path with source local.
		android.showBase64Images(base64, "", 1);
		TornevelBigViewListActivity local = next();
		assertEquals("local", local.getIntent().getStringExtra("source"));
		String saved = local.getIntent().getStringArrayExtra("bigPics")[0];
		assertTrue(saved.endsWith(MD5.getMD5String(base64) + ".png"));
		assertTrue(new File(saved).length() > 0);
		// Empty Base64 data shows a toast and starts no screen.
		android.showBase64Images("", "", 1);
		assertEquals("图片数据为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
