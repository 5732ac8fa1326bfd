/*
 * Shows enterprises as rows with number, name, contact phone and contact person, plus an order
 * button. The order button opens TornevelEnterpriseOrderManagerActivity for that row's enterprise
 * number. Data comes in only through addList and is kept in an adapter-owned list that getCount,
 * getItem and getView read.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseOrderManagerActivity;
import com.tornevel.cloud.model.Enterprise;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class EnterpriseInformationManagerAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Starts empty and is owned by the adapter, so the only way data gets in is through addList.
	 */
	private ArrayList<Enterprise> list = new ArrayList<Enterprise>();
	private BitmapUtils bu;

	public EnterpriseInformationManagerAdapter(Context mContext) {
		this.mContext = mContext;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	/**
	 * 追加的方式添加数据
	 */
	@SuppressWarnings("rawtypes")
	public void addList(ArrayList mList) {
		// Because the parameter is a raw type, elements are not checked as Enterprise; a wrong
		// element fails only when getView reads it.
		list.addAll(mList);
	}

	/**
	 * 获取list集合的数据
	 */
	public ArrayList<Enterprise> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Enterprise getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A view with no tag was not built by this adapter, so a new row is inflated instead of
		// being reused.
		if (null == convertView || null == convertView.getTag()) {
			convertView = mLayoutInflater.inflate(
					R.layout.item_enterprise_information_manager, null);
			viewHolder = new ViewHolder();
			viewHolder.code = (TextView) convertView.findViewById(R.id.code);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tel = (TextView) convertView.findViewById(R.id.tel);
			viewHolder.compContact = (TextView) convertView
					.findViewById(R.id.compContact);
			viewHolder.btn_order = (TextView) convertView
					.findViewById(R.id.btn_order);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Final so the order button's listener can capture this row's enterprise.
		final Enterprise item = getItem(position);
		viewHolder.code.setText(item.getCompNo());
		viewHolder.name.setText(item.getCompName());
		viewHolder.tel.setText(item.getCompContactPhone());
		viewHolder.compContact.setText(item.getCompContact());

		// Set again on each bind so a recycled row opens orders for its current enterprise.
		viewHolder.btn_order.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						TornevelEnterpriseOrderManagerActivity.class);
				// The enterprise number, sent as "compNo", is the only value the order screen
				// receives.
				intent.putExtra("compNo", item.getCompNo());
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	static class ViewHolder {
		TextView code;
		TextView name;
		TextView tel;
		TextView compContact;
		TextView btn_order;
	}

}
