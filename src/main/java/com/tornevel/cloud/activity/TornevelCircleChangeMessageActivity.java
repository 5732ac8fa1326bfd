/*
 * Lists the current user's circle comment and like messages. onCreate sets up an empty adapter,
 * then starts a thread that reads the messages from the local database by user name and posts them
 * to the adapter on the UI thread. The back button finishes.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelCircleChangeMessageAdapter;
import com.tornevel.cloud.model.RongIMMessage_1;
import com.tornevel.cloud.utils.DBUtils;

import java.util.ArrayList;

/**
 * 圈子动态消息列表(评论、赞),从本地数据库读取当前用户的全部消息
 */
public class TornevelCircleChangeMessageActivity extends TornevelBaseActivity implements View.OnClickListener {
	private ImageView btn_back;
	private ListView message_list;
	private TornevelCircleChangeMessageAdapter adapter;
	/**
	 * Written by the loader thread and read in the runnable that the thread posts afterwards.
	 */
	ArrayList<RongIMMessage_1> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_change_message);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		message_list = (ListView) findViewById(R.id.message_list);
		adapter = new TornevelCircleChangeMessageAdapter(this);
		message_list.setAdapter(adapter);
		btn_back.setOnClickListener(this);
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Read off the UI thread so the database query doesn't block it.
				data = DBUtils.getRongIMMessage_1List(RegulatoryContext.getInstance().getCurrentUser().getUserName());
				// A null result leaves the list empty.
				if (data != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The adapter is changed only on the UI thread, as a ListView
							// requires.
							adapter.addList(data);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		thread.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}

}
