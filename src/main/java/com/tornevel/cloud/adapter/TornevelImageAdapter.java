/*
 * Shows a list of image paths as square, center-cropped tiles, sized so that a given number of
 * columns fills the screen width. In local mode the last list entry is an add slot. Tapping it
 * asks the hosting activity to open its picker. Every other tile decodes its file and offers a
 * long-press delete, which removes the file from disk and the entry from the list. In remote mode
 * each entry is handed to the BitmapUtils loader as an address. setLocalImage and setImageList
 * only change fields, so the caller must refresh the view afterwards.
 */
package com.tornevel.cloud.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelAddFriendCircleActivity;
import com.tornevel.cloud.activity.TornevelAddWorkSceneActivity;
import com.tornevel.cloud.activity.TornevelFeedBackActivity;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseAddGoodsBaseDetailActivity;
import com.tornevel.cloud.activity.TornevelSendNotificationActivity;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.BitmapUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 图片wall适配器
 * 
 */
public class TornevelImageAdapter extends android.widget.BaseAdapter {

	private Context mContext;
	/**
	 * Shared by reference through getImageList and setImageList, so changes made by the caller and
	 * by the delete dialog act on the same list.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();
	/**
	 * Side length in pixels of every tile, computed once in the constructor.
	 */
	private int viewWidth = 0;
	private boolean isLocalImage = true;// 默认为true，代表本地图片（最后一项为添加图片按钮）
	private BitmapUtils iconUtil;

	/** 图片框宽度 = (屏幕宽度 - ((列数-1)*列间距 + 左右边距) * density) / 列数 **/
	public TornevelImageAdapter(Context context, int marginLeftAndRight, int imageColumnSpace, final int numColumns) {
		this.mContext = context;
		// Remote images are cached under the "cache" directory from RegulatoryContext, and the
		// same drawable serves as both the loading and the failed placeholder.
		this.iconUtil = new BitmapUtils(context, RegulatoryContext.getInstance().getFileSysDir("cache"));
		iconUtil.configDefaultLoadingImage(R.drawable.weiboitem_pic_loading);
		iconUtil.configDefaultLoadFailedImage(R.drawable.weiboitem_pic_loading);

		/** viewWidth用于动态计算图片框的大小 **/
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The context must be an Activity because the display metrics come from its window
		// manager. Example: 1080 px wide, density 3, 3 columns, spacing 5, margins 20 gives (1080
		// - (2*5 + 20)*3) / 3 = 330 px per tile.
		viewWidth = (int) ((dm.widthPixels - (((numColumns - 1) * imageColumnSpace) + marginLeftAndRight) * dm.density) / numColumns);
	}

	public ArrayList<String> getImageList() {
		return imageList;
	}

	/**
	 * Replaces the reference without calling notifyDataSetChanged.
	 */
	public void setImageList(ArrayList<String> imageList) {
		this.imageList = imageList;
	}

	public boolean isLocalImage() {
		return isLocalImage;
	}

	/**
	 * Takes effect for tiles bound after the next refresh.
	 */
	public void setLocalImage(boolean isLocalImage) {
		this.isLocalImage = isLocalImage;
	}

	@Override
	public int getCount() {
		return imageList.size();
	}

	@Override
	public Object getItem(int position) {
		return imageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		// Size and scale type are set only on new tiles, and recycled tiles keep them.
		if (convertView == null) {
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(viewWidth, viewWidth));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			imageView = (ImageView) convertView;
		}

		// A recycled view may still carry the add or delete listener from its previous position,
		// so both are cleared before rebinding.
		imageView.setOnClickListener(null);
		imageView.setOnLongClickListener(null);

		final String picPath = imageList.get(position);
		if (isLocalImage) {
			/** 本地图片 **/
			// 如果是图片集合的最后一个，就显示添加图片图标和点击监听
			if (position == imageList.size() - 1) {
				imageView.setImageResource(R.drawable.add_pic_btn);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The add slot is counted in the list, so 10 entries means 9 pictures are
						// already chosen and no more may be picked.
						if (imageList.size() >= 10) {
							WinToast.toast(mContext, "一次最多只能发送9张图片");
						} else {
							// Only these five activity types can open the picker; any other
							// context makes the tap do nothing.
							if(mContext instanceof TornevelAddFriendCircleActivity){
								((TornevelAddFriendCircleActivity)mContext).ShowPickDialog();
							}
							if(mContext instanceof TornevelAddWorkSceneActivity){
								((TornevelAddWorkSceneActivity)mContext).ShowPickDialog();
							}
							if(mContext instanceof TornevelSendNotificationActivity){
								((TornevelSendNotificationActivity)mContext).ShowPickDialog();
							}
							if(mContext instanceof TornevelFeedBackActivity){
								((TornevelFeedBackActivity)mContext).ShowPickDialog();
							}
							if(mContext instanceof TornevelEnterpriseAddGoodsBaseDetailActivity){
								((TornevelEnterpriseAddGoodsBaseDetailActivity)mContext).ShowPickDialog();
							}
						}
					}
				});
			} else {

				// If decodeFile returns null, for example because the file is missing or
				// unreadable, the placeholder is shown instead.
				Bitmap bitmap = BitmapFactory.decodeFile(imageList.get(position));
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				} else {
					imageView.setImageResource(R.drawable.weiboitem_pic_loading);
				}

				imageView.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("是否删除?");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// picPath was captured when the tile was bound, so the file
								// deleted is the one this tile showed.
								if (picPath != null) {
									File file = new File(picPath);
									if (file.exists()) {
										file.delete();
									}
								}
								// The bounds check stops an out-of-range removal if the list
								// shrank while the dialog was open.
								if (position < imageList.size()) {
									imageList.remove(position);
									notifyDataSetChanged();
								}
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.show();
						// Returning true consumes the long press.
						return true;
					}
				});
			}
		} else {
			/** 网络图片 **/
			iconUtil.display(imageView, picPath);
		}

		return imageView;
	}

}
