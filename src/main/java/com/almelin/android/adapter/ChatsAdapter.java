/*
 * Binds a list of chat messages to list rows, each row being either a centred system line or a
 * chat bubble with an avatar, a sender title and emoticon-formatted text. getView picks the row
 * kind from MessageField.type. It decides whether a timestamp header appears by comparing against
 * prevDatetime, which persists across calls. It also mirrors the bubble layout for the logged-in
 * user's own messages. Taps and long presses on an avatar go to the AdapterCallback, with the
 * sender's AccountField in the view's tag; callers fill the public data list and refresh the list
 * to show changes.
 */
package com.almelin.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.basic.MessageField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.utils.EmotUtils;
import com.almelin.android.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChatsAdapter
	extends BaseAdapter
	implements View.OnClickListener, View.OnLongClickListener {
	private Context context;
	private AdapterCallback callback;
	/**
	 * Built once in the constructor and reused for every row's emoticon formatting, together with
	 * emotsPattern.
	 */
	private HashMap<String, String> emotsTagMap;
	private String emotsPattern;
	/**
	 * Last timestamp that produced a visible header. It is kept across getView calls, so whether a
	 * row shows a time depends on the rows bound before it in this adapter's lifetime, not only on
	 * its neighbour in data.
	 */
	private String prevDatetime = "";

	/**
	 * Rows are read straight from this list on every bind; getView indexes it by position.
	 */
	public List<MessageField> data = new ArrayList<MessageField>();


	public ChatsAdapter(Context context, AdapterCallback callback) {
		this.context = context;
		this.callback = callback;
		emotsTagMap = EmotUtils.createTagsMap();
		emotsPattern = EmotUtils.createPattern();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when data is reordered.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item;

		// A freshly inflated row keeps its looked-up child views in a ListItem tag, so recycled
		// rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.chats_listview_item, parent, false);
			item = new ListItem();
			item.systemDatetime = (TextView) convertView.findViewById(R.id.chats_listview_item_system_datetime_text);
			item.systemContent = (TextView) convertView.findViewById(R.id.chats_listview_item_system_content_text);
			item.messageLayout = (RelativeLayout) convertView.findViewById(R.id.chats_listview_item_message_layout);
			item.avatar = (ImageView) convertView.findViewById(R.id.chats_listview_item_avatar_image);
			item.messageContentLayout = (LinearLayout) convertView.findViewById(R.id.chats_listview_item_message_content_layout);
			item.messageTitle = (TextView) convertView.findViewById(R.id.chats_listview_item_message_title_text);
			item.messageContent = (TextView) convertView.findViewById(R.id.chats_listview_item_message_content_text);
			item.messageContent.setClickable(true);
			// LinkMovementMethod lets link spans in the message text receive taps.
			item.messageContent.setMovementMethod(LinkMovementMethod.getInstance());
			convertView.setTag(item);
		} else {
			item = (ListItem) convertView.getTag();
		}

		MessageField messageField = data.get(position);
		AccountField chaterAccountField = messageField.user;
		String datetime = "";

		if (messageField.type.equals("-1")) {
			// history separator rows carry no timestamp
		} else if (messageField.type.equals("2")) {
			// System messages always show their time. For a created_at laid out as "yyyy-MM-dd
			// HH:mm...", characters 5 to 16 give "MM-dd HH:mm".
			datetime = messageField.created_at.substring(5, 16);
		} else {
			// The first ordinary message bound shows the month-day-time stamp and seeds
			// prevDatetime.
			if (TextUtils.isEmpty(prevDatetime)) {
				prevDatetime = messageField.created_at;
				datetime = messageField.created_at.substring(5, 16);
			} else {
				// Today's date, in the same layout as the first ten characters of created_at,
				// decides between a time-only header and a dated header.
				String dateNow = Utils.formatDate(
					"yyyy-MM-dd",
					Calendar.getInstance(Locale.SIMPLIFIED_CHINESE));

				// When the last shown stamp is from today, a header appears only when the HH:mm
				// part differs from it, and it shows the time alone; messages in the same minute
				// share one header.
				if (dateNow.equals(prevDatetime.substring(0, 10))) {
					if (!prevDatetime.substring(11, 16).equals(messageField.created_at.substring(11, 16))) {
						prevDatetime = messageField.created_at;
						datetime = messageField.created_at.substring(11, 16);
					}
				} else {
					// Otherwise a header appears only when the calendar day differs from the last
					// shown stamp's day, so later messages from that same earlier day show no
					// header.
					if (!prevDatetime.substring(0, 10).equals(messageField.created_at.substring(0, 10))) {
						prevDatetime = messageField.created_at;
						datetime = messageField.created_at.substring(5, 16);
					}
				}
			}
		}

		// Both visibility and text are reset because a recycled row may still hold a previous
		// row's header.
		if (TextUtils.isEmpty(datetime)) {
			item.systemDatetime.setVisibility(View.GONE);
			item.systemDatetime.setText("");
		} else {
			item.systemDatetime.setVisibility(View.VISIBLE);
			item.systemDatetime.setText(datetime);
		}

		if (messageField.type.equals("-1")) {
			item.systemContent.setVisibility(View.VISIBLE);
			item.systemContent.setText(context.getString(R.string.chatroom_history_message_sep));
			item.messageLayout.setVisibility(View.GONE);
		} else if (messageField.type.equals("2")) {
			item.systemContent.setVisibility(View.VISIBLE);
			item.systemContent.setText(messageField.payload);
			item.messageLayout.setVisibility(View.GONE);
		} else {
			item.systemContent.setVisibility(View.GONE);
			item.systemContent.setText("");
			item.messageLayout.setVisibility(View.VISIBLE);
			// The title is the nickname, followed by a space and the seats text when that is not
			// empty.
			item.messageTitle.setText(
				chaterAccountField.nickname
				+ (TextUtils.isEmpty(messageField.seats) ? "" : (" " + messageField.seats)));

			boolean isMe = false;

			// isMe stays false when nobody is logged in, so every message then renders as someone
			// else's.
			if (SinhaApplication.sharedPrefManager.getLogin()) {
				if (chaterAccountField.id == SinhaApplication.sharedPrefManager.accountConfig.id) {
					isMe = true;
				} else {
					isMe = false;
				}
			}

			item.messageContent.setText(EmotUtils.formateString(
				messageField.payload,
				emotsPattern,
				emotsTagMap,
				isMe));

			// Fresh LayoutParams are built on each bind so that rules from a previous message on a
			// recycled row don't linger; the constructor copies only the width and height.
			if (isMe) {
				RelativeLayout.LayoutParams avatarLayoutParams =
					new RelativeLayout.LayoutParams(
					item.avatar.getLayoutParams().width,
					item.avatar.getLayoutParams().height);
				avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				item.avatar.setLayoutParams(avatarLayoutParams);

				RelativeLayout.LayoutParams contentLayoutParams =
					new RelativeLayout.LayoutParams(
					item.messageContentLayout.getLayoutParams().width,
					item.messageContentLayout.getLayoutParams().height);
				contentLayoutParams.addRule(RelativeLayout.LEFT_OF, item.avatar.getId());
				// A rule value of 0 clears that rule, undoing the right-of anchoring that the
				// other branch sets.
				contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
				item.messageContentLayout.setLayoutParams(contentLayoutParams);
				item.messageContentLayout.setGravity(Gravity.RIGHT);
				item.messageContent.setBackgroundResource(R.drawable.background_chat_red);
				item.messageContent.setTextColor(
					context.getResources().getColor(R.color.text_title));
			} else {
				RelativeLayout.LayoutParams avatarLayoutParams =
					new RelativeLayout.LayoutParams(
					item.avatar.getLayoutParams().width,
					item.avatar.getLayoutParams().height);
				avatarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				item.avatar.setLayoutParams(avatarLayoutParams);

				RelativeLayout.LayoutParams contentLayoutParams =
					new RelativeLayout.LayoutParams(
					item.messageContentLayout.getLayoutParams().width,
					item.messageContentLayout.getLayoutParams().height);
				// Clears the left-of anchoring that the own-message branch may have left on a
				// recycled row.
				contentLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
				contentLayoutParams.addRule(RelativeLayout.RIGHT_OF, item.avatar.getId());
				item.messageContentLayout.setLayoutParams(contentLayoutParams);
				item.messageContentLayout.setGravity(Gravity.LEFT);
				item.messageContent.setBackgroundResource(
					R.drawable.background_chat_gray);
				item.messageContent.setTextColor(
					context.getResources().getColor(R.color.text_normal));
			}

			// The tag carries the sender's account to the callback through onClick and
			// onLongClick.
			item.avatar.setOnClickListener(this);
			item.avatar.setOnLongClickListener(this);
			item.avatar.setTag(chaterAccountField);
			// The placeholder is set before loading so a recycled row doesn't show the previous
			// sender's avatar while the new one loads.
			item.avatar.setImageResource(R.drawable.avatar_default);

			if (!TextUtils.isEmpty(chaterAccountField.avatar)) {
				APIManager.imageLoader.displayImage(
					chaterAccountField.avatar,
					item.avatar,
					APIManager.avatarLoaderOptions,
					new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						((ImageView) view).setImageResource(R.drawable.avatar_default);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						((ImageView) view).setImageResource(R.drawable.avatar_default);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// Loaded avatars are shown rounded through Utils.makeRoundedBitmap.
						if (loadedImage != null) {
							((ImageView) view).setImageBitmap(Utils.makeRoundedBitmap(loadedImage));
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						((ImageView) view).setImageResource(R.drawable.avatar_default);
					}
				});
			}

			// Padding is reapplied after setBackgroundResource, because a background drawable with
			// its own padding replaces the view's padding.
			int padding =
				(int) context.getResources().getDimension(R.dimen.cell_margin_small);
			item.messageContent.setPadding(padding, padding, padding, padding);
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		callback.onAdapterCallback(v, AdapterCallback.ADAPTER_ACTION_CLICK);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so the click action is not also sent.
		callback.onAdapterCallback(v, AdapterCallback.ADAPTER_ACTION_LONG_CLICK);

		return true;
	}

	/**
	 * Holder for one row's child views, stored as the row's tag.
	 */
	public static class ListItem {
		public TextView systemDatetime;
		public TextView systemContent;
		public RelativeLayout messageLayout;
		public ImageView avatar;
		public LinearLayout messageContentLayout;
		public TextView messageTitle;
		public TextView messageContent;
	}


	/**
	 * Receives avatar taps: the view's tag holds the tapped sender's AccountField, and action is
	 * one of the two constants below.
	 */
	public interface AdapterCallback {
		public static final int ADAPTER_ACTION_CLICK = 0;

		public static final int ADAPTER_ACTION_LONG_CLICK = 1;

		void onAdapterCallback(View view, int action);
	}
}
