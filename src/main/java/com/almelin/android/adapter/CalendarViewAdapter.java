/*
 * Builds the day strip of one week for an adapter view. getDay turns a position from 0 to 6 into
 * calStart plus that many days, and getView reuses or builds a two-text cell for that day, then
 * colours it against calSelected and calToday. Nothing changes calStart after construction, so the
 * adapter always shows the same week. Only the selection moves, through setSelectedDate followed
 * by the caller's notifyDataSetChanged.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The seven days of one week from calStart. Each cell is a vertical LinearLayout with the id
 * position + 5000 and its Date as tag, showing the week-day name above the day of month. The
 * selected day and today are marked; the selection wins when both.
 */
public class CalendarViewAdapter extends BaseAdapter {
	private static final int[] WEEK_NAMES = { R.string.week_1, R.string.week_2, R.string.week_3, R.string.week_4,
			R.string.week_5, R.string.week_6, R.string.week_7 };

	private Context context;
	private Calendar calStart = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	/**
	 * Null until setSelectedDate is called; isSameDay then gives false, so no cell is marked as
	 * selected.
	 */
	private Calendar calSelected = null;
	/**
	 * Captured once when the adapter is built, so the today mark stays on that day until a new
	 * adapter is made.
	 */
	private Calendar calToday = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);

	/**
	 * @param cal
	 *            A date of the week shown (the days themselves come from calStart)
	 * @param calStart
	 *            The first day of the week
	 */
	public CalendarViewAdapter(Context context, Calendar cal, Calendar calStart) {
		this.context = context;
		// Only the time is copied into the adapter's own Calendar, so later changes to the
		// caller's Calendar do not move the shown week.
		this.calStart.setTime(calStart.getTime());
	}

	/**
	 * The caller refreshes with notifyDataSetChanged.
	 */
	public void setSelectedDate(Calendar calendar) {
		// A separate Calendar gets the time, so the caller may go on changing its own Calendar
		// without moving the selection.
		calSelected = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		calSelected.setTime(calendar.getTime());
	}

	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public Object getItem(int position) {
		// Returns the day's Date, the same value getView sets as the cell's tag.
		return getDay(position).getTime();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private Calendar getDay(int position) {
		// A fresh Calendar is made on each call, so adding to it never moves calStart. add rolls
		// over month and year ends; for example, a calStart of 29 December plus position 4 gives 2
		// January.
		Calendar day = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		day.setTime(calStart.getTime());
		day.add(Calendar.DATE, position);
		return day;
	}

	/**
	 * Comparing year and day of year ignores the time of day, and a null on either side gives
	 * false.
	 */
	private static boolean isSameDay(Calendar a, Calendar b) {
		return a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout cell;
		TextView textWeek;
		TextView textDay;
		// A recycled view is reused only when it has the two-child shape built below; anything
		// else gets a fresh cell.
		if (convertView instanceof LinearLayout && ((LinearLayout) convertView).getChildCount() == 2) {
			cell = (LinearLayout) convertView;
			textWeek = (TextView) cell.getChildAt(0);
			textDay = (TextView) cell.getChildAt(1);
		} else {
			int padding = Utils.dip2px(6);
			cell = new LinearLayout(context);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, padding, 0, padding);
			cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			textWeek = new TextView(context);
			textWeek.setGravity(Gravity.CENTER);
			textWeek.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			cell.addView(textWeek, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textDay = new TextView(context);
			textDay.setGravity(Gravity.CENTER);
			textDay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			cell.addView(textDay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		// The week-name index for the text set below is worked like this: Monday (DAY_OF_WEEK 2)
		// gives (2 + 5) % 7 = 0, week_1; Sunday (1) gives 6, week_7; Saturday (7) gives 12 % 7 =
		// 5, week_6.
		Calendar day = getDay(position);
		Date date = day.getTime();
		cell.setId(position + 5000);
		cell.setTag(date);

		// DAY_OF_WEEK runs Sunday=1 to Saturday=7, week_1 is Monday and week_7 Sunday.
		textWeek.setText(WEEK_NAMES[(day.get(Calendar.DAY_OF_WEEK) + 5) % 7]);
		textDay.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));

		int textColor;
		if (isSameDay(day, calSelected)) {
			cell.setBackgroundResource(R.drawable.calendar_background_selected);
			textColor = context.getResources().getColor(R.color.text_white);
		} else if (isSameDay(day, calToday)) {
			cell.setBackgroundResource(R.drawable.calendar_background_today);
			textColor = context.getResources().getColor(R.color.text_normal);
		} else {
			// Reused cells must be reset here, or a cell that was once selected or today would
			// keep that background.
			cell.setBackgroundColor(Color.TRANSPARENT);
			textColor = context.getResources().getColor(R.color.text_normal);
		}
		textWeek.setTextColor(textColor);
		textDay.setTextColor(textColor);
		return cell;
	}
}
