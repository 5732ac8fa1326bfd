package com.tornevel.cloud;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.tencent.android.tpush.XGPushManager;
import com.tornevel.cloud.activity.TornevelBaseActivity;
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

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric against the server stand-in on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("SERVER_URL", server.url()).commit();
	}

	/** Ends the server and, as the end of the app's process would, the app's (its crash handler too), the chat and the push SDKs' process-wide state. */
	@After
	public void stopServer() throws Exception {
		server.stop();
		RongIMClient.disconnectCurrent();
		Field observers = RongIMClient.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((Set<?>) observers.get(null)).clear();
		Field event = RongCloudEvent.class.getDeclaredField("mRongCloudInstance");
		event.setAccessible(true);
		event.set(null, null);
		TornevelBaseActivity.RongIMState = false;
		XGPushManager.unregisterPush(null);
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		if (handler instanceof DefaultExceptionHandler) {
			Field previous = DefaultExceptionHandler.class.getDeclaredField("previous");
			previous.setAccessible(true);
			Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) previous.get(handler));
		}
	}

	/** Runs the main looper until the condition holds (the app's server calls answer on worker threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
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
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				for (IntentForResult r : results) {
					if (r.intent == i) {
						results.remove(r);
						return i;
					}
				}
			}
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
}
