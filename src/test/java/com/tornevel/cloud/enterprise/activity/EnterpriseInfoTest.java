/*
 * Tests the company profile as qiye1. It is loaded from My, a certificate is replaced from the
 * gallery, a map position is chosen and the name is changed. The profile helper returns the screen
 * only once the name field shows the stored name. The first test sets a last known location first,
 * so the map starts at a known point. The saved coordinates are then compared with that point
 * after a tap to the right of the centre.
 */
package com.tornevel.cloud.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;
import com.tornevel.cloud.R;
import com.tornevel.server.EnterpriseEndpoints.Enterprise;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** E5 the company profile: view, edit, place on the map, replace a certificate. */
public class EnterpriseInfoTest extends EnterpriseTestBase {

	static Activity profile() {
		Activity info = fromMy(main("qiye1"), R.id.enterprise_info);
		EditText name = info.findViewById(R.id.enterprise_name);
		waitFor("the profile", () -> "济南康源大药房".equals(name.getText().toString()));
		return info;
	}

	@Test
	public void managerReplacesACertificatePlacesAndRenamesTheCompany() throws Exception {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(117.0465);
		fix.setLatitude(36.6653);
		// The map picker starts from this last known fix, 117.0465 and 36.6653. Those values are
		// the baseline for the coordinate checks at the end.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		Activity info = profile();
		Enterprise e = enterprise().enterprises.get(0);
		LinearLayout certs = info.findViewById(R.id.cert_layout);
		assertEquals(2, certs.getChildCount());
		assertTrue(texts(certs).contains("营业执照"));

		File photo = File.createTempFile("cert", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		certs.getChildAt(0).findViewById(R.id.path).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's negative button starts a gallery pick, checked by its ACTION_PICK action,
		// and the photo comes back as a file Uri.
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitForToast("证书上传成功");
		// After the upload toast, the server's first certificate has a path.
		assertFalse(e.cers.get(0).path.isEmpty());

		Activity map = tap(info, R.id.location);
		MapView mapView = map.findViewById(R.id.bmapView);
		// Under test the view may not be laid out and may have zero size, so the screen size
		// stands in for its size.
		float w = mapView.getWidth() > 0 ? mapView.getWidth() : map.getResources().getDisplayMetrics().widthPixels;
		float h = mapView.getHeight() > 0 ? mapView.getHeight() : map.getResources().getDisplayMetrics().heightPixels;
		// Lifts a touch 100 px to the right of centre on the same row. The chosen point should
		// then lie east of the fix with the same latitude, which the last two assertions check.
		mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 2 + 100, h / 2, 0));
		map.findViewById(R.id.button).performClick();
		back(info, map);
		type(info, R.id.enterprise_name, "济南康源大药房(历下店)");
		info.findViewById(R.id.commit_info).performClick();
		waitFor("the profile to be saved", info::isFinishing);
		assertEquals("济南康源大药房(历下店)", e.compName);
		assertTrue(e.longitude, Double.parseDouble(e.longitude) > 117.0465);
		assertEquals(36.6653, Double.parseDouble(e.latitude), 1e-6);
	}

	/** the server refuses an empty name: the screen says so and stays */
	@Test
	public void emptyNameIsRefused() {
		Activity info = profile();
		type(info, R.id.enterprise_name, "");
		info.findViewById(R.id.commit_info).performClick();
		waitForToast("参数错误");
		assertFalse(info.isFinishing());
		assertEquals(View.VISIBLE, info.findViewById(R.id.commit_info).getVisibility());
	}
}
