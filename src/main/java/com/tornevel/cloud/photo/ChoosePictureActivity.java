package com.tornevel.cloud.photo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * 从相册多选图片(最多9张), 以"data"返回图片路径列表
 */
public class ChoosePictureActivity extends TornevelBaseActivity {

	private static final int MAX = 9;
	private ArrayList<String> images = new ArrayList<String>();
	private ArrayList<String> selected = new ArrayList<String>();
	private BitmapUtils bu;
	private TextView sure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_picture);
		bu = new BitmapUtils(this, RegulatoryContext.getInstance().getFileSysDir("cache"));
		bu.configDefaultLoadingImage(R.drawable.weiboitem_pic_loading);
		bu.configDefaultLoadFailedImage(R.drawable.weiboitem_pic_loading);
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				images.add(cursor.getString(0));
			}
			cursor.close();
		}
		sure = (TextView) findViewById(R.id.sure);
		sure.setText(getString(R.string.choose_picture_sure, 0, MAX));
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public String getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.item_choose_picture, parent, false);
				}
				bu.display((ImageView) convertView.findViewById(R.id.image), getItem(position));
				((CheckBox) convertView.findViewById(R.id.check)).setChecked(selected.contains(getItem(position)));
				return convertView;
			}
		};
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = images.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() < MAX) {
					selected.add(path);
				} else {
					WinToast.toast(ChoosePictureActivity.this, getString(R.string.choose_picture_max, MAX));
				}
				sure.setText(getString(R.string.choose_picture_sure, selected.size(), MAX));
				adapter.notifyDataSetChanged();
			}
		});
		sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("data", selected);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
