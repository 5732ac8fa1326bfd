package com.tornevel.cloud;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tencent.android.tpush.XGPushManager;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.activity.TornevelLoginActivity;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.server.StubServer;

import io.rong.imlib.RongIMClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Runs the app in Robolectric against the server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port.
		server = StubServer.start(0);
		// Points the app at this test's server through the SERVER_URL preference.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVER_URL", server.url()).commit();
	}

	/** Ends the server and, as the end of the app's process would, the app's (its crash handler too), the chat and the push SDKs' process-wide state. */
	@After
	public void stopServer() throws Exception {
		server.stop();
		RongIMClient.disconnectCurrent();
		// The observer set is static, so it would otherwise carry over to the next test in the
		// same JVM.
		Field observers = RongIMClient.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((Set<?>) observers.get(null)).clear();
		Field event = RongCloudEvent.class.getDeclaredField("mRongCloudInstance");
		event.setAccessible(true);
		// Nulling the static instance makes the next test build a fresh one.
		event.set(null, null);
		TornevelBaseActivity.RongIMState = false;
		XGPushManager.unregisterPush(null);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Restores the handler the app's handler chained to, so handlers do not pile up across
		// tests.
		if (handler instanceof DefaultExceptionHandler) {
			Field previous = DefaultExceptionHandler.class.getDeclaredField("previous");
			previous.setAccessible(true);
			Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(handler));
		}
	}

	/** Runs the main looper until the condition holds (the app's server calls answer on worker threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 15 seconds. The main looper is idled before each check, so callbacks
		// posted from workers run.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				// A short sleep lets worker threads progress between polls.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits for the next activity the app starts and brings it up as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next() {
		Intent[] started = new Intent[1];
		waitFor("an activity to start", () -> (started[0] = nextStarted()) != null);
		try {
			Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
			// setup() brings the activity through create, start and resume to visible.
			return Robolectric.buildActivity(type, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Robolectric logs each start, as the same intent, in two lists (all starts; starts for a result): pops the newest start
	 * that is in both, dropping those a test already took with getNextStartedActivityForResult (else they would come back here). */
	@SuppressWarnings("unchecked")
	private static Intent nextStarted() {
		try {
			Field f = ShadowInstrumentation.class.getDeclaredField("startedActivitiesForResults");
			f.setAccessible(true);
			List<IntentForResult> results = (List<IntentForResult>) f.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()));
			// Starts not found in the results list were already taken by a test and are dropped
			// here.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				for (IntentForResult r : results) {
					// This compares identity: the same Intent object is logged in both lists.
					if (r.intent == i) {
						results.remove(r);
						return i;
					}
				}
			}
			// Null means nothing new has started yet, so waitFor keeps polling.
			return null;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app from its launcher activity and returns the first screen it moves on to. */
	public static <T extends Activity> T start() {
		Robolectric.buildActivity(com.tornevel.cloud.activity.TornevelAppStartActivity.class).setup();
		T screen = next();
		assertNotNull(screen);
		return screen;
	}

	/** Brings up the activity that screen started for a result, as started for that result (request kept in request[0]). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T forResult(Activity screen, IntentForResult[] request) {
		// Taking it from the results list makes nextStarted drop this start later.
		request[0] = shadowOf(screen).getNextStartedActivityForResult();
		try {
			Class<T> type = (Class<T>) Class.forName(request[0].intent.getComponent().getClassName());
			T started = Robolectric.buildActivity(type, request[0].intent).setup().get();
			// The started screen then sees screen through getCallingActivity, as a real start for
			// a result would.
			shadowOf(started).setCallingActivity(screen.getComponentName());
			return started;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Types user and password into the login screen and taps its login button. */
	public static void enter(TornevelLoginActivity screen, String user, String password) {
		type(screen, R.id.user_name, user);
		type(screen, R.id.password, password);
		screen.findViewById(R.id.btn_login).performClick();
	}

	/** Logs in on the login screen and returns the screen the app moves on to. */
	public static Activity login(TornevelLoginActivity screen, String user, String password) {
		enter(screen, user, password);
		return next();
	}

	/** Logs user in (password 123456) from the start; returns the screen the app moves on to. */
	public static Activity login(String user) {
		return login((TornevelLoginActivity) start(), user, "123456");
	}

	/** The rows the list's adapter holds (without header and footer). */
	@SuppressWarnings("unchecked")
	public static <T> List<T> rows(Activity screen, int listId) {
		ListAdapter a = ((AdapterView<ListAdapter>) screen.findViewById(listId)).getAdapter();
		// Unwrapped so that indices count data rows only, not header or footer views.
		if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<T> l = new ArrayList<>();
		// A list without an adapter gives an empty result.
		for (int i = 0; a != null && i < a.getCount(); i++) l.add((T) a.getItem(i));
		return l;
	}

	/** Drags down on a pull-to-refresh list. */
	public static void pull(View list) {
		long t = SystemClock.uptimeMillis();
		// Drags from y 10 to 600 in two moves before release, so the list sees a drag rather than
		// a tap.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	public static RegulatoryApi api() {
		// This is a separate RegulatoryApi, not the instance the app itself uses.
		return new RegulatoryApi(RuntimeEnvironment.getApplication(), 5000);
	}

	/** Calls the server (as another user) through the app's own RegulatoryApi and waits for the reply. */
	public static String call(Consumer<RequestCallBack<Object>> request) {
		String[] reply = new String[1];
		request.accept(new RequestCallBack<Object>() {
			public void onSuccess(ResponseInfo<Object> info) {
				reply[0] = info.result.toString();
			}

			public void onFailure(HttpException e, String msg) {
				// A failure with a null message leaves reply[0] null, so waitFor runs until its
				// timeout.
				reply[0] = msg;
			}
		});
		waitFor("the server's reply", () -> reply[0] != null);
		return reply[0];
	}

	/** Calls the server stand-in directly (to see its state). */
	public static String api(StubServer server, String name, String... kv) throws IOException {
		StringBuilder form = new StringBuilder();
		// kv alternates name and value, and an odd length throws. Only values are URL-encoded.
		for (int i = 0; i < kv.length; i += 2) form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/api/" + name).openConnection();
		// setDoOutput makes this a POST with the form as its body.
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes("UTF-8"));
		// A non-2xx status makes getInputStream throw an IOException.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
