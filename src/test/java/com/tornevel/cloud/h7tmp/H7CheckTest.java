package com.tornevel.cloud.h7tmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.*;
import com.tornevel.cloud.enterprise.activity.*;
import com.tornevel.cloud.enterprise.fragment.EnterpriseTabsFragment;
import com.tornevel.cloud.fragment.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class H7CheckTest extends AppTestBase {
	static Activity login(TornevelLoginActivity screen, String user, String password) {
		((EditText) screen.findViewById(R.id.user_name)).setText(user);
		((EditText) screen.findViewById(R.id.password)).setText(password);
		screen.findViewById(R.id.btn_login).performClick();
		return next();
	}

	@Test
	public void regulator() throws Exception {
		TornevelLoginActivity l = (TornevelLoginActivity) start();
		((EditText) l.findViewById(R.id.user_name)).setText("jianguan1");
		((EditText) l.findViewById(R.id.password)).setText("bad");
		l.findViewById(R.id.btn_login).performClick();
		waitFor("toast", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		System.out.println("H7 bad login toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		TornevelMainActivity m = (TornevelMainActivity) login(l, "jianguan1", "123456");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TabsFragment tabs = (TabsFragment) m.getSupportFragmentManager().findFragmentById(R.id.footer_tab);
		assertNotNull(tabs);
		m.findViewById(R.id.tab_onebg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(m.getSupportFragmentManager().findFragmentByTag("tab_one") instanceof EatMedicineFragment);
		m.findViewById(R.id.more_news).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(m.getSupportFragmentManager().findFragmentByTag("tab_one").isHidden());
		m.sendBroadcast(new Intent("action_receive_rong_message_1"));
		m.sendBroadcast(new Intent(EatMedicineFragment.ACTION_DMEO_RECEIVE_MESSAGE));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, m.countMsg);
		m.findViewById(R.id.tab_fivebg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.GONE, m.findViewById(R.id.enterprise_layout).getVisibility());
		// create group
		TornevelCreateGroupActivity cg = Robolectric.buildActivity(TornevelCreateGroupActivity.class).setup().get();
		((EditText) cg.findViewById(R.id.group_name)).setText("新群");
		cg.findViewById(R.id.btn_commit).performClick();
		waitFor("created", cg::isFinishing);
		assertEquals(222, shadowOf(cg).getResultCode());
		// zhidao
		TornevelZhiDaoActivity z = Robolectric.buildActivity(TornevelZhiDaoActivity.class).setup().get();
		ListView lv = (ListView) z.findViewById(R.id.zhidao_list);
		waitFor("zhidao", () -> lv.getAdapter().getCount() > 0);
		System.out.println("H7 zhidao count " + lv.getAdapter().getCount());
		assertEquals(8, lv.getAdapter().getCount());
		// capture
		CaptureActivity c = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		int w = 640, h = 480;
		BitMatrix bm = new QRCodeWriter().encode("http://x?jianguan2", BarcodeFormat.QR_CODE, 300, 300);
		byte[] d = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(d, (byte) 255);
		for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) if (bm.get(x, y)) d[(y + 90) * w + x + 170] = 0;
		Camera cam = org.robolectric.shadows.ShadowCamera.class.cast(null) == null ? null : null;
		java.lang.reflect.Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		shadowOf((Camera) f.get(c)).invokePreviewCallback(d);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals("http://x?jianguan2", shadowOf(c).getResultIntent().getStringExtra("RESULT"));
		// choose picture (no images)
		com.tornevel.cloud.photo.ChoosePictureActivity cp = Robolectric.buildActivity(com.tornevel.cloud.photo.ChoosePictureActivity.class).setup().get();
		cp.findViewById(R.id.sure).performClick();
		assertEquals(0, shadowOf(cp).getResultIntent().getStringArrayListExtra("data").size());
	}

	@Test
	public void enterprise() {
		TornevelEnterpriseMainActivity m = (TornevelEnterpriseMainActivity) login((TornevelLoginActivity) start(), "qiye1", "123456");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.enterprise_footer_tab) instanceof EnterpriseTabsFragment);
		m.findViewById(R.id.tab_onebg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		m.findViewById(R.id.more_news).performClick();
		m.findViewById(R.id.tab_fivebg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, m.findViewById(R.id.enterprise_layout).getVisibility());
		m.findViewById(R.id.enterprise_info).performClick();
		assertEquals(TornevelEnterpriseInfoActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		m.findViewById(R.id.goods_manager).performClick();
		assertEquals(2, shadowOf(m).getNextStartedActivity().getIntExtra("sourceType", 0));
		m.findViewById(R.id.tab_twobg).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// saved logins after logout
		TornevelLoginActivity l = Robolectric.buildActivity(TornevelLoginActivity.class).setup().get();
		ListView lv = (ListView) l.findViewById(R.id.login_user_list);
		assertEquals(1, lv.getAdapter().getCount());
		shadowOf(lv).performItemClick(0);
		assertEquals("123456", ((EditText) l.findViewById(R.id.password)).getText().toString());
		l.findViewById(R.id.register).performClick();
		assertEquals(TornevelRegisterActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
	}
}
