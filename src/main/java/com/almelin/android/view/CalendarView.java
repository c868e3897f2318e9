package com.almelin.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * One week of day cells: seven stretched columns, always as tall as its content, so it never
 * scrolls.
 */
public class CalendarView extends GridView {

	public CalendarView(Context context) {
		super(context);
		setNumColumns(7);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		setHorizontalSpacing(0);
		setVerticalSpacing(0);
		setVerticalScrollBarEnabled(false);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures every row, so the grid's height is the whole week.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
