/*
 * Checks that the main screen connects the chat client after login, with the fetched token stored
 * in the default preferences under the user's id. A restart then makes a new client connection.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.server.Account;

import io.rong.imlib.RongIMClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** S14: the main screen's resume connects the chat with the token from getRyToken. */
public class ChatConnectTest extends AppTestBase {

	@Test
	public void resumeFetchesTheChatTokenStoresItUnderTheUserIdAndConnects() {
		login("jianguan1");
		waitFor("the chat connection", () -> TornevelBaseActivity.RongIMState);
		Account me = server.store().byUserName("jianguan1");
		assertEquals(me.rongToken, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(me.id, null));
		assertEquals("jianguan1", RongIMClient.getInstance().getCurrentUserId());
	}

	@Test
	public void restartReconnectsWithTheStoredToken() {
		login("jianguan1");
		waitFor("the chat connection", () -> TornevelBaseActivity.RongIMState);
		// The first client instance is kept so that the wait below can tell a fresh connection
		// from the one made at login.
		RongIMClient first = RongIMClient.getInstance();
		start();
		waitFor("the new chat connection", () -> RongIMClient.getInstance() != null && RongIMClient.getInstance() != first);
		assertTrue(TornevelBaseActivity.RongIMState);
	}
}
