/*
 * Lists notifications about circle posts: comments, deleted comments and likes. Each row shows the
 * sender's name, an avatar and a time. Item type "5" shows the comment text, "6" shows a fixed
 * deleted-comment text, and "7" shows the like icon and hides the text. Avatars load through a
 * BitmapUtils that callers can replace through setBu.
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
import com.tornevel.cloud.model.RongIMMessage_1;
import com.lidroid.xutils.BitmapUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TornevelCircleChangeMessageAdapter extends android.widget.BaseAdapter {

	private ArrayList<RongIMMessage_1> messages = new ArrayList<RongIMMessage_1>();
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private BitmapUtils bu;
	private SimpleDateFormat format;
	public BitmapUtils getBu() {
		return bu;
	}

	public void setBu(BitmapUtils bu) {
		this.bu = bu;
	}

	/**
	 * Appends without notifying; the caller must call notifyDataSetChanged.
	 */
	public void addList(ArrayList<RongIMMessage_1> list) {
		messages.addAll(list);
	}

	public ArrayList<RongIMMessage_1> getList() {
		return messages;
	}

	public TornevelCircleChangeMessageAdapter(Context context) {
		bu = new BitmapUtils(context, RegulatoryContext.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.login_icon_default);
		bu.configDefaultLoadFailedImage(R.drawable.login_icon_default);
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		// One pattern both parses and re-formats stored times, so a time is shown in the canonical
		// yyyy-MM-dd HH:mm:ss form.
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public RongIMMessage_1 getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_circle_change_message, null);
			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			viewHolder.userRealName = (TextView) convertView.findViewById(R.id.userRealName);
			viewHolder.dianzan = (ImageView) convertView.findViewById(R.id.dianzan);
			viewHolder.comment = (TextView) convertView.findViewById(R.id.comment);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		RongIMMessage_1 item = getItem(position);
		viewHolder.userRealName.setText(item.getUserRealName());
		try {
			// Parsing then formatting zero-pads short fields; parse reads only the leading part
			// that matches, so any trailing text is dropped. If parsing fails, the trace is
			// printed and the time view keeps the text it already had.
			viewHolder.time.setText(format.format(format.parse(item.getTime())));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (!(TextUtils.isEmpty(item.getPortrait()))) {
			if (RegulatoryContext.getInstance() != null) {
				// The avatar is loaded from the current user's http path plus the portrait path;
				// rows with an empty path show the default picture.
				bu.display(viewHolder.icon, RegulatoryContext.getInstance().getCurrentUser().getHttppath() + item.getPortrait());
			}
		} else {
			// The default picture is set explicitly so a recycled row does not keep the previous
			// sender's avatar.
			viewHolder.icon.setImageResource(R.drawable.login_icon_default);
		}
		// A null type throws NullPointerException. Any type other than "5", "6" or "7" changes
		// neither view, so the row keeps the visibility from its previous binding.
		if (item.getType().equals("5")) {
			//评论
			viewHolder.dianzan.setVisibility(View.GONE);
			viewHolder.comment.setVisibility(View.VISIBLE);
			viewHolder.comment.setText(item.getComment());
		} else if (item.getType().equals("6")) {
			viewHolder.dianzan.setVisibility(View.GONE);
			viewHolder.comment.setVisibility(View.VISIBLE);
			viewHolder.comment.setText("评论被删除");
		} else if (item.getType().equals("7")) {
			//赞
			viewHolder.dianzan.setVisibility(View.VISIBLE);
			viewHolder.comment.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView userRealName;
		ImageView dianzan;
		TextView comment;
		TextView time;
	}

}
