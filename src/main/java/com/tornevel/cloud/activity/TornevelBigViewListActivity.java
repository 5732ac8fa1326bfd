/*
 * A full-screen pager over the image URLs in the "bigPics" array, with an optional parallel
 * "smallPics" array, starting at "index". Without a "source" extra, each path is prefixed with the
 * current user's httppath; with any source value, the paths are used as given. Each page builds a
 * BigImageView from the small and big path at the same position, and a "n/total" label follows the
 * selected page.
 */
package com.tornevel.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.model.BigImageView;
import com.tornevel.cloud.ui.BigViewPager;

/**
 * 大图浏览,左右滑动切换。source: "web" 完整网址, "local" 本地文件, 无则为相对httppath的路径
 */
public class TornevelBigViewListActivity extends TornevelBaseActivity {
	private BigViewPager big_view_pager;
	private TextView page_num;
	private String[] smallPics;
	private String[] bigPics;
	/**
	 * Stays empty unless the intent has no source extra, so full URLs and local paths pass through
	 * unchanged.
	 */
	private String httppath = "";// 相对路径的前缀

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_view_list);
		big_view_pager = (BigViewPager) findViewById(R.id.big_view_pager);
		page_num = (TextView) findViewById(R.id.page_num);
		Intent intent = getIntent();
		bigPics = intent.getStringArrayExtra("bigPics");
		smallPics = intent.getStringArrayExtra("smallPics");
		// Any non-null source value keeps the prefix empty, not only "web" or "local".
		if (intent.getStringExtra("source") == null) {
			httppath = RegulatoryContext.getInstance().getCurrentUser().getHttppath();
		}
		big_view_pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				// The page count comes from bigPics alone; smallPics, when given, must be at least
				// as long.
				return bigPics.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				BigImageView view = new BigImageView(TornevelBigViewListActivity.this,
						smallPics == null ? null : httppath + smallPics[position], httppath + bigPics[position]);
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		big_view_pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based, so position 0 of 5 shows "1/5".
				page_num.setText((position + 1) + "/" + bigPics.length);
			}
		});
		big_view_pager.setCurrentItem(intent.getIntExtra("index", 0));
		// Set directly because selecting the item that is already current, such as index 0, fires
		// no onPageSelected.
		page_num.setText((big_view_pager.getCurrentItem() + 1) + "/" + bigPics.length);
	}
}
