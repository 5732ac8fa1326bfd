/*
 * Changes the password from the My tab and checks where the app goes next and what is kept. fill
 * drives the whole form and taps commit. The outcome is read from the next started activity, the
 * server's account and the shared preferences.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;
import com.tornevel.cloud.fragment.MyFragmentTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** S5: change password (My tab → 修改密码). */
public class ResetPasswordTest extends AppTestBase {

	static TornevelResetPasswordActivity fill(String user, String oldPwd, String newPwd) {
		MyFragmentTest.myTab(user).getView().findViewById(R.id.reset_pwd).performClick();
		TornevelResetPasswordActivity screen = next();
		type(screen, R.id.oldPwd, oldPwd);
		type(screen, R.id.newPwd, newPwd);
		// The same new password goes into both new fields, so only the old password decides
		// acceptance.
		type(screen, R.id.re_newPwd, newPwd);
		screen.findViewById(R.id.btn_commit).performClick();
		return screen;
	}

	@Test
	public void changesThePasswordAndReturnsToTheMainScreen() {
		TornevelResetPasswordActivity screen = fill("jianguan1", "123456", "abc789");
		// Success opens the regulator main screen, finishes the form and stores the new password
		// on the server and under PASSWORD in the preferences.
		assertTrue(next() instanceof TornevelMainActivity);
		assertTrue(screen.isFinishing());
		assertEquals("abc789", server.store().byUserName("jianguan1").password);
		assertEquals("abc789", RegulatoryContext.getInstance().getSharedPreferences().getString("PASSWORD", null));
	}

	@Test
	public void enterpriseUserReturnsToTheEnterpriseMainScreen() {
		fill("qiye2", "123456", "abc789");
		// qiye2 is an enterprise account, so it returns to the enterprise main screen instead.
		assertTrue(next() instanceof TornevelEnterpriseMainActivity);
	}

	@Test
	public void wrongOldPasswordIsRefusedByTheServer() {
		TornevelResetPasswordActivity screen = fill("jianguan1", "654321", "abc789");
		// The server checks the old password, so its toast is awaited; the form stays open and the
		// stored password is unchanged.
		waitFor("the server's answer", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!screen.isFinishing());
		assertEquals("123456", server.store().byUserName("jianguan1").password);
	}
}
