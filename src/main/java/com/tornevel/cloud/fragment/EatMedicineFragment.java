package com.tornevel.cloud.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryApplication;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelAddressBookActivity;
import com.tornevel.cloud.activity.TornevelBaseActivity;
import com.tornevel.cloud.activity.TornevelConversationActivity;
import com.tornevel.cloud.activity.TornevelFriendsCircleActivity;
import com.tornevel.cloud.activity.TornevelGroupListActivity;
import com.tornevel.cloud.activity.TornevelNoticeListActivity;
import com.tornevel.cloud.activity.TornevelPhoneNumberListActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.model.AndroidBridge;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.ui.WinToast;
import com.tornevel.cloud.utils.DBUtils;
import com.tornevel.cloud.utils.HelpUtils;
import com.tornevel.cloud.utils.LogUtils;

import io.rong.imkit.RongIM;

import java.util.UUID;

public class EatMedicineFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = EatMedicineFragment.class.getSimpleName();
    private String currPage;
    private WebView web_view;
    private TextView more_news;
    RegulatoryApplication application;
    private User user;
    private LinearLayout click_eat_medicine,click_conversation,click_groups,click_book,click_message,click_forward;
    public static final String ACTION_DMEO_RECEIVE_MESSAGE = "action_demo_receive_message";
    private TextView show_num,show_num_1;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        LogUtils.e(TAG,"onCreateView");
        View mainView = inflater.inflate(R.layout.fragment_eat_medicine, container, false);
        init(mainView);
        return mainView;
    }

    private void init(View mainView) {
        application = (RegulatoryApplication)getActivity().getApplication();
        if(application.mLocationClient!=null){
            application.mLocationClient.start();
        }
        String userJson = RegulatoryContext.getInstance().getSharedPreferences().getString("LONGIN_USER", null);
        if(userJson != null)
        {
            Gson gson = new Gson();
            user =  gson.fromJson(userJson, User.class);
        }
        show_num=(TextView)mainView.findViewById(R.id.show_num);
        show_num_1 = (TextView)mainView.findViewById(R.id.show_num_1);

        more_news = (TextView)mainView.findViewById(R.id.more_news);
        web_view = (WebView) mainView.findViewById(R.id.web_view);
        HelpUtils.setParas(web_view);

        //拉新闻列表
        currPage = "https://www.cloud-portal.example/wap/toutiao/?" + UUID.randomUUID().toString();
        web_view.loadUrl(currPage);
        web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                showPage(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                currPage = "file:///android_asset/www/error/error.html";
                view.loadUrl(currPage);
            }
        });
        web_view.addJavascriptInterface(new AndroidBridge(web_view,user,getActivity()),"android");
        web_view.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        more_news.setOnClickListener(this);

        click_eat_medicine = (LinearLayout)mainView.findViewById(R.id.click_eat_medicine);
        click_eat_medicine.setOnClickListener(this);
        //消息
        click_conversation = (LinearLayout)mainView.findViewById(R.id.click_conversation);
        click_conversation.setOnClickListener(this);
        click_groups = (LinearLayout)mainView.findViewById(R.id.click_groups);
        click_groups.setOnClickListener(this);
        //通讯录
        click_book = (LinearLayout)mainView.findViewById(R.id.click_book);
        click_book.setOnClickListener(this);
        //公告
        click_message = (LinearLayout)mainView.findViewById(R.id.click_message);
        click_message.setOnClickListener(this);
        click_forward = (LinearLayout)mainView.findViewById(R.id.click_forward);
        click_forward.setOnClickListener(this);
        // 获取公告及通知数
        TornevelBaseActivity activity = (TornevelBaseActivity) getActivity();
        if(activity!=null) {
            setCountMsg(activity.countMsg);
        }
        String userName = RegulatoryContext.getInstance().getCurrentUser().getUserName();
        setCountMsg_1(DBUtils.countRongIMMessage_1(userName, RegulatoryContext.dbHelper));
    }

    public void setCountMsg(int count){
        if(count>0&&count<100){
            show_num.setText(count+"");
            show_num.setVisibility(View.VISIBLE);
        }else if(count>99){
            show_num.setVisibility(View.VISIBLE);
            show_num.setText(R.string.no_read_message);
        }else {
            show_num.setVisibility(View.GONE);
        }
    }

    public void setCountMsg_1(int count){
        if(count>0&&count<100){
            show_num_1.setText(count+"");
            show_num_1.setVisibility(View.VISIBLE);
        }else if(count>99){
            show_num_1.setVisibility(View.VISIBLE);
            show_num_1.setText(R.string.no_read_message);
        }else {
            show_num_1.setVisibility(View.GONE);
        }
    }
    private void showPage(String url) {
        Intent intent = new Intent(getActivity(), TornevelWebDetailActivity.class);
        intent.putExtra("title","新闻");
        intent.putExtra("url",url);
        getActivity().startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.click_eat_medicine:
                Intent intent1 = new Intent(getActivity(),TornevelFriendsCircleActivity.class);
                int number=0;
                try{
                    number = Integer.valueOf(show_num_1.getText().toString());
                }catch (NumberFormatException e){
                    e.printStackTrace();
                }
                intent1.putExtra("number",number);
                startActivity(intent1);
                show_num_1.setText("0");
                show_num_1.setVisibility(View.GONE);
                break;
            case R.id.click_conversation:
                if (RongIM.getInstance() == null || RongIM.getInstance().getRongIMClient() == null) {
                    WinToast.toast(getActivity(), "会话数据获取失败,请联系后台管理员");
                } else {
                    startActivity(new Intent(getActivity(), TornevelConversationActivity.class));
                }
                break;
            case R.id.click_groups:
                Intent intent = new Intent(getActivity(), TornevelGroupListActivity.class);
                startActivity(intent);
                break;
            case R.id.click_book:
                Intent intent4 = new Intent(getActivity(), TornevelAddressBookActivity.class);
                startActivity(intent4);
                break;
            case R.id.click_message:
                Intent intent2 = new Intent(getActivity(), TornevelNoticeListActivity.class);
                startActivity(intent2);
                break;
            case R.id.click_forward:
                Intent intent5 = new Intent(getActivity(), TornevelPhoneNumberListActivity.class);
                startActivity(intent5);
                break;
            case R.id.more_news:
                Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.footer_tab);
                if(fragment!=null) {
                    TabsFragment tabs = (TabsFragment) fragment;
                    tabs.OnTabSelected("tab_three");
                }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
    }
}
