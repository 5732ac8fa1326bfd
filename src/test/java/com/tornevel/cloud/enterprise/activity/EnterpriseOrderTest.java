/*
 * Covers enterprise orders: the buyer pages, searches, opens and confirms a purchase, and a new
 * sale reaches its buyer as a notification. The tests seed or change the server's order list
 * directly, then check screens, toasts and stored fields. The sale test logs in both companies in
 * turn on one device. Notification id 999 is where the app posts the order notice that these tests
 * read.
 */
package com.tornevel.cloud.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelLoginActivity;
import com.tornevel.server.EnterpriseEndpoints.Order;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** E1 orders and E2 a new sale pushed to the buyer. */
public class EnterpriseOrderTest extends EnterpriseTestBase {

	/** E1: the buyer pages through its purchases, finds one by its seller, opens and confirms it */
	@Test
	public void buyerPagesSearchesOpensAndConfirmsAnOrder() {
		// Twenty purchases from QY004 to QY001 with one later create time fill the buyer's first
		// page. The list's own order then shows only after the footer tap.
		List<Order> orders = enterprise().orders;
		for (int i = 0; i < 20; i++) {
			Order o = new Order();
			o.id = 2 + i;
			o.billtype = o.protype = 1;
			o.code = "QY004";
			o.name = "泉城食品有限公司";
			o.ocode = "QY001";
			o.oname = "济南康源大药房";
			o.createtime = "2016-04-01 10:00:00";
			o.detail = "[]";
			orders.add(o);
		}
		Activity list = tap(main("qiye1"), R.id.order_manager);
		// The list opens with zero rows, and a tap on buy_title brings the 20 purchases.
		assertEquals(0, rowCount(list, R.id.order_list));
		list.findViewById(R.id.buy_title).performClick();
		assertEquals(20, rowCount(list, R.id.order_list));
		assertTrue(row(list, R.id.order_list, 0).contains("泉城食品有限公司"));
		ListView lv = list.findViewById(R.id.order_list);
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
		// The footer tap adds the one remaining order, giving 21 rows. With nothing left, the
		// footer is removed.
		assertEquals(21, rowCount(list, R.id.order_list));
		assertEquals(0, lv.getFooterViewsCount());
		type(list, R.id.editText2, "仁和");
		list.findViewById(R.id.search_btn).performClick();
		assertEquals(1, rowCount(list, R.id.order_list));

		tapRow(list, R.id.order_list, 0);
		Activity order = next();
		TextView seller = order.findViewById(R.id.customer_name);
		waitFor("the order", () -> seller.getText().toString().equals("济南仁和医药有限公司"));
		assertTrue(row(order, R.id.data_list, 0).contains("阿莫西林胶囊"));
		View sure = order.findViewById(R.id.sure);
		sure.performClick();
		waitFor("the confirmation", () -> sure.getVisibility() == View.GONE);
		// Confirming sets rstate to "1" on the server's first order and hides the confirm button.
		assertEquals("1", orders.get(0).rstate);
	}

	/** confirming an order that was confirmed meanwhile shows the server's error and keeps the button */
	@Test
	public void confirmingAConfirmedOrderShowsTheError() {
		Activity list = tap(main("qiye1"), R.id.order_manager);
		list.findViewById(R.id.buy_title).performClick();
		rowCount(list, R.id.order_list);
		tapRow(list, R.id.order_list, 0);
		Activity order = next();
		View sure = order.findViewById(R.id.sure);
		waitFor("the order", () -> sure.getVisibility() == View.VISIBLE);
		// Marks the order confirmed on the server after the screen has shown it as open, so the
		// tap gets the server's error.
		enterprise().orders.get(0).rstate = "1";
		sure.performClick();
		waitForToast("订单已确认");
		assertEquals(View.VISIBLE, sure.getVisibility());
	}

	/** E2: a sale with an edited goods line is saved and pushed to the buyer, whose notification opens it */
	@Test
	public void saleIsSavedAndItsNotificationOpensItForTheBuyer() throws Exception {
		// The sale is checked for a missing customer and then for missing goods before anything is
		// saved.
		TornevelEnterpriseMainActivity main = main("qiye2");
		Activity sale = tap(main, R.id.sales);
		sale.findViewById(R.id.save).performClick();
		assertEquals("请选择客户", ShadowToast.getTextOfLatestToast());
		Activity customers = tap(sale, R.id.add_customer);
		assertEquals(1, rowCount(customers, R.id.order_list));
		tapRow(customers, R.id.order_list, 0);
		back(sale, customers);
		sale.findViewById(R.id.save).performClick();
		assertEquals("请添加商品", ShadowToast.getTextOfLatestToast());

		Activity line = tap(sale, R.id.add_goods);
		Activity catalogue = tap(line, R.id.goods_name);
		// The catalogue has 4 rows, and row 3 is the goods used in the saved line.
		assertEquals(4, rowCount(catalogue, R.id.order_list));
		tapRow(catalogue, R.id.order_list, 3);
		back(line, catalogue);
		type(line, R.id.count, "10");
		type(line, R.id.p1, "2.5");
		line.findViewById(R.id.btn_sure).performClick();
		back(sale, line);
		ListView goods = sale.findViewById(R.id.data_list);
		// Editing the line changes the count from 10 to 20 and keeps one line. At 2.5 each, the
		// stored total is 20 × 2.5 = 50.00.
		goods.getAdapter().getView(0, null, goods).findViewById(R.id.edit).performClick();
		line = next();
		type(line, R.id.count, "20");
		line.findViewById(R.id.btn_sure).performClick();
		back(sale, line);
		assertEquals(1, goods.getCount());
		sale.findViewById(R.id.save).performClick();
		waitFor("the order to be saved", sale::isFinishing);
		List<Order> orders = enterprise().orders;
		Order o = orders.get(orders.size() - 1);
		assertEquals("QY001", o.ocode);
		assertTrue(o.detail, o.detail.contains("\"name\":\"阿莫西林胶囊\"") && o.detail.contains("\"total\":\"50.00\""));

		Activity login = fromMy(main, R.id.cancellation);
		// Logs out from My and back in as the buyer, qiye1. The sale's notice then arrives as
		// notification 999.
		login((TornevelLoginActivity) login, "qiye1", "123456");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the order notification", () -> shadowOf(nm).getNotification(999) != null);
		Notification n = shadowOf(nm).getNotification(999);
		assertEquals("您有一个新的订单!", shadowOf(n).getContentTitle());
		n.contentIntent.send();
		Activity order = next();
		TextView seller = order.findViewById(R.id.customer_name);
		waitFor("the order", () -> seller.getText().toString().equals("济南仁和医药有限公司"));
		assertTrue(row(order, R.id.data_list, 0).contains("阿莫西林胶囊"));
		// For the buyer, the opened order still shows the confirm button.
		assertEquals(View.VISIBLE, order.findViewById(R.id.sure).getVisibility());
	}

	/** E2: a new-order notice that names another build's package still opens this app's order screen */
	@Test
	public void orderNoticeOpensThisAppsOrderScreen() throws Exception {
		main("qiye1");
		// The message content is a package, a slash, a class name and a query. The package here is
		// not this app's, but the notice must still open this app's screen with billtype=2 as an
		// int extra.
		api(server, "sendMsg", "token", server.store().byUserName("qiye2").token, "to1", "qiye1", "type", "8", "title", "您有一个新的订单!",
				"content", "com.tornevel.cloud.beta/" + TornevelEnterpriseAddOrderActivity2.class.getName() + "?billtype=2&id=1&state=1");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the order notification", () -> shadowOf(nm).getNotification(999) != null);
		// Reads the intent saved in the notification's PendingIntent without sending it.
		Intent opens = shadowOf(shadowOf(nm).getNotification(999).contentIntent).getSavedIntent();
		assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), TornevelEnterpriseAddOrderActivity2.class), opens.getComponent());
		assertEquals(2, opens.getIntExtra("billtype", 0));
	}

	/** the goods line needs goods from the catalogue, a count and numbers */
	@Test
	public void goodsLineNeedsGoodsACountAndNumbers() {
		// Checks run in order on each tap: goods name, then count, then number format. "1.2.3" as
		// a price gives the format message, and the line screen stays open.
		Activity line = tap(tap(main("qiye1"), R.id.sales), R.id.add_goods);
		line.findViewById(R.id.btn_sure).performClick();
		assertEquals("商品名称不能为空", ShadowToast.getTextOfLatestToast());
		Activity catalogue = tap(line, R.id.goods_name);
		loaded();
		type(catalogue, R.id.editText2, "板蓝根");
		catalogue.findViewById(R.id.search_btn).performClick();
		waitFor("the search result", () -> rowCount(catalogue, R.id.order_list) == 1);
		tapRow(catalogue, R.id.order_list, 0);
		back(line, catalogue);
		assertEquals("板蓝根颗粒", ((TextView) line.findViewById(R.id.goods_name)).getText().toString());
		line.findViewById(R.id.btn_sure).performClick();
		assertEquals("数量不能为空", ShadowToast.getTextOfLatestToast());
		type(line, R.id.count, "1");
		type(line, R.id.p1, "1.2.3");
		line.findViewById(R.id.btn_sure).performClick();
		assertEquals("数量或单价格式不正确", ShadowToast.getTextOfLatestToast());
		assertFalse(line.isFinishing());
	}
}
