/*
 * Shows goods-library rows with name, code and creation time. Data is appended through addList and
 * the caller notifies changes. Each row caches its views in a ViewHolder stored as its tag, so a
 * recycled row is rebound without looking up its views again.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.model.GoodsDetail;

import java.util.ArrayList;

/**
 * 商品库列表
 */
public class TornevelGoodsBaseDetailManagerAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<GoodsDetail> list = new ArrayList<GoodsDetail>();

	public TornevelGoodsBaseDetailManagerAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * 追加的方式添加数据
	 */
	public void addList(ArrayList<GoodsDetail> mList) {
		// Appends to the current data; a null argument throws.
		list.addAll(mList);
	}

	/**
	 * Returns the live list, so clearing it resets the adapter.
	 */
	public ArrayList<GoodsDetail> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public GoodsDetail getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A row is inflated only when no recycled view is available.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_goods_base_detail_manager, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.code = (TextView) convertView.findViewById(R.id.code);
			viewHolder.createtime = (TextView) convertView.findViewById(R.id.createtime);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		GoodsDetail item = getItem(position);
		viewHolder.name.setText(item.getName());
		viewHolder.code.setText(item.getCode());
		// The creation time is shown exactly as the model gives it, with no reformatting.
		viewHolder.createtime.setText(item.getCreatetime());
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView code;
		TextView createtime;
	}
}
