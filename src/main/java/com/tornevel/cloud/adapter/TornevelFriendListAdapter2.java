/*
 * Backs a list of users in which each row shows a portrait, the real name and a checkbox. Callers
 * fill the adapter through addList, and getView binds each row, loading portraits through the
 * shared BitmapUtils from the current user's http path plus the user's portrait path. Ticking a
 * row writes the state straight onto its User object, so the ticked users can later be found by
 * scanning getList().
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.User;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class TornevelFriendListAdapter2 extends BaseAdapter {
	/**
	 * Image loader with a disk cache under the app's "cache" folder; it shows the default icon
	 * while loading and when loading fails.
	 */
	private BitmapUtils bu;

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	private ArrayList<User> users = new ArrayList<User>();

	/**
	 * RegulatoryContext.getInstance() is dereferenced here, so the shared context must exist
	 * before the adapter is built.
	 */
	public TornevelFriendListAdapter2(Context pContext) {
		bu = new BitmapUtils(pContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);

		this.mLayoutInflater = LayoutInflater.from(pContext);
		this.mContext = pContext;
	}

	public BitmapUtils getBu() {
		return bu;
	}

	public void setBu(BitmapUtils bu) {
		this.bu = bu;
	}

	/**
	 * Appends without notifying the list view; callers call notifyDataSetChanged afterwards for
	 * the new rows to show.
	 */
	public void addList(ArrayList<User> list) {
		users.addAll(list);
	}

	/**
	 * Returns the live backing list rather than a copy, so edits to it change what the adapter
	 * shows.
	 */
	public ArrayList<User> getList() {
		return users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows can only be told apart by position through getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A recycled view without a ViewHolder tag is inflated anew rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_friend_list_2,
					null);
			viewHolder = new ViewHolder();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.check = (CheckBox) convertView.findViewById(R.id.check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final User user = getItem(position);
		viewHolder.username.setText(user.getUserRealName());
		viewHolder.username.setTag(user.getId());

		// With no portrait the default picture is set, so a recycled row does not keep the
		// previous user's picture.
		if (!TextUtils.isEmpty(user.getPortrait())
				&& RegulatoryContext.getInstance() != null) {
			bu.display(
					viewHolder.head_icon,
					RegulatoryContext.getInstance().getCurrentUser()
							.getHttppath()
							+ user.getPortrait());
		} else {
			viewHolder.head_icon.setImageResource(R.drawable.login_icon_default);
		}
		
		// Keep the selection state on the user model
		viewHolder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				user.setChecked(isChecked);
			}
		});
		// Set after the listener, so a recycled row shows this user's state and no other's changes.
		viewHolder.check.setChecked(user.isChecked());

		return convertView;
	}

	static class ViewHolder {
		ImageView head_icon;
		TextView username;
		CheckBox check;
	}
}
