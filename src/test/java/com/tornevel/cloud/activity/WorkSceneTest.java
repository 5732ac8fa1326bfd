package com.tornevel.cloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.model.WorkScene;
import com.tornevel.cloud.ui.DateSelection;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/** R1: a regulator's work scenes (Work tab → 现场巡查). */
public class WorkSceneTest extends AppTestBase {

	@Before
	public void placeDevice() {
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(36.6702);
		fix.setLongitude(117.0521);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Logs jianguan1 in from the start and opens the Work tab. */
	static Activity workTab() {
		Activity main = StartLoginTest.login((TornevelLoginActivity) start(), "jianguan1", "123456");
		main.findViewById(R.id.tab_threebg).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	static TornevelWorkSceneListActivity sceneList() {
		workTab().findViewById(R.id.work_scene).performClick();
		return next();
	}

	/** The rows the list's adapter holds (without header and footer). */
	@SuppressWarnings("unchecked")
	static <T> java.util.List<T> rows(Activity screen, int listId) {
		ListAdapter a = ((AdapterView<ListAdapter>) screen.findViewById(listId)).getAdapter();
		ListAdapter inner = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
		java.util.List<T> l = new ArrayList<>();
		for (int i = 0; i < inner.getCount(); i++) l.add((T) inner.getItem(i));
		return l;
	}

	/** Brings up the activity that screen started for a result, as started for that result. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T forResult(Activity screen, IntentForResult[] request) {
		request[0] = shadowOf(screen).getNextStartedActivityForResult();
		try {
			Class<T> type = (Class<T>) Class.forName(request[0].intent.getComponent().getClassName());
			T started = Robolectric.buildActivity(type, request[0].intent).setup().get();
			shadowOf(started).setCallingActivity(screen.getComponentName());
			return started;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Calls the server stand-in directly (to see its state). */
	String api(String name, String... kv) throws java.io.IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/api/" + name).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** A real PNG file, as the picker returns. */
	static File picture() throws java.io.IOException {
		File png = File.createTempFile("shelf", ".png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
		return png;
	}

	@Test
	public void listAddWithPictureEnterpriseAndPlaceThenMap() throws Exception {
		TornevelWorkSceneListActivity list = sceneList();
		waitFor("jianguan1's scenes", () -> rows(list, R.id.friends_cricle).size() == 2);
		assertEquals("抽查散装食品标签，责令整改两处。", ((WorkScene) rows(list, R.id.friends_cricle).get(0)).getContent());

		list.findViewById(R.id.add_or_edit).performClick();
		IntentForResult[] add = new IntentForResult[1];
		TornevelAddWorkSceneActivity form = forResult(list, add);
		form.findViewById(R.id.compNameET).performClick();
		IntentForResult[] pick = new IntentForResult[1];
		TornevelEnterpriseInformationManagerActivity picker = forResult(form, pick);
		waitFor("the enterprises in jianguan1's area", () -> rows(picker, R.id.enterprise_information_list).size() == 2);
		AdapterView<?> enterprises = picker.findViewById(R.id.enterprise_information_list);
		enterprises.performItemClick(null, 2, 2);
		assertTrue(picker.isFinishing());
		shadowOf(form).receiveResult(pick[0].intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("历下惠民超市", ((TextView) form.findViewById(R.id.compNameET)).getText().toString());

		GridView grid = form.findViewById(R.id.gridview);
		grid.getAdapter().getView(0, null, grid).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult choose = shadowOf(form).getNextStartedActivityForResult();
		File png = picture();
		shadowOf(form).receiveResult(choose.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("data", new ArrayList<>(Collections.singletonList(png.getPath()))));
		waitFor("the picture in the grid", () -> grid.getAdapter().getCount() == 2);
		waitFor("a location fix", () -> ((RegulatoryApplication) form.getApplication()).latitude != 0);
		((EditText) form.findViewById(R.id.et_content)).setText("冷柜温度超标，当场整改。");
		form.findViewById(R.id.send).performClick();
		waitFor("the scene to be saved", form::isFinishing);
		assertEquals(222, shadowOf(form).getResultCode());

		shadowOf(list).receiveResult(add[0].intent, 222, null);
		waitFor("the new scene on top", () -> rows(list, R.id.friends_cricle).size() == 3);
		WorkScene added = (WorkScene) rows(list, R.id.friends_cricle).get(0);
		assertEquals("冷柜温度超标，当场整改。", added.getContent());
		assertEquals("QY003", added.getCompNo());
		assertTrue(added.getPicturePath().endsWith(".jpg"));
		String saved = api("getWorkSceneList2", "token", server.store().byUserName("jianguan1").token, "id", "0", "pageSize", "1", "type", "1", "userName", "jianguan1");
		assertTrue(saved, saved.contains("\"latitude\":\"36.6702\",\"longitude\":\"117.0521\""));

		list.findViewById(R.id.map_view).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TornevelWebDetailActivity.class.getName(), map.getComponent().getClassName());
		assertTrue(map.getStringExtra("url").endsWith("url=WorkScene.html"));
	}
}
