/*
 * Tests the phone-contacts list of the Communication tab against Contacts, a fake provider that
 * Robolectric registers under the contacts authority. One test checks the sort order, that the
 * cursor gets closed, the call and SMS intents and the empty-number toast. The other holds a query
 * at the gate latch, switches to another sub-tab, releases the query and checks that no crash was
 * logged. The provider's static fields let the tests watch and steer its queries.
 */
package com.tornevel.cloud.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** C8 the device's phone contacts (Communication → 手机) with call and SMS. */
public class PhoneListTest extends AppTestBase {

	/** The device's contacts (name, number, sort key), ordered by the sort key when asked. */
	public static class Contacts extends ContentProvider {
		/**
		 * The columns are name, number and sort key. Sorted by key, the first row comes last, and
		 * it alone has no number.
		 */
		static final String[][] PEOPLE = {{"赵六", "", "zhao liu"}, {"陈大夫", "13900001111", "chen da fu"}, {"刘所长", "13900002222", "liu suo zhang"}};
		/** The last cursor handed out and the thread that asked; a query waits while gate is closed. */
		static volatile Cursor last;
		static volatile Thread asker;
		/**
		 * A latch with a count of zero lets await return at once; a test swaps in a count-one
		 * latch to hold queries.
		 */
		static volatile CountDownLatch gate = new CountDownLatch(0);

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String id = uri.getLastPathSegment();
			// An all-digit last segment picks one row by index, so .../1 gives the second row and
			// an index above 2 throws. Otherwise a copy of the outer array is used, so sorting
			// leaves PEOPLE's order alone. Only the exact order string sort_key sorts.
			String[][] rows = id.matches("\\d+") ? new String[][]{PEOPLE[Integer.parseInt(id)]} : PEOPLE.clone();
			if ("sort_key".equals(sortOrder)) Arrays.sort(rows, (a, b) -> a[2].compareTo(b[2]));
			MatrixCursor c = new MatrixCursor(projection);
			// Rows are padded with nulls or cut to the projection's length and filled by position,
			// whatever the column names are.
			for (String[] r : rows) c.addRow(Arrays.copyOf(r, projection.length));
			// Recorded before waiting, so the test can see that a query has arrived while the gate
			// still holds it.
			asker = Thread.currentThread();
			try {
				gate.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return last = c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Joins the real names with single spaces; an empty list gives an empty string.
	 */
	private static String names(List<User> users) {
		StringBuilder s = new StringBuilder();
		for (User u : users) s.append(u.getUserRealName()).append(' ');
		return s.toString().trim();
	}

	@Test
	public void contactsAreListedByTheirSortKeyWithCallAndSms() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_four_layout);
		waitFor("the contacts", () -> names(rows(main, R.id.phone_list)).equals("陈大夫 刘所长 赵六"));
		// The app must close the cursor after reading it.
		assertTrue(Contacts.last.isClosed());
		assertEquals("陈大夫", ((TextView) FriendListTest.row(main, R.id.phone_list, 0).findViewById(R.id.username)).getText().toString());
		FriendListTest.row(main, R.id.phone_list, 1).findViewById(R.id.take_phone).performClick();
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900002222", call.getDataString());
		FriendListTest.row(main, R.id.phone_list, 0).findViewById(R.id.send_message).performClick();
		assertEquals("smsto:13900001111", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		FriendListTest.row(main, R.id.phone_list, 2).findViewById(R.id.send_message).performClick();
		// Messaging the row without a number gives this toast.
		assertEquals("电话号码为空!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingWhileTheContactsLoadCrashesNothing() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Contacts.gate = new CountDownLatch(1);
		Activity main = FriendListTest.communication("jianguan1", R.id.tab_four_layout);
		waitFor("the query", () -> Contacts.asker != null);
		main.findViewById(R.id.tab_three_layout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Contacts.gate.countDown();
		// Waiting for the query thread lets its late result reach the app before the log is
		// checked; the test counts any entry under this tag as a crash.
		Contacts.asker.join(5000);
		assertTrue(ShadowLog.getLogsForTag("DefaultExceptionHandler").isEmpty());
	}
}
