/*
 * Lists friends with an avatar, the real name, and buttons that call or text the friend. Both
 * buttons read the phone number when tapped. If it is null or empty they show a toast; otherwise
 * they start a system intent built from the number.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.User;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class TornevelFriendListAdapter extends android.widget.BaseAdapter {

	private ArrayList<User> friends = new ArrayList<User>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private BitmapUtils bu;
	public BitmapUtils getBu() {
		return bu;
	}

	public void setBu(BitmapUtils bu) {
		this.bu = bu;
	}

	public void addList(ArrayList<User> list) {
		friends.addAll(list);
	}

	public ArrayList<User> getList() {
		return friends;
	}

	/**
	 * Avatars are cached in the app's cache directory, and the default picture is shown while
	 * loading and on failure.
	 */
	public TornevelFriendListAdapter(Context context) {
		bu = new BitmapUtils(context, RegulatoryContext.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public User getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_friend_list,
					null);
			viewHolder = new ViewHolder();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.take_phone=(ImageView)convertView.findViewById(R.id.take_phone);
			viewHolder.send_message=(ImageView)convertView.findViewById(R.id.send_message);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final User user = getItem(position);
		viewHolder.username.setText(user.getUserRealName());
		viewHolder.username.setTag(user.getId());
		
		// With an empty portrait nothing is set, so a recycled row keeps the image it showed last.
		if (!(TextUtils.isEmpty(user.getPortrait()))) {
			if (RegulatoryContext.getInstance() != null) {
				bu.display(viewHolder.head_icon, RegulatoryContext.getInstance().getCurrentUser().getHttppath() + user.getPortrait());
			}
		}
		
		viewHolder.take_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String  phone=user.getPhoneNumber();
				if (phone==null ||phone.equals("")) {
					Toast.makeText(mContext, "电话号码为空!", Toast.LENGTH_SHORT).show();
				}else {
					// ACTION_CALL dials at once, so for phone "123" the URI is tel:123; it needs
					// the CALL_PHONE permission, and without it startActivity throws
					// SecurityException.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					mContext.startActivity(intent);
				}
			}
		});
		
		
		viewHolder.send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String  phone=user.getPhoneNumber();
				if (phone==null ||phone.equals("")) {
					Toast.makeText(mContext, "电话号码为空!", Toast.LENGTH_SHORT).show();
				}else {
					// ACTION_SENDTO with an smsto: URI opens a messaging app with the number
					// filled in; nothing is sent until the user sends it.
					Uri uri = Uri.parse("smsto:"+phone);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					mContext.startActivity(it);
				}
			}
		});
		

		
		return convertView;
	}

	static class ViewHolder {
		ImageView head_icon;
		TextView username;
		ImageView take_phone;//打电话
		ImageView send_message;//发短信
	}

}
