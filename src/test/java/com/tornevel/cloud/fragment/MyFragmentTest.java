/*
 * Robolectric tests of the My tab, each logging a test user in afresh and checking what lands in
 * the test server's store, the shared preferences, the cache and download folders, toasts and
 * dialogs. Gallery, camera, crop and scanner screens never run: a test takes the intent the app
 * started for a result and answers it with receiveResult. The helpers idle the main looper after
 * each click so that posted work finishes before the asserts, while network calls and file writes
 * are awaited with waitFor.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.CaptureActivity;
import com.tornevel.cloud.activity.TornevelUserInfoActivity;
import com.tornevel.cloud.utils.DBUtils;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** The My tab: S6 profile and QR card, S7 avatar, S8 add a friend by scan, S10 version check and share. */
public class MyFragmentTest extends AppTestBase {

	/** Logs the user in from the start and opens the My tab. */
	public static Fragment myTab(String user) {
		FragmentActivity main = (FragmentActivity) login(user);
		main.findViewById(R.id.tab_fivebg).performClick();
		// Lets the work queued by the tab click run, so that the tab's fragment can be found by
		// its tag below.
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentByTag("tab_five");
	}

	static void tap(Fragment my, int id) {
		// getView() is null until the fragment's view exists, so the fragment must already have
		// been shown, as myTab ensures.
		my.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button, such as DialogInterface.BUTTON_NEGATIVE, of whichever AlertDialog was shown
	 * last by any code; with no dialog shown yet this throws NullPointerException.
	 */
	static void clickDialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] download(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Native graphics make Bitmaps hold real pixels, which the PNG decoding and the ZXing decode
	 * below need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void profileShowsTheUserAndTheQrCardCarriesTheUserName() throws Exception {
		tap(myTab("jianguan1"), R.id.user_layout);
		TornevelUserInfoActivity info = next();
		assertEquals("张建国", ((TextView) info.findViewById(R.id.user_real_name)).getText().toString());
		assertEquals("jianguan1", ((TextView) info.findViewById(R.id.user_name)).getText().toString());
		assertEquals("历下区市场监督管理局", ((TextView) info.findViewById(R.id.unit)).getText().toString());
		assertEquals("济南市历下区泉城路1号", ((TextView) info.findViewById(R.id.address)).getText().toString());
		assertEquals(info.getString(R.string.activity_user_info_10), ((TextView) info.findViewById(R.id.userType)).getText().toString());

		info.findViewById(R.id.qr_code_info).performClick();
		PopupWindow card = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(card.isShowing());
		assertEquals("张建国", ((TextView) card.getContentView().findViewById(R.id.name)).getText().toString());
		// A one-slot array lets the lambda hand out the decoded bitmap, since a lambda cannot
		// assign a local variable.
		Bitmap[] qr = new Bitmap[1];
		waitFor("the QR image", () -> {
			File[] pngs = new File(RegulatoryContext.getInstance().getFileSysDir("cache")).listFiles((d, n) -> n.endsWith(".png"));
			try {
				// Anything but exactly one PNG in the cache gives an empty array, which means not
				// ready yet. A PNG ends with a 12-byte IEND chunk made of 4 length bytes, the type
				// IEND and 4 CRC bytes, so the type sits 8 bytes from the end; a 1000-byte file
				// has it at bytes 992 to 995. decodeByteArray gives null for bytes it cannot
				// decode, which also keeps the wait going.
				byte[] png = pngs.length == 1 ? Files.readAllBytes(pngs[0].toPath()) : new byte[0];
				// written completely: ends with the IEND chunk
				return png.length > 12 && new String(png, png.length - 8, 4, "ISO-8859-1").equals("IEND")
						&& (qr[0] = BitmapFactory.decodeByteArray(png, 0, png.length)) != null;
			} catch (java.io.IOException e) {
				// A failed read counts as not ready, so the wait goes on instead of the test
				// failing.
				return false;
			}
		});
		Bitmap b = qr[0];
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// HybridBinarizer turns luminance into black and white for QRCodeReader; if no code is
		// found, decode throws NotFoundException and the test fails.
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
		// The text must end with a question mark and the user name, and the text itself is the
		// failure message.
		assertTrue(text, text.endsWith("?jianguan1"));
	}

	@Test
	public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
		Fragment my = myTab("jianguan1");
		tap(my, R.id.user_icon);
		// The negative button of the choice dialog leads to the gallery pick asserted next; the
		// positive one leads to the camera.
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		Activity main = my.getActivity();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked URI is only handed on: the crop request must carry it as its data.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		// A solid 150 by 150 bitmap in the data extra plays the cropped image, and its arrival
		// starts the upload.
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF3366CC);
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

		waitFor("the upload", () -> !server.store().byUserName("jianguan1").portrait.isEmpty());
		String portrait = server.store().byUserName("jianguan1").portrait;
		// The profile saved under LONGIN_USER must hold the new path before the in-memory user is
		// checked against it.
		waitFor("the new profile to be saved", () -> RegulatoryContext.getInstance().getSharedPreferences().getString("LONGIN_USER", "").contains(portrait));
		assertEquals(portrait, RegulatoryContext.getInstance().getCurrentUser().getPortrait());
		// The cache name is the text after the last slash, so a path c/d/e.png is cached as e.png;
		// with no slash, lastIndexOf gives -1 and the whole path is used.
		File cached = new File(RegulatoryContext.getInstance().getFileSysDir("cache"), portrait.substring(portrait.lastIndexOf('/') + 1));
		assertArrayEquals(Files.readAllBytes(cached.toPath()), download(server.url() + "/files/" + portrait));
	}

	@Test
	public void avatarUploadFailureIsReported() {
		Fragment my = myTab("jianguan1");
		tap(my, R.id.user_icon);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		Activity main = my.getActivity();
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera answers with no data, so the crop must take the EXTRA_OUTPUT URI that the
		// camera was given.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
		// This goes before the crop result because that result starts the upload; commit writes
		// the preference at once.
		RegulatoryContext.getInstance().getSharedPreferences().edit().putString("SERVER_URL", server.url() + "/offline").commit();
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		waitFor("the failure message", () -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()));
		// The failed upload leaves the server's stored portrait empty.
		assertEquals("", server.store().byUserName("jianguan1").portrait);
	}

	@Test
	public void avatarRefusedByTheServerIsReported() {
		Fragment my = myTab("jianguan1");
		tap(my, R.id.user_icon);
		clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
		Activity main = my.getActivity();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		// the server no longer knows the session's token
		server.store().byUserName("jianguan1").token = "renewed";
		// With a token the server no longer knows, the upload is refused and gives the same
		// message as a lost connection.
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
		waitFor("the failure message", () -> "头像上传失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void scanningAUsersCardSendsAFriendRequest() throws Exception {
		Fragment my = myTab("jianguan1");
		tap(my, R.id.btn_add);
		Activity main = my.getActivity();
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanned text ends with ?jianguan3, and the inbox check below shows that this user
		// receives the request.
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "http://www.cloudapp.example/onesee/?jianguan3"));
		waitFor("the request to be sent", () -> "好友请求已发送".equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, Object>> inbox = server.store().take("jianguan3");
		assertEquals(1, inbox.size());
		// The sender id is this fixed value, not the requester; the requester shows up in the
		// content instead.
		assertEquals("yanzhengxiaoxi", inbox.get(0).get("senderUserId"));
		String content = String.valueOf(inbox.get(0).get("content"));
		assertTrue(content, content.contains("jianguan1") && content.contains("Request"));
	}

	@Test
	public void scanningAFriendSendsNothing() {
		Fragment my = myTab("jianguan1");
		FragmentActivity main = (FragmentActivity) my.getActivity();
		// the friend list (Communication tab → 好友) fills the local friends table
		main.findViewById(R.id.tab_twobg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Opening this sub-tab of the Communication tab loads the friend list; the looper idle
		// above makes the tab's fragment findable.
		main.getSupportFragmentManager().findFragmentByTag("tab_two").getView().findViewById(R.id.tab_two_layout).performClick();
		waitFor("the friend list", () -> DBUtils.checkIsMyFriend("jianguan1", "jianguan2"));
		main.findViewById(R.id.tab_fivebg).performClick();
		tap(my, R.id.btn_add);
		IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "http://www.cloudapp.example/onesee/?jianguan2"));
		// This is asserted without waiting, so the friend check must answer from the local table
		// while receiveResult runs.
		assertEquals("对方已经是您的好友", ShadowToast.getTextOfLatestToast());
		// No request is queued for someone who is already a friend.
		assertTrue(server.store().take("jianguan2").isEmpty());
	}

	@Test
	public void versionCheckOffersTheNewVersionAndDownloadsIt() throws Exception {
		Fragment my = myTab("jianguan1");
		tap(my, R.id.version_check);
		waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("发现新版本 1.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// String.valueOf turns a missing toast into the text null, so polling before any toast
		// fails the check instead of throwing.
		waitFor("the download", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("新版本已下载到"));
		File apk = new File(RegulatoryContext.getInstance().getFileSysDir("download"), "cloud_1.1.apk");
		// The saved APK must match the server's file byte for byte.
		assertArrayEquals(download(server.url() + "/files/app.apk"), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void versionCheckWhenUpToDateAndSharePanel() {
		Fragment my = myTab("jianguan1");
		// Lowering the served verCode to 1 makes the check report the app as current, as the toast
		// below expects.
		server.store().seed.getAsJsonObject("version").addProperty("verCode", 1);
		tap(my, R.id.version_check);
		waitFor("the answer", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		tap(my, R.id.join);
		ShadowAlertDialog share = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("分享到", share.getTitle().toString());
		// The share dialog offers four targets.
		assertEquals(4, share.getItems().length);
	}
}
