/*
 * Backs a list of groups, each row showing the group's icon and name. Callers add groups through
 * addList and then call notifyDataSetChanged; getView reuses row views through a ViewHolder tag
 * and loads icons through BitmapUtils with a disk cache in the app's "cache" folder.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.MyGroup;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class TornevelGroupListAdapter extends BaseAdapter {
	private BitmapUtils bu;

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	private ArrayList<MyGroup> groups = new ArrayList<MyGroup>();

	/**
	 * RegulatoryContext.getInstance() is dereferenced here, so the shared context must exist
	 * before the adapter is built.
	 */
	public TornevelGroupListAdapter(Context pContext) {
		bu = new BitmapUtils(pContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);

		this.mLayoutInflater = LayoutInflater.from(pContext);
		this.mContext = pContext;
	}

	public void addList(ArrayList<MyGroup> list) {
		groups.addAll(list);
	}

	/**
	 * Returns the live backing list, so edits to it change what the adapter shows.
	 */
	public ArrayList<MyGroup> getList() {
		return groups;
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public MyGroup getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0; rows are told apart only by position.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view without a ViewHolder tag is inflated anew rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_group_list,
					null);
			viewHolder = new ViewHolder();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.groupname = (TextView) convertView
					.findViewById(R.id.groupname);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final MyGroup group = getItem(position);
		viewHolder.groupname.setText(group.getGroupName());
		// The group's id is kept as the name view's tag, so it can be read from the row's views.
		viewHolder.groupname.setTag(group.getId());

		// The icon URL is the current user's http path plus the group icon path; with no icon the
		// default picture is set.
		if (!TextUtils.isEmpty(group.getGroupIcon())
				&& RegulatoryContext.getInstance() != null) {
			bu.display(
					viewHolder.head_icon,
					RegulatoryContext.getInstance().getCurrentUser()
							.getHttppath()
							+ group.getGroupIcon());
		} else {
			viewHolder.head_icon.setImageResource(R.drawable.login_icon_default);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView head_icon;
		TextView groupname;
	}
}
