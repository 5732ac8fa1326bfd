/*
 * Logs out through the My tab's 注销 button and checks what logging out resets. The stored login is
 * blanked, the push tags are dropped and the chat client is gone. logout is shared with other
 * tests: it waits for the chat client, taps through, and returns the login screen while checking
 * that the main screen is finishing.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tencent.android.tpush.XGPushManager;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelLoginActivity;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** S9: logging out from the My tab. */
public class LogoutTest extends AppTestBase {

	/** Opens the My tab of a main screen and taps 注销; returns the login screen it opens. */
	public static TornevelLoginActivity logout(Activity main) {
		// Waits for the chat client to exist before logging out.
		waitFor("the chat connection of the user leaving", () -> RongIMClient.getInstance() != null);
		main.findViewById(R.id.tab_fivebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.cancellation).performClick();
		TornevelLoginActivity login = next();
		assertTrue(main.isFinishing());
		return login;
	}

	@Test
	public void logoutBlanksTheLoginDropsPushTagsAndDisconnectsTheChat() {
		Activity main = login("jianguan1");
		waitFor("the chat connection", () -> RongIMClient.getInstance() != null);
		// After login the push tags include both area codes.
		assertTrue(XGPushManager.getTags().containsAll(Arrays.asList("3701", "370102")));
		logout(main);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The stored user name and password are set to empty strings, not removed. A removed key
		// would return the null default here.
		assertEquals("", prefs.getString("USERNAME", null));
		assertEquals("", prefs.getString("PASSWORD", null));
		assertTrue(XGPushManager.getTags().isEmpty());
		// A null instance shows that the chat client is disconnected.
		assertNull(RongIMClient.getInstance());
	}
}
