/*
 * A compound LinearLayout that lets the user step a year, month and day up or down with image
 * buttons and then confirm the date. After inflation it finds its child views by id, creates the
 * three formatters and shows either a copy of the saved date or the current date. Each step
 * changes a working Calendar and rewrites the three text fields. Confirming copies the working
 * date into the saved one and notifies the registered ReFreshMainUI listener.
 */
package com.tornevel.cloud.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.cloud.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期选择器
 * 
 */
public class DateSelection extends LinearLayout implements View.OnClickListener {

	private ImageView year_grow, month_grow, day_grow;// 日期增加按钮
	private ImageView year_reduce, month_reduce, day_reduce;// 日期减少按钮
	private TextView  year, month, day;// 日期文本框
	private TextView title;// 标题
	private Button sure;// 确认按钮

	/**
	 * Last confirmed date. It stays null until sure is pressed or setSaveCalendar is called, and
	 * while it is null refreshTime starts from the current time.
	 */
	private Calendar saveCalendar = null;
	/**
	 * Working date changed by the step buttons. It is kept apart from saveCalendar so refreshTime
	 * can drop steps that were never confirmed.
	 */
	private Calendar calendar;// 日期类对象

	private SimpleDateFormat yearSDF;
	private SimpleDateFormat monthSDF;
	private SimpleDateFormat daySDF;

	private ReFreshMainUI mainUI;

	public DateSelection(Context context) {
		super(context);
	}

	public DateSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DateSelection(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		Log.e("mylog", "onFinishInflate");
		// The formatters must exist before init runs, because init formats through all three.
		if (yearSDF == null) {
			yearSDF = new SimpleDateFormat("yyyy");
		}
		if (monthSDF == null) {
			monthSDF = new SimpleDateFormat("MM");
		}
		if (daySDF == null) {
			daySDF = new SimpleDateFormat("dd");
		}
		title=(TextView) findViewById(R.id.title);
		year_grow = (ImageView) findViewById(R.id.year_grow);
		month_grow = (ImageView) findViewById(R.id.month_grow);
		day_grow = (ImageView) findViewById(R.id.day_grow);

		year_reduce = (ImageView) findViewById(R.id.year_reduce);
		month_reduce = (ImageView) findViewById(R.id.month_reduce);
		day_reduce = (ImageView) findViewById(R.id.day_reduce);

		year = (TextView) findViewById(R.id.year);
		month = (TextView) findViewById(R.id.month);
		day = (TextView) findViewById(R.id.day);
		sure = (Button) findViewById(R.id.sure);
		// The remaining child views are only wired when year_grow is found. If it is absent, no
		// listeners are set and no date is shown.
		if (year_grow != null) {

			year_grow.setOnClickListener(this);
			month_grow.setOnClickListener(this);
			day_grow.setOnClickListener(this);

			year_reduce.setOnClickListener(this);
			month_reduce.setOnClickListener(this);
			day_reduce.setOnClickListener(this);

			sure.setOnClickListener(this);

			// This fills calendar first; init dereferences calendar, so it must not run before
			// this call.
			refreshTime();
			init();
		}
	}

	/**
	 * 刷新时间
	 */
	public void refreshTime() {
		
		if (saveCalendar != null) {
			// Cloning lets later steps change calendar without altering the confirmed date.
			calendar = (Calendar) saveCalendar.clone();
		} else {
			calendar = Calendar.getInstance();
		}
		init();
	}

	private void init() {
		
		year.setText(yearSDF.format(calendar.getTime()));
		month.setText(monthSDF.format(calendar.getTime()));
		day.setText(daySDF.format(calendar.getTime()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			// Cloning keeps the confirmed value fixed when later steps change calendar again.
			saveCalendar = (Calendar) calendar.clone();
			if (mainUI != null) {
				mainUI.refresh(this);
			}
			break;
		case R.id.year_grow:
			calendar.add(Calendar.YEAR, 1);
			init();
			break;
		case R.id.month_grow:
			// Calendar.add clamps the day to the new month's length, so 31 Jan plus one month
			// gives 28 Feb in a non-leap year.
			calendar.add(Calendar.MONTH, 1);
			init();
			break;
		case R.id.day_grow:
			// Adding a day carries into month and year, so 31 Dec plus one day gives 1 Jan of the
			// next year.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			init();
			break;
		case R.id.year_reduce:
			calendar.add(Calendar.YEAR, -1);
			init();
			break;
		case R.id.month_reduce:
			calendar.add(Calendar.MONTH, -1);
			init();
			break;
		case R.id.day_reduce:
			calendar.add(Calendar.DAY_OF_MONTH, -1);
			init();
			break;
		default:
			break;
		}
	}

	/**
	 * 设置保存时间
	 * 
	 * @param saveCalendar
	 */
	public void setSaveCalendar(Calendar saveCalendar) {
		// The object is stored as given. It only reaches the display on the next refreshTime,
		// which clones it.
		this.saveCalendar = saveCalendar;
	}

	/**
	 * 获取保存时间
	 * 
	 * @return
	 */
	public Calendar getSaveCalendar() {
		// Returns the stored object itself, or null if nothing has been confirmed or set.
		return saveCalendar;
	}
	
	public void setMainUI(ReFreshMainUI mainUI) {
		this.mainUI = mainUI;
	}

	/**
	 * 内部接口，确认日期后通知刷新
	 */
	public interface ReFreshMainUI {
		/**
		 * Called on each press of sure, after saveCalendar has been updated.
		 */
		public void refresh(DateSelection ds);
	}
}
