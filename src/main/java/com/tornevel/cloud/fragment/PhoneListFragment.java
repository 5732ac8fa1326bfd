/*
 * Lists the device's phone contacts in a ListView, loading them once per fragment instance on a
 * worker thread and handing the filled list to an adapter kept in a field.
 */
package com.tornevel.cloud.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.adapter.TornevelFriendListAdapter;
import com.tornevel.cloud.model.User;

import java.util.ArrayList;

public class PhoneListFragment extends Fragment {
	private TornevelFriendListAdapter adapter;
	private ListView phone_list;
	/**
	 * Filled only by the worker thread, then read on the UI thread after the query finishes.
	 */
	ArrayList<User> list = new ArrayList<User>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_phone_list, container,
				false);
		init(mainView);
		return mainView;
	}

	private void init(View mainView) {
		phone_list = (ListView) mainView.findViewById(R.id.phone_list);
		// The adapter outlives view recreation, so a rebuilt view just reattaches it and the
		// contacts are not queried again.
		if (adapter == null) {
			adapter = new TornevelFriendListAdapter(getActivity());
			phone_list.setAdapter(adapter);
			initData();
		} 
		else{
			phone_list.setAdapter(adapter);
		}
	}

	private void initData() {
		// The contacts query runs off the UI thread; results are handed to the adapter on the UI
		// thread. The activity is taken here, as the fragment may be detached before the query ends.
		final Activity activity = getActivity();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run(){
		       // sort_key is requested for the sort order; only display name and number, columns 0
		       // and 1, are copied into User objects.
		       String[] projection = { 
		      ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
		      ContactsContract.CommonDataKinds.Phone.NUMBER, 
		      "sort_key"
		  }; 
		
		  ContentResolver cr = activity.getContentResolver(); 
		  Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		  projection, null, null, "sort_key");
		
		      // If the query returns null, nothing is posted and the list stays empty.
		      if (cursor != null) { 
		    	  while (cursor.moveToNext()) {
		    		  User user = new User();
		    		  user.setUserRealName(cursor.getString(0));
		    		  user.setPhoneNumber(cursor.getString(1));
		    		  list.add(user);
					
					}
				  cursor.close();
				  activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// An empty contact list leaves the adapter untouched.
							if (list.size()>0) {
								adapter.addList(list);
								adapter.notifyDataSetChanged();
							}
							
						}
					});
			  } 
		  }
		});
		thread.start();
	}
}
