/*
 * Shows the goods lines of a sales order, where tapping a row's fold button expands its detail
 * section. Only one row is open at a time. In source type 1 a row can be deleted in place or
 * opened for editing in TornevelEnterpriseAddGoodsDetailActivity. The edit screen is started for a
 * result with request code 555 and gets the item and its position, so the host activity can write
 * the edited goods back. In any other source type, delete and edit are hidden. The open row is
 * held in the index field, which getView and the fold listeners share.
 */
package com.tornevel.cloud.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseAddGoodsDetailActivity;
import com.tornevel.cloud.model.GoodsDetail;

import java.util.ArrayList;

public class TornevelAddOrderListAdapter extends android.widget.BaseAdapter {

	private ArrayList<GoodsDetail> data = new ArrayList<GoodsDetail>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * 1 表示销售订单启动的新增商品列表，2表示销售订单详情包含的商品信息
	 */
	private int sourceType = 1;

	/**
	 * Appends without notifying; the caller must call notifyDataSetChanged.
	 */
	public void addList(ArrayList<GoodsDetail> data1) {
		data.addAll(data1);
	}

	public ArrayList<GoodsDetail> getList() {
		return data;
	}

	public TornevelAddOrderListAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public GoodsDetail getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Position of the one expanded row, or -1 when none is open. Tapping fold on row 2 sets 2,
	 * tapping it again resets -1, and tapping row 4 while 2 is open moves it to 4 and collapses 2.
	 */
	private int index = -1;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view without a tag is inflated again; otherwise its holder is reused.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_add_order_list,
					null);
			viewHolder = new ViewHolder();
			viewHolder.goods_name = (TextView) convertView
					.findViewById(R.id.goods_name);
			viewHolder.delete = (ImageView) convertView
					.findViewById(R.id.delete);
			viewHolder.edit = (ImageView) convertView.findViewById(R.id.edit);
			viewHolder.fold = (ImageView) convertView.findViewById(R.id.fold);
			viewHolder.code = (TextView) convertView.findViewById(R.id.code);
			viewHolder.ipc = (TextView) convertView.findViewById(R.id.ipc);
			viewHolder.count = (TextView) convertView.findViewById(R.id.count);
			viewHolder.price = (TextView) convertView.findViewById(R.id.price);
			viewHolder.is_gone = (LinearLayout) convertView
					.findViewById(R.id.is_gone);
			viewHolder.spec = (TextView) convertView.findViewById(R.id.spec);
			viewHolder.prono = (TextView) convertView.findViewById(R.id.prono);
			viewHolder.outday = (TextView) convertView
					.findViewById(R.id.outday);
			viewHolder.total = (TextView) convertView.findViewById(R.id.total);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Background and detail visibility are set on every bind, because a recycled row still
		// carries the state of the item it showed before.
		if (index == position) {
			convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
			viewHolder.is_gone.setVisibility(View.VISIBLE);
		} else {
			convertView.setBackgroundResource(R.drawable.item_1_selector);
			viewHolder.is_gone.setVisibility(View.GONE);
		}
		// Listeners are recreated on each bind so they capture this row's current position.
		viewHolder.fold.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (index == position) {
					index = -1;
				} else {
					index = position;
				}
				notifyDataSetChanged();
			}
		});

		final GoodsDetail item = getItem(position);

		if (sourceType == 1) {
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Removing by index shifts later items down one; notifyDataSetChanged rebinds
					// the rows so their listeners capture the new positions.
					data.remove(position);
					notifyDataSetChanged();
				}
			});
			viewHolder.edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							TornevelEnterpriseAddGoodsDetailActivity.class);
					// The cast requires the adapter to be built with an Activity context;
					// otherwise the tap throws ClassCastException.
					Activity activity = (Activity) mContext;
					// Passing a GoodsDetail as an extra means it must be Serializable or
					// Parcelable.
					intent.putExtra("data", item);
					intent.putExtra("index", position);
					activity.startActivityForResult(intent, 555);
				}
			});
		} else {
			viewHolder.delete.setVisibility(View.GONE);
			viewHolder.edit.setVisibility(View.GONE);
		}

		viewHolder.goods_name.setText(item.getName());
		viewHolder.code.setText(item.getCode());
		viewHolder.ipc.setText(item.getCreatetime());
		viewHolder.count.setText(item.getCount());
		viewHolder.price.setText(item.getP1());
		viewHolder.spec.setText(item.getSpec());
		viewHolder.prono.setText(item.getProno());
		viewHolder.outday.setText(item.getOutday());
		viewHolder.total.setText(item.getTotal());

		return convertView;
	}

	static class ViewHolder {
		TextView goods_name;
		ImageView delete;
		ImageView edit;
		ImageView fold;
		TextView code;
		TextView ipc;
		LinearLayout is_gone;
		TextView count;
		TextView price;
		TextView spec;
		TextView prono;
		TextView outday;
		TextView total;
	}

}
