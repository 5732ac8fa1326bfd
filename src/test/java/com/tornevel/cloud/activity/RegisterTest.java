/*
 * Drives the account application reached from the login screen: choosing the applicant type,
 * requesting an SMS code, attaching a licence picture and submitting. The code is read back from
 * the test server's AccountEndpoints. Outcomes are checked by toasts and by the account the server
 * stores under the phone number, which also serves as its user name.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.server.Account;
import com.tornevel.server.AccountEndpoints;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** S3: apply for an account from the login screen. */
public class RegisterTest extends AppTestBase {
	/**
	 * Used both as the phone typed on the form and as the user name the tests look the new account
	 * up by.
	 */
	static final String PHONE = "13711112222";

	static TornevelRegisterActivity open() {
		TornevelLoginActivity login = start();
		login.findViewById(R.id.register).performClick();
		return next();
	}

	/** Fills the applicant's fields and taps 发送; returns the code the server sent by SMS. */
	String fillAndSendCode(TornevelRegisterActivity screen) {
		type(screen, R.id.userRealName, "孙新");
		type(screen, R.id.phone, PHONE);
		type(screen, R.id.newPwd, "abc123");
		type(screen, R.id.re_newPwd, "abc123");
		TextView send = screen.findViewById(R.id.verification_code);
		send.performClick();
		// Once the request is made the send button turns into a 120-second countdown label, which
		// marks that the server has produced the code.
		waitFor("the countdown", () -> "120秒后重发".equals(send.getText().toString()));
		return server.endpoint(AccountEndpoints.class).smsCode(PHONE);
	}

	@Test
	public void enterpriseAppliesWithALicencePicture() throws Exception {
		TornevelRegisterActivity screen = open();
		((Spinner) screen.findViewById(R.id.mySpinner)).setSelection(1);
		// The idle lets the spinner's selection listener run, so the picture label reads as a
		// business licence before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("营业执照 :", ((TextView) screen.findViewById(R.id.pic_name)).getText().toString());
		String code = fillAndSendCode(screen);
		// Advances the clock one second at a time for 120 seconds so every countdown tick runs;
		// afterwards the button reads 发送 again.
		for (int i = 0; i < 120; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("发送", ((TextView) screen.findViewById(R.id.verification_code)).getText().toString());

		screen.findViewById(R.id.pic).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File licence = File.createTempFile("licence", ".png");
		try (FileOutputStream out = new FileOutputStream(licence)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(licence)));
		ImageView pic = screen.findViewById(R.id.pic);
		// A bitmap width of 60 proves the screen decoded the chosen file rather than keeping its
		// placeholder.
		waitFor("the picture", () -> pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 60);

		type(screen, R.id.verifyCode, code);
		screen.findViewById(R.id.btn_register).performClick();
		waitFor("the application", screen::isFinishing);
		assertEquals("申请成功,请登录", ShadowToast.getTextOfLatestToast());
		Account a = server.store().byUserName(PHONE);
		// The stored account keeps the typed real name and password, and userType is 0 for this
		// applicant type.
		assertEquals("0", a.userType);
		assertEquals("孙新", a.userRealName);
		assertEquals("abc123", a.password);
	}

	@Test
	public void missingOrWrongCodeIsRefused() {
		TornevelRegisterActivity screen = open();
		String code = fillAndSendCode(screen);
		// compName is filled so the missing code is the only gap, making the empty-code toast the
		// one shown.
		type(screen, R.id.compName, "新单位");
		screen.findViewById(R.id.btn_register).performClick();
		assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
		// Picks a code that cannot equal the real one: 111111 if the real code is 000000,
		// otherwise 000000.
		type(screen, R.id.verifyCode, code.equals("000000") ? "111111" : "000000");
		screen.findViewById(R.id.btn_register).performClick();
		waitFor("the server's answer", () -> "验证码不正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		// A refused code leaves no account stored under the phone.
		assertNull(server.store().byUserName(PHONE));
	}
}
