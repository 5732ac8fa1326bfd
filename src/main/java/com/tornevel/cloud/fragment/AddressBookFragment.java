/*
 * Shows one level of an organization tree as a column of rows, each with a name, a person count in
 * brackets and a send-notification link. Every level shares one breadcrumb TextView, one stack of
 * names, one fragment manager and one container id with the level that created it. onCreateView
 * pushes the level's name onto that stack and onDestroyView pops it, so the breadcrumb tracks the
 * deepest open level. Children come from the node's book list when it is already filled, and
 * otherwise from the contact API. A type "1" row opens a new level, while a type "2" row loads its
 * members in place and toggles a list of them under the row.
 */
package com.tornevel.cloud.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tornevel.cloud.R;
import com.tornevel.cloud.RegulatoryContext;
import com.tornevel.cloud.activity.TornevelSendNotificationActivity;
import com.tornevel.cloud.adapter.AddressBookAdapter;
import com.tornevel.cloud.common.RegulatoryApi;
import com.tornevel.cloud.model.AddressBook;
import com.tornevel.cloud.ui.WinToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookFragment extends Fragment {

	/**
	 * Node this level shows, assigned directly by whoever creates the fragment before adding it;
	 * loadData fills its book list and refreshUI draws from it.
	 */
	public AddressBook addressBook;
	/**
	 * Name stack shared by all levels; it must be supplied before the view is created, since
	 * onCreateView appends to it without a null check.
	 */
	private ArrayList<String> item2s;
	private TextView item2;
	private int resoureId ;
	public TextView getItem2() {
		return item2;
	}

	public void setItem2(TextView item2) {
		this.item2 = item2;
	}

	public ArrayList<String> getItem2s() {
		return item2s;
	}

	public void setItem2s(ArrayList<String> item2s) {
		this.item2s = item2s;
	}

	public int getResoureId() {
		return resoureId;
	}

	public FragmentManager getManger() {
		return manger;
	}

	public void setManger(FragmentManager manger) {
		this.manger = manger;
	}

	public void setResoureId(int resoureId) {
		this.resoureId = resoureId;
	}

	/**
	 * Manager and container id that a tapped type "1" row uses to add the next level; both are
	 * handed on unchanged.
	 */
	private FragmentManager manger;
	private ViewGroup content;
	private RegulatoryApi api;
	/**
	 * Set while a request is pending so that further loadData calls do nothing; refreshUI clears
	 * it on every outcome.
	 */
	private boolean isLoading = false;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Recreated by the fragment manager (rotation, process restore), the level has lost its
		// node; it shows nothing, and the host builds the tree again from its root.
		if (addressBook == null) {
			return null;
		}
		ViewGroup mainView = (ViewGroup) inflater.inflate(
				R.layout.fragment_address_book, container, false);
		content = (ViewGroup) mainView.findViewById(R.id.content);
		// The fragment instance outlives its view while it sits on the back stack, so the API
		// object is created once and reused when the view comes back.
		if (api == null) {
			api = new RegulatoryApi(getActivity(), 5000);
		}
		// The root name is never pushed, so the breadcrumb stays empty at the root; onDestroyView
		// skips its pop under the same test so pushes and pops stay paired.
		if (addressBook.getName().equals("组织结构")) {
			item2.setText("");
		} else {
			item2.setVisibility(View.VISIBLE);
			item2.setText(addressBook.getName());
			item2s.add(addressBook.getName());
		}
		loadData(addressBook);
		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pop mirrors the push in onCreateView: with stack [A, B], leaving B removes B and shows
		// A; leaving A empties the stack and clears the text.
		if (addressBook != null && !addressBook.getName().equals("组织结构")) {
			item2s.remove(item2s.size() - 1);

			if(item2s.size()==0){
				item2.setText("");
			}else{
				item2.setText(item2s.get(item2s.size()-1));
			}
		}
	}

	/**
	 * 显示数据
	 */
	private void loadData(final AddressBook ab) {
		// Loads children into ab, but refreshUI always redraws this level's own node, so loading a
		// type "2" row rebuilds the whole level with that row's new list included.
		if (!isLoading) {
			isLoading = true;
			// A filled book list means the children are already known, so no request is sent and
			// the rows are drawn from memory.
			if (ab == null || ab.getBookList() != null) {
				refreshUI(true);
				return;
			}
			api.getContact(RegulatoryContext.getInstance().getCurrentUser()
					.getToken(), ab.getType(), ab.getId(), ab.getName(),
					new RequestCallBack<Object>() {
						@Override
						public void onSuccess(ResponseInfo<Object> response) {
							boolean flag = false;
							try {
								JSONObject obj = new JSONObject(response.result
										.toString());
								String statusCode = obj
										.getString("statusCode");
								// Status "0" carries the children as a JSON array string in
								// "result"; each element becomes an AddressBook appended to ab.
								if (statusCode.equals("0")) {
									String result = obj
											.getString("result");
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonElement el = parser.parse(result);
									if (el.isJsonArray()) {
										JsonArray jsonArray = el
												.getAsJsonArray();
										Iterator<JsonElement> it = jsonArray
												.iterator();
										// Members of a type "2" node are also cached in
										// tbl_stranger: each username is deleted and then
										// inserted, so one row holds the latest name and portrait;
										// the work runs in one transaction and is rolled back if
										// any item throws.
										if (ab.getType().equals("2")) {
											SQLiteDatabase db = RegulatoryContext.dbHelper
													.getWritableDatabase();
											db.beginTransaction();
											try {
												while (it.hasNext()) {
													JsonElement e = it.next();
													AddressBook item = gson
															.fromJson(
																	e,
																	AddressBook.class);
													ab.add(item);
													db.delete("tbl_stranger",
															"username=?",
															new String[] { item
																	.getUserName() });
													ContentValues cv = new ContentValues();
													cv.put("username",
															item.getUserName());
													cv.put("userrealname",
															item.getUserRealName());
													cv.put("portrait",
															item.getPortrait());
													db.insert("tbl_stranger",
															null, cv);
												}
												db.setTransactionSuccessful();
												flag = true;
											} catch (Exception e) {
												e.printStackTrace();
												flag = false;
											} finally {
												db.endTransaction();
											}
										} else {
											try {
												while (it.hasNext()) {
													JsonElement e = it.next();
													AddressBook item = gson
															.fromJson(
																	e,
																	AddressBook.class);
													ab.add(item);
												}
												flag = true;
											} catch (Exception e) {
												e.printStackTrace();
												flag = false;
											}
										}
									}
								} else if (statusCode.equals("1")) {
									WinToast.toast(getActivity(), "非管理员或监管用户");
									flag = false;
								} else if (statusCode.equals("500")) {// 系统异常
									WinToast.toast(getActivity(),
											R.string.system_error);
									flag = false;
								} else if (statusCode.equals("3")) {
									WinToast.toast(getActivity(),
											R.string.token_error);
									flag = false;
								} else if (statusCode.equals("4")) {// cId 错误
									WinToast.toast(getActivity(), "cId 错误");
									flag = false;
								} else if (statusCode.equals("5")) {
									// Flag keeps its initial false here, so only the toast appears
									// and nothing is redrawn.
									WinToast.toast(getActivity(), "没有数据");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								flag = false;
							} finally {
								// Runs on every path, including a JSON parse error, so isLoading
								// is always cleared and later taps can load again.
								refreshUI(flag);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// Clears the loading flag without redrawing, then tells the user the
							// data failed.
							refreshUI(false);
							WinToast.toast(getActivity(), "数据异常");
						}

					});
		}
	}

	/**
	 * Only a true flag, an attached activity and a non-empty child list lead to a redraw; in every
	 * case the loading flag is reset first.
	 */
	private void refreshUI(boolean flag) {
		isLoading = false;
		if (flag) {
			final Activity activity = getActivity();
			if (activity != null) {
				final List<AddressBook> list = addressBook.getBookList();
				if (list != null && list.size() > 0) {
					// Rows are rebuilt from scratch each time, and each nested list's open or
					// closed state is restored from its node's clickSeparate flag.
					content.removeAllViews();
					for (int i = 0; i < list.size(); i++) {
						final AddressBook ab = list.get(i);
						View view = LayoutInflater.from(activity).inflate(
								R.layout.item_fragment_address_book, null);
						TextView name = (TextView) view.findViewById(R.id.name);
						TextView number = (TextView) view
								.findViewById(R.id.number);
						TextView sendNotification = (TextView) view
								.findViewById(R.id.sendNotification);
						name.setText(ab.getName());
						number.setText("(" + ab.getPersonNum() + ")");
						sendNotification
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The notification screen receives the row's type and id
										// as "type" and "cId".
										Intent intent = new Intent(
												getActivity(),
												TornevelSendNotificationActivity.class);
										intent.putExtra("type", ab.getType());
										intent.putExtra("cId", ab.getId());
										startActivity(intent);
									}
								});
						view.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// A type "1" row opens a child level that shares this level's
								// breadcrumb, name stack, manager and container; adding it to the
								// back stack makes Back remove it, which runs its onDestroyView
								// and pops its name.
								if (ab.getType().equals("1")) {
									AddressBookFragment abf = new AddressBookFragment();
									abf.addressBook = ab;
									abf.setItem2(item2);
									abf.setItem2s(item2s);
									abf.setManger(manger);
									abf.setResoureId(resoureId);
									FragmentTransaction transaction = manger.beginTransaction();
									transaction.add(resoureId, abf, ab.getName());
									transaction.addToBackStack(null).commitAllowingStateLoss();
								} else if (ab.getType().equals("2")) {
									// First tap marks the row open and loads its members, and the
									// rebuild then shows their list because the flag is set; later
									// taps toggle the list stored in the row's tag and flip the
									// flag so a rebuild keeps that state.
									if (ab.getBookList() == null) {
										ab.setClickSeparate(true);
										loadData(ab);
									} else {
										View lv = (View) v.getTag();
										if (lv != null) {
											if (ab.isClickSeparate()) {
												lv.setVisibility(View.GONE);
											} else {
												lv.setVisibility(View.VISIBLE);
											}
											ab.setClickSeparate(!ab.isClickSeparate());
										}
									}
								}
							}
						});
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						content.addView(view, lp);
						// A nested list is added directly after its row, and the row's tag points
						// to it so the click handler can show or hide it.
						if (ab.getBookList() != null) {
							final MyListView lv = new MyListView(getActivity());
							view.setTag(lv);
							lv.setTag(i);
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
								}
							});
							AddressBookAdapter adapter = new AddressBookAdapter(
									getActivity(), ab.getBookList());
							lv.setAdapter(adapter);
							content.addView(lv);
							if (ab.isClickSeparate()) {
								lv.setVisibility(View.VISIBLE);
							} else {
								lv.setVisibility(View.GONE);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 自定义listView
	 */
	public class MyListView extends ListView {
		public MyListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public MyListView(Context context) {
			super(context);
		}

		public MyListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * 不限制高度，使列表完全展开
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The AT_MOST spec with Integer.MAX_VALUE >> 2, the largest size a measure spec can
			// hold, lets the list measure every row and take its full height instead of scrolling
			// inside the page.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
	}
}
