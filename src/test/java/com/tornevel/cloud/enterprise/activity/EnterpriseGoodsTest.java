/*
 * Tests the goods catalogue as the qiye1 company. Goods are reached from My, added with a scanned
 * code and a picture, and must end up unaudited on the server. started checks what kind of screen
 * was launched and returns its intent. addPicture goes through the grid's add cell, the dialog and
 * the chooser result, and it waits until the grid shows the picture. The tests read the server's
 * goods list to check the stored fields or that nothing was added.
 */
package com.tornevel.cloud.enterprise.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.CaptureActivity;
import com.tornevel.cloud.photo.ChoosePictureActivity;
import com.tornevel.server.EnterpriseEndpoints.Goods;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** E4 goods catalogue: the unaudited list from My, adding goods with a scanned code and a picture. */
public class EnterpriseGoodsTest extends EnterpriseTestBase {

	/** the started screen, of the expected kind */
	static Intent started(Activity screen, Class<?> type) {
		// Takes the next activity started for a result, so each call uses one start, and it fails
		// if that start was for another class.
		Intent i = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), i.getComponent().getClassName());
		return i;
	}

	/** picks a photo through the "add" cell, the dialog's 相册 and the picture chooser */
	static void addPicture(Activity add) throws Exception {
		File photo = File.createTempFile("goods", ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes a real 40×30 JPEG, so the picture the app gets back can be decoded.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		GridView grid = add.findViewById(R.id.gridview);
		// The add cell is the grid's last cell. With no pictures it is the only one, and one
		// picture brings the count to 2.
		grid.getAdapter().getView(grid.getCount() - 1, null, grid).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the dialog button posted, so the chooser start exists before started reads
		// it.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<String> picked = new ArrayList<>();
		picked.add(photo.getPath());
		shadowOf(add).receiveResult(started(add, ChoosePictureActivity.class), Activity.RESULT_OK, new Intent().putExtra("data", picked));
		waitFor("the picture", () -> grid.getCount() == 2);
	}

	@Test
	public void goodsWithAScannedCodeAndAPictureJoinTheUnauditedList() throws Exception {
		Activity list = fromMy(main("qiye1"), R.id.goods_manager);
		assertEquals(1, rowCount(list, R.id.order_list));
		Activity add = tap(list, R.id.add_or_edit);
		add.findViewById(R.id.qr_code).performClick();
		shadowOf(add).receiveResult(started(add, CaptureActivity.class), Activity.RESULT_OK, new Intent().putExtra("RESULT", "6920000000066"));
		type(add, R.id.name, "碘伏消毒液");
		addPicture(add);
		add.findViewById(R.id.btn_sure).performClick();
		waitFor("the goods to be saved", add::isFinishing);
		back(list, add);
		assertEquals(2, rowCount(list, R.id.order_list));
		assertTrue(row(list, R.id.order_list, 0).contains("碘伏消毒液"));
		List<Goods> goods = enterprise().goods;
		Goods g = goods.get(goods.size() - 1);
		assertEquals("6920000000066 QY001 false 1", g.code + " " + g.owner + " " + g.audited + " " + g.images.size());
	}

	/** no picture: nothing is sent; a code the catalogue has: the server's message, the form stays */
	@Test
	public void goodsNeedAPictureAndANewCode() throws Exception {
		Activity add = tap(fromMy(main("qiye1"), R.id.goods_manager), R.id.add_or_edit);
		int before = enterprise().goods.size();
		type(add, R.id.code, "6920000000011");
		type(add, R.id.name, "阿莫西林胶囊");
		add.findViewById(R.id.btn_sure).performClick();
		assertEquals("请至少添加一张商品图片", ShadowToast.getTextOfLatestToast());
		addPicture(add);
		add.findViewById(R.id.btn_sure).performClick();
		waitForToast("该商品编码已存在");
		assertFalse(add.isFinishing());
		assertEquals(before, enterprise().goods.size());
	}

	/** a search while the next page is still loading: touching the list meanwhile is safe, and the search's rows are shown */
	@Test
	public void searchWhileTheNextPageLoadsShowsItsResult() {
		// Twenty extra goods fill a first page of 20. Codes are 69300000000 plus two digits and
		// names end in SP00 to SP19, so i = 3 gives the only match for SP03.
		for (int i = 0; i < 20; i++) {
			Goods g = new Goods();
			g.id = String.valueOf(10 + i);
			g.code = String.format("69300000000%02d", i);
			g.name = String.format("消毒液SP%02d", i);
			g.owner = "QY001";
			g.createtime = "2016-03-01";
			enterprise().goods.add(g);
		}
		Activity list = fromMy(main("qiye1"), R.id.goods_manager);
		assertEquals(20, rowCount(list, R.id.order_list));
		searchWhileMoreLoads(list, "SP03");
		assertEquals(1, rowCount(list, R.id.order_list));
		assertTrue(row(list, R.id.order_list, 0).contains("消毒液SP03"));
	}
}
