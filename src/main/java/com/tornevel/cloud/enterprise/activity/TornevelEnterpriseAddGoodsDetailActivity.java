/*
 * Lets the user add or edit one goods line of an order: the user picks a product from the goods
 * library, fills in quantity, unit price and the other fields, and the line goes back to the
 * caller with its amount. An incoming "data" extra fills the form first. An "index" above -1 marks
 * an edit and is sent back with result 666; otherwise the result is 222. Picking a product
 * replaces the goods object but leaves the typed fields in place.
 */
package com.tornevel.cloud.enterprise.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.model.GoodsDetail;
import com.tornevel.cloud.ui.WinToast;

/**
 * 订单商品明细：从商品库选商品，填数量、单价、规格、批号、生产日期，金额=数量×单价。
 * 新增返回 222 + "data"；带 "data" 和 "index" 启动时为修改，返回 666 + "data" + "index"。
 */
public class TornevelEnterpriseAddGoodsDetailActivity extends TornevelBaseActivity implements View.OnClickListener {
	private ImageView back_bar;
	private Button btn_sure;
	private TextView title, goods_name, code;
	private EditText count, p1, spec, prono, outday;
	private GoodsDetail goods;
	/**
	 * -1 means a new line; an index of 0 or more is sent back so the caller can replace that
	 * position.
	 */
	private int index = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_add_goods_detail);
		back_bar = (ImageView) findViewById(R.id.back_bar);
		btn_sure = (Button) findViewById(R.id.btn_sure);
		title = (TextView) findViewById(R.id.title);
		goods_name = (TextView) findViewById(R.id.goods_name);
		code = (TextView) findViewById(R.id.code);
		count = (EditText) findViewById(R.id.count);
		p1 = (EditText) findViewById(R.id.p1);
		spec = (EditText) findViewById(R.id.spec);
		prono = (EditText) findViewById(R.id.prono);
		outday = (EditText) findViewById(R.id.outday);
		back_bar.setOnClickListener(this);
		btn_sure.setOnClickListener(this);
		goods_name.setOnClickListener(this);

		goods = (GoodsDetail) getIntent().getSerializableExtra("data");
		index = getIntent().getIntExtra("index", -1);
		// Without incoming data the form starts empty, and goods stays null until a product is
		// picked.
		if (goods != null) {
			title.setText(R.string.activity_enterprise_add_goods_detail_2);
			showGoods();
			count.setText(goods.getCount());
			p1.setText(goods.getP1());
			spec.setText(goods.getSpec());
			prono.setText(goods.getProno());
			outday.setText(goods.getOutday());
		}
	}

	private void showGoods() {
		goods_name.setText(goods.getName());
		code.setText(goods.getCode());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_bar:
			finish();
			break;
		case R.id.goods_name:
			// 商品库（已审核商品）选中返回 222 + "data"
			startActivityForResult(new Intent(this, TornevelEnterpriseGoodsBaseDetailManagerActivity.class), 111);
			break;
		case R.id.btn_sure:
			// Checks run in order: product, then quantity, then unit price. Spec, batch number and
			// production date may be left empty.
			if (goods == null) {
				WinToast.toast(this, R.string.activity_enterprise_add_goods_detail_15);
			} else if (TextUtils.isEmpty(count.getText().toString())) {
				WinToast.toast(this, R.string.activity_enterprise_add_goods_detail_3);
			} else if (TextUtils.isEmpty(p1.getText().toString())) {
				WinToast.toast(this, R.string.activity_enterprise_add_goods_detail_4);
			} else {
				double total;
				try {
					// Both fields must parse as numbers, so "3" and "2.5" give 7.5. Text like "3x"
					// shows an error and keeps the screen open with nothing saved.
					total = Double.parseDouble(count.getText().toString()) * Double.parseDouble(p1.getText().toString());
				} catch (NumberFormatException e) {
					WinToast.toast(this, R.string.activity_enterprise_add_goods_detail_5);
					return;
				}
				// The raw typed text is stored, not the parsed number, so "03" stays "03".
				goods.setCount(count.getText().toString());
				goods.setP1(p1.getText().toString());
				goods.setSpec(spec.getText().toString());
				goods.setProno(prono.getText().toString());
				goods.setOutday(outday.getText().toString());
				// Rounded to two decimals as text, so 7.5 becomes "7.50".
				goods.setTotal(String.format("%.2f", total));
				Intent intent = new Intent();
				intent.putExtra("data", goods);
				if (index > -1) {
					intent.putExtra("index", index);
					setResult(666, intent);
				} else {
					setResult(222, intent);
				}
				finish();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a pick that returns 222 is used; backing out of the library keeps the current
		// goods.
		if (requestCode == 111 && resultCode == 222) {
			goods = (GoodsDetail) data.getSerializableExtra("data");
			showGoods();
		}
	}
}
