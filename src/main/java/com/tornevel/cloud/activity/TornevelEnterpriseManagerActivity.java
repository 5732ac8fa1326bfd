/*
 * Menu screen whose rows start the enterprise list screens. onCreate binds the back button and
 * three rows, and every tap goes through one onClick switch on the view id. The list rows pass the
 * type extra that the list screen switches on to pick its request.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tornevel.cloud.R;

/**
 * Menu that opens the enterprise lists. Type 1 and type 3 go to
 * TornevelEnterpriseInformationManagerActivity, and "near" goes to a separate activity.
 */
public class TornevelEnterpriseManagerActivity extends TornevelBaseActivity implements View.OnClickListener{
	
	private RelativeLayout manager;
	private RelativeLayout near;
	private RelativeLayout focus_on;
	private ImageView btn_back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enterprise_manager);
		manager = (RelativeLayout) findViewById(R.id.manager);
		near = (RelativeLayout) findViewById(R.id.near);
		focus_on = (RelativeLayout) findViewById(R.id.focus_on);
		btn_back = (ImageView) findViewById(R.id.btn_back);
		
		btn_back.setOnClickListener(this);
		manager.setOnClickListener(this);
		near.setOnClickListener(this);
		focus_on.setOnClickListener(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.manager:
			// Opened with plain startActivity, so a tap on a list row opens the detail screen
			// instead of returning a result.
			Intent intent = new Intent(this,TornevelEnterpriseInformationManagerActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
			break;
		case R.id.near:
			// Started without extras.
			Intent intent2 = new Intent(this,TornevelMyNearEnterpriseManagerActivity.class);
			startActivity(intent2);
			break;
		case R.id.focus_on:
			// type 3 makes the list screen send guanzhuEntityList; its search box stays visible,
			// unlike in type 2.
			Intent intent3 = new Intent(this,TornevelEnterpriseInformationManagerActivity.class);
			intent3.putExtra("type", 3);
			startActivity(intent3);
			break;

		}
	}
	
}
