/*
 * Covers the signature flow a web page starts through the android bridge. sign opens a Work tab
 * page and calls goToSignature as the page script would. It then builds the signature screen from
 * the intent the page started for a result and draws one stroke on the pad. The tests then confirm
 * the upload, and the page and its request are kept in fields so the result can be fed back to
 * that same page.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.AndroidBridge;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** S12: a page asks for a signature through the JS bridge (goToSignature), the drawing is uploaded and its path handed back. */
public class SignatureTest extends AppTestBase {

	/**
	 * Set by sign and used afterwards to hand the signature screen's result back to the page that
	 * asked.
	 */
	TornevelWebDetailActivity page;
	IntentForResult asked;

	/** Opens a Work tab page, calls the bridge as the page's script does and draws on the signature screen. */
	TornevelSignatureActivity sign() {
		Activity main = login("jianguan1");
		main.findViewById(R.id.tab_threebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.food_distribution).performClick();
		page = next();
		((AndroidBridge) shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("android")).goToSignature();
		shadowOf(Looper.getMainLooper()).idle();
		asked = shadowOf(page).getNextStartedActivityForResult();
		// The page starts the signature screen for a result with request code 333.
		assertEquals(333, asked.requestCode);
		// Robolectric records started activities without launching them, so the screen is built
		// from the captured intent.
		TornevelSignatureActivity screen = Robolectric.buildActivity(TornevelSignatureActivity.class, asked.intent).setup().get();
		View pad = screen.findViewById(R.id.sign_view);
		// A down, move and up sequence draws one stroke on the pad, giving it content to save.
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
		return screen;
	}

	@Test
	public void signatureIsUploadedAndItsPathGoesBackToThePage() throws Exception {
		TornevelSignatureActivity screen = sign();
		screen.findViewById(R.id.sure).performClick();
		waitFor("the upload", screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		String path = shadowOf(screen).getResultIntent().getStringExtra("path");
		// The file saved under the signature directory must equal, byte for byte, what the server
		// serves at the returned path.
		byte[] drawn = Files.readAllBytes(new File(RegulatoryContext.getInstance().getFileSysDir("signature"), "signature.png").toPath());
		try (InputStream in = new URL(server.url() + "/files/" + path).openStream()) {
			assertArrayEquals(drawn, in.readAllBytes());
		}
		shadowOf(page).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		// Delivering the result makes the page run setPath with the uploaded path.
		assertEquals("javascript:setPath('" + path + "')", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void expiredLoginKeepsTheSignatureScreen() {
		TornevelSignatureActivity screen = sign();
		// Replacing the token on the server makes the upload's login check fail, so the screen
		// shows the expired-login toast and stays open.
		server.store().byUserName("jianguan1").token = "expired";
		screen.findViewById(R.id.sure).performClick();
		waitFor("the server's answer", () -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
	}
}
