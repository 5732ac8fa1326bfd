package com.tornevel.cloud.enterprise.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.server.EnterpriseEndpoints;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The enterprise jobs (E1–E5): each starts from the launcher and logs in as an enterprise user. */
abstract class EnterpriseTestBase extends AppTestBase {

	/**
	 * Typed handle on the test server's enterprise endpoints.
	 */
	EnterpriseEndpoints enterprise() {
		return server.endpoint(EnterpriseEndpoints.class);
	}

	/** logs in from the launcher; the enterprise main opens on the work tab */
	static TornevelEnterpriseMainActivity main(String user) {
		// The cast throws ClassCastException if the user's login lands on any other main screen,
		// so a non-enterprise user fails here.
		return (TornevelEnterpriseMainActivity) login(user);
	}

	/** taps the My tab and then the view there */
	static <T extends Activity> T fromMy(Activity main, int id) {
		main.findViewById(R.id.tab_fivebg).performClick();
		// Runs the queued tab switch so the My tab's views are laid out before the visibility
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		// Fails here, rather than clicking a view the user could not see.
		assertTrue(main.findViewById(id).isShown());
		return tap(main, id);
	}

	/** taps the view and brings up the screen it starts */
	static <T extends Activity> T tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return next();
	}

	/** hands the finished screen's result to the screen that started it */
	static void back(Activity caller, Activity done) {
		assertTrue(done.isFinishing());
		// done must already be finishing, so its result code and data are final when they reach
		// caller's onActivityResult.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** waits until the screen's loading dialog has closed */
	static void loaded() {
		// No dialog ever shown counts as loaded, as does one that was shown and closed.
		waitFor("the loading dialog to close", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** the number of rows of a pull list (without its header and footer), once the load is over */
	static int rowCount(Activity screen, int listId) {
		loaded();
		return rows(screen, listId).size();
	}

	/** the texts shown by row i (from 0) of the list */
	static String row(Activity screen, int listId, int i) {
		ListView list = screen.findViewById(listId);
		// Adapter positions count the header views, so with one header, row 0 is adapter position
		// 1.
		return texts(list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list));
	}

	/** taps row i (from 0) */
	static void tapRow(Activity screen, int listId, int i) {
		ListView list = screen.findViewById(listId);
		int p = i + list.getHeaderViewsCount();
		// The adapter position is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
	}

	/** taps the load-more footer of the pull list order_list, then searches for keyword and taps the list near its bottom, all before the server answers */
	void searchWhileMoreLoads(Activity screen, String keyword) {
		ListView list = screen.findViewById(R.id.order_list);
		synchronized (server.store()) { // the server answers once the block ends
			// The last adapter position is the load-more footer; its request stays pending while
			// the store is held.
			list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
			type(screen, R.id.editText2, keyword);
			screen.findViewById(R.id.search_btn).performClick();
			// Handles the search click before the touch, so both requests are pending when the
			// list is touched.
			shadowOf(Looper.getMainLooper()).idle();
			long t = SystemClock.uptimeMillis();
			// Down and up share the down time t and lie 50 ms apart at one point 10 px above the
			// list's bottom, so they make one tap.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, list.getHeight() - 10, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, list.getHeight() - 10, 0));
		}
	}

	static String texts(View v) {
		// Hidden or gone views add nothing, and neither do their children.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Each text is followed by a space, so two labels give "A B ".
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	static void waitForToast(String text) {
		// String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
		// throwing.
		waitFor("toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}
}
