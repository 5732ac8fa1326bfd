/*
 * Shows a searchable list of ZhiDao entries grouped by type. refresh runs once on creation and
 * again on each search-button tap, sending the current token and the search box text. A successful
 * response is parsed into the data field, with a header entry placed before each run of items that
 * share a type. That staged list is then copied into the adapter's list and emptied again. The
 * data field is shared between requests, so it must be empty whenever a new response arrives,
 * which the callback's finally block ensures.
 */
package com.tornevel.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.ZhiDaoAdapter;
import com.tornevel.cloud.model.ZhiDao;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelZhiDaoActivity extends TornevelBaseActivity {
	private ListView zhidao_list;
	private ImageView back_bar;
	private ImageView search_btn;
	private EditText editText2;
	private ZhiDaoAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhidao);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // 始终隐藏软键盘内容
		adapter=new ZhiDaoAdapter(this);
		zhidao_list=(ListView) findViewById(R.id.zhidao_list);
		back_bar=(ImageView) findViewById(R.id.back_bar);
		editText2=(EditText) findViewById(R.id.editText2);
		search_btn=(ImageView) findViewById(R.id.search_btn);
		zhidao_list.setAdapter(adapter);
		back_bar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TornevelZhiDaoActivity.this.finish();
			}
		});
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// The first load uses whatever text the search box holds at start-up.
		refresh();
	}
	private void refresh() {
		RegulatoryContext.getInstance().getRegulatoryApi()
				.getZhiDaoList(RegulatoryContext.getInstance().getCurrentUser().getToken(), editText2.getText().toString(), new RequestCallBack<Object>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						WinToast.toast(TornevelZhiDaoActivity.this, "连接服务器失败!");
					}

					@Override
					public void onSuccess(ResponseInfo responseInfo) {
						boolean answered = false;// 服务器给出了结果（包括没有数据）
						try {
							JSONObject json = new JSONObject(responseInfo.result.toString());
							String statusCode = json.getString("statusCode");
							// Only "0" with an array result, or "1", mark the response as answered
							// and replace the list. A "500" or "3" status shows a toast and keeps
							// the old entries, and any other code does so silently.
							if (statusCode.equals("0")) {
								String arrayObj = json.getString("result");
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
					
								JsonElement el = parser.parse(arrayObj);
								// A "result" that parses but isn't an array shows an error and is
								// not treated as answered.
								if (el.isJsonArray()) {
									answered = true;
									JsonArray jsonarray = el.getAsJsonArray();
									// An empty array still counts as answered, so the on-screen
									// list is cleared as well as toasted.
									if (jsonarray.size() == 0) {
										WinToast.toast(TornevelZhiDaoActivity.this,R.string.have_no_data);
									}
									Iterator<JsonElement> itemIter = jsonarray.iterator();
									JsonElement element = null;
									ZhiDao previous=null;
									ZhiDao item=null;
									// parsing stops at the first element that fails
									try{
										while (itemIter.hasNext()) {
											element=itemIter.next();
											item=gson.fromJson(element, ZhiDao.class);
											// insert a header entry whenever the type changes
											if(previous==null||!previous.getType().equals(item.getType())){
												previous=new ZhiDao();
												previous.setType(item.getType());
												data.add(previous);
											}
											data.add(item);
											// previous is moved to the real item rather than the
											// header, so the next comparison is against the last
											// item's type.
											previous=item;
										}
									}catch(Exception e){
										e.printStackTrace();
									}
								} else {
									WinToast.toast(TornevelZhiDaoActivity.this, "返回数据异常");
								}
							} else if (statusCode.equals("1")) {
								answered = true;
								WinToast.toast(TornevelZhiDaoActivity.this,R.string.have_no_data);
							} else if (statusCode.equals("500")) {
								WinToast.toast(TornevelZhiDaoActivity.this, R.string.system_error);
							} else if (statusCode.equals("3")) {
								WinToast.toast(TornevelZhiDaoActivity.this, R.string.token_error);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}finally{
							// A result, even an empty one or "no data", replaces the adapter's list;
							// a failed or unparseable response leaves the previous entries on
							// screen. data is then cleared for the next request.
							if(answered){
								adapter.getList().clear();
								adapter.getList().addAll(data);
								adapter.notifyDataSetChanged();
							}
							data.clear();
						}
					}

				});
	}
	/**
	 * Staging list written only by refresh's callback and cleared at the end of every response.
	 * The adapter keeps its own list, which is replaced only with a full copy of this one.
	 */
	private ArrayList<ZhiDao> data=new ArrayList<ZhiDao>();

}
