/*
 * Offers five rows that each open another screen: the friends circle, the notice list, the zhidao
 * screen, and two web pages shown through one web-detail screen. init finds the rows and registers
 * the fragment as their click listener, and onClick picks the target by view id and starts it from
 * the host activity.
 */
package com.tornevel.cloud.enterprise.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelFriendsCircleActivity;
import com.tornevel.cloud.activity.TornevelNoticeListActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.activity.TornevelZhiDaoActivity;
import com.tornevel.cloud.model.User;

import java.util.UUID;

/**
 * 企业发现界面
 */
public class EnterpriseFoundFragment extends Fragment implements OnClickListener{
	private LinearLayout friend_circle;
	private LinearLayout news;
	private LinearLayout bible;
	private LinearLayout notice;
	private LinearLayout zhidao;
	private View mainView;
	private User userGlobal;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_enterprise_found, container, false);
		init(mainView);
		initData();
		return mainView;
	}
	
	private void init(View mainView) {
		friend_circle = (LinearLayout) mainView.findViewById(R.id.friend_circle);
		news = (LinearLayout) mainView.findViewById(R.id.news);
		bible = (LinearLayout) mainView.findViewById(R.id.bible);
		notice = (LinearLayout) mainView.findViewById(R.id.notice);
		zhidao = (LinearLayout) mainView.findViewById(R.id.zhidao);
		friend_circle.setOnClickListener(this);
		news.setOnClickListener(this);
		bible.setOnClickListener(this);
		notice.setOnClickListener(this);
		zhidao.setOnClickListener(this);
	}

	private void initData() {
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.friend_circle:
			intent = new Intent(getActivity(), TornevelFriendsCircleActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.notice:
			intent = new Intent(getActivity(), TornevelNoticeListActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.zhidao:
			intent = new Intent(getActivity(), TornevelZhiDaoActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.news:
			intent = new Intent(getActivity(), TornevelWebDetailActivity.class);
			intent.putExtra("title", "新闻");
			// A fresh random UUID is appended as the query string, so each tap opens a different
			// URL.
			intent.putExtra("url", "https://www.cloud-portal.example/wap/?" + UUID.randomUUID().toString());
			getActivity().startActivity(intent);
			break;
		case R.id.bible:
			intent = new Intent(getActivity(),TornevelWebDetailActivity.class);
			String pro_url = "https://fa.cloud-portal.example/";//跳转到界面
			intent.putExtra("url",pro_url);
			intent.putExtra("title", "添加剂查询");
			// Unlike the news page, which passes only title and url, this page also passes
			// isShowTitle as false.
			intent.putExtra("isShowTitle", false);
			getActivity().startActivity(intent);
			break;
		default:
			break;
		}
	}
}
