/*
 * Robolectric tests of the home screen's first-screen list. They check which city it loads, the
 * cap of five movies with a more button that leads to the cinema page, opening a chatroom, the
 * cached answer, pull-to-refresh with a location fix given through system properties, and a poll
 * that picks up a message published over MQTT, along with the push badge. Shared state lives on
 * SinhaApplication.sharedPrefManager, which the tests set before a launch and read afterwards.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.almelin.android.adapter.HomeAdapter;
import com.almelin.android.field.FirstScreenField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.HomeFragment;
import com.almelin.android.page.NavigationPage;
import com.amap.api.location.AMapLocation;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Home. */
public class HomeTest extends AppCase {

	/**
	 * System properties are JVM-wide, so the amap ones set by the refresh test are cleared after
	 * every test to keep them out of the next one.
	 */
	@After
	public void dropFix() {
		System.clearProperty("amap.latitude");
		System.clearProperty("amap.longitude");
		System.clearProperty("amap.city");
	}

	/**
	 * Waits until the home list has at least one group, then returns its adapter as a HomeAdapter
	 * so tests can read its data directly.
	 */
	private static HomeAdapter loaded(NavigationPage page) {
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.home_main_view);
		waitUntil("the first screen", () -> list.getExpandableListAdapter().getGroupCount() > 0);
		return (HomeAdapter) list.getExpandableListAdapter();
	}

	@Test
	public void firstScreenOfBeijingByDefaultWithAtMostFiveMoviesAndMore() {
		NavigationPage page = launch();
		HomeAdapter adapter = loaded(page);
		assertEquals("北京", SinhaApplication.sharedPrefManager.selectLocation);
		assertEquals("北京", SinhaApplication.sharedPrefManager.firstScreenField.data.city);
		FirstScreenField.DataField.CinemaChatField first = adapter.data.get(0);
		// The first cinema has more than five movies yet shows only five children, so the list
		// caps children at five.
		assertTrue(first.schedule.movies.size() > 5);
		assertEquals(5, adapter.getChildrenCount(0));

		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.home_main_view);
		// Child 4, the fifth and last one shown, carries the visible more button; clicking it
		// starts a CommonPage with target 2 and that cinema in the cinemaField extra.
		View more = adapter.getChildView(0, 4, true, null, list).findViewById(R.id.listview_item_chatroom_more_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		click(more);
		Intent cinema = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CommonPage.class.getName(), cinema.getComponent().getClassName());
		assertEquals(2, cinema.getExtras().getInt("transaction_target"));
		assertEquals(first.cinema.id, ((com.almelin.android.field.CinemaField) cinema.getExtras().getSerializable("cinemaField")).id);

		View row = adapter.getChildView(0, 0, false, null, list).findViewById(R.id.listview_item_chatroom_content_layout);
		click(row);
		Intent chatroom = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Tapping a movie row opens target 8, with the first chat of that movie as chatroomField.
		assertEquals(8, chatroom.getExtras().getInt("transaction_target"));
		assertEquals(first.schedule.movies.get(0).chats.get(0).id,
				((ChatroomField) chatroom.getExtras().getSerializable("chatroomField")).id);
	}

	@Test
	public void selectedCityWinsThenLocatedCityAndAnEmptyCityShowsNoInfo() {
		// A stored fix in a city other than the default makes the first screen load that city, and
		// its cinemas then carry a distance ending in km.
		AMapLocation fix = new AMapLocation(0, "", "上海");
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		SinhaApplication.sharedPrefManager.amapLocation = fix;
		loaded(launch());
		assertEquals("上海", SinhaApplication.sharedPrefManager.firstScreenField.data.city);
		assertTrue(SinhaApplication.sharedPrefManager.firstScreenField.data.cinemachatlist.get(0).cinema.dist.endsWith("km"));

		// Dropping the cached answer forces a request for the newly chosen city; for a city with
		// no data the no-info text shows and the swipe view is hidden.
		SinhaApplication.sharedPrefManager.firstScreenField = null;
		SinhaApplication.sharedPrefManager.setLocation("拉萨");
		NavigationPage page = launch();
		View noInfo = page.findViewById(R.id.home_no_info_text);
		waitUntil("the no-info text", () -> noInfo.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.home_swipe_view).getVisibility());
	}

	@Test
	public void theCachedAnswerShowsOnTheNextOpenWithoutARequest() {
		loaded(launch());
		SinhaApplication.sharedPrefManager.setLocation("拉萨");
		// This relaunch shows groups before any idle, so they come from the cached answer; after
		// idling the cache still names the first city, so no request for the new city replaced it.
		NavigationPage again = launch();
		ExpandableListView list = (ExpandableListView) again.findViewById(R.id.home_main_view);
		assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
		idle(100);
		assertEquals("北京", SinhaApplication.sharedPrefManager.firstScreenField.data.city);
	}

	@Test
	public void pullToRefreshTakesAFixAndReloads() {
		NavigationPage page = launch();
		loaded(page);
		// The fix is set as system properties before onRefresh; the wait ends once the reloaded
		// first cinema has a non-empty distance, and the stored latitude must then match within
		// 0.001.
		System.setProperty("amap.latitude", "39.92");
		System.setProperty("amap.longitude", "116.52");
		System.setProperty("amap.city", "北京");
		// HomeFragment sits in navigation_center, and onRefresh is called directly in place of a
		// pull gesture.
		HomeFragment home = (HomeFragment) page.getSupportFragmentManager().findFragmentById(R.id.navigation_center);
		home.onRefresh();
		waitUntil("a reload with the fix", () -> SinhaApplication.sharedPrefManager.firstScreenField.data
				.cinemachatlist.get(0).cinema.dist.length() > 0);
		assertEquals(39.92, SinhaApplication.sharedPrefManager.amapLocation.getLatitude(), 0.001);
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) page.findViewById(R.id.home_swipe_view)).isRefreshing());
	}

	@Test
	public void thePollRefreshesTheChatroomsAndAPushShowsTheBadge() throws Exception {
		// The token from signIn supplies the MQTT user name (the account id) and password (the
		// access token).
		TokenField token = signIn("轮询者");
		NavigationPage page = launch();
		HomeAdapter adapter = loaded(page);
		ChatroomField room = adapter.data.get(0).schedule.movies.get(0).chats.get(0);
		// Joining through the API first makes the room one that this account belongs to.
		call(cb -> APIManager.getInstance().joinChatroom(String.valueOf(room.id), cb));

		MQTT mqtt = new MQTT();
		mqtt.setHost("127.0.0.1", server.mqttPort());
		mqtt.setUserName(String.valueOf(token.data.id));
		mqtt.setPassword(token.access_token);
		BlockingConnection connection = mqtt.blockingConnection();
		connection.connect();
		// The message goes to the topic chatroom_ plus the room id, with at-least-once delivery
		// and retain off.
		connection.publish("chatroom_" + room.id, "{\"random_id\":\"1\",\"payload\":\"十分钟后见\"}".getBytes("UTF-8"),
				QoS.AT_LEAST_ONCE, false);
		connection.disconnect();

		// Idling ten seconds lets the poll run; the wait then expects the room's preview to equal
		// the published payload.
		idle(10000);
		waitUntil("the polled preview", () -> "十分钟后见".equals(adapter.data.get(0).schedule.movies.get(0).chats.get(0).preview));

		View badge = page.findViewById(R.id.navbar_title_menu_jpush_button);
		// Message 2 on homeHandler shows the push badge, and opening the menu hides it as
		// INVISIBLE rather than GONE.
		SinhaApplication.homeHandler.sendEmptyMessage(2);
		idle(10);
		assertEquals(View.VISIBLE, badge.getVisibility());
		click(page.findViewById(R.id.navbar_title_menu_button));
		assertEquals(View.INVISIBLE, badge.getVisibility());
	}
}
