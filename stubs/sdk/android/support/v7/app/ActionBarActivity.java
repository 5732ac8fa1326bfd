// Stand-in for support-v7 appcompat's ActionBarActivity: a support-v4 FragmentActivity whose support action bar is the framework one.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
