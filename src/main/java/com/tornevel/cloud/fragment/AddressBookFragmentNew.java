/*
 * Hosts the address book screen: a breadcrumb row, a search box and a child container where init
 * adds the root AddressBookFragment, handing it the breadcrumb TextView and the shared name stack.
 * Tapping the breadcrumb pops one level unless only the root remains. The search button opens a
 * full-screen popup whose XListView is filled by contactSearch in pages of 20. Pull-to-refresh
 * restarts from page 1, and load-more asks for the next page only while the list shows a footer.
 */
package com.tornevel.cloud.fragment;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

public class AddressBookFragmentNew extends Fragment implements XListView.IXListViewListener {

	public TextView item1;
	public TextView item2;
	private TextView item3;
	private Button search_btn;
	private EditText editText2;
	private RelativeLayout search;
	/**
	 * Name stack shared with every child level; each open non-root level has its name pushed here.
	 */
	public ArrayList<String> item2s = new ArrayList<>();
	private RegulatoryApi api;
	private SimpleDateFormat sDateFormat;
	private String time;
	private User userGlobal;
	private AddressBookAdapter adapter;
	private PopupWindow pw = null;
	private XListView address_book_list;
	/**
	 * Guards against overlapping search requests; refreshUI clears it, and the popup and refresh
	 * paths reset it by hand.
	 */
	private boolean isLoadData = false;
	/**
	 * Holds only the most recent page: it is cleared before each request, then appended to the
	 * adapter.
	 */
	private ArrayList<AddressBook> books = new ArrayList<>();
	/**
	 * Next page to request; it moves on only after a page parses fully, so a failed page is asked
	 * for again.
	 */
	private int pageNo = 1;
	/**
	 * Each request captures its own number from this counter, and callbacks whose number is no
	 * longer current are ignored.
	 */
	private int loadNo;
	private static final int pageSize = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_address_book_new,
				container, false);
		init(mainView);
		initData();
		return mainView;
	}

	private void init(View mainView) {
		editText2 = (EditText) mainView.findViewById(R.id.editText2);
		search_btn = (Button) mainView.findViewById(R.id.search_btn);
		item1 = (TextView) mainView.findViewById(R.id.item1);
		item2 = (TextView) mainView.findViewById(R.id.item2);
		item3 = (TextView) mainView.findViewById(R.id.item3);
		search = (RelativeLayout) mainView.findViewById(R.id.search);
		api = new RegulatoryApi(getActivity(), 5000);
		adapter = new AddressBookAdapter(getActivity());
		sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Time of the previous load, which onLoad shows as the last refresh time before replacing
		// it.
		time = sDateFormat.format(new Date());
		userGlobal = RegulatoryContext.getInstance().getCurrentUser();
		item2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The root level is a back stack entry too, so popping only above one entry keeps
				// the container from emptying.
				if (getChildFragmentManager().getBackStackEntryCount() > 1) {
					getChildFragmentManager().popBackStack();
				}
			}
		});
		item2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// item3 is visible only while the breadcrumb has text, which is only away from the
				// root.
				if (TextUtils.isEmpty(s.toString())) {
					item3.setVisibility(View.GONE);
				} else {
					item3.setVisibility(View.VISIBLE);
				}
			}
		});
		// The root node carries only the root name, which AddressBookFragment recognizes so it
		// never pushes or pops that name.
		AddressBook ab = new AddressBook();
		ab.setName("组织结构");
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		AddressBookFragment abf = new AddressBookFragment();
		abf.addressBook = ab;
		abf.setItem2(item2);
		abf.setItem2s(item2s);
		abf.setManger(getChildFragmentManager());
		abf.setResoureId(R.id.address_book_new_container);
		transaction.add(R.id.address_book_new_container, abf,ab.getName());
		transaction.addToBackStack(null).commitAllowingStateLoss();
		search_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPopupWindow();
			}
		});
	}

	private void initData() {

	}

	/**
	 * Builds a new popup and list view on every call and starts a first-page search with the
	 * current box text.
	 */
	private void showPopupWindow() {
		// Each popup opens with an empty result list from the first page; a load still in flight
		// no longer counts.
		adapter.list.clear();
		adapter.notifyDataSetChanged();
		pageNo = 1;
		isLoadData = false;
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_address_book_popupwindow, null);
		address_book_list = (XListView) contentView
				.findViewById(R.id.address_book_list);
		address_book_list.setPullLoadEnable(true);
		address_book_list.setXListViewListener(this);
		address_book_list.setAdapter(adapter);
		pw = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// With a background set, the outside-touchable popup closes on a touch outside it.
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.setOutsideTouchable(true);
		pw.setFocusable(true);
		pw.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		pw.showAsDropDown(search);
		RefreshDataInBackProcess();
	}

	private void RefreshDataInBackProcess() {
		if (!isLoadData) {
			books.clear();
			isLoadData = true;
			final int requestNo = ++loadNo;

			api.contactSearch(userGlobal.getToken(), editText2.getText()
					.toString(), pageNo, pageSize, new RequestCallBack<Object>() {
				@Override
				public void onSuccess(ResponseInfo<Object> response) {
					if (requestNo != loadNo) {
						return;
					}
					boolean flag = false;
					try {
						JSONObject obj = new JSONObject(response.result.toString());
						String statusCode = obj.getString("statusCode");
						// Example: 20 items gives books 20 and pageNo 2; status "2" gives flag
						// true with no items, so refreshUI removes the footer and load-more ends.
						if (statusCode.equals("0")) {
							String result = obj.getString("result");
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();
							JsonElement el = parser.parse(result);
							if (el.isJsonArray()) {
								JsonArray jsonArray = el.getAsJsonArray();
								Iterator<JsonElement> it = jsonArray.iterator();
								try {
									while (it.hasNext()) {
										JsonElement e = it.next();
										AddressBook item = gson.fromJson(e,
												AddressBook.class);
										books.add(item);
									}
									flag = true;
									pageNo++;
								} catch (Exception e) {
									e.printStackTrace();
									flag = false;
								}
							}
						} else if (statusCode.equals("1")) {
							WinToast.toast(getActivity(), "搜索内容不能为空");
							flag = false;
						} else if (statusCode.equals("500")) {// 系统异常
							WinToast.toast(getActivity(), R.string.system_error);
							flag = false;
						} else if (statusCode.equals("3")) {
							WinToast.toast(getActivity(), R.string.token_error);
							flag = false;
						} else if (statusCode.equals("2")) {
							WinToast.toast(getActivity(), R.string.have_no_data);
							flag = true;
						} else if (statusCode.equals("5")) {
							WinToast.toast(getActivity(), "非管理员或监管用户");
							flag = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						flag = false;
					} finally {
						// Always runs, even on a JSON error, so the list's refresh spinners stop
						// and the load flag clears.
						refreshUI(flag);
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (requestNo != loadNo) {
						return;
					}
					refreshUI(false);
				}
			});
		}
	}

	/**
	 * Footer rule on a good page: exactly 20 items adds the footer so another page can load; fewer
	 * than 20, for example 7, removes it.
	 */
	private void refreshUI(boolean flag) {
		onLoad();
		if (flag) {
			if (books.size() < pageSize&& address_book_list.getFooterViewsCount() > 0) {
				address_book_list.removeFooterView();
			} else if (books.size() == pageSize&& address_book_list.getFooterViewsCount() == 0) {
				address_book_list.setFooterView();
			} else if (books.size() == 0&& address_book_list.getFooterViewsCount() > 0) {
				address_book_list.removeFooterView();
			}
			adapter.addList(books);
			adapter.notifyDataSetChanged();
		}
		isLoadData = false;
	}

	private void onLoad() {
		address_book_list.stopRefresh();
		address_book_list.stopLoadMore();
		// Shows the time of the previous load, then stores now for the next one.
		address_book_list.setRefreshTime(time);
		time = sDateFormat.format(new Date());
	}

	@Override
	public void onRefresh() {
		// Clearing the flag lets a refresh start even while a load is pending; the request counter
		// makes the older reply be ignored.
		pageNo = 1;
		adapter.getList().clear();
		adapter.notifyDataSetChanged();
		isLoadData = false;
		RefreshDataInBackProcess();
	}

	@Override
	public void onLoadMore() {
		// The footer is present only after a full page, so load-more sends a request only when
		// more results may exist.
		if (address_book_list.getFooterViewsCount() > 0) {
			RefreshDataInBackProcess();
		}
	}
}
