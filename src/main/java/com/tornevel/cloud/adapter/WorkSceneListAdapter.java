/*
 * Binds field-visit records to rows showing the recorder's portrait and name, the visited company,
 * optional text, optional pictures, the address and the time. Each bind sets click handlers: the
 * portrait opens the recorder's detail, the company opens the enterprise detail, and the address
 * opens a web map page keyed by the record id. Portrait paths are prefixed with the constructor
 * user's httppath and loaded through a cached BitmapUtils, and the time is formatted from epoch
 * milliseconds to minutes.
 */
package com.tornevel.cloud.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelEnterpriseDetailActivity;
import com.tornevel.cloud.activity.TornevelFriendDetailActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.model.SmallViewList;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.WorkScene;
import com.lidroid.xutils.BitmapUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 现场记录列表：头像、姓名、受访单位、内容、图片、地点、时间。点头像看用户，点单位看企业详情，点地点在地图页上看这条记录。
 */
public class WorkSceneListAdapter extends BaseAdapter {

	static class ViewHolder {
		ImageView user_icon;// 用户图标
		TextView userName;// 记录人名字
		TextView compName;// 受访单位
		TextView content;// 文本内容
		LinearLayout pic_image;// 图片内容
		TextView address;// 地点
		TextView time;// 时间
	}

	private Context mContext;
	/**
	 * Only its httppath is read, as the prefix for portrait paths.
	 */
	private User user;
	private LayoutInflater mLayoutInflater;
	private BitmapUtils iconUtil;
	private ArrayList<WorkScene> list = new ArrayList<WorkScene>();
	/**
	 * One formatter shared by all rows, with the pattern yyyy-MM-dd HH:mm.
	 */
	private SimpleDateFormat sDateFormat;
	private View mainView;// 底部view，由列表页设入（同圈子列表）

	public WorkSceneListAdapter(Context mContext, User u, String userName) {
		this.mContext = mContext;
		this.user = u;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		iconUtil = new BitmapUtils(mContext, RegulatoryContext.getInstance()
				.getFileSysDir("cache"));
		// A portrait shows the default login icon both while loading and when loading fails.
		iconUtil.configDefaultLoadingImage(R.drawable.login_icon_default);
		iconUtil.configDefaultLoadFailedImage(R.drawable.login_icon_default);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	public void setMainView(View mainView) {
		this.mainView = mainView;
	}

	/**
	 * 追加的方式添加数据，调用者自己 notifyDataSetChanged
	 */
	public void addList(ArrayList<WorkScene> list) {
		// Appends to the adapter's own list; a null argument throws.
		this.list.addAll(list);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<WorkScene> getList() {
		return list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public WorkScene getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewholder;
		// Views are looked up only for a newly inflated row; a recycled row takes its holder from
		// the tag.
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_work_scene, null);
			viewholder.user_icon = (ImageView) convertView.findViewById(R.id.user_icon);
			viewholder.userName = (TextView) convertView.findViewById(R.id.userName);
			viewholder.compName = (TextView) convertView.findViewById(R.id.compName);
			viewholder.content = (TextView) convertView.findViewById(R.id.content);
			viewholder.pic_image = (LinearLayout) convertView.findViewById(R.id.pic_image);
			viewholder.address = (TextView) convertView.findViewById(R.id.address);
			viewholder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		// Final so the listeners below can capture it; each bind sets new listeners, so a recycled
		// row never opens the record it showed before.
		final WorkScene info = list.get(position);
		// 点击用户图标，进去用户详情
		viewholder.user_icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TornevelFriendDetailActivity.class);
				intent.putExtra("targetId", info.getUserName());
				mContext.startActivity(intent);
			}
		});
		// The URL is httppath plus the portrait path; for example, httppath "h/" and portrait
		// "p.jpg" give "h/p.jpg".
		iconUtil.display(viewholder.user_icon, user.getHttppath() + info.getPortrait());
		viewholder.userName.setText(info.getUserRealName());
		viewholder.compName.setText(info.getCompName());
		viewholder.compName.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TornevelEnterpriseDetailActivity.class);
				intent.putExtra("id", info.getCompNo());
				mContext.startActivity(intent);
			}
		});
		// Empty or null content hides the text. It is made visible again explicitly, because a
		// recycled row may have hidden it.
		if (TextUtils.isEmpty(info.getContent())) {
			viewholder.content.setVisibility(View.GONE);
		} else {
			viewholder.content.setVisibility(View.VISIBLE);
			viewholder.content.setText(info.getContent());
		}
		// 显示图片，小图大图同一路径
		viewholder.pic_image.removeAllViews();
		// The old thumbnails are removed first, since a recycled row still holds the previous
		// record's picture views.
		if (TextUtils.isEmpty(info.getPicturePath())) {
			viewholder.pic_image.setVisibility(View.GONE);
		} else {
			viewholder.pic_image.setVisibility(View.VISIBLE);
			// Paths are comma-separated, so "a.jpg,b.jpg" gives two entries, and the same array
			// serves as both the small and the big list.
			String[] pics = info.getPicturePath().split(",");
			viewholder.pic_image.addView(new SmallViewList(mContext, pics, pics));
		}
		viewholder.address.setText(info.getAddress());
		// 点击地点，地图页上显示这条现场记录
		viewholder.address.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, TornevelWebDetailActivity.class);
				intent.putExtra("url", "http://www.maps.example/MapSystem/MapWap/index.jsp?url=WorkScene.html");
				// The map page gets the record id through the key and value extras, with its title
				// bar hidden.
				intent.putExtra("isShowTitle", false);
				intent.putExtra("key", "WorkSceneId");
				intent.putExtra("value", String.valueOf(info.getId()));
				mContext.startActivity(intent);
			}
		});
		// The time must be a decimal epoch-millisecond string; a null or non-numeric value throws
		// NumberFormatException during the bind.
		viewholder.time.setText(sDateFormat.format(Long.parseLong(info.getTime())));
		return convertView;
	}
}
