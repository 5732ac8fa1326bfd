/*
 * Checks what a restart does once a login is saved in the default shared preferences. With the
 * server up, the splash logs in again and opens the main screen for the user's type. A password
 * changed on the server sends the user to the login screen. With the server stopped, the saved
 * user is kept.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** S1: the splash logs in again with the saved login, or falls back to it offline. */
public class AppStartTest extends AppTestBase {

	/**
	 * Returns the stored login record under LONGIN_USER as raw text; the tests only look for a
	 * substring in it.
	 */
	private static String savedUser() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("LONGIN_USER", "");
	}

	@Test
	public void savedLoginLogsInAgainAndOpensTheMainScreenByUserType() {
		login("qiye1");
		// The name changes on the server after login, so finding the new name in the saved record
		// proves that the start logged in again.
		server.store().byUserName("qiye1").userRealName = "改名企业";
		assertTrue(start() instanceof TornevelEnterpriseMainActivity);
		assertTrue(savedUser().contains("改名企业"));
	}

	@Test
	public void passwordChangedOnTheServerLeadsToTheLoginScreen() {
		login("jianguan1");
		server.store().byUserName("jianguan1").password = "654321";
		assertTrue(start() instanceof TornevelLoginActivity);
	}

	@Test
	public void serverUnreachableFallsBackToTheSavedUser() {
		login("jianguan1");
		server.stop();
		Activity first = start();
		assertTrue(first.getClass() == TornevelMainActivity.class);
		assertTrue(savedUser().contains("jianguan1"));
	}
}
