package com.tornevel.cloud.activity;

import android.os.Bundle;

/**
 * Adds nothing beyond BaseActivity's onCreate.
 */
public class RongCloudActivtiy extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


}
