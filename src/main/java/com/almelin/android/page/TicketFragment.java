/*
 * Shows one movie ticket found by chat room, lets the user edit seats, price, fee and retailer,
 * save the changes, or delete the ticket after confirming. loadTicket fills ticketField, and
 * displayTicket copies it into paired read-only texts and inputs that displayTicketEditMode swaps
 * between. The Edit and Save buttons belong to the parent CommonPage and are shown or hidden on
 * resume, pause, edit and save. Retailers come from a list cached in
 * SinhaApplication.sharedPrefManager, which both the name-to-id lookup and the picker dialog read,
 * and the picker writes retailerId for updateTicket to send. chatroomId must be set before
 * initData runs.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.GetTicketByChatroomField;
import com.almelin.android.field.RetailersField;
import com.almelin.android.field.RetailersField.DataField.RetailerField;
import com.almelin.android.field.basic.TicketField;
import com.almelin.android.manager.ProtocolManager.ProtocolCallback;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.view.SinhaDialog.SinhaDialogCallback;

import java.util.List;

public class TicketFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Must be filled by the caller before initData; while it is empty, loadTicket sends no request
	 * and the page stays blank.
	 */
	public String chatroomId = "";

	/**
	 * Null until a load succeeds; updateTicket and deleteTicket return at once while it is null.
	 */
	private TicketField ticketField;

	/**
	 * True from a save or delete request's onStart until it finishes; onClick then shows a
	 * "submitting" dialog instead of sending a second request.
	 */
	private boolean isSubmiting = false;

	private ImageButton buttonEdit, buttonSave;

	private TextView textCinemaName, textMovieName, textTime, textHall, textSeatNumber, textPrice, textFee, textRetailer;

	private EditText inputSeatNumber, inputPrice, inputFee;

	private TextView inputRetailer;

	private LinearLayout buttonDelete;

	/**
	 * Counts fetches started from retailer taps while the cache is empty; it is never reset, so
	 * after three such fetches further taps with no cached list do nothing.
	 */
	private int loadRetailerCounter = 0;

	private int maxLoadRetailerCounter = 3;

	/**
	 * Rebuilt on every retailer tap and cancelled by onCheckedChanged once a retailer is picked.
	 */
	private SinhaDialog dialogRetailers;

	private RadioGroup viewRetailersSwitch;

	/**
	 * Retailer id sent on save; set by name lookup in displayTicket or from the picked radio
	 * button's tag, and left empty when the name is not in the cache.
	 */
	private String retailerId = "";

	@Override
	@SuppressLint("InflateParams")
	protected View initView()
	{
		setTitle(R.string.ticket_title_text);
		View view = inflater.inflate(R.layout.ticket, null);
		return view;
	}

	@Override
	protected void findViewById(View view)
	{
		// Edit and Save live in the parent page's title bar, so they are taken from it here and
		// set only when the parent is a CommonPage.
		if (parent instanceof CommonPage)
		{
			CommonPage currParent = (CommonPage)parent;
			buttonEdit = currParent.buttonEdit;
			buttonSave = currParent.buttonSave;
		}

		{
			textSeatNumber = (TextView)view.findViewById(R.id.ticket_seat_number_text);
			inputSeatNumber = (EditText)view.findViewById(R.id.ticket_seat_number_input);
			textPrice = (TextView)view.findViewById(R.id.ticket_price_text);
			inputPrice = (EditText)view.findViewById(R.id.ticket_price_input);
			textFee = (TextView)view.findViewById(R.id.ticket_fee_text);
			inputFee = (EditText)view.findViewById(R.id.ticket_fee_input);
			textRetailer = (TextView)view.findViewById(R.id.ticket_retailer_text);
			inputRetailer = (TextView)view.findViewById(R.id.ticket_retailer_input);
			textMovieName = (TextView)view.findViewById(R.id.ticket_movie_name_text);
			textCinemaName = (TextView)view.findViewById(R.id.ticket_cinema_name_text);
			textTime = (TextView)view.findViewById(R.id.ticket_time_text);
			textHall = (TextView)view.findViewById(R.id.ticket_hall_text);

			buttonDelete = (LinearLayout)view.findViewById(R.id.ticket_delete_layout);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		buttonEdit.setVisibility(View.VISIBLE);
		buttonSave.setVisibility(View.GONE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Both are hidden on pause so other fragments in the same parent do not show this page's
		// buttons.
		buttonEdit.setVisibility(View.GONE);
		buttonSave.setVisibility(View.GONE);
	}

	@Override
	protected void setListener()
	{
		buttonEdit.setOnClickListener(this);
		buttonSave.setOnClickListener(this);
		inputRetailer.setOnClickListener(this);
		buttonDelete.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState)
	{
		loadTicket();
	}

	private void displayTicket()
	{
		if (ticketField != null)
		{
			// Each editable value goes into both its text and its input, so switching edit mode
			// shows the same value either way.
			textSeatNumber.setText(ticketField.seats);
			inputSeatNumber.setText(ticketField.seats);
			textPrice.setText(ticketField.price);
			inputPrice.setText(ticketField.price);
			textFee.setText(ticketField.fee);
			inputFee.setText(ticketField.fee);
			textRetailer.setText(ticketField.retailer);
			inputRetailer.setText(ticketField.retailer);
			textMovieName.setText(ticketField.movie);
			textCinemaName.setText(ticketField.cinema);
			textTime.setText(ticketField.time);
			textHall.setText(ticketField.hall);

			// The ticket carries only the retailer name; the id comes from the cached list and is
			// empty when that list is missing or has no match.
			retailerId = getRetailerId(ticketField.retailer);
		}
	}

	/**
	 * Scans the cached list and returns the id of the first retailer whose name equals the given
	 * one, as a string; for example [{id 5, "A"}] with "A" gives "5", and an unknown name gives
	 * "".
	 */
	private String getRetailerId(String retailerName)
	{
		String retailerId = "";
		if (SinhaApplication.sharedPrefManager.retailersField != null)
		{
			List<RetailerField> retailersField = SinhaApplication.sharedPrefManager.retailersField.data.list;
			for (RetailerField retailerField : retailersField)
			{
				if (!retailerField.name.equals(retailerName))
					continue;

				retailerId = String.valueOf(retailerField.id);
				break;
			}
		}
		return retailerId;
	}

	/**
	 * true shows the four inputs and hides their texts; movie, cinema, time and hall have no
	 * inputs and stay read-only.
	 */
	private void displayTicketEditMode(boolean mode)
	{
		if (mode)
		{
			textSeatNumber.setVisibility(View.GONE);
			textPrice.setVisibility(View.GONE);
			textFee.setVisibility(View.GONE);
			textRetailer.setVisibility(View.GONE);
			inputSeatNumber.setVisibility(View.VISIBLE);
			inputPrice.setVisibility(View.VISIBLE);
			inputFee.setVisibility(View.VISIBLE);
			inputRetailer.setVisibility(View.VISIBLE);
		}
		else
		{
			textSeatNumber.setVisibility(View.VISIBLE);
			textPrice.setVisibility(View.VISIBLE);
			textFee.setVisibility(View.VISIBLE);
			textRetailer.setVisibility(View.VISIBLE);
			inputSeatNumber.setVisibility(View.GONE);
			inputPrice.setVisibility(View.GONE);
			inputFee.setVisibility(View.GONE);
			inputRetailer.setVisibility(View.GONE);
		}
	}

	private void loadTicket()
	{
		if (!TextUtils.isEmpty(chatroomId))
		{
			this.parent.apiManager.getTicketByChatroom(chatroomId, new ProtocolCallback()
			{
				@Override
				public void onSuccess(Object object)
				{
					parent.showLoading(false);
					ticketField = ((GetTicketByChatroomField)object).data;
					displayTicket();
				}

				@Override
				public void onStart()
				{
					parent.showLoading(true);

				}

				@Override
				public void onFailure(String message)
				{
					parent.showLoading(false);
					new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
				}

				@Override
				public void goLogin()
				{
					parent.showLoading(false);
					parent.goLogin();
				}
			});
		}
	}

	private void updateTicket()
	{
		// With no ticket loaded there is nothing to save.
		if (ticketField == null)
			return;
		// Price and fee keep only digits and dots, so "$38.50 " is sent as "38.50"; seats are sent
		// as typed.
		this.parent.apiManager.updateTicket(String.valueOf(ticketField.id), inputSeatNumber.getText().toString(),
				inputPrice.getText().toString().replaceAll("[^0-9\\.]", ""),
				inputFee.getText().toString().replaceAll("[^0-9\\.]", ""), retailerId, new ProtocolCallback()
				{
					@Override
					public void onSuccess(Object object)
					{
						isSubmiting = false;
						parent.showLoading(false);
						// The reply is read as the same type the load uses, then shown and the
						// page returns to view mode.
						ticketField = ((GetTicketByChatroomField)object).data;
						displayTicket();
						buttonEdit.setVisibility(View.VISIBLE);
						buttonSave.setVisibility(View.GONE);

						displayTicketEditMode(false);
					}

					@Override
					public void onStart()
					{
						isSubmiting = true;
						parent.showLoading(true);
					}

					@Override
					public void onFailure(String message)
					{
						isSubmiting = false;
						parent.showLoading(false);
						new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
					}

					@Override
					public void goLogin()
					{
						// Here only the flag and spinner are cleared; unlike loadTicket,
						// parent.goLogin is not called.
						isSubmiting = false;
						parent.showLoading(false);
					}
				});
	}

	private void deleteTicket()
	{
		// With no ticket loaded there is nothing to delete.
		if (ticketField == null)
			return;
		this.parent.apiManager.deleteTicket(String.valueOf(ticketField.id), new ProtocolCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				isSubmiting = false;
				parent.showLoading(false);
				// The ticket no longer exists, so the page is left.
				parent.goBack();
			}

			@Override
			public void onStart()
			{
				isSubmiting = true;
				parent.showLoading(true);
			}

			@Override
			public void onFailure(String message)
			{
				isSubmiting = false;
				parent.showLoading(false);
				new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
			}

			@Override
			public void goLogin()
			{
				isSubmiting = false;
				parent.showLoading(false);
			}
		});
	}

	private void loadRetailers()
	{
		// On success the list is cached app-wide and a click on the retailer field is simulated,
		// which re-enters onClick with the cache set and opens the picker; on failure the spinner
		// just closes and a later tap retries while under the limit.
		this.parent.apiManager.getRetailers(new ProtocolCallback()
		{
			@Override
			public void onSuccess(Object object)
			{
				parent.showLoading(false);
				RetailersField retailersField = (RetailersField)object;
				SinhaApplication.sharedPrefManager.retailersField = retailersField;
				inputRetailer.performClick();
			}

			@Override
			public void onStart()
			{
				parent.showLoading(true);
			}

			@Override
			public void onFailure(String message)
			{
				parent.showLoading(false);
			}

			@Override
			public void goLogin()
			{
				parent.showLoading(false);
			}
		});
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		if (group == viewRetailersSwitch)
		{
			// -1 means the selection was cleared, which needs no action.
			if (-1 != checkedId)
			{
				// Removes the tick from every item first so only the newly checked one carries it.
				for (int i = 0; i < group.getChildCount(); i++)
				{
					RadioButton retailerItem = (RadioButton)group.getChildAt(i);
					retailerItem.setCompoundDrawables(null, null, null, null);
				}

				RadioButton retailerItem = (RadioButton)group.findViewById(checkedId);
				Drawable imageChecked = parent.getResources().getDrawable(R.drawable.icon_tick);
				// setCompoundDrawables draws with the drawable's own bounds, so they are set to
				// its natural size first or the tick would have no size.
				imageChecked.setBounds(0, 0, imageChecked.getMinimumWidth(), imageChecked.getMinimumHeight());
				retailerItem.setCompoundDrawables(null, null, imageChecked, null);

				// The tag holds the retailer id set when the item was built.
				retailerId = String.valueOf(retailerItem.getTag());
				inputRetailer.setText(retailerItem.getText().toString());

				dialogRetailers.cancel();
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		// Separate checks rather than else-if; v matches at most one of them.
		if (v == buttonEdit)
		{
			buttonEdit.setVisibility(View.GONE);
			buttonSave.setVisibility(View.VISIBLE);

			displayTicketEditMode(true);
		}

		if (v == buttonSave)
		{
			if (!isSubmiting)
			{
				updateTicket();
			}
			else
			{
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
			}
		}

		if (v == buttonDelete)
		{
			if (!isSubmiting)
			{
				// Only the first callback deletes; the other two do nothing.
				new SinhaDialog(parent, parent.getString(R.string.dialog_tip), parent.getString(R.string.dialog_delete_ticket),
						new SinhaDialogCallback()
						{
							@Override
							public void Callback()
							{
								deleteTicket();
							}
						}, new SinhaDialogCallback()
						{
							@Override
							public void Callback()
							{ // do nothing
							}
						}, new SinhaDialogCallback()
						{
							@Override
							public void Callback()
							{ // do nothing
							}
						}).show();
			}
			else
			{
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
			}
		}

		if (v == inputRetailer)
		{
			if (SinhaApplication.sharedPrefManager.retailersField != null)
			{
				dialogRetailers = new SinhaDialog(parent, R.layout.dialog_select_retailers, new SinhaDialogCallback()
				{
					@Override
					public void Callback()
					{ // do nothing
					}
				}, new SinhaDialogCallback()
				{
					@Override
					public void Callback()
					{ // do nothing
					}
				}, new SinhaDialogCallback()
				{
					@Override
					public void Callback()
					{ // do nothing
					}
				});
				dialogRetailers.show();

				// The group is taken from each new dialog, so the items and listener below go to
				// the one on screen.
				viewRetailersSwitch = (RadioGroup)dialogRetailers.findViewById(R.id.dialog_retailers_switch_view);

				List<RetailerField> retailersField = SinhaApplication.sharedPrefManager.retailersField.data.list;
				// Base for generated item ids; the pre-increment gives 1230001, 1230002 and so on,
				// which findViewById in onCheckedChanged uses to find the checked item.
				int i = 1230000;
				for (RetailerField retailerField : retailersField)
				{
					RadioButton viewRetailer = (RadioButton)inflater.inflate(R.layout.dialog_select_retailers_item, null);
					viewRetailer.setId(++i);
					viewRetailer.setTag(retailerField.id);
					viewRetailer.setText(retailerField.name);
					viewRetailer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent
							.getResources().getDimensionPixelSize(R.dimen.cell_height)));
					viewRetailersSwitch.addView(viewRetailer);
				}
				// Attached after all items are added.
				viewRetailersSwitch.setOnCheckedChangeListener(this);
			}
			else
			{
				// With no cached list, a fetch is started at most maxLoadRetailerCounter times;
				// its success reopens this branch through performClick.
				if (loadRetailerCounter < maxLoadRetailerCounter)
				{
					loadRetailerCounter++;
					loadRetailers();
				}
			}
		}
	}
}
