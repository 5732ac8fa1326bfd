/*
 * Shows notice rows with a title, a time and an unread dot. Data is appended through addList, and
 * callers call notifyDataSetChanged themselves. Rows are recycled through a ViewHolder kept in
 * each view's tag.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.model.NoticeDetail;

import java.util.ArrayList;

/**
 * 通知公告列表，未读的通知带红点
 */
public class NoticeListAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private ArrayList<NoticeDetail> list = new ArrayList<NoticeDetail>();

	public NoticeListAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * 追加的方式添加数据
	 */
	public void addList(ArrayList<NoticeDetail> mList) {
		// Appends and never replaces; to reload, clear getList() first. A null argument throws.
		list.addAll(mList);
	}

	/**
	 * Returns the live backing list, so changes made through it change the adapter's data.
	 */
	public ArrayList<NoticeDetail> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public NoticeDetail getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across reloads.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated with no parent, so the root's layout params from the XML are not applied.
			convertView = mLayoutInflater.inflate(R.layout.item_notice_list, null);
			viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.unread = (ImageView) convertView.findViewById(R.id.unread);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row reuses the holder stored in its tag instead of looking up its views
			// again.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		NoticeDetail item = getItem(position);
		viewHolder.title.setText(item.getTitle());
		viewHolder.time.setText(item.getTime());
		// State "1" means read and hides the dot; any other value, null included, shows it. The
		// value is set on every bind so a recycled row doesn't keep the old state.
		viewHolder.unread.setVisibility("1".equals(item.getState()) ? View.GONE : View.VISIBLE);
		return convertView;
	}

	static class ViewHolder {
		TextView title;
		TextView time;
		ImageView unread;
	}
}
