/*
 * Tests of the chatroom's more menu, seen by a signed-in account that has not joined the room. The
 * ticket entry is refused with a dialog. The online entry lists members, and a member leads to
 * their profile, avatar viewer and report form. The movie info page shows the film's details, with
 * a poster or without one. In the first test account b joins and uploads an avatar first, and then
 * a signs in, so the room has a member to find.
 */
package com.almelin.android;

import static com.almelin.android.ChatroomTest.homeRow;
import static com.almelin.android.ChatroomTest.nick;
import static com.almelin.android.ChatroomTest.shown;
import static com.almelin.android.ChatroomTest.text;
import static com.almelin.android.CinemaTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.almelin.android.field.AccountField;
import com.almelin.android.field.ChatersField;
import com.almelin.android.field.ChatroomsField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.imageviewer.ImagePageViewer;
import com.almelin.android.manager.APIManager;
import com.almelin.android.page.ChaterFragment;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.MovieInfoFragment;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.ReportFragment;
import com.almelin.android.view.SinhaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The chatroom menu. */
public class ChatroomMenuTest extends AppCase {

	@Test
	public void menuRefusesTicketBeforeJoiningAndOpensMembersReportAndMovieInfo() throws Exception {
		TokenField b = signIn(nick("乙"));
		File png = File.createTempFile("avatar", ".png");
		// Four bytes that begin with the PNG signature are enough for the upload.
		Files.write(png.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		call(cb -> APIManager.getInstance().uploadAvatar(png, cb));
		NavigationPage home = launch();
		View row = homeRow(home, 1);
		ChatroomField room = (ChatroomField) row.getTag();
		// The join runs while b's login is stored, so b becomes the member. The next signIn
		// replaces that login with a's.
		call(cb -> APIManager.getInstance().joinChatroom(String.valueOf(room.id), cb));
		signIn(nick("甲"));
		click(row);
		CommonPage page = startedActivity(CommonPage.class);
		// The join button shows only once the room has loaded for a non-member.
		waitUntil("the room", () -> shown(page, R.id.chatroom_join_button));

		click(page.buttonMore);
		assertTrue(page.findViewById(R.id.chatroom_menu_online_text).isShown());
		click(page.findViewById(R.id.chatroom_menu_ticket_text));
		// a has not joined, so the ticket entry answers with the not-joined tip.
		assertDialog(page, R.string.dialog_tip, R.string.dialog_not_join);

		click(page.findViewById(R.id.chatroom_menu_online_text));
		ListView members = (ListView) page.findViewById(R.id.chaters_cinames_view);
		List<AccountField> chaters = ((ChatersField) call(cb -> APIManager.getInstance().getChaters(String.valueOf(room.id), cb))).data.list;
		// The expected title carries the member count from the same API. Waiting for it shows the
		// list has loaded.
		String title = page.getString(R.string.chaters_title_text, String.valueOf(chaters.size()));
		waitUntil("the members", () -> title.equals(text(page, R.id.navbar_title_text)));
		int at = 0;
		// Finds b's index in the server's order, which the list is expected to share. If b were
		// missing, get would throw.
		while (chaters.get(at).id != b.data.id) {
			at++;
		}
		// Clicks a freshly built row for b, with position and id both set to that index.
		members.performItemClick(members.getAdapter().getView(at, null, members), at, at);
		// Gives the fragment transaction time to run before content is checked.
		idle(100);
		assertTrue(content(page) instanceof ChaterFragment);
		assertEquals(b.data.nickname, text(page, R.id.chater_nickname_text));

		click(page.findViewById(R.id.chater_avatar_image));
		ImagePageViewer viewer = startedActivity(ImagePageViewer.class);
		// The viewer gets exactly one thumb, b's avatar, which is why its counter reads "1/1".
		assertArrayEquals(new String[] {chaters.get(at).avatar}, viewer.getIntent().getStringArrayExtra("thumbs"));
		assertTrue(chaters.get(at).avatar.contains("/avatars/"));
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.zoom_count)).getText().toString());

		click(page.findViewById(R.id.chater_report_layout));
		assertTrue(content(page) instanceof ReportFragment);
		click(page.buttonSubmit);
		// Submitting without a reason gives an error dialog. It is kept so the next wait can tell
		// a new dialog from it.
		assertDialog(page, R.string.dialog_tip, R.string.dialog_report_error_null);
		Dialog refused = ShadowDialog.getLatestDialog();
		click(page.findViewById(R.id.report_item2_button));
		click(page.buttonSubmit);
		// The report goes to the server, so the test waits for a different dialog to appear.
		waitUntil("the report's answer", () -> ShadowDialog.getLatestDialog() != refused);
		assertDialog(page, R.string.dialog_tip, R.string.dialog_report_success);
		// OK on the success dialog must return to the member page.
		click(((SinhaDialog) ShadowDialog.getLatestDialog()).buttonOK);
		assertTrue(content(page) instanceof ChaterFragment);

		click(row);
		CommonPage again = startedActivity(CommonPage.class);
		click(again.buttonMore);
		click(again.findViewById(R.id.chatroom_menu_movie_info_text));
		assertTrue(content(again) instanceof MovieInfoFragment);
		View loading = again.findViewById(R.id.movie_info_poster_loading);
		waitUntil("the movie and its poster", () -> loading.getVisibility() == View.GONE
				&& ((ImageView) again.findViewById(R.id.movie_info_poster_image)).getDrawable() != null);
		// The five fields are compared as one string in the order listed, with the room's own
		// movie name first.
		assertEquals(room.movie_name + "|The Midnight Train|7.1|悬疑 / 惊悚|末班列车上，一名乘客离奇消失，列车员必须在天亮前找到真相。|",
				texts(again, R.id.movie_info_name_text, R.id.movie_info_enname_text, R.id.movie_info_rating_number_text,
						R.id.movie_info_tags_text, R.id.movie_info_intro_text));
		// The bar shows the score 7.1 halved, 3.55, onto five stars. The 0.06 tolerance allows for
		// the bar's step size.
		assertEquals(3.55f, ((RatingBar) again.findViewById(R.id.movie_info_rating_view)).getRating(), 0.06f);
	}

	@Test
	public void movieWithoutAPosterShowsItsInfoAndNoSpinner() {
		ChatroomsField today = (ChatroomsField) call(cb -> APIManager.getInstance().getChatroomsUpdate("", cb));
		// Today's room for movie "9", a film with no poster. get throws if there is no such room.
		ChatroomField room = today.data.list.stream().filter(c -> "9".equals(c.movie_id)).findFirst().get();
		// Opens the room page directly with the chatroomField extra, skipping the home list.
		CommonPage page = CinemaTest.page(8, "chatroomField", room);
		click(page.buttonMore);
		click(page.findViewById(R.id.chatroom_menu_movie_info_text));
		waitUntil("the movie", () -> "The Unnamed Road".equals(text(page, R.id.movie_info_enname_text)));
		assertEquals("纪录", text(page, R.id.movie_info_tags_text));
		// With no poster to load, the spinner must still end up hidden.
		assertEquals(View.GONE, page.findViewById(R.id.movie_info_poster_loading).getVisibility());
	}

	static android.support.v4.app.Fragment content(CommonPage page) {
		// The fragment now filling the page's content container.
		return page.getSupportFragmentManager().findFragmentById(R.id.common_content_layout);
	}

	static void assertDialog(CommonPage page, int title, int content) {
		// The latest dialog must be a SinhaDialog, or the cast fails. It must also be showing,
		// with the given title and content strings.
		SinhaDialog dialog = (SinhaDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(page.getString(title), dialog.viewTitle.getText().toString());
		assertEquals(page.getString(content), ((TextView) dialog.viewContent).getText().toString());
	}
}
