/*
 * The main screen adds the tabs fragment once and listens for two broadcasts while it exists. Both
 * broadcasts refresh the first tab's counters. The message-received action also raises countMsg
 * first, and both reload the circle message count from the database. Subclasses can change the
 * layout, the tab container and the tabs fragment.
 */
package com.tornevel.cloud.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.fragment.EatMedicineFragment;
import com.tornevel.cloud.fragment.TabsFragment;
import com.tornevel.cloud.utils.DBUtils;

/**
 * 主界面: 底部五个标签(TabsFragment), 并刷新首页的公告数和圈子消息数
 */
public class TornevelMainActivity extends TornevelBaseActivity {

	/**
	 * Protected fields, so a subclass initializer can replace them before onCreate reads them.
	 */
	protected int layoutId = R.layout.activity_main;
	protected int tabsId = R.id.footer_tab;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (EatMedicineFragment.ACTION_DMEO_RECEIVE_MESSAGE.equals(intent.getAction())) {
				// Only the message-received action raises the count;
				// "action_receive_rong_message_1" only triggers the refresh below.
				countMsg++;
			}
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("tab_one");
			// Skipped when the first tab hasn't been created or has no view yet, so the count is
			// applied only to a live tab.
			if (fragment != null && fragment.getView() != null) {
				EatMedicineFragment emf = (EatMedicineFragment) fragment;
				emf.setCountMsg(countMsg);
				emf.setCountMsg_1(DBUtils.countRongIMMessage_1(RegulatoryContext.getInstance().getCurrentUser().getUserName(), RegulatoryContext.dbHelper));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		// Only on a fresh start; after recreation the fragment manager restores the tabs it
		// already had.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(tabsId, createTabs()).commit();
		}
		IntentFilter filter = new IntentFilter(EatMedicineFragment.ACTION_DMEO_RECEIVE_MESSAGE);
		filter.addAction("action_receive_rong_message_1");
		// Registered here and unregistered in onDestroy, so counts keep updating while the
		// activity is paused.
		registerReceiver(receiver, filter);
	}

	protected Fragment createTabs() {
		return new TabsFragment();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
