/*
 * End-to-end tests of the chatroom page against the test server's HTTP API and MQTT broker. A
 * second account is played by a plain MQTT client (chatter, say) that publishes into the room's
 * topic. The app side is checked through the list adapter's data, freshly built row views, and a
 * count of subscription log lines. The tests cover joining and live chat, resubscribing after menu
 * pages, when send is enabled, history paging by pull-down, the emoticon panel, and spans in rows.
 * The static helpers at the end are shared with ChatroomMenuTest.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.almelin.android.adapter.ChatsAdapter;
import com.almelin.android.field.AllInfoChatroomField;
import com.almelin.android.field.JoinChatroomField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.field.basic.MessageField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.page.BrowserPage;
import com.almelin.android.page.ChaterFragment;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.view.SinhaViewPaper;
import com.almelin.android.view.pulltorefresh.library.PullToRefreshListView;

import org.fusesource.mqtt.client.BlockingConnection;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.Message;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The chatroom. */
public class ChatroomTest extends AppCase {

	@Test
	public void homeRowOpensRoomToJoinSendAndChatLive() throws Exception {
		// b signs in first so chatter can connect with b's token. The later signIn makes the app
		// act as a.
		TokenField b = signIn(nick("乙"));
		NavigationPage home = launch();
		View row = homeRow(home, 0);
		ChatroomField room = (ChatroomField) row.getTag();
		BlockingConnection other = chatter(b, room.id);
		// Published before a opens the room, so it can reach a only as history.
		say(other, room.id, "先到一步", "b1");
		TokenField a = signIn(nick("甲"));
		click(row);
		CommonPage page = startedActivity(CommonPage.class);
		// Keeps characters 5 to 15 of show_time and joins the parts with full-width spaces.
		assertEquals(room.show_time.substring(5, 16) + "　" + room.cinema_name + "　" + room.hall, text(page, R.id.chatroom_tip_text));
		waitUntil("the join button", () -> shown(page, R.id.chatroom_join_button));
		ChatsAdapter chats = chats(page);
		assertEquals(1, count(chats, "先到一步"));
		assertFalse(shown(page, R.id.chatroom_input_form));
		// Opening the room subscribes once as a visitor. Joining adds a second subscription, so
		// the count goes to 2.
		waitUntil("subscribed", () -> subscriptions() == 1);
		click(page.findViewById(R.id.chatroom_join_button));
		waitUntil("subscribed as a member", () -> subscriptions() == 2);
		assertTrue(shown(page, R.id.chatroom_input_form));
		assertFalse(shown(page, R.id.chatroom_join_button));

		String mine = "大家好 " + a.data.nickname;
		EditText input = (EditText) page.findViewById(R.id.chatroom_chat_input);
		input.setText(mine);
		click(page.findViewById(R.id.chatroom_send_button));
		// The sent message shows in the list at once, before any echo from the broker, as exactly
		// one copy.
		assertEquals(1, count(chats, mine));
		JSONObject sent;
		// The other client sees all the room's traffic, so the loop skips messages until a's text
		// comes by. Each receive waits up to 10 seconds.
		do {
			Message got = other.receive(10, TimeUnit.SECONDS);
			got.ack();
			sent = JSON.parseObject(new String(got.getPayload(), StandardCharsets.UTF_8));
		} while (!mine.equals(sent.getString("payload")));
		// The relayed message carries the sender's user object, and its id must be a's.
		assertEquals(a.data.id, sent.getJSONObject("user").getIntValue("id"));
		say(other, room.id, "欢迎", "b2");
		waitUntil("the reply", () -> count(chats, "欢迎") == 1);
		// Still one copy after the reply, so the broker's echo of a's own message is not added
		// again.
		assertEquals(1, count(chats, mine));
		assertEquals("", input.getText().toString());
		other.disconnect();

		// A new page loads the room from the server, so a's message must come back as history.
		click(row);
		ChatsAdapter again = chats(startedActivity(CommonPage.class));
		waitUntil("the history", () -> count(again, mine) == 1);
	}

	@Test
	public void eachReturnFromAMenuPageConnectsAfreshSoLiveChatKeepsComing() throws Exception {
		TokenField b = signIn(nick("乙"));
		ChatroomField room = (ChatroomField) homeRow(launch(), 0).getTag();
		BlockingConnection other = chatter(b, room.id);
		signIn(nick("甲"));
		CommonPage page = open(room.id);
		waitUntil("subscribed", () -> subscriptions() == 1);
		for (int visit = 2; visit <= 6; visit++) {
			click(page.buttonMore);
			// The menu is laid over the page, so content's children are searched from the top for
			// the one holding the movie info entry.
			ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
			int top = content.getChildCount() - 1;
			while (content.getChildAt(top).findViewById(R.id.chatroom_menu_movie_info_text) == null) {
				top--;
			}
			click(content.getChildAt(top).findViewById(R.id.chatroom_menu_movie_info_text));
			// Back closes the info page. Each return must subscribe afresh, so the count reaches
			// the visit number, from 2 up to 6.
			page.onBackPressed();
			// Copied into a final local so the lambda can use it.
			long subscribed = visit;
			waitUntil("subscribed on return " + visit, () -> subscriptions() == subscribed);
		}
		say(other, room.id, "还在", "b3");
		waitUntil("the live message", () -> count(chats(page), "还在") == 1);
		other.disconnect();
	}

	@Test
	public void noMessageTextThenSendNeedsSubscriptionAndTextAndCarriesSeats() throws Exception {
		TokenField a = signIn(nick("甲"));
		// Room 267 is joined through the API, and a seat is attached so a's messages carry it in
		// their title.
		int id = ((JoinChatroomField) call(cb -> APIManager.getInstance().joinChatroom("267", cb))).data.id;
		call(cb -> APIManager.getInstance().updateTicket(String.valueOf(id), "3排4座", "", "", "", cb));
		// Binding and then closing a server socket gives a port nothing listens on, so this first
		// page's chat connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("almelin.chat.port", String.valueOf(closed.getLocalPort()));
		CommonPage offline = open(267);
		// The real port is restored right after the page is built, so only that page is offline.
		System.setProperty("almelin.chat.port", String.valueOf(server.mqttPort()));
		waitUntil("the input form", () -> shown(offline, R.id.chatroom_input_form));
		((EditText) offline.findViewById(R.id.chatroom_chat_input)).setText("早");
		// Text alone does not enable send without a subscription.
		assertFalse(offline.findViewById(R.id.chatroom_send_button).isEnabled());

		CommonPage page = open(267);
		// Waits until the page's loading count has dropped back to zero, so the ticket request has
		// finished.
		waitUntil("the ticket", () -> shown(page, R.id.chatroom_input_form) && page.countShowLoading == 0);
		// The room has no messages, so the empty text shows in place of the list.
		assertTrue(shown(page, R.id.chatroom_no_message_text));
		assertFalse(shown(page, R.id.chatroom_main_view));
		EditText input = (EditText) page.findViewById(R.id.chatroom_chat_input);
		View send = page.findViewById(R.id.chatroom_send_button);
		assertFalse(send.isEnabled());
		input.setText("早");
		// Send needs both a subscription and some text. The wait covers the subscription
		// finishing.
		waitUntil("subscribed", send::isEnabled);
		input.setText("");
		assertFalse(send.isEnabled());
		input.setText("早");
		click(send);
		assertFalse(shown(page, R.id.chatroom_no_message_text));
		// The last row's title is the nickname, a space, and the seat, as in "甲123 3排4座".
		assertEquals(a.data.nickname + " 3排4座", text(row(page, chats(page).getCount() - 1), R.id.chats_listview_item_message_title_text));
	}

	@Test
	public void pullDownPrependsOlderAboveOneSeparatorKeepingThePlace() throws Exception {
		BlockingConnection other = chatter(signIn(nick("乙")), 255);
		// 43 messages, h1 to h43, are published into room 255 before anyone opens it.
		for (int i = 1; i <= 43; i++) {
			say(other, 255, "h" + i, "r" + i);
		}
		other.disconnect();
		CommonPage page = open(255);
		ChatsAdapter chats = chats(page);
		waitUntil("the newest", () -> count(chats, "h43") == 1);
		// The page opens with the newest 20, h24 to h43 (43 − 24 + 1 = 20).
		assertEquals("h24", chats.data.get(0).payload);
		pull(page);
		// The first pull brings the next 20, h4 to h23. A separator of type "-1" goes between h23
		// and h24.
		waitUntil("older messages", () -> count(chats, "h4") == 1);
		int sep = at(chats, "h23") + 1;
		assertEquals("-1", chats.data.get(sep).type);
		assertEquals("h24", chats.data.get(sep + 1).payload);
		// The first visible row stays on h24, so the place the reader was at is kept.
		assertEquals(sep + 1, list(page).getFirstVisiblePosition());
		assertEquals(page.getString(R.string.chatroom_history_message_sep), text(row(page, sep), R.id.chats_listview_item_system_content_text));
		pull(page);
		waitUntil("the oldest", () -> count(chats, "h1") == 1);
		// The second pull adds h1 to h3 above h4, which becomes the first visible row, and no
		// second separator is inserted.
		assertEquals(at(chats, "h4"), list(page).getFirstVisiblePosition());
		List<MessageField> messages = chats.data.stream().filter(m -> !"-1".equals(m.type)).collect(Collectors.toList());
		// Exactly one row is a separator.
		assertEquals(chats.getCount() - 1, messages.size());
		for (int i = 1; i < messages.size(); i++) {
			// Strictly rising ids mean the batches are in order and hold no duplicates.
			assertTrue(messages.get(i - 1).id < messages.get(i).id);
		}
	}

	@Test
	public void emoticonPanelPagesInsertsDeletesAndClears() {
		signIn(nick("甲"));
		call(cb -> APIManager.getInstance().joinChatroom("256", cb));
		CommonPage page = open(256);
		waitUntil("the input form", () -> shown(page, R.id.chatroom_input_form));
		click(page.findViewById(R.id.chatroom_emot_button));
		idle(100);
		LinearLayout panel = (LinearLayout) page.findViewById(R.id.chatroom_emot_layout);
		SinhaViewPaper pager = (SinhaViewPaper) page.findViewById(R.id.chatroom_emot_panel_view);
		assertTrue(shown(page, R.id.chatroom_emot_layout));
		// Two pages of emoticons. Panel children 1 and 2 are the page dots, and enabled marks the
		// current page.
		assertEquals(2, pager.getAdapter().getCount());
		pager.setCurrentItem(1, false);
		assertEquals("[false, true]", dots(panel));
		pager.setCurrentItem(0, false);
		assertEquals("[true, false]", dots(panel));

		EditText input = (EditText) page.findViewById(R.id.chatroom_chat_input);
		GridView second = (GridView) pager.getChildAt(1).findViewById(R.id.grid_emot);
		// The second page has 6 cells. The last one, index 5, is delete.
		assertEquals(6, second.getAdapter().getCount());
		click(second.getChildAt(0).findViewById(R.id.image_emot));
		click(second.getChildAt(0).findViewById(R.id.image_emot));
		// Each tap inserts the emoticon's tag text with an ImageSpan drawn over it.
		assertEquals("[敲打][敲打]", input.getText().toString());
		assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
		View delete = second.getChildAt(5).findViewById(R.id.image_emot);
		// Delete removes a whole tag, not one character. A long press clears the input.
		click(delete);
		assertEquals("[敲打]", input.getText().toString());
		delete.performLongClick();
		assertEquals("", input.getText().toString());
		click(page.findViewById(R.id.chatroom_emot_button));
		// A second tap on the button hides the panel.
		assertFalse(shown(page, R.id.chatroom_emot_layout));
	}

	@Test
	public void rowsDrawEmoticonsTopicsLinksAndAvatarsMentionOrOpenMember() throws Exception {
		TokenField b = signIn(nick("乙"));
		BlockingConnection other = chatter(b, 257);
		// Mixes an emoji, an emoticon tag, a topic between # marks and a URL, each of which gets
		// its own span.
		String text = "😊看[微笑] #话题# http://a.example/x 好";
		say(other, 257, text, "b3");
		other.disconnect();
		signIn(nick("甲"));
		CommonPage page = open(257);
		ChatsAdapter chats = chats(page);
		waitUntil("the message", () -> count(chats, text) == 1);
		View row = row(page, at(chats, text));
		Spanned drawn = (Spanned) ((TextView) row.findViewById(R.id.chats_listview_item_message_content_text)).getText();
		// Offsets are UTF-16 units. The emoji is a surrogate pair (0–2), then "看", then "[微笑]"
		// (3–7), then "#话题#" (8–12). The 18-character URL runs from 13 to 31.
		assertEquals("[0-2, 3-7]", spans(drawn, ImageSpan.class));
		assertEquals("[8-12, 13-31]", spans(drawn, ClickableSpan.class));
		// Clicking the URL span starts BrowserPage with that URL as its "url" extra.
		drawn.getSpans(13, 31, ClickableSpan.class)[0].onClick(row);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BrowserPage.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://a.example/x", browser.getStringExtra("url"));

		View avatar = row.findViewById(R.id.chats_listview_item_avatar_image);
		// A long press on the avatar puts "@nickname " into the input. A plain click opens the
		// member page.
		avatar.performLongClick();
		assertEquals("@" + b.data.nickname + " ", text(page, R.id.chatroom_chat_input));
		click(avatar);
		assertEquals(b.data.nickname, text(page, R.id.navbar_title_text));
		assertTrue(ChatroomMenuTest.content(page) instanceof ChaterFragment);
	}

	static String nick(String prefix) {
		// The nanoTime suffix gives each test's accounts distinct nicknames.
		return prefix + System.nanoTime() % 1000000;
	}

	/** Home's chatroom row of the first cinema's movie at index child. */
	static View homeRow(NavigationPage home, int child) {
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.home_main_view);
		// Waits for home's first screen, then builds group 0's child view afresh. The adapter sets
		// its ChatroomField as the row's tag.
		waitUntil("the first screen", () -> list.getExpandableListAdapter().getGroupCount() > 0);
		return list.getExpandableListAdapter().getChildView(0, child, false, null, list)
				.findViewById(R.id.listview_item_chatroom_content_layout);
	}

	/** Opens a chatroom as home's rows do. */
	static CommonPage open(int roomId) {
		ChatroomField room = ((AllInfoChatroomField) call(cb -> APIManager.getInstance().allInfoChatroom(String.valueOf(roomId), cb))).data;
		// Cleared so the page has no preloaded messages and fetches them itself.
		room.newest_messages = null;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommonPage.class);
		intent.putExtra("transaction_route", TransactionManager.ROUTES.main);
		intent.putExtra("transaction_target", 8);
		intent.putExtra("chatroomField", room);
		return build(CommonPage.class, intent);
	}

	/** The other account's side: a plain MQTT client subscribed to the room. */
	static BlockingConnection chatter(TokenField token, int room) throws Exception {
		// Joins as the account signed in at that moment, then logs into the broker with its user
		// id and access token.
		call(cb -> APIManager.getInstance().joinChatroom(String.valueOf(room), cb));
		MQTT mqtt = new MQTT();
		mqtt.setHost("127.0.0.1", server.mqttPort());
		mqtt.setUserName(String.valueOf(token.data.id));
		mqtt.setPassword(token.access_token);
		// A client id taken from nanoTime keeps two chatters from sharing an id, since MQTT drops
		// the older connection when a client id repeats.
		mqtt.setClientId("t" + System.nanoTime() % 100000000);
		BlockingConnection c = mqtt.blockingConnection();
		c.connect();
		// QoS 1 subscription, which is why received messages are acked.
		c.subscribe(new Topic[] {new Topic("chatroom_" + room, QoS.AT_LEAST_ONCE)});
		return c;
	}

	static void say(BlockingConnection c, int room, String payload, String randomId) throws Exception {
		// The room message is a JSON object holding random_id and payload, published to the topic
		// "chatroom_<room>".
		String m = "{\"random_id\":\"" + randomId + "\",\"payload\":\"" + payload + "\"}";
		c.publish("chatroom_" + room, m.getBytes(StandardCharsets.UTF_8), QoS.AT_LEAST_ONCE, false);
	}

	static boolean shown(android.app.Activity page, int id) {
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(CommonPage page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static ChatsAdapter chats(CommonPage page) {
		return (ChatsAdapter) list(page).getAdapter();
	}

	private static View row(CommonPage page, int position) {
		return chats(page).getView(position, null, list(page));
	}

	private static int at(ChatsAdapter chats, String payload) {
		return chats.data.stream().map(m -> m.payload).collect(Collectors.toList()).indexOf(payload);
	}

	private static long count(ChatsAdapter chats, String payload) {
		return chats.data.stream().filter(m -> payload.equals(m.payload)).count();
	}

	private static long subscriptions() {
		// Counts the app's log lines under the AlmeLin tag that report a subscription, so every
		// new subscription raises the count by one.
		return ShadowLog.getLogsForTag("AlmeLin").stream().filter(l -> l.msg.equals("MQTT: 订阅成功")).count();
	}

	private static ListView list(CommonPage page) {
		// The inner ListView that PullToRefreshListView wraps.
		return ((PullToRefreshListView) page.findViewById(R.id.chatroom_main_view)).getRefreshableView();
	}

	private static void pull(CommonPage page) {
		// Scrolls to the top so a pull can start, then sends a long drag from y 50 to 800 and
		// lifts the finger.
		list(page).setSelection(0);
		idle(100);
		View view = page.findViewById(R.id.chatroom_main_view);
		int[] ys = {50, 100, 800, 800};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, actions[i], 100, ys[i], 0));
		}
	}

	private static String dots(LinearLayout panel) {
		// Reads whether the two page dots are enabled, as in "[true, false]".
		return "[" + panel.getChildAt(1).isEnabled() + ", " + panel.getChildAt(2).isEnabled() + "]";
	}

	private static String spans(Spanned text, Class<?> type) {
		TreeMap<Integer, String> out = new TreeMap<>();
		for (Object span : text.getSpans(0, text.length(), type)) {
			// Keyed by start offset so the list comes out sorted whatever order getSpans returns.
			out.put(text.getSpanStart(span), text.getSpanStart(span) + "-" + text.getSpanEnd(span));
		}
		return out.values().toString();
	}
}
