/*
 * Lists the signed-in user's stored friend notices. onCreate wires the back button and attaches
 * the adapter first, then a worker thread reads the notices from DBUtils by userName and hands
 * them to the adapter.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelFriendNoticeListAdapter;
import com.tornevel.cloud.model.FriendNotice;
import com.tornevel.cloud.utils.DBUtils;

import java.util.ArrayList;

public class TornevelFriendNoticeListActivity extends TornevelBaseActivity implements View.OnClickListener {
	private ImageView btn_back;
	private ListView friend_list;
	private TornevelFriendNoticeListAdapter adapter;
	ArrayList<FriendNotice> data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_notice_list);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		friend_list = (ListView) findViewById(R.id.friend_list);
		adapter = new TornevelFriendNoticeListAdapter(this);
		friend_list.setAdapter(adapter);
		btn_back.setOnClickListener(this);
		// The database read runs on a worker thread. The result goes back through runOnUiThread
		// because the adapter and the list view may only be changed on the UI thread.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				data = DBUtils.getFriendNoticeList(RegulatoryContext.getInstance().getCurrentUser().getUserName());
				// A null result leaves the list empty and shows no message.
				if (data != null) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The notices are appended to the adapter's own list, and
							// notifyDataSetChanged redraws the rows.
							adapter.getList().addAll(data);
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
