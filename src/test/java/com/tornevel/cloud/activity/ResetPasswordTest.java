package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.MyFragmentTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** S5: change password (My tab → 修改密码). */
public class ResetPasswordTest extends AppTestBase {

	static TornevelResetPasswordActivity fill(String oldPwd, String newPwd) {
		MyFragmentTest.myTab("jianguan1").getView().findViewById(R.id.reset_pwd).performClick();
		TornevelResetPasswordActivity screen = next();
		((EditText) screen.findViewById(R.id.oldPwd)).setText(oldPwd);
		((EditText) screen.findViewById(R.id.newPwd)).setText(newPwd);
		((EditText) screen.findViewById(R.id.re_newPwd)).setText(newPwd);
		screen.findViewById(R.id.btn_commit).performClick();
		return screen;
	}

	@Test
	public void changesThePasswordAndReturnsToTheMainScreen() {
		TornevelResetPasswordActivity screen = fill("123456", "abc789");
		assertTrue(next() instanceof TornevelMainActivity);
		assertTrue(screen.isFinishing());
		assertEquals("abc789", server.store().byUserName("jianguan1").password);
		assertEquals("abc789", RegulatoryContext.getInstance().getSharedPreferences().getString("PASSWORD", null));
	}

	@Test
	public void wrongOldPasswordIsRefusedByTheServer() {
		TornevelResetPasswordActivity screen = fill("654321", "abc789");
		waitFor("the server's answer", () -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!screen.isFinishing());
		assertEquals("123456", server.store().byUserName("jianguan1").password);
	}
}
