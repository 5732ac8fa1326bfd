package com.tornevel.cloud.activity;

import android.os.Bundle;

import io.rong.imkit.fragment.ConversationFragment;

/**
 * Hosts the chat SDK's conversation screen, opened by RongIM.startPrivateChat/startGroupChat.
 */
public class RongCloudActivtiy extends TornevelBaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationFragment()).commit();
	}


}
