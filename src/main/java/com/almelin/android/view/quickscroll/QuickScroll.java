package com.almelin.android.view.quickscroll;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelin.android.utils.Utils;

/**
 * A transparent strip along an ExpandableListView. Touching it at a height picks the item at the
 * same proportion of the list, scrolls the list there and shows the item's indicator text in a
 * popup centred in the parent RelativeLayout (its last child) until the finger is lifted.
 */
public class QuickScroll extends View {
	private ExpandableListView list;
	private Scrollable scrollable;
	private TextView popup;
	private int fixedSize = 1;
	private int popupBackgroundColor = Color.DKGRAY;
	private int popupBorderColor = Color.DKGRAY;
	private int popupBorderWidthDp = 1;
	private int popupTextColor = Color.WHITE;
	private float popupTextSizeMm = 4;

	public QuickScroll(Context context) {
		super(context);
	}

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Binds the list and its adapter. type and style are accepted for callers that pass them; there
	 * is only one kind here (the popup indicator), so they are ignored.
	 */
	public void init(int type, ExpandableListView list, Scrollable scrollable, int style) {
		this.list = list;
		this.scrollable = scrollable;
	}

	/**
	 * The popup is a square wide enough for size characters.
	 */
	public void setFixedSize(int size) {
		fixedSize = Math.max(1, size);
		stylePopup();
	}

	/**
	 * The border width is in dp, the text size in millimetres.
	 */
	public void setPopupColor(int backgroundColor, int borderColor, int borderWidthDp, int textColor, float textSizeMm) {
		popupBackgroundColor = backgroundColor;
		popupBorderColor = borderColor;
		popupBorderWidthDp = borderWidthDp;
		popupTextColor = textColor;
		popupTextSizeMm = textSizeMm;
		stylePopup();
	}

	/**
	 * Adds the popup to the parent RelativeLayout the first time it is needed.
	 */
	private boolean createPopup() {
		if (popup != null) {
			return true;
		}
		ViewParent parent = getParent();
		if (!(parent instanceof RelativeLayout)) {
			return false;
		}
		popup = new TextView(getContext());
		popup.setGravity(Gravity.CENTER);
		popup.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout) parent).addView(popup, params);
		stylePopup();
		return true;
	}

	private void stylePopup() {
		if (popup == null) {
			return;
		}
		GradientDrawable background = new GradientDrawable();
		background.setColor(popupBackgroundColor);
		background.setStroke(Utils.dip2px(popupBorderWidthDp), popupBorderColor);
		background.setCornerRadius(Utils.dip2px(6));
		popup.setBackgroundDrawable(background);
		popup.setTextColor(popupTextColor);
		popup.setTextSize(TypedValue.COMPLEX_UNIT_MM, popupTextSizeMm);
		StringBuilder sample = new StringBuilder();
		for (int i = 0; i < fixedSize; i++) {
			sample.append('W');
		}
		int side = (int) Math.ceil(popup.getPaint().measureText(sample.toString())) + 2 * Utils.dip2px(8);
		side = Math.max(side, (int) Math.ceil(popup.getPaint().getFontSpacing()) + 2 * Utils.dip2px(8));
		popup.getLayoutParams().width = side;
		popup.getLayoutParams().height = side;
		popup.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || scrollable == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			showPosition(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			showPosition(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (popup != null) {
				popup.setVisibility(View.GONE);
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * Maps y (0 to the view's height) to a flat list position and shows that item.
	 */
	private void showPosition(float y) {
		int count = list.getCount();
		if (count <= 0 || getHeight() <= 0) {
			return;
		}
		int flatPos = (int) (Math.max(0, Math.min(y, getHeight())) / getHeight() * count);
		flatPos = Math.min(flatPos, count - 1);
		long packed = list.getExpandableListPosition(flatPos);
		if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_NULL) {
			return;
		}
		int group = ExpandableListView.getPackedPositionGroup(packed);
		int child = Math.max(0, ExpandableListView.getPackedPositionChild(packed));

		String indicator = scrollable.getIndicatorForPosition(child, group);
		if (createPopup()) {
			popup.setText(indicator);
			popup.setVisibility(indicator == null || indicator.length() == 0 ? View.GONE : View.VISIBLE);
		}

		int scrollChild = scrollable.getScrollPosition(child, group);
		if (scrollChild <= 0) {
			list.setSelectedGroup(group);
		} else {
			list.setSelection(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, scrollChild)));
		}
	}
}
