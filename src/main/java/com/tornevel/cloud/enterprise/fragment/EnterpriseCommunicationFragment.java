/*
 * Hosts four tabs that swap child fragments into one container: an address book, friends, groups
 * and a phone list. OnTabSelected creates each child once, keeps it in a field, puts it into the
 * container under a tag equal to the tab name, and recolors the tab labels and underlines so only
 * the chosen tab uses the highlight color. currentPage records the active tab; the add button and
 * onActivityResult use it to find the child by tag and pass the action or result on to it. The add
 * button is shown only on the friends and groups tabs.
 */
package com.tornevel.cloud.enterprise.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.fragment.AddressBookFragmentNew;
import com.tornevel.cloud.fragment.FriendFragment;
import com.tornevel.cloud.fragment.GroupFragment;
import com.tornevel.cloud.fragment.PhoneListFragment;

/**
 * 企业通信列表界面
 */
public class EnterpriseCommunicationFragment extends Fragment implements OnClickListener {
	private TextView tab_one_name;
	private TextView tab_one_line;
	private RelativeLayout tab_one_layout;
	private TextView tab_two_name;
	private TextView tab_two_line;
	private RelativeLayout tab_two_layout;
	private TextView tab_three_name;
	private TextView tab_three_line;
	private RelativeLayout tab_three_layout;
	private TextView tab_four_name;
	private TextView tab_four_line;
	private RelativeLayout tab_four_layout;
	/**
	 * Starts empty so the first OnTabSelected call from initData always switches; afterwards it
	 * holds one of the four tab names.
	 */
	private String currentPage = "";
	private ImageView btn_add;
	private PopupWindow pw;
	/**
	 * Each child is created the first time its tab is chosen and reused on later selections, so
	 * the same instance comes back after switching away.
	 */
	AddressBookFragmentNew yellow_page_fragment;
	FriendFragment friend_fragment;
	GroupFragment group_fragment;
	PhoneListFragment phone_list_fragment;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_enterprise_communication, container, false);
		init(mainView);
		initData();
		return mainView;
	}

	private void init(View mainView) {
		tab_one_layout = (RelativeLayout) mainView.findViewById(R.id.tab_one_layout);
		tab_one_name = (TextView) mainView.findViewById(R.id.tab_one_name);
		tab_one_line = (TextView) mainView.findViewById(R.id.tab_one_line);
		
		tab_two_layout = (RelativeLayout) mainView.findViewById(R.id.tab_two_layout);
		tab_two_name = (TextView) mainView.findViewById(R.id.tab_two_name);
		tab_two_line = (TextView) mainView.findViewById(R.id.tab_two_line);
		
		tab_three_layout = (RelativeLayout) mainView.findViewById(R.id.tab_three_layout);
		tab_three_name = (TextView) mainView.findViewById(R.id.tab_three_name);
		tab_three_line = (TextView) mainView.findViewById(R.id.tab_three_line);
		
		tab_four_layout = (RelativeLayout) mainView.findViewById(R.id.tab_four_layout);
		tab_four_name = (TextView) mainView.findViewById(R.id.tab_four_name);
		tab_four_line = (TextView) mainView.findViewById(R.id.tab_four_line);
		btn_add = (ImageView) mainView.findViewById(R.id.btn_add);
		
	}
	
	private void initData() {
		tab_one_layout.setOnClickListener(this);
		tab_two_layout.setOnClickListener(this);
		tab_three_layout.setOnClickListener(this);
		tab_four_layout.setOnClickListener(this);
		btn_add.setOnClickListener(this);
		// The fragment opens on the address book tab.
		OnTabSelected("tab_one");
	}

	public void OnTabSelected(String tabName) {
		// Choosing the active tab again returns here, so its fragment is not replaced or its
		// colors redrawn.
		if(tabName.equals(currentPage)){
			return;
		}else{
			// A popup still showing from the previous tab is dismissed and its reference dropped
			// before the switch.
			if(pw != null && pw.isShowing()){
				pw.dismiss();
				pw = null;
			}
			if(tabName == "tab_one"){
				currentPage = "tab_one";
				/** 如果引用为空，则进行实例化 **/
				if (yellow_page_fragment == null) {
					yellow_page_fragment = new AddressBookFragmentNew();
				}
				// The address book and phone list tabs hide the add button; the friends and groups
				// tabs show it.
				btn_add.setVisibility(View.GONE);
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				// replace takes the previous child out of the container; the tag lets onClick and
				// onActivityResult find this one again.
				transaction.replace(R.id.communication_container,yellow_page_fragment,"tab_one");
				transaction.commit();
				// Only the chosen tab's name and underline get the highlight color; the other
				// three go back to black text on a white underline.
				tab_one_name.setTextColor(getResources().getColor(R.color.system_color_3));
				tab_one_line.setBackgroundColor(getResources().getColor(R.color.system_color_3));
				tab_two_name.setTextColor(Color.BLACK);
				tab_two_line.setBackgroundColor(Color.WHITE);
				tab_three_name.setTextColor(Color.BLACK);
				tab_three_line.setBackgroundColor(Color.WHITE);
				tab_four_name.setTextColor(Color.BLACK);
				tab_four_line.setBackgroundColor(Color.WHITE);
			}else if(tabName == "tab_two"){
				currentPage = "tab_two";
				if(friend_fragment == null){
					friend_fragment = new FriendFragment();
				}
				btn_add.setVisibility(View.VISIBLE);
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.communication_container, friend_fragment,"tab_two");
				transaction.commit();
				tab_one_name.setTextColor(Color.BLACK);
				tab_one_line.setBackgroundColor(Color.WHITE);
				tab_two_name.setTextColor(getResources().getColor(R.color.system_color_3));
				tab_two_line.setBackgroundColor(getResources().getColor(R.color.system_color_3));
				tab_three_name.setTextColor(Color.BLACK);
				tab_three_line.setBackgroundColor(Color.WHITE);
				tab_four_name.setTextColor(Color.BLACK);
				tab_four_line.setBackgroundColor(Color.WHITE);
			}else if(tabName == "tab_three"){
				currentPage = "tab_three";
				if(group_fragment == null){
					group_fragment = new GroupFragment();
				}
				btn_add.setVisibility(View.VISIBLE);
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.communication_container, group_fragment,"tab_three");
				transaction.commit();
				tab_one_name.setTextColor(Color.BLACK);
				tab_one_line.setBackgroundColor(Color.WHITE);
				tab_two_name.setTextColor(Color.BLACK);
				tab_two_line.setBackgroundColor(Color.WHITE);
				tab_three_name.setTextColor(getResources().getColor(R.color.system_color_3));
				tab_three_line.setBackgroundColor(getResources().getColor(R.color.system_color_3));
				tab_four_name.setTextColor(Color.BLACK);
				tab_four_line.setBackgroundColor(Color.WHITE);
			}else if(tabName == "tab_four"){
				currentPage = "tab_four";
				if(phone_list_fragment == null){
					phone_list_fragment = new PhoneListFragment();
				}
				btn_add.setVisibility(View.GONE);
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.communication_container, phone_list_fragment,"tab_four");
				transaction.commit();
				tab_one_name.setTextColor(Color.BLACK);
				tab_one_line.setBackgroundColor(Color.WHITE);
				tab_two_name.setTextColor(Color.BLACK);
				tab_two_line.setBackgroundColor(Color.WHITE);
				tab_three_name.setTextColor(Color.BLACK);
				tab_three_line.setBackgroundColor(Color.WHITE);
				tab_four_name.setTextColor(getResources().getColor(R.color.system_color_3));
				tab_four_line.setBackgroundColor(getResources().getColor(R.color.system_color_3));
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_one_layout:
			OnTabSelected("tab_one");
			break;
		case R.id.tab_two_layout:
			OnTabSelected("tab_two");
			break;
		case R.id.tab_three_layout:
			OnTabSelected("tab_three");
			break;
		case R.id.tab_four_layout:
			OnTabSelected("tab_four");
			break;
		case R.id.btn_add:
			if (currentPage.equals("tab_two")) {
				// The child is found by tag rather than through the field, and nothing happens if
				// no fragment with that tag is attached yet.
				Fragment fragment = getChildFragmentManager().findFragmentByTag("tab_two");
				if (fragment != null) {
					FriendFragment ff = (FriendFragment) fragment;
					ff.addFriend();
				}
			}else if (currentPage.equals("tab_three")) {
				Fragment fragment = getChildFragmentManager().findFragmentByTag("tab_three");
				if (fragment != null) {
					GroupFragment gf = (GroupFragment) fragment;
					// The groups child is handed the add button view itself.
					gf.addGroup(btn_add);
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the friends or groups child when it is current; on the other two tabs
		// they are dropped.
		if (currentPage.equals("tab_two")) {
			Fragment fragment = getChildFragmentManager().findFragmentByTag("tab_two");
			if (fragment != null) {
				FriendFragment ff = (FriendFragment) fragment;
				ff.onActivityResult(requestCode, resultCode, data);
			}
		}else if (currentPage.equals("tab_three")) {
			Fragment fragment = getChildFragmentManager().findFragmentByTag("tab_three");
			if (fragment != null) {
				GroupFragment gf = (GroupFragment) fragment;
				gf.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
}
