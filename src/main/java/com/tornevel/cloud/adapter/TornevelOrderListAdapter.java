/*
 * Shows orders as rows of name, code, creation time and a status label. Rows are reused through a
 * ViewHolder stored in the view tag. addList appends entries without refreshing.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.model.TornevelOrders;

import java.util.ArrayList;

public class TornevelOrderListAdapter extends android.widget.BaseAdapter {

	/**
	 * Grows only through addList, and getList returns this same list.
	 */
	private ArrayList<TornevelOrders> data = new ArrayList<TornevelOrders>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;

	public TornevelOrderListAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	public void addList(ArrayList<TornevelOrders> list) {
		data.addAll(list);
	}

	public ArrayList<TornevelOrders> getList() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public TornevelOrders getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Untagged or missing views cause a fresh row to be inflated.
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mLayoutInflater.inflate(R.layout.item_enterprise_order_manager, null);
			viewHolder = new ViewHolder();

			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.name_tv = (TextView) convertView.findViewById(R.id.name_tv);
			viewHolder.code = (TextView) convertView.findViewById(R.id.code);
			viewHolder.createtime = (TextView) convertView.findViewById(R.id.createtime);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);

			convertView.setTag(viewHolder);
		}

		final TornevelOrders item = getItem(position);
		viewHolder.name.setText(item.getOname());
		viewHolder.code.setText(item.getOcode());
		viewHolder.createtime.setText(item.getCreatetime());
		// rstate must not be null. "0" selects the order_manager_8 label, and any other value
		// selects order_manager_9.
		if(item.getRstate().equals("0")){
			viewHolder.state.setText(R.string.activity_enterprise_order_manager_8);
		} else {
			viewHolder.state.setText(R.string.activity_enterprise_order_manager_9);
		}
		
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView name_tv;
		TextView code;
		TextView createtime;
		TextView state;
	}

}
