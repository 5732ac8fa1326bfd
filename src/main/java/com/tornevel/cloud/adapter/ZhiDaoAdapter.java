/*
 * Feeds a ListView from a mutable list of ZhiDao items and draws each item in one of two layouts.
 * An item with neither title nor content is drawn as a category header showing only its type;
 * every other item shows its title and content. Reporting two view types lets the list recycle
 * each row only into a row of the same layout.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.model.ZhiDao;

import java.util.ArrayList;
import java.util.List;

/**
 * 知道列表: 只有type的条目作为分类标题
 */
public class ZhiDaoAdapter extends BaseAdapter {

	/**
	 * Handed out directly by getList, so rows are added or removed from outside this class.
	 */
	private List<ZhiDao> list = new ArrayList<ZhiDao>();
	private LayoutInflater mLayoutInflater;

	public ZhiDaoAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	public List<ZhiDao> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public ZhiDao getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		ZhiDao item = getItem(position);
		return item.getTitle() == null && item.getContent() == null ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ZhiDao item = getItem(position);
		// The header layout's root view is cast straight to TextView, so that layout must have a
		// TextView as its root.
		if (getItemViewType(position) == 0) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_zhidao_type, parent, false);
			}
			((TextView) convertView).setText(item.getType());
		} else {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_zhidao, parent, false);
			}
			((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
			((TextView) convertView.findViewById(R.id.content)).setText(item.getContent());
		}
		return convertView;
	}
}
