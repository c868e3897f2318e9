/*
 * Robolectric tests for the cinema search page and the city picker. The search tests open
 * ClearPage from the home navbar or build it directly, wait for the four cinemas to load, then
 * type keywords and check the filtered list, its clear button and what a tap opens. The picker
 * test drags the letter index, picks a city, hands the result back by hand to the search page, and
 * waits for search and home to reload for that city. The last test checks the adapter's letter
 * lookup when the hot list is empty.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.almelin.android.adapter.CinemasAdapter;
import com.almelin.android.adapter.CitiesAdapter;
import com.almelin.android.base.BasePage;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.CitiesField;
import com.almelin.android.manager.TransactionManager.ROUTES;
import com.almelin.android.page.CinemaFragment;
import com.almelin.android.page.ClearPage;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.NavigationPage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Search and the city picker. */
public class SearchTest extends AppCase {

	@Test
	public void searchFiltersTheCinemasAndATapOpensOne() {
		NavigationPage home = launch();
		click(home.findViewById(R.id.navbar_title_search_button));
		ClearPage page = startedActivity(ClearPage.class);
		ListView list = (ListView) page.findViewById(R.id.search_cinames_view);
		// The list loads in the background, so the test waits for all four cinemas before
		// filtering.
		waitUntil("the cinemas", () -> list.getCount() == 4);
		EditText keyword = (EditText) page.findViewById(R.id.navbar_title_keyword_input);
		View clear = page.findViewById(R.id.navbar_title_clear_button);
		// Setting the text filters at once: this keyword leaves one of the four and shows the
		// clear button.
		keyword.setText("中关村");
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, clear.getVisibility());
		// Clearing brings back all four and hides the button as INVISIBLE, not GONE.
		click(clear);
		assertEquals(4, list.getCount());
		assertEquals(View.INVISIBLE, clear.getVisibility());

		keyword.setText("朝阳");
		// Tapping the first match opens the cinema in CommonPage with its full name as title and
		// finishes the search page.
		list.performItemClick(null, 0, 0);
		CommonPage cinema = startedActivity(CommonPage.class);
		assertTrue(cinema.getSupportFragmentManager().findFragmentById(R.id.common_content_layout) instanceof CinemaFragment);
		assertEquals("北京银幕国际影城（朝阳店）", cinema.viewTitle.getText().toString());
		assertTrue(page.isFinishing());
	}

	@Test
	public void keywordMatchesPhoneDigitsAndTakesPunctuationLiterally() {
		// The page is built directly, so the test sets the stored location itself and passes the
		// main route and a target of 1 as extras.
		SinhaApplication.sharedPrefManager.setLocation("北京");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClearPage.class);
		intent.putExtra(BasePage.BUNDLE_NAME_ROUTE, ROUTES.main).putExtra(BasePage.BUNDLE_NAME_TARGET, 1);
		ClearPage page = build(ClearPage.class, intent);
		ListView list = (ListView) page.findViewById(R.id.search_cinames_view);
		waitUntil("the cinemas", () -> list.getCount() == 4);
		EditText keyword = (EditText) page.findViewById(R.id.navbar_title_keyword_input);
		// keyword, then the names found
		String[] cases = { "6602", "北京胶片时光影院", "010-6602", "", ".", "" };
		for (int i = 0; i < cases.length; i += 2) {
			keyword.setText(cases[i]);
			StringBuilder found = new StringBuilder();
			// Reads the adapter's data rather than the shown rows, so the names found do not
			// depend on layout.
			for (CinemaField cinema : ((CinemasAdapter) list.getAdapter()).data) {
				found.append(cinema.name);
			}
			assertEquals(cases[i], cases[i + 1], found.toString());
		}
	}

	@Test
	public void cityPickerScrollsByLetterAndItsCityReloadsSearchAndHome() {
		NavigationPage home = launch();
		View noInfo = home.findViewById(R.id.home_no_info_text);
		ExpandableListView homeList = (ExpandableListView) home.findViewById(R.id.home_main_view);
		waitUntil("the first screen", () -> homeList.getExpandableListAdapter().getGroupCount() > 0);
		click(home.findViewById(R.id.navbar_title_search_button));
		ClearPage search = startedActivity(ClearPage.class);
		ListView cinemas = (ListView) search.findViewById(R.id.search_cinames_view);
		waitUntil("the cinemas", () -> cinemas.getCount() == 4);
		click(search.findViewById(R.id.search_location_button));
		// peek leaves the intent for startedActivity to take, while keeping the request needed
		// later to return the picker's result.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();

		CommonPage picker = startedActivity(CommonPage.class);
		ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.select_location_cities_view);
		// The picker loads ten groups; the short idle lets the index view lay out before it is
		// read.
		waitUntil("the cities", () -> list.getExpandableListAdapter().getGroupCount() == 10);
		idle(100);
		// Group 0, child 0 is the first hot city.
		View hot = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals("北京", ((TextView) hot.findViewById(R.id.search_cities_listview_item_name_text)).getText().toString());
		RelativeLayout root = (RelativeLayout) picker.findViewById(R.id.select_location_layout);
		// At this point the letter track is the root's last child; its 14 labels start with *, A
		// and C.
		LinearLayout track = (LinearLayout) root.getChildAt(root.getChildCount() - 1);
		assertEquals(14, track.getChildCount());
		assertEquals("*AC", letter(track, 0) + letter(track, 1) + letter(track, 2));

		View scroll = picker.findViewById(R.id.select_location_position_view);
		// bottom is the last pixel row of the index view.
		int bottom = scroll.getHeight() - 1;
		scroll.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1));
		// Touching adds the popup letter as the root's last child; a touch at y 1 shows # in it.
		TextView popup = (TextView) root.getChildAt(root.getChildCount() - 1);
		assertEquals("#", popup.getText().toString());
		assertEquals(View.VISIBLE, popup.getVisibility());
		// Moving to the bottom row shows X in the popup and scrolls the city list away from the
		// top.
		scroll.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, bottom));
		idle(100);
		assertEquals("X", popup.getText().toString());
		assertTrue(list.getFirstVisiblePosition() > 0);
		// Lifting the finger hides the popup as GONE.
		scroll.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, bottom));
		assertEquals(View.GONE, popup.getVisibility());

		// 拉萨: first city of section L (group 5); it has cinemas but no screenings today
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(5, 0)), 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The result goes back to the search page with the peeked request, and the search list
		// reloads with one cinema.
		shadowOf(search).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitUntil("the cinemas of 拉萨", () -> cinemas.getCount() == 1);
		assertEquals("拉萨 ▼", ((Button) search.findViewById(R.id.search_location_button)).getText().toString());
		// Home reloads for the new city as well, which the no-info text turning visible shows.
		waitUntil("home reloaded for 拉萨", () -> noInfo.getVisibility() == View.VISIBLE);
	}

	@Test
	public void cityLettersLineUpWithTheGroupsWhenNoCityIsHot() {
		// Two prefix sections give three groups, so one group still comes before A with an empty
		// hot list, and the indicator for index 2 must be B.
		CitiesAdapter cities = new CitiesAdapter(RuntimeEnvironment.getApplication());
		cities.data = JSON.parseObject("{\"data\":{\"hot\":[],\"list\":[{\"prefix\":\"A\",\"list\":[{\"name\":\"安庆\"}]},"
				+ "{\"prefix\":\"B\",\"list\":[{\"name\":\"保定\"}]}]}}", CitiesField.class).data;
		assertEquals(3, cities.getGroupCount());
		assertEquals("B", cities.getIndicatorForPosition(0, 2));
	}

	private static String letter(LinearLayout track, int i) {
		return ((TextView) track.getChildAt(i)).getText().toString();
	}

	/**
	 * Builds a single-pointer event at x 10 and the given y, with the current uptime as both down
	 * time and event time and no meta state.
	 */
	private static MotionEvent touch(int action, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 10, y, 0);
	}
}
