/*
 * Shows the enterprise work panel, a set of entries that each open another screen. onCreateView
 * inflates the layout, init binds the views and sets the left margin of layout_2 from the screen
 * width, and initData registers this fragment as the click listener. onClick then routes each
 * tapped view by its id to an activity.
 */
package com.tornevel.cloud.enterprise.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseAddOrderActivity2;
import com.tornevel.cloud.enterprise.activity.TornevelEnterpriseOrderManagerActivity;

/**
 * 企业工作模块 包括销售，采购，配送，食源流向，参数查询
 */

public class EnterpriseWorkFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = EnterpriseWorkFragment.class
			.getSimpleName();

	private ImageView sales, buys;

	private LinearLayout food_distribution, food_flow, parameter_query,
			testing_data, order_manager, intelligence_scale;
	private View mainView;
	private LinearLayout layout_2;

	public EnterpriseWorkFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_enterprise_work,
				container, false);
		init(mainView);
		initData();
		return mainView;
	}

	

	private void init(View mainView) {
		layout_2 = (LinearLayout) mainView.findViewById(R.id.layout_2);
		// Reads the display width in pixels and its density, so a size given in dp can be
		// subtracted in pixels.
		DisplayMetrics outMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(outMetrics);

		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_2
				.getLayoutParams();
		// The margin is a third of the width left after 190dp. With widthPixels 1080 and density
		// 3, (1080 - 190 * 3) / 3 = 170 px. The cast requires layout_2 to sit in a LinearLayout,
		// and requestLayout makes the changed margin apply.
		lp.leftMargin = (int) ((outMetrics.widthPixels - 190f
				* outMetrics.density) / 3);
		layout_2.requestLayout();

		sales = (ImageView) mainView.findViewById(R.id.sales);
		buys = (ImageView) mainView.findViewById(R.id.buys);
		food_distribution = (LinearLayout) mainView
				.findViewById(R.id.food_distribution);
		food_flow = (LinearLayout) mainView.findViewById(R.id.food_flow);
		parameter_query = (LinearLayout) mainView
				.findViewById(R.id.parameter_query);
		testing_data = (LinearLayout) mainView.findViewById(R.id.testing_data);
		order_manager = (LinearLayout) mainView
				.findViewById(R.id.order_manager);
		intelligence_scale = (LinearLayout) mainView
				.findViewById(R.id.intelligence_scale);
	
	}

	/**
	 * Must run after init, because it dereferences the views init found; every registered view
	 * reports to onClick.
	 */
	private void initData() {

		sales.setOnClickListener(this);
		buys.setOnClickListener(this);
		food_distribution.setOnClickListener(this);
		food_flow.setOnClickListener(this);
		parameter_query.setOnClickListener(this);
		testing_data.setOnClickListener(this);
		order_manager.setOnClickListener(this);
		intelligence_scale.setOnClickListener(this);
	

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Sales and purchase open the same order-entry activity and differ only in the billtype
		// extra, 1 for sales and 2 for purchase.
		case R.id.sales:

			Intent intent = new Intent(getActivity(),
					TornevelEnterpriseAddOrderActivity2.class);
			intent.putExtra("billtype", 1);
			startActivity(intent);

			break;
		case R.id.buys:

			Intent intent2 = new Intent(getActivity(),
					TornevelEnterpriseAddOrderActivity2.class);
			intent2.putExtra("billtype", 2);
			startActivity(intent2);
			break;

		case R.id.food_distribution:

			// Each of the three web entries opens TornevelWebDetailActivity with a fixed page
			// address in url and isShowTitle set to false, so the address alone decides which page
			// is shown.
			Intent intent3 = new Intent(getActivity(),
					TornevelWebDetailActivity.class);
			String url3 = "http://www.tracecloud.example/TraceSystem/MapWap/index.jsp?url=CompanyGuanxi.html";
			intent3.putExtra("url", url3);
			intent3.putExtra("isShowTitle", false);
			startActivity(intent3);

			break;

		case R.id.food_flow:

			Intent intent4 = new Intent(getActivity(),
					TornevelWebDetailActivity.class);
			String url4 = "http://www.tracecloud.example/TraceSystem/index.jsp?isnew=1&url=TiaomaPici.html";
			intent4.putExtra("url", url4);
			intent4.putExtra("isShowTitle", false);
			startActivity(intent4);

			break;

		case R.id.parameter_query:

			Intent intent5 = new Intent(getActivity(),
					TornevelWebDetailActivity.class);
			String url5 = "http://www.tracecloud.example/TraceSystem/index.jsp?isnew=1&url=TaiZhang.html";
			intent5.putExtra("url", url5);
			intent5.putExtra("isShowTitle", false);
			startActivity(intent5);

			break;

		case R.id.order_manager:

			// Order management opens its activity with no extras.
			Intent intent7 = new Intent(getActivity(),
					TornevelEnterpriseOrderManagerActivity.class);
			startActivity(intent7);
			break;

		}

	}
	

}
