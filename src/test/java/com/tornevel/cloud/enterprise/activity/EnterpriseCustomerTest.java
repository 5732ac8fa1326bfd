/*
 * Covers enterprise customers as the qiye1 company. They are added from the My screen, then picked
 * with a search on the sales screen's customer picker. The fill helper types every form field, so
 * each test changes only the field it is about. The checks read the test server's customer list
 * directly, comparing the last entry or the count before and after.
 */
package com.tornevel.cloud.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.server.EnterpriseEndpoints.Customer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** E3 customers: added from My, picked (with search) for a sale. */
public class EnterpriseCustomerTest extends EnterpriseTestBase {

	/**
	 * The customer code goes in last. The tests use it for a new code (QY004) and for one the
	 * server already has (QY003).
	 */
	static void fill(Activity add, String name, String tel, String code) {
		type(add, R.id.customername, name);
		type(add, R.id.manager, "周泉");
		type(add, R.id.tel, tel);
		type(add, R.id.address, "济南市历下区燕山路8号");
		type(add, R.id.customerCode, code);
	}

	@Test
	public void addedCustomerIsFoundInTheSalesPicker() {
		TornevelEnterpriseMainActivity main = main("qiye1");
		Activity add = fromMy(main, R.id.add_customer);
		fill(add, "泉城食品有限公司", "0531-8000004", "QY004");
		add.findViewById(R.id.save).performClick();
		waitFor("the customer to be saved", add::isFinishing);
		List<Customer> customers = enterprise().customers;
		Customer c = customers.get(customers.size() - 1);
		// The four fields are joined into one string, so a mismatch shows all of them in one
		// assertion message.
		assertEquals("QY001 2 QY004 周泉", c.owner + " " + c.type + " " + c.code + " " + c.manager);

		main.findViewById(R.id.tab_threebg).performClick();
		Activity sale = tap(main, R.id.sales);
		Activity picker = tap(sale, R.id.add_customer);
		assertEquals(2, rowCount(picker, R.id.order_list));
		type(picker, R.id.editText2, "泉城");
		picker.findViewById(R.id.search_btn).performClick();
		assertEquals(1, rowCount(picker, R.id.order_list));
		tapRow(picker, R.id.order_list, 0);
		// Returns the picker's result to the sale screen, which then shows the chosen customer's
		// name.
		back(sale, picker);
		assertEquals("泉城食品有限公司", ((TextView) sale.findViewById(R.id.customer_name)).getText().toString());
	}

	/** an empty field is named before anything is sent; the server refuses a code the list already has */
	@Test
	public void customerFormChecksFieldsAndTheServerRefusesADuplicate() {
		Activity add = fromMy(main("qiye1"), R.id.add_customer);
		int before = enterprise().customers.size();
		fill(add, "历下惠民超市", "", "QY003");
		add.findViewById(R.id.save).performClick();
		// An empty phone is caught on the screen with a toast, before any request.
		assertEquals("电话不能为空", ShadowToast.getTextOfLatestToast());
		type(add, R.id.tel, "0531-8000003");
		add.findViewById(R.id.save).performClick();
		waitForToast("该客户已存在");
		// After the duplicate refusal, the form stays open and the server's customer count does
		// not change.
		assertFalse(add.isFinishing());
		assertEquals(before, enterprise().customers.size());
	}

	/** a search while the next page is still loading: touching the list meanwhile is safe, and the search's rows are shown */
	@Test
	public void searchWhileTheNextPageLoadsShowsItsResult() {
		// Twenty extra QY001 customers with codes KH00 to KH19 (i = 3 gives KH03) fill the
		// picker's first page of 20, so a further page is left to load.
		for (int i = 0; i < 20; i++) {
			Customer c = new Customer();
			c.id = 10 + i;
			c.owner = "QY001";
			c.type = 2;
			c.code = String.format("KH%02d", i);
			c.name = "批发客户" + c.code;
			enterprise().customers.add(c);
		}
		Activity picker = tap(tap(main("qiye1"), R.id.sales), R.id.add_customer);
		assertEquals(20, rowCount(picker, R.id.order_list));
		// The search for KH03 runs while the next page is still loading, and the search's single
		// row must win.
		searchWhileMoreLoads(picker, "KH03");
		assertEquals(1, rowCount(picker, R.id.order_list));
		assertTrue(row(picker, R.id.order_list, 0).contains("批发客户KH03"));
	}
}
