package com.almelin.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.almelin.android.R;

/**
 * A centre page lying over a left and a right menu. Opening a menu moves the centre sideways
 * with setTranslationX, so the centre's getTranslationX() is the observable position: the menu
 * width while the left menu is open, minus it while the right menu is open, 0 when closed. The
 * menus themselves never move. Moves are immediate, so state and position agree right after
 * showLeftView() or the end of a drag.
 */
public class SinhaSlidingMenu extends FrameLayout {
	/**
	 * True while the left menu is open.
	 */
	public boolean hasClickLeft = false;

	private View viewLeft;
	private View viewCenter;
	private View viewRight;
	private int menuWidth;
	private boolean canSlidingLeft = true;
	private boolean canSlidingRight = false;

	private int touchSlop;
	private int minFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private float startOffset;
	private boolean downOnCenter;
	private boolean dragging;
	private boolean ignoring;

	public SinhaSlidingMenu(Context context) {
		this(context, null);
	}

	public SinhaSlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
		menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_width);
	}

	/**
	 * Adds the menus (menu_width wide, at the left and right edges) and the centre over them.
	 */
	public void addViews(View left, View center, View right) {
		removeAllViews();
		viewLeft = left;
		viewCenter = center;
		viewRight = right;
		if (left != null) {
			addView(left, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
		}
		if (right != null) {
			addView(right, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
		}
		addView(center, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		moveTo(0);
	}

	/**
	 * Whether a horizontal drag on the centre may open the left or the right menu.
	 */
	public void setCanSliding(boolean left, boolean right) {
		canSlidingLeft = left;
		canSlidingRight = right;
	}

	/**
	 * Opens the left menu, or closes it when it is open.
	 */
	public void showLeftView() {
		moveTo(hasClickLeft ? 0 : menuWidth);
	}

	private float getOffset() {
		return viewCenter == null ? 0 : viewCenter.getTranslationX();
	}

	/**
	 * Moves the centre during a drag; only the menu on the uncovered side is shown.
	 */
	private void setOffset(float offset) {
		if (viewCenter == null) {
			return;
		}
		viewCenter.setTranslationX(offset);
		if (viewLeft != null) {
			viewLeft.setVisibility(offset >= 0 ? View.VISIBLE : View.INVISIBLE);
		}
		if (viewRight != null) {
			viewRight.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Final position of a move; updates hasClickLeft.
	 */
	private void moveTo(float offset) {
		setOffset(offset);
		hasClickLeft = offset > 0;
	}

	private float getMinOffset() {
		return (startOffset < 0 || canSlidingRight) && viewRight != null ? -menuWidth : 0;
	}

	private float getMaxOffset() {
		return (startOffset > 0 || canSlidingLeft) && viewLeft != null ? menuWidth : 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			startOffset = getOffset();
			downOnCenter = viewCenter != null && downX >= startOffset && downX < startOffset + viewCenter.getWidth();
			dragging = false;
			ignoring = false;
			if (velocityTracker != null) {
				velocityTracker.clear();
			}
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Starts a drag once the finger has moved horizontally beyond the touch slop in a direction
	 * that may open or close a menu. A vertical move leaves the gesture to the children.
	 */
	private boolean checkDrag(MotionEvent ev) {
		if (dragging || ignoring) {
			return dragging;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
			ignoring = true;
		} else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			boolean allowed = dx > 0 ? startOffset < getMaxOffset() : startOffset > getMinOffset();
			if (allowed) {
				dragging = true;
				downX = ev.getX();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else {
				ignoring = true;
			}
		}
		return dragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// While a menu is open, the visible part of the centre only closes it.
			return downOnCenter && startOffset != 0;
		case MotionEvent.ACTION_MOVE:
			return checkDrag(ev);
		default:
			return dragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (checkDrag(ev)) {
				float offset = startOffset + ev.getX() - downX;
				setOffset(Math.max(getMinOffset(), Math.min(getMaxOffset(), offset)));
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				settle();
			} else if (!ignoring && downOnCenter && startOffset != 0) {
				moveTo(0);
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				settle();
			}
			dragging = false;
			break;
		default:
			break;
		}
		// Keeps the gesture even where no child takes it, so empty parts can be dragged too.
		return true;
	}

	/**
	 * Ends a drag: a fling goes one step in its direction, otherwise the nearest position wins.
	 */
	private void settle() {
		float offset = getOffset();
		velocityTracker.computeCurrentVelocity(1000);
		float velocity = velocityTracker.getXVelocity();
		float target;
		if (velocity > minFlingVelocity) {
			target = offset < 0 ? 0 : getMaxOffset();
		} else if (velocity < -minFlingVelocity) {
			target = offset > 0 ? 0 : getMinOffset();
		} else if (offset > menuWidth / 2f) {
			target = menuWidth;
		} else if (offset < -menuWidth / 2f) {
			target = -menuWidth;
		} else {
			target = 0;
		}
		moveTo(target);
	}
}
