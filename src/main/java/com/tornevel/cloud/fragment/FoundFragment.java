package com.tornevel.cloud.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelFriendsCircleActivity;
import com.tornevel.cloud.activity.TornevelNoticeListActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.activity.TornevelZhiDaoActivity;
import com.tornevel.cloud.model.User;

import java.util.UUID;

public class FoundFragment extends Fragment implements View.OnClickListener{

    private LinearLayout friend_circle ;
    private LinearLayout news;
    private LinearLayout bible;
    private LinearLayout notice;
    private LinearLayout zhidao;
    private View mainView;
    private User userGlobal;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mainView = inflater.inflate(R.layout.fragment_found,container,false);
        init(mainView);
        initData();
        return mainView;
    }

    private void init(View mainView){
        friend_circle =(LinearLayout)mainView.findViewById(R.id.friend_circle);
        news = (LinearLayout)mainView.findViewById(R.id.news);
        bible = (LinearLayout)mainView.findViewById(R.id.bible);
        notice = (LinearLayout)mainView.findViewById(R.id.notice);
        zhidao = (LinearLayout)mainView.findViewById(R.id.zhidao);
        friend_circle.setOnClickListener(this);
        news.setOnClickListener(this);
        bible.setOnClickListener(this);
        notice.setOnClickListener(this);
        zhidao.setOnClickListener(this);
    }

    private void initData(){

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.friend_circle:
                Intent intent1 = new Intent(getActivity(),TornevelFriendsCircleActivity.class);
                getActivity().startActivity(intent1);
                break;
            case R.id.notice:
                Intent intent = new Intent(getActivity(),TornevelNoticeListActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.zhidao:
                Intent intent2 = new Intent(getActivity(),TornevelZhiDaoActivity.class);
                getActivity().startActivity(intent2);
                break;
            case R.id.news:
                Intent intent5 = new Intent(getActivity(),TornevelWebDetailActivity.class);
                intent5.putExtra("title", "新闻");
                intent5.putExtra("url", "https://www.cloud-portal.example/wap/?"+ UUID.randomUUID().toString());
                getActivity().startActivity(intent5);
                break;
            case R.id.bible:
                Intent intent3 = new Intent(getActivity(), TornevelWebDetailActivity.class);
                String url = "https://fa.cloud-portal.example/";
                intent3.putExtra("url", url);
                intent3.putExtra("title", "添加剂查询");
                intent3.putExtra("isShowTitle", false);
                getActivity().startActivity(intent3);
                break;
        }
    }
}
