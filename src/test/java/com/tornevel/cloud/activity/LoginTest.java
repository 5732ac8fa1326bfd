/*
 * Checks the login screen's failure and side paths: a wrong password, an empty one, an unreachable
 * server, the saved-login list and the register and password-recovery links. A failed login must
 * start no activity, and a wrong password must also save no login.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.fragment.LogoutTest;
import com.tornevel.cloud.utils.DBUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** S2: the login screen's error paths, its saved logins and the screens it starts. */
public class LoginTest extends AppTestBase {

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() {
		TornevelLoginActivity screen = start();
		enter(screen, "jianguan1", "999999");
		// The toast text comes from the server's answer, so the test waits for it.
		waitFor("the error message", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(DBUtils.getLoginUserList());
	}

	@Test
	public void emptyPasswordIsRefused() {
		TornevelLoginActivity screen = start();
		enter(screen, "jianguan1", "");
		// Refused before any request: the toast is already there without waiting.
		assertEquals(screen.getString(R.string.login_empty), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void unreachableServerIsReported() {
		TornevelLoginActivity screen = start();
		// Stopping the test server makes the login request fail to connect.
		server.stop();
		enter(screen, "jianguan1", "123456");
		waitFor("the failure message", () -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void savedLoginFillsTheFormAndCanBeDeleted() {
		// Logging in saves the login; logging out returns to this screen, whose list then shows
		// it.
		TornevelLoginActivity screen = LogoutTest.logout(login("jianguan1"));
		ListView list = (ListView) screen.findViewById(R.id.login_user_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		assertEquals("jianguan1", ((EditText) screen.findViewById(R.id.user_name)).getText().toString());
		assertEquals("123456", ((EditText) screen.findViewById(R.id.password)).getText().toString());
		// Deleting the only entry empties both the list and the stored logins, which then read as
		// null.
		row.findViewById(R.id.delete).performClick();
		assertEquals(0, list.getAdapter().getCount());
		assertNull(DBUtils.getLoginUserList());
	}

	@Test
	public void opensRegisterAndRetrievePassword() {
		TornevelLoginActivity screen = start();
		screen.findViewById(R.id.register).performClick();
		assertEquals(TornevelRegisterActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.findViewById(R.id.retrieve_password).performClick();
		assertEquals(TornevelRetrievePasswordActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
