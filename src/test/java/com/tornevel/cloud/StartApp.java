package com.tornevel.cloud;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornevel.cloud.activity.TornevelLoginActivity;

import org.junit.Test;

/**
 * The README's start: runs the launcher in Robolectric against the server stand-in and prints each screen it reaches.
 * With -Dstart.user and -Dstart.password it logs in through the login screen.
 */
public class StartApp extends AppTestBase {

	@Test
	public void run() {
		System.out.println("server stand-in at " + server.url());
		Activity screen = AppTestBase.start();
		print(screen);
		// Without start.user, or when the first screen is not the login screen, only the first
		// screen is printed.
		String user = System.getProperty("start.user");
		if (user != null && screen instanceof TornevelLoginActivity) {
			// start.password defaults to the empty string.
			print(login((TornevelLoginActivity) screen, user, System.getProperty("start.password", "")));
		}
	}

	private static void print(Activity screen) {
		StringBuilder texts = new StringBuilder();
		collect(screen.getWindow().getDecorView(), texts);
		System.out.println("screen: " + screen.getClass().getName() + "\n  " + texts.toString().trim());
	}

	private static void collect(View view, StringBuilder texts) {
		// Invisible or gone views and all their children are skipped.
		if (view.getVisibility() != View.VISIBLE) return;
		// Only non-empty texts are printed, each in brackets.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append('[').append(((TextView) view).getText()).append("] ");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
