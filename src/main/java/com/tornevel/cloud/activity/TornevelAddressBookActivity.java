/*
 * Shows an organisation browser made of nested AddressBookFragment levels, plus a contact search
 * shown in a full-screen popup. The root fragment goes on the back stack together with the item2
 * view and the item2s list it shares, and back navigation pops levels until only the root is left,
 * then closes the activity. The search shows pages of twenty AddressBook entries from
 * RegulatoryApi.contactSearch in an XListView. pageNo, isLoadData, loadNo and the books buffer are
 * shared by the request callbacks, refreshUI and the pull-to-refresh and load-more callbacks,
 * which must keep them in step.
 */
package com.tornevel.cloud.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.adapter.AddressBookAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.fragment.AddressBookFragment;
import com.tornevel.cloud.model.AddressBook;
import com.tornevel.cloud.model.User;
import com.tornevel.cloud.model.XListView;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class TornevelAddressBookActivity extends TornevelBaseActivity implements XListView.IXListViewListener{
	
	private ImageView btn_back;
	private EditText editText2;
	private Button search_btn;
	public TextView item1;
	public TextView item2;
	private RelativeLayout search;
	private RegulatoryApi api;
	private AddressBookAdapter adapter;
	private User userGlobal;
	/**
	 * time holds when the previous load finished; onLoad shows it and then stamps the current time
	 * for the next load.
	 */
	private SimpleDateFormat sDateFormat;
	private String time; // 设置刷新时间
	public ArrayList<String> item2s = new ArrayList<>();
	private PopupWindow pw = null;
	private XListView address_book_list;
	/**
	 * Guards against overlapping load-more requests. It is cleared in refreshUI, so every response
	 * path of the latest request must reach it, and by a search or refresh, which always go ahead.
	 */
	private boolean isLoadData=false;
	private static final int pageSize=20;
	/**
	 * Holds only the page from the latest request: it is cleared before each request and appended
	 * to the adapter in refreshUI.
	 */
	private ArrayList<AddressBook> books=new ArrayList<>();
	/**
	 * Next page to request, starting at 1; it advances only after a page has parsed as a JSON
	 * array.
	 */
	private int pageNo=1;
	private int loadNo;// 最新请求的序号，旧请求的回复不再处理
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		btn_back=(ImageView) findViewById(R.id.btn_back);
		editText2=(EditText) findViewById(R.id.editText2);
		search_btn=(Button) findViewById(R.id.search_btn);
		item1=(TextView) findViewById(R.id.item1);
		item2=(TextView) findViewById(R.id.item2);
		search=(RelativeLayout) findViewById(R.id.search);
		api=new RegulatoryApi(this, 5*1000);
		adapter=new AddressBookAdapter(this);
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		time = sDateFormat.format(new Date());
		userGlobal=RegulatoryContext.getInstance().getCurrentUser();
		// Tapping item2 walks one level back up the fragment stack rather than leaving the screen
		// at once.
		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The root fragment is tagged with its name and added to the back stack, so the stack
		// count is 1 while it is the only level; onBackPressed relies on that count.
		AddressBook ad=new AddressBook();
		ad.setName("组织结构");
		FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
		AddressBookFragment addressBootFragment = new AddressBookFragment();
		addressBootFragment.addressBook=ad;
		addressBootFragment.setItem2(item2);
		addressBootFragment.setItem2s(item2s);
		addressBootFragment.setManger(this.getSupportFragmentManager());
		addressBootFragment.setResoureId(R.id.fragment_container);
		fragmentTransaction.add(R.id.fragment_container, addressBootFragment,ad.getName());
		fragmentTransaction.addToBackStack(null).commitAllowingStateLoss();
		search_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupWindow();
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	private void showPopupWindow() {
		// Each search reuses the same adapter but inflates a new popup and list view, so
		// address_book_list refers to the popup opened last.
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		// a new search starts again from the first page, even while an earlier request is pending
		pageNo=1;
		isLoadData=false;
		View popupView = LayoutInflater.from(this).inflate(R.layout.item_address_book_popupwindow, null);
		address_book_list=(XListView) popupView.findViewById(R.id.address_book_list);
		address_book_list.setPullLoadEnable(true);
		address_book_list.setXListViewListener(this);
		address_book_list.setAdapter(adapter);
		pw=new PopupWindow(popupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// A background drawable together with outside-touchable and focusable lets a tap outside
		// the popup dismiss it, and lets the popup take key input.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pw.showAsDropDown(search);
		RefreshDataInBackProcess();
	}
	/**
	 * Fetches page pageNo for the current search text and appends it to the adapter. Repeated
	 * calls while one is running are ignored; a search or refresh clears isLoadData first, and
	 * only the reply to the latest request is used.
	 */
	private void RefreshDataInBackProcess() {
		if (!isLoadData) {
			// books is emptied here rather than in the callback, so a reply only sees the items of
			// its own request.
			books.clear();
			isLoadData=true;
			final int no = ++loadNo;
			api.contactSearch(userGlobal.getToken(), editText2.getText().toString(), pageNo, pageSize, new RequestCallBack<Object>() {
				
				@Override
				public void onSuccess(ResponseInfo<Object> info) {					
					if (no != loadNo) return;
					boolean isResult=false;
					try {
						JSONObject obj = new JSONObject(info.result.toString());
						String statusCode=obj.getString("statusCode");
						if (statusCode.equals("0")) {
							String result=obj.getString("result");
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonElement el = parser.parse(result);
							if (el.isJsonArray()) {
								JsonArray jsonArray = el.getAsJsonArray();
								try {
									Iterator<JsonElement> jsonElements = jsonArray.iterator();
									while (jsonElements.hasNext()) {
										JsonElement jsonElement = jsonElements.next();
										AddressBook item=gson.fromJson(jsonElement, AddressBook.class);
										books.add(item);
					                }
									// A page counts as received, and pageNo moves on, only when
									// every element has converted; an exception part way through
									// leaves isResult false, so the partial items are not shown.
									isResult=true;
									pageNo=pageNo+1;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}else if (statusCode.equals("1")) {
							WinToast.toast(TornevelAddressBookActivity.this, "搜索内容不能为空");
						}else if (statusCode.equals("500")) {
							WinToast.toast(TornevelAddressBookActivity.this, R.string.system_error);
						}else if (statusCode.equals("3")) {
							WinToast.toast(TornevelAddressBookActivity.this, R.string.token_error);
						}else if (statusCode.equals("2")) {
							WinToast.toast(TornevelAddressBookActivity.this, R.string.have_no_data);
							// No data still counts as a result: books is empty, so refreshUI
							// removes the footer and load-more stops fetching.
							isResult=true;
						}else if (statusCode.equals("5")) {
							WinToast.toast(TornevelAddressBookActivity.this, "非管理员或监管用户");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}finally {
						// Runs for every status code and for malformed JSON, so the current
						// request always releases isLoadData.
						refreshUI(isResult);
					}
				}
				
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if (no != loadNo) return;
					refreshUI(false);
				}
			});
		}
		
	}
	private void refreshUI(boolean isResult) {
		onLoad();
		if(isResult){
			// The footer decides whether load-more fetches again: a short page, such as 7 of 20,
			// removes it as the last page, and a full page of 20 puts it back if it had been
			// removed.
			if (books.size()<pageSize&&address_book_list.getFooterViewsCount()>0) {
				address_book_list.removeFooterView();
			}else if (books.size()==pageSize&&address_book_list.getFooterViewsCount()==0) {
				address_book_list.setFooterView();
			}else if (books.size()==0&&address_book_list.getFooterViewsCount()>0) {
				address_book_list.removeFooterView();
			}
			// Appends rather than replaces; page 1 starts on an empty list because search and
			// refresh clear the adapter first.
			adapter.addList(books);
			adapter.notifyDataSetChanged();
		}
		isLoadData=false;
	}
	/**
	 * Ends both pull indicators and shows the time of the previous load before recording the
	 * current time.
	 */
	private void onLoad() {
		address_book_list.stopRefresh();
		address_book_list.stopLoadMore();
		address_book_list.setRefreshTime(time);
		time=sDateFormat.format(new Date());
	}
	@Override
	public void onRefresh() {
		// Restarts at page 1 even while a request is pending; the new request bumps loadNo, so the
		// pending reply is ignored.
		pageNo=1;
		isLoadData=false;
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		RefreshDataInBackProcess();
	}
	@Override
	public void onLoadMore() {
		// Load-more proceeds only while the footer is present, and refreshUI removes the footer
		// after a short or empty page.
		if (address_book_list.getFooterViewsCount()>0) {
			RefreshDataInBackProcess();
		}
	}
	@Override
	public void onBackPressed() {
		// With only the root fragment left, the default handling pops it and finish() then closes
		// the activity instead of leaving an empty container; deeper levels are only popped.
		if(getSupportFragmentManager().getBackStackEntryCount()==1){
		    super.onBackPressed();
		    finish();
		}else{

		     super.onBackPressed();
		}
	}
}
