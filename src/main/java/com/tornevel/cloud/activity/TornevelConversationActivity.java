/*
 * Hosts the RongCloud ConversationListFragment in conversation_container, with a back button that
 * finishes.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.view.View;

import com.tornevel.cloud.R;

import io.rong.imkit.fragment.ConversationListFragment;

/**
 * 会话列表：显示融云的会话（ConversationListFragment），点击由 RongCloudEvent 的会话列表监听处理。
 */
public class TornevelConversationActivity extends TornevelBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		findViewById(R.id.btn_back).setOnClickListener(this);
		getSupportFragmentManager().beginTransaction().add(R.id.conversation_container, new ConversationListFragment()).commit();
	}

	@Override
	public void onClick(View v) {
		// The back button is the only view wired to this listener.
		finish();
	}
}
