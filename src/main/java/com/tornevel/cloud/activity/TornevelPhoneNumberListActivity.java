/*
 * Reads the device's phone contacts, ordered by sort_key, on a worker thread while a loading
 * dialog is shown. It builds a User with the name and number for each row. Back on the UI thread,
 * it closes the dialog and hands the collected list to the adapter.
 */
package com.tornevel.cloud.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.adapter.TornevelFriendListAdapter;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.TornevelLoadingDialog;

import java.util.ArrayList;

/**
 * 我的通讯录
 */
public class TornevelPhoneNumberListActivity extends TornevelBaseActivity {

    private ListView phone_list;

    private ImageView btn_back;
    private TornevelFriendListAdapter adapter;
    private TornevelLoadingDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_number_list);
        mDialog = new TornevelLoadingDialog(this);
        phone_list = (ListView) findViewById(R.id.phone_list);
        btn_back = (ImageView) findViewById(R.id.btn_back);
        adapter = new TornevelFriendListAdapter(this);
        phone_list.setAdapter(adapter);
        initData();
    }

    /**
     * Filled by the worker thread and read on the UI thread only after the cursor loop has
     * finished.
     */
    ArrayList<User> list = new ArrayList<User>();

    private void initData() {
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDialog.show();
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Column indexes 0 and 1 below follow this order. sort_key is requested so the
                // query can order by it.
                final String[] PHONES_PROJECTION = new String[]{
                        Phone.DISPLAY_NAME, Phone.NUMBER, "sort_key"};
                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(Phone.CONTENT_URI, PHONES_PROJECTION,
                        null, null, "sort_key");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        User item = new User();
                        item.setUserRealName(cursor.getString(0));
                        item.setPhoneNumber(cursor.getString(1));
                        list.add(item);
                    }
                    // The cursor is closed before the UI update is posted.
                    cursor.close();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            // With no contacts, the adapter is left unchanged.
                            if (list.size() > 0) {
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
