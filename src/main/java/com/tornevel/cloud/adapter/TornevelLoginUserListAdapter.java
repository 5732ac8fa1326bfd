/*
 * Lists saved login accounts, one row each with a username, an avatar and a delete button. Each
 * avatar address is the current user's http path followed by the account's portrait value, and the
 * default icon is used when the portrait is empty. Delete asks DBUtils to remove the account by id
 * and drops the row only when that call returns a positive count.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.LoginUser;
import com.tornevel.cloud.utils.DBUtils;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class TornevelLoginUserListAdapter extends android.widget.BaseAdapter {

	/**
	 * Filled only by addList and never cleared here; getList exposes this same list.
	 */
	private ArrayList<LoginUser> users = new ArrayList<LoginUser>();
	private LayoutInflater mLayoutInflater;
	private BitmapUtils bu;
	private Context mContext;

	public TornevelLoginUserListAdapter(Context context) {
		bu = new BitmapUtils(context, RegulatoryContext.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);// 默认加载图片
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);// 加载失败图片
		mLayoutInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	public BitmapUtils getBu() {
		return bu;
	}

	public void setBu(BitmapUtils bu) {
		this.bu = bu;
	}

	/**
	 * Appends without calling notifyDataSetChanged, so the caller must refresh.
	 */
	public void addList(ArrayList<LoginUser> list) {
		users.addAll(list);
	}

	public ArrayList<LoginUser> getList() {
		return users;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public LoginUser getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A view without a ViewHolder tag is not reused, and a fresh row is inflated instead.
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = mLayoutInflater.inflate(R.layout.item_login_user_list, null);
			viewHolder = new ViewHolder();

			viewHolder.head_icon = (ImageView) convertView.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView.findViewById(R.id.username);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);

			convertView.setTag(viewHolder);
		}

		final LoginUser user = getItem(position);
		viewHolder.username.setText(user.getUsername());
		// The portrait is treated as a path relative to the current user's http path, so
		// getCurrentUser must return a user whenever a portrait is present.
		if(!TextUtils.isEmpty(user.getPortrait()) && RegulatoryContext.getInstance() != null){
			bu.display(viewHolder.head_icon, RegulatoryContext.getInstance().getCurrentUser().getHttppath() + user.getPortrait());
		} else {
			viewHolder.head_icon.setImageResource(R.drawable.login_icon_default);
		}
			
		
		viewHolder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//删除
				if(DBUtils.deleteLoginUser(user.getId()) > 0){
					// Removes by the position captured at bind time, after the database deletion
					// has succeeded.
					users.remove(position);
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}

	static class ViewHolder {
		ImageView head_icon;
		TextView username;
		ImageView delete;
	}

}
