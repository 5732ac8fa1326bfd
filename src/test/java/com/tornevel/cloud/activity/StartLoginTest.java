package com.tornevel.cloud.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseMainActivity;

import org.junit.Test;

public class StartLoginTest extends AppTestBase {

	public static Activity login(TornevelLoginActivity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.user_name)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
		return next();
	}

	@Test
	public void regulatorLogsInFromTheStartAndReachesTheMainTabs() {
		Activity first = start();
		assertTrue(first instanceof TornevelLoginActivity);
		assertTrue(login((TornevelLoginActivity) first, "jianguan1", "123456") instanceof TornevelMainActivity);
	}

	@Test
	public void enterpriseUserReachesTheEnterpriseMain() {
		assertTrue(login((TornevelLoginActivity) start(), "qiye1", "123456") instanceof TornevelEnterpriseMainActivity);
	}
}
