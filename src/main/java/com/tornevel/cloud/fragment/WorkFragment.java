/*
 * Builds the work tab. It inflates the layout and shifts the second row (layout_2) right by a
 * margin computed from the screen width. Clicks from six tiles go to a single onClick that
 * dispatches on view id: three tiles open fixed portal pages in the web detail activity, two open
 * native activities, and ids without a case are ignored.
 */
package com.tornevel.cloud.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornevel.cloud.R;
import com.tornevel.cloud.activity.TornevelEnterpriseManagerActivity;
import com.tornevel.cloud.activity.TornevelWebDetailActivity;
import com.tornevel.cloud.activity.TornevelWorkSceneListActivity;

/**
 * Work tab page. Each tile opens either a web page in TornevelWebDetailActivity, the scene list or the enterprise menu.
 */
public class WorkFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = WorkFragment.class.getSimpleName();
    private View mainView;
    private LinearLayout layout_2;
    private ImageView enterprise_manager, work_scene;
    private LinearLayout food_distribution, food_flow, parameter_query, testing_data;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_work, container, false);//关联布局文件
        init(mainView);
        initData();
        return mainView;
    }

    private void init(View mainView) {
        layout_2 = (LinearLayout) mainView.findViewById(R.id.layout_2);
        // getMetrics fills this with the default display's width in pixels and its density, which
        // the margin below uses to turn a fixed width into pixels.
        DisplayMetrics outMetrics = new DisplayMetrics ();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        //outMetrics.widthPixels  获取屏幕宽度（像素）
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout_2.getLayoutParams();
        // Multiplying by density below treats this as 190 dp of content width.
        int width = 190;
        // Example: widthPixels 1080 and density 3.0 give 190 * 3.0 = 570 px; (1080 - 570) / 3 =
        // 170 px. The int cast truncates, and on a screen narrower than 190 dp the margin comes
        // out negative.
        lp.leftMargin = (int) ((outMetrics.widthPixels - width * outMetrics.density) / 3);//左边距为剩余宽度的三分之一
        // The LayoutParams object was changed in place rather than passed to setLayoutParams, so a
        // new layout pass must be requested for the margin to take effect.
        layout_2.requestLayout();
        work_scene = (ImageView) mainView.findViewById(R.id.work_scene);
        enterprise_manager = (ImageView) mainView.findViewById(R.id.enterprise_manager);
        food_distribution = (LinearLayout) mainView.findViewById(R.id.food_distribution);
        food_flow = (LinearLayout) mainView.findViewById(R.id.food_flow);
        parameter_query = (LinearLayout) mainView.findViewById(R.id.parameter_query);
        testing_data = (LinearLayout) mainView.findViewById(R.id.testing_data);
    }

    private void initData() {
        // All six views share this fragment as their listener; onClick tells them apart by id.
        work_scene.setOnClickListener(this);
        enterprise_manager.setOnClickListener(this);
        food_distribution.setOnClickListener(this);
        food_flow.setOnClickListener(this);
        parameter_query.setOnClickListener(this);
        testing_data.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Each case starts an activity from getActivity(), so this must run while the fragment is
        // attached.
        switch (v.getId()) {
            case R.id.enterprise_manager:
                //跳转企业监管的Activity
                Intent intent1 = new Intent(getActivity(), TornevelEnterpriseManagerActivity.class);
                startActivity(intent1);
                break;
            case R.id.food_distribution:
                // The three web tiles build the same intent and differ only in the page named in
                // the url query parameter.
                Intent intent2 = new Intent(getActivity(), TornevelWebDetailActivity.class);
                String url2 = "http://www.foodcloud.example/PortalSystem/index.jsp?isnew=1&url=TiaomaCompany.html";
                intent2.putExtra("url", url2);
                // Passed under the key "isShowTitle" alongside "url" to TornevelWebDetailActivity.
                intent2.putExtra("isShowTitle", false);
                startActivity(intent2);
                break;
            case R.id.food_flow:
                Intent intent3 = new Intent(getActivity(), TornevelWebDetailActivity.class);
                String url3 = "http://www.foodcloud.example/PortalSystem/index.jsp?isnew=1&url=TiaomaPici.html";
                intent3.putExtra("url", url3);
                intent3.putExtra("isShowTitle", false);
                startActivity(intent3);
                break;
            case R.id.parameter_query:
                Intent intent4 = new Intent(getActivity(), TornevelWebDetailActivity.class);
                String url4 = "http://www.foodcloud.example/PortalSystem/index.jsp?isnew=1&url=TaiZhang.html";
                intent4.putExtra("url", url4);
                intent4.putExtra("isShowTitle", false);
                startActivity(intent4);
                break;
            case R.id.work_scene:
                //跳转选择现场（现场巡查）的Activity
                Intent intent5 = new Intent(getActivity(), TornevelWorkSceneListActivity.class);
                startActivity(intent5);
                break;
            // Clicks from any other registered view end here and start nothing.
            default:
                break;
        }

    }
}
