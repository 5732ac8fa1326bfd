package com.tornevel.cloud.h8tmp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.EditText;

import com.tornevel.cloud.AppTestBase;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.*;
import com.tornevel.cloud.adapter.FriendsCircleAdapter;
import com.tornevel.cloud.model.BigImageView;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.BigViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class H8CheckTest extends AppTestBase {
	static String feedZan(XListView lv) {
		return String.valueOf(((com.tornevel.cloud.model.FriendsCircle) lv.getAdapter().getItem(1)).getZanUserNames());
	}

	@Test
	public void circle() throws Exception {
		TornevelLoginActivity l = (TornevelLoginActivity) start();
		((EditText) l.findViewById(R.id.user_name)).setText("jianguan2");
		((EditText) l.findViewById(R.id.password)).setText("123456");
		l.findViewById(R.id.btn_login).performClick();
		next();
		ContentValues cv = new ContentValues();
		cv.put("type", "5"); cv.put("userName", "jianguan1"); cv.put("userRealName", "张建国"); cv.put("time", "2016-01-01 10:00:00");
		cv.put("comment", "好"); cv.put("portrait", ""); cv.put("id", "x"); cv.put("state", 0); cv.put("who", "jianguan2");
		RegulatoryContext.dbHelper.getWritableDatabase().insert("tbl_rong_im_1", null, cv);
		TornevelFriendsCircleActivity feed = Robolectric.buildActivity(TornevelFriendsCircleActivity.class).setup().get();
		XListView lv = (XListView) feed.findViewById(R.id.friends_cricle);
		waitFor("posts", () -> lv.getAdapter().getCount() > 1);
		System.out.println("H8 feed rows " + lv.getAdapter().getCount());
		String tok = server.store().byUserName("jianguan1").token;
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.url() + "/api/addComment").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("token=" + tok + "&postId=1&comment=abc&userRealName=x&portrait=").getBytes());
		System.out.println("H8 comment " + new String(c.getInputStream().readAllBytes()));
		waitFor("news", () -> com.tornevel.cloud.utils.DBUtils.countRongIMMessage_1("jianguan2", RegulatoryContext.dbHelper) == 2);
		android.view.View row = lv.getAdapter().getView(1, null, lv);
		row.findViewById(R.id.thumb_up_btn).performClick();
		waitFor("zan", () -> server.store() != null && feedZan(lv).contains("jianguan2"));
		System.out.println("H8 zan " + feedZan(lv));
		feed.findViewById(R.id.tips_layout).performClick();
		TornevelCircleChangeMessageActivity msgs = next();
		ListView ml = (ListView) msgs.findViewById(R.id.message_list);
		waitFor("msgs", () -> ml.getAdapter() != null && ml.getAdapter().getCount() == 2);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TornevelBigViewListActivity.class);
		i.putExtra("index", 1);
		i.putExtra("smallPics", new String[] {"upload/a_s_images.png", "upload/b_s_images.png"});
		i.putExtra("bigPics", new String[] {"upload/a_b_images.png", "upload/b_b_images.png"});
		TornevelBigViewListActivity v = Robolectric.buildActivity(TornevelBigViewListActivity.class, i).setup().get();
		BigViewPager p = (BigViewPager) v.findViewById(R.id.big_view_pager);
		assertEquals(1, p.getCurrentItem());
		assertEquals("2/2", ((TextView) v.findViewById(R.id.page_num)).getText().toString());
		System.out.println("H8 pager children " + p.getChildCount() + " " + ((BigImageView) p.getChildAt(0)).bigHttpPath);
		BigImageView b = (BigImageView) p.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < 2; k++) {
			b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
			b.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, 50, 0));
			t += 100;
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		System.out.println("H8 scale " + b.getScale());
	}
}
