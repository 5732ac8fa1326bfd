/*
 * Checks the news WebView on tab one. The tests look at the https address it loads, the JavaScript
 * interface registered as "android", and how its WebViewClient handles article links and load
 * errors. A second test checks that the news link on the found tab also opens an https address in
 * the web detail screen.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.model.AndroidBridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** W2 the JS bridge in the news view of tab one (EatMedicineFragment). */
public class EatMedicineNewsTest extends AppTestBase {

	@Test
	public void newsViewHasTheBridgeOpensLinksInTheWebScreenAndFallsBackToTheErrorPage() {
		Activity main = login("jianguan1");
		main.findViewById(R.id.tab_onebg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		WebView news = main.findViewById(R.id.web_view);
		// The list address is kept so that the load error can be simulated for it later.
		String list = shadowOf(news).getLastLoadedUrl();
		assertTrue(list, list.startsWith("https://www.cloud-portal.example/wap/toutiao/?"));

		AndroidBridge android = (AndroidBridge) shadowOf(news).getJavascriptInterface("android");
		android.getUser();
		// getUser answers by loading a javascript: URL that calls setUser with the user name, real
		// name, phone, an empty field and the server-side token. Only this prefix is checked.
		assertTrue(shadowOf(news).getLastLoadedUrl().startsWith("javascript:setUser('jianguan1','张建国','13800000001','','"
				+ server.store().byUserName("jianguan1").token + "','"));
		android.chooseArea();
		// Calling chooseArea on this screen leaves no popup window.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		WebViewClient client = shadowOf(news).getWebViewClient();
		String article = "https://www.cloud-portal.example/wap/toutiao/a1.html";
		// Returning true means the WebView does not load the link itself. The article opens
		// instead in TornevelWebDetailActivity, with the url extra set and the title 新闻.
		assertTrue(client.shouldOverrideUrlLoading(news, article));
		TornevelWebDetailActivity page = next();
		assertEquals(article, page.getIntent().getStringExtra("url"));
		assertEquals("新闻", ((TextView) page.findViewById(R.id.title_name)).getText().toString());

		// Simulates a DNS failure for the list address. The view answers by loading the bundled
		// error page.
		client.onReceivedError(news, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", list);
		assertEquals("file:///android_asset/www/error/error.html", shadowOf(news).getLastLoadedUrl());
	}

	@Test
	public void theFoundTabsNewsIsFetchedOverHttpsToo() {
		Activity main = login("jianguan1");
		main.findViewById(R.id.tab_fourbg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		main.findViewById(R.id.news).performClick();
		TornevelWebDetailActivity page = next();
		String url = page.getIntent().getStringExtra("url");
		assertTrue(url, url.startsWith("https://www.cloud-portal.example/wap/?"));
	}
}
