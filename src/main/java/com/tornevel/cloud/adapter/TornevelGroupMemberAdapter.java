/*
 * Backs a list of a group's members: each row shows the portrait, the real name, a label marking
 * the group owner, and buttons to call or text the member. The owner is found by comparing the
 * value given to setGroupManager with each member's user name, so it must be set before rows are
 * drawn or be followed by notifyDataSetChanged. The phone and SMS buttons hand the member's number
 * to the system through intents.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.GroupUser;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

public class TornevelGroupMemberAdapter extends BaseAdapter {
	private BitmapUtils bu;

	private LayoutInflater mLayoutInflater;
	private Context mContext;

	private ArrayList<GroupUser> members = new ArrayList<GroupUser>();
	/**
	 * User name of the group owner; while it is null no row shows the owner label.
	 */
	private String groupManager;

	public TornevelGroupMemberAdapter(Context pContext) {
		bu = new BitmapUtils(pContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);

		this.mLayoutInflater = LayoutInflater.from(pContext);
		this.mContext = pContext;
	}

	public String getGroupManager() {
		return groupManager;
	}

	public void setGroupManager(String groupManager) {
		this.groupManager = groupManager;
	}

	public BitmapUtils getBu() {
		return bu;
	}

	public void setBu(BitmapUtils bu) {
		this.bu = bu;
	}

	/**
	 * Appends without notifying the list view; callers call notifyDataSetChanged afterwards.
	 */
	public void addList(ArrayList<GroupUser> list) {
		members.addAll(list);
	}

	/**
	 * Returns the live backing list rather than a copy.
	 */
	public ArrayList<GroupUser> getList() {
		return members;
	}

	@Override
	public int getCount() {
		return members.size();
	}

	@Override
	public GroupUser getItem(int position) {
		return members.get(position);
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
			convertView = mLayoutInflater.inflate(R.layout.item_group_member,
					null);
			viewHolder = new ViewHolder();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.manager = (TextView) convertView
					.findViewById(R.id.manager);
			viewHolder.take_phone = (ImageView) convertView.findViewById(R.id.take_phone);
			viewHolder.send_message = (ImageView) convertView.findViewById(R.id.send_message);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final GroupUser user = getItem(position);
		viewHolder.username.setText(user.getUserRealName());

		// With no portrait the default icon is set, so a recycled row does not keep the previous
		// member's picture.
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

		// The label is shown or hidden on every bind, so a recycled row never keeps the owner
		// label of another member.
		if (groupManager != null && groupManager.equals(user.getUserName())) {
			viewHolder.manager.setVisibility(View.VISIBLE);
			viewHolder.manager.setText("群主");
		} else {
			viewHolder.manager.setVisibility(View.GONE);
		}
		
		// Both listeners are replaced on each bind, so they always act on the member now shown in
		// this row.
		viewHolder.take_phone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = user.getPhoneNumber();
				// A null or empty number shows a toast instead of starting an intent.
				if(number != null && !number.equals("")){
					// ACTION_CALL places the call directly instead of opening the dialer, and
					// Android requires the CALL_PHONE permission for it.
					Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));  
					mContext.startActivity(intent);
				}else{
					Toast.makeText(mContext, "电话号码为空!", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		viewHolder.send_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String number = user.getPhoneNumber();
				if(number != null && !number.equals("")){
					// An "smsto:" URI with ACTION_SENDTO opens a messaging app with the number
					// filled in as recipient.
					Uri uri = Uri.parse("smsto:"+number); 
					Intent intent = new Intent(Intent.ACTION_SENDTO,uri);  
					mContext.startActivity(intent);
				}else{
					Toast.makeText(mContext, "电话号码为空!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return convertView;
	}

	static class ViewHolder {
		ImageView head_icon;
		TextView username;
		TextView manager;
		ImageView take_phone;
		ImageView send_message;
	}
}
