/*
 * Robolectric tests drive the cinema page. They go from the home list's more button into a
 * CommonPage that shows a cinema's screenings above a Monday-first week calendar held in a
 * ViewFlipper, swipe that calendar with synthetic flings, tap its cells and open a chatroom from a
 * screening row. A reflective call checks the private week-start helper. An info-page test adds
 * and removes a favourite and compares the buttons, toasts and route with what the API then
 * returns. The helpers read each cell's Date tag and background resource id, replay touch
 * sequences and play the flipper's in-animation to its end.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almelin.android.base.BasePage;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.CinemasField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.TransactionManager.ROUTES;
import com.almelin.android.page.ChatroomFragment;
import com.almelin.android.page.CinemaFragment;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.utils.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The cinema's week and screenings, its info and favourites. */
public class CinemaTest extends AppCase {

	@Test
	public void cinemaShowsTheWeekSwipesAndLoadsATappedDay() {
		NavigationPage home = launch();
		ExpandableListView homeList = (ExpandableListView) home.findViewById(R.id.home_main_view);
		waitUntil("the first screen", () -> homeList.getExpandableListAdapter().getGroupCount() > 0);
		ExpandableListAdapter groups = homeList.getExpandableListAdapter();
		// The last child of the first group is used because its row holds the more button clicked
		// next.
		View row = groups.getChildView(0, groups.getChildrenCount(0) - 1, true, null, homeList);
		click(row.findViewById(R.id.listview_item_chatroom_more_button));
		CommonPage page = startedActivity(CommonPage.class);
		assertEquals("北京星光影城（王府井店）", page.viewTitle.getText().toString());
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.cinema_main_view);
		// The page counts as ready once the screening list has exactly seven groups, and the same
		// count is checked again after today is reloaded.
		waitUntil("today's screenings", () -> list.getExpandableListAdapter().getGroupCount() == 7);

		Calendar today = Calendar.getInstance();
		// Maps Calendar's Sunday=1 to Saturday=7 onto Monday-first columns: Monday 2 gives
		// (2+5)%7=0, Wednesday 4 gives 9%7=2 and Sunday 1 gives 6%7=6.
		int todayCell = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// The calendar container's first child is the flipper, and each flipper page is a
		// LinearLayout whose first child is the week grid, as read by grid.
		ViewFlipper flipper = (ViewFlipper) ((ViewGroup) page.findViewById(R.id.cinema_calendar_view)).getChildAt(0);
		idle(100);
		GridView week = grid(flipper);
		// Cell 0's tag is this week's Monday, and adding 14 days gives the Monday two pages ahead
		// for the check after two forward flings; monday is kept for the return trip.
		String monday = day(week, 0, 0), twoWeeksOn = day(week, 0, 14);
		assertEquals(Utils.formatDate("yyyy-MM-dd", today), day(week, todayCell, 0));
		// Joins the header texts of the first and last cells, so the week must run from Monday to
		// Sunday.
		assertEquals("一日", text(week, 0) + text(week, 6));
		// Today's cell is marked by the selected background, read here as the resource id its
		// drawable came from.
		assertEquals(R.drawable.calendar_background_selected, selected(week, todayCell));

		// Each right-to-left fling (x from 300 to 20) moves one week forward, so two of them land
		// on the week that starts on twoWeeksOn.
		fling(flipper, 300, 20);
		fling(flipper, 300, 20);
		assertEquals(twoWeeksOn, day(grid(flipper), 0, 0));
		// The selected background stays on the same column after moving to another week.
		assertEquals(R.drawable.calendar_background_selected, selected(grid(flipper), todayCell));
		// Tapping the Sunday cell of that later week loads a day with no screenings, which shows
		// the no-schedule text instead of the list.
		tap(grid(flipper), 6);
		TextView noSchedule = (TextView) page.findViewById(R.id.cinema_no_schedule_text);
		waitUntil("the no-schedule text", () -> noSchedule.getVisibility() == View.VISIBLE);
		// Left-to-right flings each go back one week, so two return to the original Monday.
		fling(flipper, 20, 300);
		fling(flipper, 20, 300);
		assertEquals(monday, day(grid(flipper), 0, 0));
		// Tapping today's cell again brings the list back with the same seven groups.
		tap(grid(flipper), todayCell);
		waitUntil("the screenings", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(7, list.getExpandableListAdapter().getGroupCount());

		// getChildView builds a fresh row for the first screening, and clicking its content layout
		// swaps a ChatroomFragment into the page's content container.
		View child = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		click(child.findViewById(R.id.listview_item_chatroom_content_layout));
		assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.common_content_layout) instanceof ChatroomFragment);
	}

	@Test
	public void weekOfASundayStartsOnTheMondayBefore() throws Exception {
		// getTimeBegin is private, so it is looked up by name with a Calendar parameter and made
		// accessible; a change to its signature fails here at run time, not at compile time.
		Method begin = CinemaFragment.class.getDeclaredMethod("getTimeBegin", Calendar.class);
		begin.setAccessible(true);
		Calendar date = Calendar.getInstance();
		date.set(2024, Calendar.JUNE, 9); // a Sunday
		// A Sunday maps back six days to the preceding Monday, so a Sunday closes its week rather
		// than opening a new one.
		assertEquals("2024-06-03", Utils.formatDate("yyyy-MM-dd", (Calendar) begin.invoke(new CinemaFragment(), date)));
	}

	@Test
	public void cinemaInfoAddsAndRemovesTheFavouriteAndLoggedOutOpensTheAccount() {
		signIn(null);
		// The application's in-memory favourites set is emptied before each phase, so the state a
		// phase sees comes from that phase's own actions and the server.
		SinhaApplication.favourCinemas.clear();
		CommonPage page = openInfo(cinemas().get(3));
		// texts puts a bar after each field, so three ids give three bars; the expected name,
		// address and phone belong to the cinema at index 3 of the city list.
		assertEquals("北京胶片时光影院|西城区西单北大街132号|01066024410|", texts(page, R.id.cinema_info_cinema_name_text,
				R.id.cinema_info_address_text, R.id.cinema_info_tel_text));
		assertEquals(View.GONE, page.buttonRemoveFavourite.getVisibility());
		click(page.buttonFavourite);
		waitUntil("added", () -> page.buttonRemoveFavourite.getVisibility() == View.VISIBLE);
		assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
		// The cinema at index 3 has id 4, so the favourite is stored on the server and not only
		// shown on screen.
		assertEquals("4", favourites().get(0).id);

		// Once the local set is cleared, the refetched list carries fav "1" for that cinema, so
		// the info page opened from it starts in the favourited state.
		SinhaApplication.favourCinemas.clear();
		CinemaField favourite = cinemas().get(3);
		assertEquals("1", favourite.fav);
		CommonPage again = openInfo(favourite);
		assertEquals(View.VISIBLE, again.buttonRemoveFavourite.getVisibility());
		click(again.buttonRemoveFavourite);
		waitUntil("removed", () -> again.buttonFavourite.getVisibility() == View.VISIBLE);
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertTrue(favourites().isEmpty());
		// Going back and reopening the info view shows the state after removal: the favourite
		// button visible and the removal button hidden.
		again.goBack();
		click(again.buttonInfo);
		assertEquals(View.VISIBLE, again.buttonFavourite.getVisibility());
		assertEquals(View.GONE, again.buttonRemoveFavourite.getVisibility());

		// When logged out, the favourite button opens the account route instead, and the started
		// Intent carries ROUTES.account as its route extra.
		SinhaApplication.sharedPrefManager.Logout();
		click(again.buttonFavourite);
		waitUntil("the account route", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent account = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ROUTES.account, account.getSerializableExtra(BasePage.BUNDLE_NAME_ROUTE));
	}

	/**
	 * The getCinemas answer is cast to CinemasField, whose data.list holds the city's cinemas in
	 * the order callers index them.
	 */
	private static List<CinemaField> cinemas() {
		return ((CinemasField) call(cb -> APIManager.getInstance().getCinemas("北京", cb))).data.list;
	}

	/**
	 * The favourites answer is cast to CinemaField, whose data.list holds the favourited cinemas.
	 */
	private static List<CinemaField> favourites() {
		return ((CinemaField) call(cb -> APIManager.getInstance().getFavouriteCinemas(cb))).data.list;
	}

	/**
	 * Builds a CommonPage straight from an Intent with the main route, a numeric target and one
	 * serializable extra under the given key; target 2 with key cinemaField opens the cinema page,
	 * as the more-button Intent in HomeTest also shows.
	 */
	static CommonPage page(int target, String key, Serializable field) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonPage.class);
		intent.putExtra(BasePage.BUNDLE_NAME_ROUTE, ROUTES.main).putExtra(BasePage.BUNDLE_NAME_TARGET, target)
				.putExtra(key, field);
		return build(CommonPage.class, intent);
	}

	/**
	 * Opens the cinema page for the given cinema and switches it to the info view with the info
	 * button.
	 */
	private static CommonPage openInfo(CinemaField cinema) {
		CommonPage page = page(2, "cinemaField", cinema);
		click(page.buttonInfo);
		return page;
	}

	static String texts(CommonPage page, int... ids) {
		StringBuilder texts = new StringBuilder();
		for (int id : ids) {
			texts.append(((TextView) page.findViewById(id)).getText()).append('|');
		}
		return texts.toString();
	}

	/**
	 * The flipper's current view changes on every flip, so the grid is fetched again each time
	 * instead of reusing an older reference.
	 */
	private static GridView grid(ViewFlipper flipper) {
		return (GridView) ((LinearLayout) flipper.getCurrentView()).getChildAt(0);
	}

	/**
	 * Robolectric's drawable shadow reports the resource id a drawable was created from, so a
	 * cell's background can be compared with a resource.
	 */
	private static int selected(GridView week, int cell) {
		return shadowOf(week.getChildAt(cell).getBackground()).getCreatedFromResId();
	}

	/**
	 * Each cell is a ViewGroup whose first child is its label TextView.
	 */
	private static String text(GridView week, int cell) {
		return ((TextView) ((ViewGroup) week.getChildAt(cell)).getChildAt(0)).getText().toString();
	}

	/**
	 * Each cell's tag is its Date; plus shifts it by that many days, so 0 gives the cell's own day
	 * formatted as yyyy-MM-dd.
	 */
	private static String day(GridView week, int cell, int plus) {
		Calendar date = Calendar.getInstance();
		date.setTime((Date) week.getChildAt(cell).getTag());
		date.add(Calendar.DATE, plus);
		return Utils.formatDate("yyyy-MM-dd", date);
	}

	/**
	 * Replays a down event, a move to the midpoint and an up event 50 ms apart at y 30 on the
	 * current grid; the tests rely on this sequence as a horizontal swipe.
	 */
	private static void fling(ViewFlipper flipper, float fromX, float toX) {
		View grid = grid(flipper);
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 30, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 30, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 30, 0));
		// Robolectric's ViewAnimator flips without the slide: play it to its end
		Animation slide = flipper.getInAnimation();
		// START_ON_FIRST_FRAME makes the call at time 0 start the animation, the call at 60000 ms
		// then reaches its end unless it lasts longer, and the idle lets work posted for the flip
		// run.
		slide.setStartTime(Animation.START_ON_FIRST_FRAME);
		slide.getTransformation(0, new Transformation());
		slide.getTransformation(60000, new Transformation());
		idle(100);
	}

	/**
	 * Sends down and up at the cell's centre to the grid itself, so the GridView's own touch
	 * handling picks the item.
	 */
	private static void tap(GridView week, int cell) {
		View view = week.getChildAt(cell);
		float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		week.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}
}
