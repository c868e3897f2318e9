/*
 * Robolectric tests of the menu's pages: my chatrooms, favourite cinemas with edit and delete, the
 * settings switches, cache clearing and logout, and feedback. Each test opens a page from the
 * NavigationPage menu into a CommonPage, changes server state through APIManager calls where it
 * needs to, and checks both the UI and what the API returns afterwards. Small helpers read the
 * latest dialog, the fragment in the content container and the text of a row.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almelin.android.field.CinemaField;
import com.almelin.android.field.SettingsField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.page.ChatroomFragment;
import com.almelin.android.page.CinemaFragment;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.view.SinhaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/** The menu's pages. */
public class MenuPagesTest extends AppCase {

	/**
	 * Clicks a menu button and returns the CommonPage that the click started.
	 */
	private static CommonPage open(NavigationPage nav, int button) {
		click(nav.findViewById(button));
		return startedActivity(CommonPage.class);
	}

	/**
	 * Unlike MenuAccountTest.content this does not idle, so callers must let pending work run
	 * first.
	 */
	private static Object shown(CommonPage page) {
		return page.getSupportFragmentManager().findFragmentById(R.id.common_content_layout);
	}

	private static SinhaDialog dialog() {
		return (SinhaDialog) ShadowDialog.getLatestDialog();
	}

	private static String content(SinhaDialog dialog) {
		return ((TextView) dialog.viewContent).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myChatroomsListsTheJoinedOnesAndOpensOne() {
		signIn("my-rooms");
		CommonPage page = open(launch(), R.id.menu_chatroom_button);
		View empty = page.findViewById(R.id.my_chatrooms_no_chatroom_text);
		ListView list = (ListView) page.findViewById(R.id.my_chatrooms_view);
		// A newly signed-in account has no rooms, so the empty text shows.
		waitUntil("the empty text", () -> empty.getVisibility() == View.VISIBLE);

		// Joining through the API does not update the open page; message 2 on myChatroomHandler
		// makes it reload, after which one room shows and the empty text is hidden.
		call(cb -> APIManager.getInstance().joinChatroom("1", cb));
		SinhaApplication.myChatroomHandler.sendEmptyMessage(2);
		waitUntil("the joined room", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, empty.getVisibility());

		// getView builds a detached row; clicking it opens room 1 as a ChatroomFragment, whose
		// movie name matches the row's name text.
		View row = list.getAdapter().getView(0, null, list);
		click(row.findViewById(R.id.listview_item_chatroom_content_layout));
		ChatroomFragment room = (ChatroomFragment) shown(page);
		assertEquals(1, room.chatroomField.id);
		assertEquals(room.chatroomField.movie_name, text(row, R.id.listview_item_chatroom_name_text));

		// The second room is joined while the chatroom is shown, so the count of 2 after going
		// back can only come from a reload when the list returns.
		call(cb -> APIManager.getInstance().joinChatroom("3", cb));
		page.goBack();
		ListView again = (ListView) page.findViewById(R.id.my_chatrooms_view);
		waitUntil("the list reloaded on resume", () -> again.getAdapter().getCount() == 2);
	}

	@Test
	public void favouriteCinemasOpenOneAndDeleteTheSelectedOnesOneByOne() {
		signIn(null);
		// Favours cinemas 1, 2 and 3 through the API before the page opens.
		for (String id : new String[] { "1", "2", "3" }) {
			call(cb -> APIManager.getInstance().favourCinema(id, cb));
		}
		CommonPage page = open(launch(), R.id.menu_favourite_cinemas_button);
		ListView first = (ListView) page.findViewById(R.id.favourite_cinames_view);
		waitUntil("the favourites", () -> first.getAdapter().getCount() == 3);
		View row = first.getAdapter().getView(0, null, first);
		// Rows on the favourites page hide the distance text.
		assertEquals(View.GONE, row.findViewById(R.id.listview_item_cinemas_distance_text).getVisibility());

		// Clicking item 0 opens a CinemaFragment for cinema id 1.
		first.performItemClick(row, 0, 0);
		idle(0);
		assertEquals("1", ((CinemaFragment) shown(page)).cinemaField.id);
		page.goBack();
		// The list is looked up again after going back instead of reusing the earlier reference.
		ListView list = (ListView) page.findViewById(R.id.favourite_cinames_view);
		waitUntil("the list again", () -> list.getAdapter().getCount() == 3);

		click(page.buttonEdit);
		assertEquals(View.VISIBLE, page.buttonDelete.getVisibility());
		// In edit mode each item click toggles a row's tick, so 0, 1, 2, 1 leaves rows 0 and 2
		// ticked and row 1 unticked.
		for (int i : new int[] { 0, 1, 2, 1 }) {
			list.performItemClick(null, i, i);
		}
		int tick = R.id.listview_item_cinemas_tick_image;
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(tick).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(tick).getVisibility());
		// Deleting asks for confirmation; after OK the two ticked cinemas (ids 1 and 3) are
		// removed, one row remains, the edit button comes back and the server's list holds only id
		// 2.
		click(page.buttonDelete);
		assertEquals(page.getString(R.string.dialog_delete_cinema), content(dialog()));
		click(dialog().buttonOK);
		waitUntil("both deleted", () -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, page.buttonEdit.getVisibility());
		List<CinemaField> left = ((CinemaField) call(cb -> APIManager.getInstance().getFavouriteCinemas(cb))).data.list;
		assertEquals(1, left.size());
		assertEquals("2", left.get(0).id);
	}

	@Test
	public void settingsSaveOneSwitchClearTheCacheAndLogOut() {
		signIn("settings");
		// The arguments follow the switches order (special event, at me, show, discuss after
		// show), which gives 1010 once the page loads.
		call(cb -> APIManager.getInstance().submitSettings("1", "0", "1", "0", cb));
		NavigationPage nav = launch();
		// Waiting for the first screen means a cached answer exists, so the null after clearing
		// the cache shows that it was removed.
		waitUntil("the first screen", () -> SinhaApplication.sharedPrefManager.firstScreenField != null);
		CommonPage page = open(nav, R.id.menu_settings_button);
		waitUntil("the settings", () -> switches(page).equals("1010"));

		// Starting from 1010, the end state 1000 shows that only the show switch changed while
		// at-me stayed off; the submitting dialog appears during the save, and the server's
		// settings read in the same order match.
		page.findViewById(R.id.settings_remind_show_layout).performClick();
		click(page.findViewById(R.id.settings_remind_at_me_layout));
		assertEquals(page.getString(R.string.dialog_submiting_content), content(dialog()));
		waitUntil("the switch saved", () -> switches(page).equals("1000"));
		SettingsField.DataField kept = ((SettingsField) call(cb -> APIManager.getInstance().getSettings(cb))).data;
		assertEquals("1000", kept.noti_special_event + kept.noti_at_me + kept.noti_show + kept.noti_discuss_after_show);

		click(page.findViewById(R.id.settings_other_clear_cache_text));
		assertEquals(page.getString(R.string.dialog_clear_cache_success), content(dialog()));
		assertNull(SinhaApplication.sharedPrefManager.firstScreenField);

		View name = nav.findViewById(R.id.menu_account_name_text);
		assertEquals(View.VISIBLE, name.getVisibility());
		// Logout asks first; after OK the session and token are gone, the menu behind hides the
		// name and the settings page finishes.
		click(page.findViewById(R.id.settings_other_logout_text));
		assertEquals(page.getString(R.string.dialog_logout), content(dialog()));
		click(dialog().buttonOK);
		assertFalse(SinhaApplication.sharedPrefManager.getLogin());
		assertNull(SinhaApplication.sharedPrefManager.accountToken);
		assertEquals(View.GONE, name.getVisibility());
		assertTrue(page.isFinishing());
	}

	/**
	 * Builds a four-character string with one 1 or 0 per switch, in the order special event, at
	 * me, show, discuss after show, according to whether the switch's drawable came from
	 * switch_on.
	 */
	private static String switches(CommonPage page) {
		String on = "";
		for (int id : new int[] { R.id.setting_remind_special_event_switcher, R.id.setting_remind_at_me_switcher,
				R.id.setting_remind_show_switcher, R.id.setting_remind_discuss_after_show_switcher }) {
			ImageView view = (ImageView) page.findViewById(id);
			on += shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.switch_on ? "1" : "0";
		}
		return on;
	}

	@Test
	public void feedbackReachesTheServerAndEmptyTextIsRefused() throws Exception {
		CommonPage page = open(launch(), R.id.menu_feedback_button);
		// An empty submit is refused with the null-report tip.
		click(page.buttonSubmit);
		assertEquals(page.getString(R.string.dialog_report_error_null), content(dialog()));

		// nanoTime makes the text unique, so the match below cannot come from an earlier test's
		// output.
		String text = "反馈" + System.nanoTime();
		((EditText) page.findViewById(R.id.feedback_content_text)).setText(text);
		// Standard output is captured in UTF-8 during the submit and restored in finally even if
		// the wait fails; the check below needs the feedback text to appear in it.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			click(page.buttonSubmit);
			waitUntil("the success dialog", () -> content(dialog()).equals(page.getString(R.string.dialog_report_success)));
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString("UTF-8").contains(text));
		// The success dialog's title is the tip string, and its OK button finishes the page.
		assertEquals(page.getString(R.string.dialog_tip), dialog().viewTitle.getText().toString());
		click(dialog().buttonOK);
		assertTrue(page.isFinishing());
	}
}
