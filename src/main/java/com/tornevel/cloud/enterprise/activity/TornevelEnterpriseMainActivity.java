package com.tornevel.cloud.enterprise.activity;

import android.support.v4.app.Fragment;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelMainActivity;
import com.tornevel.cloud.enterprise.fragment.EnterpriseTabsFragment;

/**
 * 企业版主界面: 底部五个标签(EnterpriseTabsFragment)
 */
public class TornevelEnterpriseMainActivity extends TornevelMainActivity {
	{
		layoutId = R.layout.activity_enterprise_main;
		tabsId = R.id.enterprise_footer_tab;
	}

	@Override
	protected Fragment createTabs() {
		return new EnterpriseTabsFragment();
	}
}
