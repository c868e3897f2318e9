package com.almelin.android;

import static com.almelin.android.ChatroomMenuTest.assertDialog;
import static com.almelin.android.ChatroomMenuTest.content;
import static com.almelin.android.ChatroomTest.homeRow;
import static com.almelin.android.ChatroomTest.nick;
import static com.almelin.android.ChatroomTest.shown;
import static com.almelin.android.ChatroomTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.almelin.android.field.ChatroomsField;
import com.almelin.android.field.GetTicketByChatroomField;
import com.almelin.android.field.JoinChatroomField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.field.basic.TicketField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.page.ChatroomFragment;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.TicketFragment;
import com.almelin.android.view.SinhaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The ticket. */
public class TicketTest extends AppCase {

	@Test
	public void joinedTicketIsShownEditedSavedAndDeleted() {
		signIn(nick("甲"));
		View row = homeRow(launch(), 2);
		ChatroomField room = (ChatroomField) row.getTag();
		click(row);
		CommonPage page = startedActivity(CommonPage.class);
		waitUntil("the room", () -> shown(page, R.id.chatroom_join_button));
		click(page.findViewById(R.id.chatroom_join_button));
		waitUntil("joined", () -> shown(page, R.id.chatroom_input_form));
		click(page.buttonMore);
		click(page.findViewById(R.id.chatroom_menu_ticket_text));
		assertTrue(content(page) instanceof TicketFragment);
		waitUntil("the ticket", () -> room.movie_name.equals(text(page, R.id.ticket_movie_name_text)));
		assertEquals(room.cinema_name, text(page, R.id.ticket_cinema_name_text));
		assertEquals(room.show_time.substring(11, 16), text(page, R.id.ticket_time_text));
		assertEquals(room.hall, text(page, R.id.ticket_hall_text));

		click(page.buttonEdit);
		assertTrue(page.buttonSave.isShown());
		assertFalse(shown(page, R.id.ticket_price_text));
		((EditText) page.findViewById(R.id.ticket_seat_number_input)).setText("5排6座");
		((EditText) page.findViewById(R.id.ticket_price_input)).setText("¥1,045.5元");
		((EditText) page.findViewById(R.id.ticket_fee_input)).setText("约2块");
		click(page.findViewById(R.id.ticket_retailer_input));
		waitUntil("the retailers", () -> ShadowDialog.getLatestDialog() instanceof SinhaDialog
				&& ShadowDialog.getLatestDialog().findViewById(R.id.dialog_retailers_switch_view) != null);
		SinhaDialog picker = (SinhaDialog) ShadowDialog.getLatestDialog();
		RadioGroup retailers = (RadioGroup) picker.findViewById(R.id.dialog_retailers_switch_view);
		assertEquals(4, retailers.getChildCount());
		click(retailers.getChildAt(2));
		assertFalse(picker.isShowing());
		assertEquals(((RadioButton) retailers.getChildAt(2)).getText().toString(), text(page, R.id.ticket_retailer_input));
		click(page.buttonSave);
		waitUntil("saved", () -> text(page, R.id.ticket_seat_number_text).equals("5排6座"));
		assertEquals("1045.5", text(page, R.id.ticket_price_text));
		assertEquals("2", text(page, R.id.ticket_fee_text));
		assertTrue(shown(page, R.id.ticket_price_text));
		assertTrue(page.buttonEdit.isShown());
		TicketField saved = ((GetTicketByChatroomField) call(cb -> APIManager.getInstance().getTicketByChatroom(String.valueOf(room.id), cb))).data;
		assertEquals("5排6座 1045.5 2 " + text(page, R.id.ticket_retailer_input), saved.seats + " " + saved.price + " " + saved.fee + " " + saved.retailer);

		click(page.findViewById(R.id.ticket_delete_layout));
		assertDialog(page, R.string.dialog_tip, R.string.dialog_delete_ticket);
		click(((SinhaDialog) ShadowDialog.getLatestDialog()).buttonCancel);
		assertTrue(content(page) instanceof TicketFragment);
		click(page.findViewById(R.id.ticket_delete_layout));
		click(((SinhaDialog) ShadowDialog.getLatestDialog()).buttonOK);
		waitUntil("back in the room", () -> content(page) instanceof ChatroomFragment);
		ChatroomsField mine = (ChatroomsField) call(cb -> APIManager.getInstance().getMyChatrooms(cb));
		assertTrue(mine.data.list.stream().noneMatch(c -> c.id == room.id));
	}

	@Test
	public void saveAndDeleteWithoutALoadedTicketKeepThePage() {
		signIn(nick("乙"));
		View row = homeRow(launch(), 2);
		String roomId = String.valueOf(((ChatroomField) row.getTag()).id);
		TicketField ticket = ((JoinChatroomField) call(cb -> APIManager.getInstance().joinChatroom(roomId, cb))).data;
		click(row);
		CommonPage page = startedActivity(CommonPage.class);
		waitUntil("the room", () -> shown(page, R.id.chatroom_input_form));
		call(cb -> APIManager.getInstance().deleteTicket(String.valueOf(ticket.id), cb));
		click(page.buttonMore);
		click(page.findViewById(R.id.chatroom_menu_ticket_text));
		waitUntil("the failed load", () -> ShadowDialog.getLatestDialog() instanceof SinhaDialog);
		ShadowDialog.getLatestDialog().dismiss();

		click(page.buttonEdit);
		click(page.buttonSave);
		click(page.findViewById(R.id.ticket_delete_layout));
		click(((SinhaDialog) ShadowDialog.getLatestDialog()).buttonOK);
		assertTrue(content(page) instanceof TicketFragment);
		assertFalse(page.isFinishing());
	}
}
