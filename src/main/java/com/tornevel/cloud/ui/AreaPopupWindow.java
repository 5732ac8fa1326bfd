/*
 * Shows a full-screen popup of up to three side-by-side lists (province, city, county) filled from
 * the SQLite "region" table, where each level's rows are the children of the row picked one level
 * up. The starting code passed to the constructor decides how many columns appear and which parent
 * is loaded first. Item clicks reload the next column's shared list and refresh its adapter, or
 * end the choice. Ending dismisses the window, then `setNameAndCode` walks parent codes back up to
 * the start code to build a dash-joined name and passes it, with the chosen code, to the
 * `TornevelAreaInfo` callback.
 */
package com.tornevel.cloud.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornevel.cloud.R;
import com.tornevel.cloud.model.TornevelAreaInfo;
import com.tornevel.cloud.utils.SQLdm;

import java.util.ArrayList;

/**
 * 三级联动省市县区popupwindow
 * 使用：选择完地区后，回调选择的地址的StepName和StepCode
 * 备注：需要具备SQLdm.class,数据库StepCode,StepName
 */
public class AreaPopupWindow extends PopupWindow{
	private View conentView;
	private ListView province,city,county;
	private LinearLayout city_layout,county_layout;
	private Activity mActivity;
	private TornevelAreaInfo areaInterface;
	/**
	 * These lists are handed to the adapters by reference, so clearing and refilling them followed
	 * by `notifyDataSetChanged` is how each column is reloaded. Index 0 of each list is a
	 * placeholder row with only a name set.
	 */
	private ArrayList<Region> provinceData=new ArrayList<Region>();
	private ArrayList<Region> cityData=new ArrayList<Region>();
	private ArrayList<Region> countyData=new ArrayList<Region>();
	private LayoutInflater mLayoutInflater;
	/**
	 * Positions last clicked in each column, read by `AreaAdapter.getView` for highlighting; -1
	 * means nothing has been picked in that column yet.
	 */
	private int provinceClick=-1,cityClick=-1,countyClick=-1;
	private SQLdm sqldm;
	/**
	 * `stepcode` is the code reported to the callback; `MyStepCode` is the starting parent,
	 * normalised to "0" unless it has four or six characters.
	 */
	private String stepcode="",stepname="",MyStepCode="";
	private AreaAdapter provinceAdapter,cityAdapter,countyAdapter;

	/**
	 * @param currStepCode 当前为该地区开始，默认全部地区，六位为起始县，四位为起始地级市，其他全部开始
	 */
	public AreaPopupWindow(Activity activity, TornevelAreaInfo areaInfo, final String currStepCode){
		mActivity=activity;//activity的实例
		areaInterface=areaInfo;//接口的实例化，传地址名称和编码
		MyStepCode=currStepCode;
		mLayoutInflater = LayoutInflater.from(activity);
		// 加载弹出框的布局
		conentView = mLayoutInflater.inflate(R.layout.popupwindow_area, null);
		// 设置弹出窗体的View
		this.setContentView(conentView);
		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// A non-null background lets the platform dismiss the popup on outside touches and the
		// back key.
		this.setBackgroundDrawable(new BitmapDrawable());
		province=(ListView)conentView.findViewById(R.id.province);
		city=(ListView)conentView.findViewById(R.id.city);
		county=(ListView)conentView.findViewById(R.id.county);
		city_layout=(LinearLayout)conentView.findViewById(R.id.city_layout);
		county_layout=(LinearLayout)conentView.findViewById(R.id.county_layout);
		sqldm=new SQLdm();
		// The length of the start code picks the mode: six characters opens only the county
		// column, four opens city and county, and anything else, including null or empty, opens
		// all three from the top level.
		if(TextUtils.isEmpty(MyStepCode)||MyStepCode.length()!=6){
			if(TextUtils.isEmpty(MyStepCode)||MyStepCode.length()!=4){
				// Top-level rows are stored with parent code "0", so the same value serves as the
				// query key here and as the stop point in `setNameAndCode`.
				MyStepCode="0";
				// The placeholder is added before the query so it is always at position 0; the
				// click handlers recognise it by comparing its name with this string resource.
				Region region=new Region();
				region.setStepname(mActivity.getString(R.string.popupwindow_area_1));
				provinceData.add(region);
				SQLiteDatabase db=sqldm.openDatabase(activity);
				Cursor cursor=db.rawQuery("select * from region where parentstepcode=?", new String[]{"0"});
				while (cursor.moveToNext()) {
					Region province=new Region();
					province.setId(cursor.getString(cursor.getColumnIndex("id")));
					province.setStepcode(cursor.getString(cursor.getColumnIndex("stepcode")));
					province.setStepname(cursor.getString(cursor.getColumnIndex("stepname")));
					province.setParentstepcode(cursor.getString(cursor.getColumnIndex("parentstepcode")));
					province.setPaixu(cursor.getString(cursor.getColumnIndex("paixu")));
					provinceData.add(province);
				}
				cursor.close();
			}else{
				// Four-character mode hides the province column, shows the city column at once,
				// and reweights the county layout so the two remaining columns share the width.
				province.setVisibility(View.GONE);
				city_layout.setVisibility(View.GONE);
				city.setVisibility(View.VISIBLE);
				county_layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,2));
				county.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,1));
				Region region=new Region();
				region.setStepname(mActivity.getString(R.string.popupwindow_area_2));
				cityData.add(region);

				SQLiteDatabase db=sqldm.openDatabase(activity);
				Cursor cursor=db.rawQuery("select * from region where parentstepcode=?", new String[]{MyStepCode});
				while (cursor.moveToNext()) {
					Region region1=new Region();
					region1.setId(cursor.getString(cursor.getColumnIndex("id")));
					region1.setStepcode(cursor.getString(cursor.getColumnIndex("stepcode")));
					region1.setStepname(cursor.getString(cursor.getColumnIndex("stepname")));
					region1.setParentstepcode(cursor.getString(cursor.getColumnIndex("parentstepcode")));
					region1.setPaixu(cursor.getString(cursor.getColumnIndex("paixu")));
					cityData.add(region1);
				}
				cursor.close();
			}
		}else{
			// Six-character mode lists only the children of the start code in the county column.
			province.setVisibility(View.GONE);
			city.setVisibility(View.GONE);
			county_layout.setVisibility(View.GONE);
			county.setVisibility(View.VISIBLE);
			Region region=new Region();
			region.setStepname(mActivity.getString(R.string.popupwindow_area_3));
			countyData.add(region);
			SQLiteDatabase db=sqldm.openDatabase(activity);
			Cursor cursor=db.rawQuery("select * from region where parentstepcode=?", new String[]{MyStepCode});
			while (cursor.moveToNext()) {
				Region region1=new Region();
				region1.setId(cursor.getString(cursor.getColumnIndex("id")));
				region1.setStepcode(cursor.getString(cursor.getColumnIndex("stepcode")));
				region1.setStepname(cursor.getString(cursor.getColumnIndex("stepname")));
				region1.setParentstepcode(cursor.getString(cursor.getColumnIndex("parentstepcode")));
				region1.setPaixu(cursor.getString(cursor.getColumnIndex("paixu")));
				countyData.add(region1);
			}
			cursor.close();
		}
		// The type argument tells each adapter which click index and colour pair to use.
		provinceAdapter=new AreaAdapter(provinceData,1);
		cityAdapter=new AreaAdapter(cityData,2);
		countyAdapter=new AreaAdapter(countyData,3);
		province.setAdapter(provinceAdapter);
		city.setAdapter(cityAdapter);
		county.setAdapter(countyAdapter);
		province.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				provinceClick=position;
				provinceAdapter.notifyDataSetChanged();
				Region province=provinceData.get(position);
				// Picking a real province reloads the city column with that province's children;
				// picking the placeholder ends the choice at the top level.
				if(!province.getStepname().equals(mActivity.getString(R.string.popupwindow_area_1))){

					city.setVisibility(View.VISIBLE);
					county.setVisibility(View.GONE);
					// The old city rows are cleared before the placeholder and new rows go in, so
					// the placeholder stays at index 0.
					cityData.clear();
					Region region=new Region();
					region.setStepname(mActivity.getString(R.string.popupwindow_area_2));
					cityData.add(region);
					sqldm=new SQLdm();
					SQLiteDatabase db=sqldm.openDatabase(mActivity);
					Cursor cursor=db.rawQuery("select * from region where parentstepcode=?", new String[]{province.getStepcode()});
					while (cursor.moveToNext()) {
						Region region1=new Region();
						region1.setId(cursor.getString(cursor.getColumnIndex("id")));
						region1.setStepcode(cursor.getString(cursor.getColumnIndex("stepcode")));
						region1.setStepname(cursor.getString(cursor.getColumnIndex("stepname")));
						region1.setParentstepcode(cursor.getString(cursor.getColumnIndex("parentstepcode")));
						region1.setPaixu(cursor.getString(cursor.getColumnIndex("paixu")));
						cityData.add(region1);
					}
					cursor.close();
					cityAdapter.notifyDataSetChanged();
				}else{
					city.setVisibility(View.GONE);
					county.setVisibility(View.GONE);
					// "0" makes `setNameAndCode` skip the parent walk and report the placeholder's
					// name.
					stepcode="0";
					stepname="";
					// The window is closed before the callback runs, so the callback sees it
					// already dismissed.
					dismiss();
					setNameAndCode();
				}
			}
		});
		city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				cityClick=position;
				cityAdapter.notifyDataSetChanged();
				Region city=cityData.get(position);
				if(!city.getStepname().equals(mActivity.getString(R.string.popupwindow_area_2))){

					county.setVisibility(View.VISIBLE);
					countyData.clear();
					Region region=new Region();
					region.setStepname(mActivity.getString(R.string.popupwindow_area_3));
					countyData.add(region);
					sqldm=new SQLdm();
					SQLiteDatabase db=sqldm.openDatabase(mActivity);
					Cursor cursor=db.rawQuery("select * from region where parentstepcode=?", new String[]{cityData.get(position).getStepcode()});
					while (cursor.moveToNext()) {
						Region region1=new Region();
						region1.setId(cursor.getString(cursor.getColumnIndex("id")));
						region1.setStepcode(cursor.getString(cursor.getColumnIndex("stepcode")));
						region1.setStepname(cursor.getString(cursor.getColumnIndex("stepname")));
						region1.setParentstepcode(cursor.getString(cursor.getColumnIndex("parentstepcode")));
						region1.setPaixu(cursor.getString(cursor.getColumnIndex("paixu")));
						countyData.add(region1);
					}
					cursor.close();
					countyAdapter.notifyDataSetChanged();

				}else{
					county.setVisibility(View.GONE);
					// The city placeholder reports the province picked before it. `provinceData`
					// is empty only in four-character mode, where the start code itself is
					// reported instead.
					if(provinceData.size()>0){
						stepcode=provinceData.get(provinceClick).getStepcode();
						stepname=provinceData.get(provinceClick).getStepname();
					}else{
						stepcode=MyStepCode;
						stepname=mActivity.getString(R.string.popupwindow_area_2);
					}
					dismiss();
					setNameAndCode();
				}
			}
		});
		county.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				countyClick=position;
				countyAdapter.notifyDataSetChanged();
				Region county=countyData.get(position);
				// The county placeholder reports the city picked before it; `cityData` is empty
				// only in six-character mode, where the start code is reported.
				if(county.getStepname().equals(mActivity.getString(R.string.popupwindow_area_3))){
					if(cityData.size()>0){
						stepcode=cityData.get(cityClick).getStepcode();
						stepname=cityData.get(cityClick).getStepname();
					}else{
						stepcode=MyStepCode;
						stepname=mActivity.getString(R.string.popupwindow_area_3);
					}
				}else{
					stepcode=county.getStepcode();
					stepname=county.getStepname();
				}
				dismiss();
				setNameAndCode();
			}
		});

	}

	/**
	 * Toggles the window: shows it as a focusable drop-down under the anchor if hidden, otherwise
	 * dismisses it. Focusable is set before showing so it applies to this show.
	 */
	public void showPopupWindow(View view) {

		// 显示窗口
		if (!this.isShowing()) {
			this.setFocusable(true);
			this.showAsDropDown(view, 0, 0);
		} else {
			this.dismiss();
		}
	}
	/**
	 * Same toggle, with `y` as the vertical offset from the anchor.
	 */
	public void showPopupWindow(View view,int y) {

		// 显示窗口
		if (!this.isShowing()) {
			this.setFocusable(true);
			this.showAsDropDown(view, 0, y);
		} else {
			this.dismiss();
		}
	}

	/**
	 * Builds the display name for `stepcode` by following parent codes up to `MyStepCode`, then
	 * calls the callback if one was supplied.
	 */
	private void setNameAndCode(){
		if(areaInterface!=null){
			SQLiteDatabase db;
			db=sqldm.openDatabase(mActivity);
			String inStepCode=stepcode;//所选区域编码
			String outStepName="";//输出给调用界面的区域描述
			if(!inStepCode.equals("0")){
				// For a county C under city P under province R with start "0": C's row sets the
				// code to P and the name to "-C"; P's row gives "-P-C"; R's parent is "0", so no
				// dash is added, giving "R-P-C", and the loop stops.
				while(!MyStepCode.equals(inStepCode)){//直到层级往回递归到给定起始MyStepCode
					Cursor cursor=db.rawQuery("select * from region where stepcode=?", new String[]{inStepCode});
					while (cursor.moveToNext()) {
						inStepCode=cursor.getString(cursor.getColumnIndex("parentstepcode"));
						if(inStepCode.equals("0")){
							outStepName=cursor.getString(cursor.getColumnIndex("stepname"))+outStepName;
						}else{
							outStepName="-"+cursor.getString(cursor.getColumnIndex("stepname"))+outStepName;
						}
					}
					cursor.close();
				}
				// Prepends the start code's own row name, if that code exists as a row, so a
				// four-character start yields its name followed by "-county".
				Cursor cursor=db.rawQuery("select * from region where stepcode=?", new String[]{MyStepCode});
				while (cursor.moveToNext()) {
					outStepName=cursor.getString(cursor.getColumnIndex("stepname"))+outStepName;
				}
				cursor.close();
			}else{
				outStepName=mActivity.getString(R.string.popupwindow_area_1);
			}
			areaInterface.getAreaInfo(outStepName,stepcode);
		}
	}

	/**
	 * One row of the region table; the constructor and click handlers copy each field from the
	 * column of the same name, and placeholder rows carry only a name.
	 */
	public class Region{
		private String id;//主键ID
		private String stepcode;//区域编码
		private String stepname;//区域描述
		private String parentstepcode;// 上级区域编码
		private String paixu;// 排序

		public Region(){

		}

		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getStepcode() {
			return stepcode;
		}
		public void setStepcode(String stepcode) {
			this.stepcode = stepcode;
		}
		public String getStepname() {
			return stepname;
		}
		public void setStepname(String stepname) {
			this.stepname = stepname;
		}
		public String getParentstepcode() {
			return parentstepcode;
		}
		public void setParentstepcode(String parentstepcode) {
			this.parentstepcode = parentstepcode;
		}
		public String getPaixu() {
			return paixu;
		}
		public void setPaixu(String paixu) {
			this.paixu = paixu;
		}
	}

	/**
	 * Lists one column's regions, using `type` (1, 2 or 3) to choose which click index marks the
	 * highlighted row.
	 */
	public class AreaAdapter extends BaseAdapter{
		private ArrayList<Region> data;
		private int type=1;

		public AreaAdapter(ArrayList<Region> data,int type){
			this.data=data;
			this.type=type;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v=mLayoutInflater.inflate(R.layout.item_area_popupwindow, null);
			TextView tv=(TextView)v.findViewById(R.id.name);
			LinearLayout bg_layout=(LinearLayout)v.findViewById(R.id.bg_layout);
			// The highlight shade of each column equals the base shade of the column to its right,
			// so each column reads as a step darker than the one before.
			if(type==1){
				if(provinceClick==position){
					bg_layout.setBackgroundColor(Color.parseColor("#F3F3F3"));
				}else{
					bg_layout.setBackgroundColor(Color.WHITE);
				}
			}else if(type==2){
				if(cityClick==position){
					bg_layout.setBackgroundColor(Color.parseColor("#E5E5E5"));
				}else{
					bg_layout.setBackgroundColor(Color.parseColor("#F3F3F3"));
				}
			}else if(type==3){
				if(countyClick==position){
					bg_layout.setBackgroundColor(Color.parseColor("#D5D5D5"));
				}else{
					bg_layout.setBackgroundColor(Color.parseColor("#E5E5E5"));
				}
			}

			Region region=data.get(position);
			tv.setText(region.getStepname());
			return v;
		}

	}

}
