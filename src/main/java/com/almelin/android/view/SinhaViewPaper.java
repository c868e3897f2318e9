/*
 * A plain ViewPager subclass that forwards both constructors and adds no behaviour of its own.
 */
package com.almelin.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class SinhaViewPaper extends ViewPager {

	public SinhaViewPaper(Context context) {
		super(context);
	}

	public SinhaViewPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
