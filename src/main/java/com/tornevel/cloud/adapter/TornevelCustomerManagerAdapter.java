/*
 * Shows customer rows with name, code, manager, phone and address. Data is appended through
 * addList, and callers trigger notifyDataSetChanged. Each row view caches its TextViews in a
 * ViewHolder stored as its tag, so a recycled row is rebound without looking up its views again.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.model.Customer;

import java.util.ArrayList;

/**
 * 客户列表
 */
public class TornevelCustomerManagerAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<Customer> list = new ArrayList<Customer>();

	public TornevelCustomerManagerAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * 追加的方式添加数据
	 */
	public void addList(ArrayList<Customer> mList) {
		// Appends and never replaces; a null argument throws.
		list.addAll(mList);
	}

	/**
	 * Live list, not a copy: clearing it and calling notifyDataSetChanged empties the view.
	 */
	public ArrayList<Customer> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Customer getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated only when no recycled view is offered.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_customer_manager, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.code = (TextView) convertView.findViewById(R.id.code);
			viewHolder.manager = (TextView) convertView.findViewById(R.id.manager);
			viewHolder.tel = (TextView) convertView.findViewById(R.id.tel);
			viewHolder.address = (TextView) convertView.findViewById(R.id.address);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every field is set on each bind, so a recycled row keeps nothing from the customer it
		// showed before.
		Customer item = getItem(position);
		viewHolder.name.setText(item.getName());
		viewHolder.code.setText(item.getCode());
		viewHolder.manager.setText(item.getManager());
		viewHolder.tel.setText(item.getTel());
		viewHolder.address.setText(item.getAddress());
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView code;
		TextView manager;
		TextView tel;
		TextView address;
	}
}
