/*
 * Resets a forgotten password by phone and SMS code. open enters the phone and commits the first
 * step. The server then either issues a code, after which the countdown and the second-step layout
 * appear, or, when several accounts share the phone, the screen first asks which account is meant.
 * reset fills the second step and commits again, and results are read from the server's store.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.server.AccountEndpoints;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** S4: retrieve a password by SMS code, from the login screen. */
public class RetrievePasswordTest extends AppTestBase {

	/**
	 * Kept so the first test can log in again from the same login screen once the reset screen has
	 * finished.
	 */
	TornevelLoginActivity login;

	TornevelRetrievePasswordActivity open(String phone) {
		login = start();
		login.findViewById(R.id.retrieve_password).performClick();
		TornevelRetrievePasswordActivity screen = next();
		type(screen, R.id.phone, phone);
		screen.findViewById(R.id.btn_commit).performClick();
		return screen;
	}

	void waitForCode(TornevelRetrievePasswordActivity screen) {
		TextView send = screen.findViewById(R.id.verification_code);
		// The 120-second countdown label shows a code was issued, and the second-step layout must
		// be visible by then.
		waitFor("the countdown", () -> "120秒后重发".equals(send.getText().toString()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.step2_layout2).getVisibility());
	}

	static void reset(TornevelRetrievePasswordActivity screen, String code) {
		type(screen, R.id.verifyCode, code);
		type(screen, R.id.newPwd, "new789");
		type(screen, R.id.re_newPwd, "new789");
		screen.findViewById(R.id.btn_commit).performClick();
	}

	@Test
	public void singleAccountResetsAndLogsInWithTheNewPassword() {
		TornevelRetrievePasswordActivity screen = open("13800000001");
		waitForCode(screen);
		String code = server.endpoint(AccountEndpoints.class).smsCode("13800000001");
		// A code built never to equal the real one is refused without touching the stored
		// password; the same screen then accepts the real code.
		reset(screen, code.equals("000000") ? "111111" : "000000");
		waitFor("the server's answer", () -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		assertEquals("123456", server.store().byUserName("jianguan1").password);

		reset(screen, code);
		waitFor("the reset", screen::isFinishing);
		assertEquals("密码重置成功,请登录", ShadowToast.getTextOfLatestToast());
		assertEquals("new789", server.store().byUserName("jianguan1").password);
		// Logging in with new789 from the kept login screen proves the new password works end to
		// end.
		assertTrue(login(login, "jianguan1", "new789") instanceof TornevelMainActivity);
	}

	@Test
	public void severalAccountsOnOnePhoneAskWhichOne() {
		TornevelRetrievePasswordActivity screen = open("13900000001");
		// This phone belongs to more than one account, so a chooser appears and no code is issued
		// until an item is picked.
		waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("济南仁和医药有限公司", chooser.getItems()[1].toString());
		assertEquals(null, server.endpoint(AccountEndpoints.class).smsCode("13900000001"));
		chooser.clickOnItem(1);
		waitForCode(screen);
		reset(screen, server.endpoint(AccountEndpoints.class).smsCode("13900000001"));
		waitFor("the reset", screen::isFinishing);
		assertEquals("new789", server.store().byUserName("qiye2").password);
		// Picking item 1 resets only qiye2; qiye1 on the same phone keeps 123456.
		assertEquals("123456", server.store().byUserName("qiye1").password);
	}
}
