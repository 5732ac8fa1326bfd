/*
 * Shows the current user's friends in a pull-to-refresh list. The list is first filled from the
 * local tbl_friends cache and then replaced by a network fetch. Creating the view registers a
 * receiver for ACTION_REFRESH_FRIEND_LIST, and destroying the view unregisters it. That broadcast,
 * a pull-down, and a 222 result for request 111 all call RefreshDataInBackProcess, which parses
 * the server JSON into the shared list field, rewrites the user's cached rows in one transaction,
 * and passes a success flag to refreshUI. refreshUI copies list into the adapter only when that
 * flag is true, and tapping a row opens a RongIM private chat with that friend.
 */
package com.tornevel.cloud.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelAddFriendOrGroupActivity;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.adapter.TornevelFriendListAdapter;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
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
 * Implements both the row-click handler and the XListView listener, so the list view calls back
 * into this fragment for taps and pull-to-refresh.
 */
public class FriendFragment extends Fragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    /**
     * Formats timestamps as yyyy-MM-dd HH:mm:ss for the refresh label; initData creates it before
     * any onLoad call can use it.
     */
    private SimpleDateFormat sDateFormat;
    /**
     * Kept as a field so the receiver object is reused when the view is recreated; it is
     * registered in onCreateView and unregistered in onDestroyView.
     */
    private ReceiveMessageBroadcastReciver mBroadcastReciver;
    public static final String ACTION_REFRESH_FRIEND_LIST = "action_refresh_friend_list";
    private XListView listview;
    /**
     * Label value for the last refresh; onLoad displays it and then replaces it with the current
     * time.
     */
    private String time;
    private TornevelFriendListAdapter adapter;
    /**
     * Staging list filled by the network callback; its contents reach the adapter only when a
     * fetch fully succeeds.
     */
    ArrayList<User> list = new ArrayList<User>();
    private class ReceiveMessageBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the refresh action is added to the filter, so this check matches each intent
            // delivered here.
            if (intent.getAction().equals(ACTION_REFRESH_FRIEND_LIST)) {
                RefreshDataInBackProcess();
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so each created view registers once and
        // unregisters once.
        if (mBroadcastReciver != null) {
            getActivity().unregisterReceiver(mBroadcastReciver);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_friend, container, false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_REFRESH_FRIEND_LIST);
        // Reuses the receiver when the fragment instance outlived its previous view.
        if (mBroadcastReciver == null) {
            mBroadcastReciver = new ReceiveMessageBroadcastReciver();
        }
        getActivity().registerReceiver(mBroadcastReciver, intentFilter);
        // init must run first, because initData sets the adapter on the listview that init looks
        // up.
        init(mainView);
        initData();
        return mainView;
    }

    private void init(View mainView) {
        listview = (XListView) mainView.findViewById(R.id.friend_list);
        // Lets the XListView report pull-up loads, but onLoadMore does nothing here.
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);
    }


    private void initData() {
        // Makes sure the singleton exists before its current user and database are read below.
        if (RegulatoryContext.getInstance() == null) {
            RegulatoryContext.init(getActivity().getApplicationContext());
        }
        sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Seeds the first refresh label; for example, a view created at 10:00:00 shows 10:00:00
        // when its first fetch ends.
        time = sDateFormat.format(new Date());
        // First view for this fragment instance: builds the adapter from the cached tbl_friends
        // rows of the current user, so the list shows data before the network answers.
        if (adapter == null) {
            ArrayList<User> users = RegulatoryContext.getSystemFriends(RegulatoryContext
                    .getInstance().getCurrentUser().getUserName());
            adapter = new TornevelFriendListAdapter(getActivity());
            adapter.addList(users);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
            // The xUtils listener pauses image loading during flings (third argument true) but not
            // during normal scrolls (second argument false); it uses the adapter's getBu() object.
            listview.setOnScrollListener(new PauseOnScrollListener(adapter.getBu(), false, true));
            listview.removeFooterView();
            RefreshDataInBackProcess();
        } else {
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
            listview.setOnScrollListener(new PauseOnScrollListener(adapter.getBu(), false, true));
            listview.removeFooterView();
            RefreshDataInBackProcess();
        }
    }

    private void RefreshDataInBackProcess() {
        // Without an initialised context there is no API or token, so no request is sent and the
        // list stays as it is.
        if (RegulatoryContext.getInstance() != null) {
            RegulatoryContext.getInstance().getRegulatoryApi()
                    .getFriends(RegulatoryContext.getInstance().getCurrentUser().getToken(),
                            new RequestCallBack<Object>() {

                                @Override
                                public void onSuccess(ResponseInfo<Object> response) {
                                    // Stays false unless the whole array was parsed and stored, so
                                    // refreshUI leaves the adapter untouched on error codes and
                                    // failures.
                                    boolean flag = false;
                                    try {
                                        JSONObject obj = new JSONObject(response.result.toString());
                                        String statusCode = obj.getString("statusCode");
                                        // Status "0" means success, with the friend array in the
                                        // result string. "1" and "500" only show a toast, and any
                                        // other code only stops the refresh indicator.
                                        if (statusCode.equals("0")) {
                                            String result = obj.getString("result");
                                            // Cleared only on success, so the staging list holds
                                            // exactly this response's friends.
                                            list.clear();
                                            Gson gson = new Gson();
                                            User friend;
                                            JsonParser parser = new JsonParser();
                                            JsonElement el = parser.parse(result);
                                            // If result is not a JSON array, nothing is written to
                                            // the database and flag stays false.
                                            if (el.isJsonArray()) {
                                                Iterator<JsonElement> it = el.getAsJsonArray()
                                                        .iterator();
                                                SQLiteDatabase db = RegulatoryContext.dbHelper
                                                        .getWritableDatabase();
                                                // The delete and all the inserts share one
                                                // transaction. If any friend fails to parse or
                                                // insert, endTransaction rolls back and the user's
                                                // previous cached rows are kept.
                                                db.beginTransaction();
                                                try {
                                                    // 清空表中数据
                                                    db.delete(
                                                            "tbl_friends",
                                                            "who=?",
                                                            new String[] {
                                                                RegulatoryContext.getInstance()
                                                                        .getCurrentUser()
                                                                        .getUserName()
                                                            });
                                                    while (it.hasNext()) {
                                                        JsonElement e = it.next();
                                                        // Gson maps each array element to a User, which is
                                                        // added to list before it is written to the
                                                        // database.
                                                        friend = gson.fromJson(e, User.class);
                                                        list.add(friend);

                                                        ContentValues cv = new ContentValues();
                                                        /**
                                                         * 将所有的好友存入数据库
                                                         */
                                                        cv.put("username",
                                                                friend.getUserName());
                                                        cv.put(
                                                                "userrealname",
                                                                friend.getUserRealName());
                                                        cv.put("portrait",
                                                                friend.getPortrait());
                                                        // who records the owner of the cache row and matches
                                                        // the delete filter above, so only the current
                                                        // user's rows are replaced.
                                                        cv.put("who",
                                                                RegulatoryContext.getInstance()
                                                                        .getCurrentUser()
                                                                        .getUserName());
                                                        db.insert(
                                                                "tbl_friends",
                                                                null, cv);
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
                                        } else if (statusCode.equals("1")) {
                                            WinToast.toast(getActivity(), R.string.token_error);
                                        } else if (statusCode.equals("500")) {
                                            WinToast.toast(getActivity(), R.string.system_error);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Runs on every onSuccess path, including JSON errors, so
                                        // the pull-to-refresh indicator always stops.
                                        refreshUI(flag);
                                    }
                                }


                                @Override
                                public void onFailure(HttpException error, String msg) {
                                    // On a network failure the indicator stops and the data
                                    // already shown stays as it is.
                                    refreshUI(false);
                                }

                            });
        }
    }


    /**
     * When flag is true, the adapter contents are replaced with list; when it is false, only the
     * refresh animation ends.
     */
    private void refreshUI(boolean flag) {
        onLoad();
        if (flag) {
            // Empties the adapter's own list and refills it from the staging list, so later
            // changes to list do not reach the adapter until the next successful refresh.
            adapter.getList().clear();
            adapter.addList(list);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter index is the click position minus one; for example, position 1 opens adapter
        // item 0.
        User user = adapter.getItem(position - 1);

        // The chat opens only when RongIM exists and the base activity's RongIMState flag is set;
        // otherwise a toast says the session data could not be fetched.
        if (RongIM.getInstance() != null && TornevelBaseActivity.RongIMState) {
            RongIM.getInstance().startPrivateChat(getActivity(), user.getUserName(),
                    user.getUserRealName());
        } else {

            WinToast.toast(getActivity(), "会话数据获取失败");
        }
    }

    /**
     * Called after every fetch. For example, if the label time is 10:00:00 and a refresh ends at
     * 10:05:00, the list shows 10:00:00 and stores 10:05:00 for the next refresh.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        listview.setRefreshTime(time);
        time = this.sDateFormat.format(new Date());
    }

    @Override
    public void onRefresh() {
        // A pull-down refresh uses the same fetch path as the broadcast.
        RefreshDataInBackProcess();
    }

    @Override
    public void onLoadMore() {

    }
    /**
     * Request code for adding a friend; onActivityResult refreshes only when the result code is
     * 222.
     */
    private static final int ADDFRIENDCODE = 111;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ADDFRIENDCODE:
                if (resultCode == 222) {
                    RefreshDataInBackProcess();
                }
                break;
            default:
                break;
        }
    }

    public void addFriend() {
        Intent intent = new Intent(getActivity(), TornevelAddFriendOrGroupActivity.class);
        // Started through the parent fragment, so the result is delivered to the parent fragment's
        // onActivityResult.
        getParentFragment().startActivityForResult(intent, ADDFRIENDCODE);
    }

}
