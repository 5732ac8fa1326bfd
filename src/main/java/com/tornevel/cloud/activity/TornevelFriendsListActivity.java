/*
 * Lets the current user check friends and add them to the group named by the groupId and groupName
 * extras. The list first shows friends cached by RegulatoryContext.getSystemFriends.
 * RefreshDataInBackProcess then fetches the server list with getFriends, rewrites the current
 * user's tbl_friends rows inside one transaction, and refreshUI swaps the adapter contents on the
 * UI thread. The add button joins the checked user names with commas and sends joinGroupBatch. On
 * success it refreshes the group list, returns result 222 and finishes. The list field is filled
 * by the network callback and copied into the adapter by refreshUI.
 */
package com.tornevel.cloud.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.TornevelFriendListAdapter2;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.TornevelLoadingDialog;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelFriendsListActivity extends TornevelBaseActivity implements
        AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private ImageView btn_back;
    private XListView listview;
    private SimpleDateFormat sDateFormat;
    private TornevelLoadingDialog mDialog;
    private String time;
    private String groupId;
    /**
     * Any result under this request code reloads the friend list, whatever the result code.
     */
    private static final int ADDFRIENDCODE = 111;
    private String groupName;
    private ImageView add_or_edit;
    private User currentUser;
    private TornevelFriendListAdapter2 adapter;

    /**
     * Users from the latest status-0 reply; cleared only when such a reply arrives, so other
     * replies leave it as it was.
     */
    ArrayList<User> list = new ArrayList<User>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_list);
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        initView();
        initData();
    }

    protected void initView() {
        // Read here because initView runs first; initData reads it again after making sure the
        // context is set up.
        currentUser = RegulatoryContext.getInstance().getCurrentUser();
        btn_back = (ImageView) findViewById(R.id.btn_back);
        add_or_edit = (ImageView) findViewById(R.id.add_or_edit);
        listview = (XListView) findViewById(R.id.friend_list);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);
        mDialog = new TornevelLoadingDialog(this);
        // Shown before any request is sent; refreshUI dismisses it when the friend request ends,
        // whether it worked or failed.
        mDialog.show();
    }

    protected void initData() {
        // Guards against a lost singleton after process restart (getInstance() then returns a bare
        // instance with no API); currentUser is read again once it is set up.
        if(RegulatoryContext.getInstance().getRegulatoryApi() == null){
            RegulatoryContext.init(getApplicationContext());
        }
        currentUser = RegulatoryContext.getInstance().getCurrentUser();
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = sDateFormat.format(new Date());
        // The cached friends fill the list at once, so it is not empty while the server request
        // runs.
        ArrayList<User> users = RegulatoryContext.getSystemFriends(currentUser.getUserName());
        add_or_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checked entries are joined; the separator is added when the buffer already
                // holds text, e.g. checked A and C out of A, B, C give "A,C".
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < adapter.getList().size(); i++) {
                    if (adapter.getList().get(i).isChecked()) {
                        if (TextUtils.isEmpty(sb)) {
                            sb.append(adapter.getList().get(i).getUserName());
                        } else {
                            sb.append(",").append(
                                    adapter.getList().get(i).getUserName());
                        }
                    }
                }
                // With nothing checked a toast is shown and no request is sent.
                if (TextUtils.isEmpty(sb)) {
                    WinToast.toast(TornevelFriendsListActivity.this,
                            R.string.activity_friend_list_1);
                } else {
                    String joins = sb.toString();
                    JSONObject json = null;
                    try {
                        // The extra carries the sender's name, real name and portrait with state
                        // JoinGroup, and is sent as a string alongside the content text.
                        json = new JSONObject();
                        json.put("userName", currentUser.getUserName());
                        json.put("userRealName", currentUser.getUserRealName());
                        json.put("portrait", currentUser.getPortrait());
                        json.put("state", "JoinGroup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (json != null) {
                        if (mDialog != null && !mDialog.isShowing()) {
                            mDialog.show();
                        }
                        String extra = json.toString();
                        // Message text built from the sender's real name and the group name.
                        String content = currentUser.getUserRealName() + "将你加入"
                                + groupName + "群";
                        RegulatoryContext
                                .getInstance()
                                .getRegulatoryApi()
                                .joinGroupBatch(
                                        currentUser.getToken(),
                                        joins,
                                        groupId,
                                        "yanzhengxiaoxi",
                                        extra,
                                        content,
                                        new RequestCallBack<Object>() {

                                            @Override
                                            public void onSuccess(
                                                    ResponseInfo<Object> responseInfo) {
                                                // The dialog is closed first on every reply,
                                                // whatever the status code.
                                                if (mDialog != null) {
                                                    mDialog.dismiss();
                                                }
                                                try {
                                                    JSONObject obj = new JSONObject(
                                                            responseInfo.result
                                                                    .toString());
                                                    String statusCode = obj
                                                            .getString("statusCode");
                                                    // Only status 0 refreshes the group list, returns
                                                    // 222 to the caller and closes this screen; codes 3,
                                                    // 4, 5 and 500 show their toast and keep the screen
                                                    // open, and any other code shows nothing.
                                                    if (statusCode.equals("0")) {
                                                        WinToast.toast(
                                                                TornevelFriendsListActivity.this,
                                                                R.string.activity_friend_list_2);
                                                        RegulatoryContext
                                                                .getInstance()
                                                                .refreshGroupList();
                                                        setResult(222);
                                                        finish();
                                                    } else if (statusCode
                                                            .equals("3")) {
                                                        WinToast.toast(
                                                                TornevelFriendsListActivity.this,
                                                                R.string.token_error);
                                                    } else if (statusCode
                                                            .equals("4")) {
                                                        WinToast.toast(
                                                                TornevelFriendsListActivity.this,
                                                                R.string.create_group_text9);
                                                    } else if (statusCode
                                                            .equals("500")) {
                                                        WinToast.toast(
                                                                TornevelFriendsListActivity.this,
                                                                R.string.system_error);
                                                    } else if (statusCode
                                                            .equals("5")) {
                                                        WinToast.toast(
                                                                TornevelFriendsListActivity.this,
                                                                R.string.add_group_text1);
                                                    }
                                                } catch (JSONException e) {
                                                    // A malformed reply is only logged; the user sees no
                                                    // message.
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onFailure(
                                                    HttpException arg0,
                                                    String arg1) {
                                                // A transport failure also closes the dialog, so the
                                                // user can retry from the same screen.
                                                if (mDialog != null) {
                                                    mDialog.dismiss();
                                                }
                                                WinToast.toast(
                                                        TornevelFriendsListActivity.this,
                                                        R.string.create_group_text10);
                                            }
                                        });
                    }
                }
            }
        });
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new TornevelFriendListAdapter2(this);
        adapter.addList(users);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(this);
        // The adapter's bitmap loader is paused only while the list flings, not during a slow
        // scroll.
        listview.setOnScrollListener(new PauseOnScrollListener(adapter.getBu(),
                false, true));
        // All friends come in one reply, so the footer is removed and onLoadMore does nothing.
        listview.removeFooterView();
        RefreshDataInBackProcess();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller receives the default cancelled result.
        TornevelFriendsListActivity.this.finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    }

    private void RefreshDataInBackProcess() {
        // The request is sent only when the context singleton exists; otherwise no reply comes and
        // the dialog shown in initView stays open.
        if(RegulatoryContext.getInstance() != null){
            RegulatoryContext.getInstance()
                    .getRegulatoryApi()
                    .getFriends(
                            RegulatoryContext.getInstance().getCurrentUser()
                                    .getToken(),
                            new RequestCallBack<Object>() {
                                @Override
                                public void onSuccess(ResponseInfo<Object> responseInfo) {
                                    boolean flag = false;
                                    try {
                                        JSONObject obj = new JSONObject(
                                                responseInfo.result.toString());
                                        String statusCode = obj
                                                .getString("statusCode");
                                        if (statusCode.equals("0")) {
                                            String result = obj
                                                    .getString("result");
                                            // Cleared before parsing so the reply replaces the
                                            // previous users instead of adding to them.
                                            list.clear();
                                            Gson gson = new Gson();
                                            JsonParser parser = new JsonParser();
                                            JsonElement el = parser.parse(result);
                                            if (el.isJsonArray()) {
                                                JsonArray jsonArray = el
                                                        .getAsJsonArray();
                                                @SuppressWarnings("rawtypes")
                                                Iterator it = jsonArray.iterator();
                                                // The delete and every insert share one transaction:
                                                // if any step throws, endTransaction runs without
                                                // setTransactionSuccessful, the old rows come back,
                                                // and flag false keeps the adapter showing what it
                                                // had.
                                                SQLiteDatabase db = RegulatoryContext.dbHelper
                                                        .getWritableDatabase();
                                                db.beginTransaction();
                                                try {
                                                    // Only rows whose who column holds the current
                                                    // user's name are replaced; other accounts' cached
                                                    // friends stay.
                                                    db.delete("tbl_friends",
                                                            "who=?",
                                                            new String[] { RegulatoryContext
                                                                    .getInstance()
                                                                    .getCurrentUser()
                                                                    .getUserName() });
                                                    while (it.hasNext()) {
                                                        JsonElement e = (JsonElement) it
                                                                .next();
                                                        User muser = gson
                                                                .fromJson(
                                                                        e,
                                                                        User.class);
                                                        list.add(muser);
                                                        // Each row stores the friend's name, real name and
                                                        // portrait, tagged with the current user in who.
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("username",
                                                                muser.getUserName());
                                                        cv.put("userrealname",
                                                                muser.getUserRealName());
                                                        cv.put("portrait",
                                                                muser.getPortrait());
                                                        cv.put("who",
                                                                RegulatoryContext
                                                                        .getInstance()
                                                                        .getCurrentUser()
                                                                        .getUserName());
                                                        db.insert("tbl_friends",
                                                                null, cv);
                                                    }
                                                    // Also true for an empty array, so an empty result
                                                    // clears the adapter as it cleared the cached rows.
                                                    flag = true;
                                                    db.setTransactionSuccessful();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    flag = false;
                                                } finally {
                                                    db.endTransaction();
                                                }
                                            }
                                        }else if (statusCode.equals("1")) {
                                            WinToast.toast(
                                                    TornevelFriendsListActivity.this,
                                                    R.string.token_error);
                                        } else if (statusCode.equals("500")) {
                                            WinToast.toast(
                                                    TornevelFriendsListActivity.this,
                                                    R.string.system_error);
                                        }
                                    } catch (JSONException e1) {
                                        e1.printStackTrace();
                                    } finally {
                                        // finally makes refreshUI run for every reply, including a
                                        // JSON error, so the dialog and the pull spinner always
                                        // stop.
                                        refreshUI(flag);
                                    }
                                }

                                @Override
                                public void onFailure(HttpException arg0,
                                        String arg1) {
                                    // Failures give no toast; refreshUI only stops the dialog and
                                    // spinners and keeps the current list.
                                    refreshUI(false);
                                }
                            });
        }
    }

    private void refreshUI(final boolean flag) {
        // Posted to the UI thread so the dialog, list view and adapter are touched there,
        // whichever thread calls refreshUI.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                onLoad();
                if (flag) {
                    // On success the adapter's entries, cached or earlier, are replaced by the
                    // server list; on failure nothing is replaced.
                    adapter.getList().clear();
                    adapter.addList(list);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        // The label shows the stored time, then the stored time moves to now, so each stop reports
        // when the previous load ended.
        listview.setRefreshTime(time);
        time = sDateFormat.format(new Date());
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the whole fetch and cache rewrite.
        RefreshDataInBackProcess();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ADDFRIENDCODE:
            // Reloads from the server for this request code without checking resultCode or data.
            RefreshDataInBackProcess();
            break;

        default:
            break;
        }
    }
}
