/*
 * Shows the logged-in user's groups in a pull-to-refresh list, first from the local tbl_group
 * cache and then from a network fetch that rewrites that cache. initData reads the user as JSON
 * from shared preferences, and that user supplies both the request token and the owner key for
 * cache rows, so initData must run before any refresh. The ACTION_REFRESH_GROUP_LIST receiver, a
 * pull-down, and a 222 result for request 111 all call RefreshDataInBackProcess, whose callback
 * fills the shared list and passes a flag to refreshUI. addGroup opens a full-screen popup for
 * creating or searching for a group, and tapping a row opens a RongIM group chat.
 */
package com.tornevel.cloud.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelAddFriendOrGroupActivity;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.activity.TornevelCreateGroupActivity;
import com.tornevel.cloud.adapter.TornevelGroupListAdapter;
import com.tornevel.cloud.model.MyGroup;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import io.rong.imkit.RongIM;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the row-click handler and the XListView refresh listener for the group list.
 */
public class GroupFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private XListView listview;
    private SimpleDateFormat sDateFormat;
    private String time;
    private TornevelGroupListAdapter mGroupListAdapter;
    /**
     * Staging list that is cleared at the start of every successful HTTP response, before the
     * status code is checked.
     */
    ArrayList<MyGroup> list = new ArrayList<MyGroup>();
    /**
     * Kept as a field so the same receiver object is reused across view recreations; it is
     * registered in onCreateView and unregistered in onDestroyView.
     */
    private GroupBroadcastReciver groupReciver;
    /**
     * Popup shown by addGroup; each of its click handlers dismisses it and sets it to null, so the
     * next addGroup call builds a fresh one.
     */
    private PopupWindow pw;

    public static final String ACTION_REFRESH_GROUP_LIST = "action_refresh_group_list";

    /**
     * Logged-in user parsed in initData; RefreshDataInBackProcess reads its token and username.
     */
    User user;
    @Override
    public void onDestroyView() {
        // Unregisters the receiver registered for this view in onCreateView.
        if (groupReciver != null) {
            getActivity().unregisterReceiver(groupReciver);
        }
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_group, container, false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_GROUP_LIST);
        // Reuses the receiver when the fragment instance outlived its previous view.
        if (groupReciver == null) {
            groupReciver = new GroupBroadcastReciver();
        }
        getActivity().registerReceiver(groupReciver, intentFilter);
        // init must come first, because initData attaches the adapter to the listview that init
        // finds.
        init(mainView);
        initData();
        return mainView;
    }


    private void init(View mainView) {
        listview = (XListView) mainView.findViewById(R.id.media_list);
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);

    }

    private void initData() {
        // Reads the stored login user JSON under the key LONGIN_USER, with an empty string as the
        // default.
        String userStr=RegulatoryContext.getInstance().getSharedPreferences().getString("LONGIN_USER", "");
        Gson gson=new Gson();
        user=gson.fromJson(userStr,User.class);
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time = sDateFormat.format(new Date());
        // First creation: seeds the list from the cached group rows stored for this user before
        // the network answers.
        if (mGroupListAdapter == null) {
            // 存入的数据是 （对象信息+个人）
                    ArrayList<MyGroup> groups = RegulatoryContext.getSystemGroupList(user.getUserName());
            mGroupListAdapter = new TornevelGroupListAdapter(getActivity());
            mGroupListAdapter.addList(groups);
            listview.setAdapter(mGroupListAdapter);
            listview.setOnItemClickListener(this);
            listview.removeFooterView();
            RefreshDataInBackProcess();
        } else {
            listview.setAdapter(mGroupListAdapter);
            listview.setOnItemClickListener(this);
            listview.removeFooterView();
            RefreshDataInBackProcess();
        }
    }

    private void RefreshDataInBackProcess() {
        // Without an initialised context no request is sent and the list keeps its current rows.
        if (RegulatoryContext.getInstance() != null) {
            RegulatoryContext.getInstance().getRegulatoryApi()
                    .getGroups(user.getToken(), new RequestCallBack<Object>() {
                        @Override
                        public void onSuccess(ResponseInfo<Object> response) {
                            // Set to true only on a fully stored array or on status "5"; every
                            // other outcome leaves the adapter as it is.
                            boolean flag = false;
                            try {
                                // Clearing here, before the status check, means that any later
                                // path that sets flag pushes exactly what this response parsed.
                                list.clear();
                                JSONObject obj = new JSONObject(response.result.toString());
                                String statusCode = obj.getString("statusCode");
                                // Status "0" means result holds the group array. "3" and "4" show
                                // toasts, "5" sets flag while list is still empty, and any other
                                // code only stops the refresh indicator.
                                if (statusCode.equals("0")) {
                                    String result = obj.getString("result");
                                    Gson gson = new Gson();
                                    MyGroup group;
                                    JsonParser parser = new JsonParser();
                                    JsonElement el = parser.parse(result);
                                    // If result is not a JSON array, the cache is not touched and
                                    // flag stays false.
                                    if (el.isJsonArray()) {
                                        Iterator<JsonElement> it = el.getAsJsonArray().iterator();
                                        SQLiteDatabase db = RegulatoryContext.dbHelper
                                                .getWritableDatabase();
                                        // The delete and all the inserts share one transaction.
                                        // Any exception skips setTransactionSuccessful, so
                                        // endTransaction rolls back and the user's old cached
                                        // groups are kept.
                                        db.beginTransaction();
                                        try {
                                            // 清空表中数据
                                            db.delete("tbl_group",
                                                    "who=?", new String[] {
                                                        user
                                                                .getUserName()
                                                    });
                                            while (it.hasNext()) {
                                                JsonElement e = it.next();
                                                // Gson maps each element to a MyGroup, which is
                                                // added to list before being stored.
                                                group = gson.fromJson(e, MyGroup.class);
                                                list.add(group);

                                                ContentValues cv = new ContentValues();
                                                /**
                                                 * 将所有的群组存入数据库
                                                 */
                                                cv.put("id", group.getId());
                                                cv.put("groupname",
                                                        group.getGroupName());
                                                cv.put("createtime",
                                                        group.getCreateTime());
                                                cv.put("username",
                                                        group.getUserName());
                                                cv.put("groupicon",
                                                        group.getGroupIcon());
                                                // who is the owner of the cache row and matches the
                                                // delete filter, so other users' cached groups are
                                                // never removed here.
                                                cv.put("who", user.getUserName());
                                                db.insert("tbl_group", null,
                                                        cv);
                                            }
                                            // Set before setTransactionSuccessful; if that call
                                            // throws, the catch resets flag to false.
                                            flag = true;
                                            db.setTransactionSuccessful();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            flag = false;
                                        } finally {
                                            db.endTransaction();
                                        }
                                    }
                                } else if (statusCode.equals("3")) {
                                    WinToast.toast(getActivity(), R.string.token_error);
                                } else if (statusCode.equals("4")) {
                                    WinToast.toast(getActivity(), R.string.get_groups_error);
                                } else if (statusCode.equals("5")) {
                                    // Example: a status "5" response clears list at the top, sets
                                    // flag here, and refreshUI then empties the visible group
                                    // list, while the cached rows are left as they were.
                                    flag = true;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                // Runs on every onSuccess path, including JSON errors, so the
                                // refresh indicator always stops.
                                refreshUI(flag);
                            }
                        }


                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // On a network failure only the indicator stops, and the groups
                            // already shown stay visible.
                            refreshUI(false);
                        }
                    });
        }
    }


    /**
     * When flag is true, the adapter's rows are replaced with list; when it is false, only the
     * refresh animation ends.
     */
    private void refreshUI(boolean flag) {
        onLoad();
        if (flag) {
            // Empties the adapter's own list and copies list into it, so an empty list results in
            // an empty view.
            mGroupListAdapter.getList().clear();
            mGroupListAdapter.addList(list);
            mGroupListAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter index is the click position minus one; for example, position 1 maps to
        // adapter item 0.
        MyGroup group = mGroupListAdapter.getItem(position - 1);
        // The group chat opens only when RongIM exists and RongIMState is set; otherwise a toast
        // asks the user to contact the backend administrator.
        if (RongIM.getInstance() != null && TornevelBaseActivity.RongIMState) {
            RongIM.getInstance().startGroupChat(getActivity(), group.getId(), group.getGroupName());
        } else {
            WinToast.toast(getActivity(), "会话数据获取失败,请联系后台管理员");
        }
    }

    /**
     * Shows the stored time as the last refresh, then stores now; for example, a refresh ending at
     * 10:05:00 shows the earlier 10:00:00 and keeps 10:05:00 for the next refresh.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime(time);
        time = this.sDateFormat.format(new Date());
    }

    @Override
    public void onRefresh() {
        // A pull-down refresh uses the same fetch path as the broadcast and activity result.
        RefreshDataInBackProcess();
    }

    @Override
    public void onLoadMore() {

    }

    private class GroupBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is in the receiver's filter, so the check matches each delivered
            // intent.
            if (intent.getAction().equals(ACTION_REFRESH_GROUP_LIST)) {
                RefreshDataInBackProcess();
            }
        }
    }
    /**
     * Request code for both popup actions; onActivityResult refreshes only when the result code is
     * 222.
     */
    private static final int ADDGROUPDCODE=111;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e("mylog", "aaaonActivityResult");
        // Other request codes are ignored.
        switch (requestCode) {
            case ADDGROUPDCODE:
                if (resultCode == 222) {
                    RefreshDataInBackProcess();
                }
                break;
        }
    }

    /**
     * Shows a full-screen popup below layout, with one entry for creating a group and one for
     * searching for a group; both are started for result through the parent fragment.
     */
    public void addGroup(View layout) {
        // Builds a new popup only when none is showing, so repeated taps do not stack popups.
        if (pw == null || !pw.isShowing()) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.group_eidt_layout1, null);
            View create_group = view.findViewById(R.id.create_group);
            View search_group = view.findViewById(R.id.search_group);

            create_group.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismisses and clears the popup before leaving, so it is not still open when
                    // the user returns.
                    if (pw != null && pw.isShowing()) {
                        pw.dismiss();
                        pw = null;
                    }
                    Intent intent = new Intent(getActivity(), TornevelCreateGroupActivity.class);
                    getParentFragment().startActivityForResult(intent, ADDGROUPDCODE);
                }
            });
            search_group.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (pw != null && pw.isShowing()) {
                        pw.dismiss();
                        pw = null;
                    }
                    Intent intent = new Intent(getActivity(), TornevelAddFriendOrGroupActivity.class);
                    // Passes current=1 to the add activity, which the friend page's addFriend call
                    // does not pass.
                    intent.putExtra("current", 1);
                    getParentFragment().startActivityForResult(intent, ADDGROUPDCODE);
                }
            });
            // Fills the whole screen, so the view's root acts as a backdrop that catches taps
            // outside the two entries.
            pw = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A background drawable together with focus lets the popup receive key events such as
            // back for dismissal.
            pw.setBackgroundDrawable(new BitmapDrawable());
            pw.setFocusable(true);
            pw.showAsDropDown(layout);
            // Tapping the backdrop dismisses the popup and clears pw, so the next addGroup call
            // creates a new one.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pw != null && pw.isShowing()) {
                        pw.dismiss();
                        pw = null;
                    }
                }
            });
        }
    }
}
