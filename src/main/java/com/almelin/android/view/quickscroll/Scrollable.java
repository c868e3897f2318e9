package com.almelin.android.view.quickscroll;

/**
 * Implemented by adapters that a QuickScroll drives.
 */
public interface Scrollable {

	/**
	 * The text of the indicator popup for an item.
	 */
	public String getIndicatorForPosition(int childposition, int groupposition);

	/**
	 * The child of the group to scroll to for an item; 0 or less scrolls to the group itself.
	 */
	public int getScrollPosition(int childposition, int groupposition);
}
