/*
 * Shows address-book entries as rows with a portrait, the person's real name and four tap targets.
 * Tapping the row starts a RongIM private chat. The phone icon dials the mobile number, the
 * message icon opens an SMS composer to it, and the work-scene icon opens
 * TornevelWorkSceneListActivity for that user. Both constructors set up a BitmapUtils loader that
 * caches under the app's "cache" directory and shows a default portrait while loading or on
 * failure. The public list is the single data source, read by getCount, getItem and getView.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelWorkSceneListActivity;
import com.tornevel.cloud.model.AddressBook;
import com.lidroid.xutils.BitmapUtils;

import io.rong.imkit.RongIM;

import java.util.ArrayList;

public class AddressBookAdapter extends BaseAdapter {

	private Context context;
	public ArrayList<AddressBook> list;
	private BitmapUtils iconUtil;

	public AddressBookAdapter(Context context, ArrayList<AddressBook> mList) {
		super();
		this.context = context;
		// Stores the caller's list object itself rather than a copy, so later changes the caller
		// makes to it show up here.
		list = mList;
		iconUtil = new BitmapUtils(context, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		iconUtil.configDefaultLoadingImage(R.drawable.login_icon_default);
		iconUtil.configDefaultLoadFailedImage(R.drawable.login_icon_default);
	}

	public AddressBookAdapter(Context context) {
		super();
		this.context = context;
		list = new ArrayList<AddressBook>();

		iconUtil = new BitmapUtils(context, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		iconUtil.configDefaultLoadingImage(R.drawable.login_icon_default);
		iconUtil.configDefaultLoadFailedImage(R.drawable.login_icon_default);
	}

	/**
	 * The raw type skips the compile-time element check, so callers must pass only AddressBook
	 * objects; a wrong element fails only when getView reads it. This method only appends.
	 */
	public void addList(ArrayList mList) {
		list.addAll(mList);
	}

	public ArrayList<AddressBook> getList() {
		return list;
	}

	public int getCount() {
		return list.size();
	}

	public AddressBook getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled view without a tag was not built here, so it is inflated fresh instead of
		// reused.
		if (null == convertView || null == convertView.getTag()) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_fragment_address_book2, null);
			viewHolder = new ViewHolder();
			viewHolder.head_icon = (ImageView) convertView
					.findViewById(R.id.head_icon);
			viewHolder.username = (TextView) convertView
					.findViewById(R.id.username);
			viewHolder.view_work_scene = (ImageView) convertView
					.findViewById(R.id.view_work_scene);
			viewHolder.take_phone = (ImageView) convertView
					.findViewById(R.id.take_phone);
			viewHolder.send_message = (ImageView) convertView
					.findViewById(R.id.send_message);
			viewHolder.layout = (RelativeLayout) convertView
					.findViewById(R.id.layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Final so the click listeners below can capture this row's entry.
		final AddressBook ab = getItem(position);
		String portrait = ab.getPortrait();
		if (!TextUtils.isEmpty(portrait)) {
			// The portrait is a relative path appended to the current user's HTTP base, e.g. base
			// "/files/" plus "a.png" loads "/files/a.png".
			iconUtil.display(
					viewHolder.head_icon,
					RegulatoryContext.getInstance().getCurrentUser()
							.getHttppath() + ab.getPortrait());
		} else {
			// The reset is needed because a recycled row would otherwise keep the previous entry's
			// portrait.
			viewHolder.head_icon.setImageResource(R.drawable.login_icon_default);
		}
		// Listeners are set again on every bind so that a recycled row acts on its current entry,
		// not the one it first showed.
		viewHolder.layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RongIM.getInstance().startPrivateChat(context,
						ab.getUserName(),
						ab.getUserRealName());
			}
		});
		viewHolder.username.setText(ab.getUserRealName());
		viewHolder.take_phone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String number = ab.getUserMobile();
				// A null or empty number shows a toast and starts no intent.
				if (number == null || number.equals("")) {
					Toast.makeText(context, "电话号码为空!", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + number));
					context.startActivity(intent);
				}
			}
		});
		viewHolder.send_message.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String number = ab.getUserMobile();
				if (number == null || number.equals("")) {
					Toast.makeText(context, "电话号码为空!", Toast.LENGTH_SHORT)
							.show();
				} else {
					Uri smsToUri = Uri.parse("smsto:" + number);
					Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					context.startActivity(intent);
				}
			}
		});

		viewHolder.view_work_scene.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the userName extra is passed on to the work-scene list.
				Intent intent = new Intent(context,
						TornevelWorkSceneListActivity.class);
				intent.putExtra("userName", ab.getUserName());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Holds the child views found once per inflated row, so rebinding skips repeated findViewById
	 * lookups.
	 */
	static class ViewHolder {
		ImageView head_icon;
		TextView username;
		ImageView view_work_scene;
		ImageView take_phone;
		ImageView send_message;
		RelativeLayout layout;
	}
}
