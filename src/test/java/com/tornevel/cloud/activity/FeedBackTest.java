/*
 * Tests the feedback screen opened from the My tab. Text and pictures are sent to the server's
 * account endpoint. Empty content is refused, and so is a batch of more than nine pictures. The
 * pictures are real PNG temp files, handed back as the picker's result.
 */
package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.fragment.MyFragmentTest;
import com.tornevel.cloud.photo.ChoosePictureActivity;
import com.tornevel.server.AccountEndpoints;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** S11: feedback with pictures (My tab → 意见反馈). */
public class FeedBackTest extends AppTestBase {

	static TornevelFeedBackActivity open() {
		MyFragmentTest.myTab("jianguan1").getView().findViewById(R.id.help).performClick();
		return next();
	}

	/** Taps the grid's add cell, picks 相册 and returns the pictures as the picker does. */
	static void addPictures(TornevelFeedBackActivity screen, int count) throws Exception {
		GridView grid = screen.findViewById(R.id.gridview);
		// Lets the grid lay out its cells before its last child, the add cell, is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		grid.getChildAt(grid.getChildCount() - 1).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The dialog's negative button is the album choice; idling lets the picker start before
		// its request is read.
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(ChoosePictureActivity.class.getName(), pick.intent.getComponent().getClassName());
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// Each picture is an 80 by 60 PNG written to a temp file, so the screen gets files it
			// can decode.
			File f = File.createTempFile("photo", ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			paths.add(f.getPath());
		}
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", paths));
	}

	@Test
	public void sendsTextAndPictures() throws Exception {
		TornevelFeedBackActivity screen = open();
		type(screen, R.id.et_content, "建议增加夜间模式");
		addPictures(screen, 2);
		GridView grid = screen.findViewById(R.id.gridview);
		// Three adapter items: the two pictures and the add cell.
		waitFor("the pictures", () -> grid.getAdapter().getCount() == 3);
		screen.findViewById(R.id.send).performClick();
		// A successful send finishes the screen.
		waitFor("the feedback", screen::isFinishing);
		assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
		JsonObject got = server.endpoint(AccountEndpoints.class).feedbacks.get(0);
		assertEquals("jianguan1", got.get("userName").getAsString());
		assertEquals("建议增加夜间模式", got.get("content").getAsString());
		assertEquals(2, got.getAsJsonArray("images").size());
	}

	@Test
	public void emptyFeedbackAndTooManyPicturesAreRefused() throws Exception {
		TornevelFeedBackActivity screen = open();
		screen.findViewById(R.id.send).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// Ten pictures exceed the limit of nine: the whole batch is refused, and the grid keeps
		// only its add cell.
		addPictures(screen, 10);
		assertEquals("最多发表9张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((GridView) screen.findViewById(R.id.gridview)).getAdapter().getCount());
		assertFalse(screen.isFinishing());
		// Neither refusal reached the server.
		assertTrue(server.endpoint(AccountEndpoints.class).feedbacks.isEmpty());
	}
}
