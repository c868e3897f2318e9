package com.almelin.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.SchedulesField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.manager.APIManager;

import java.util.List;

/**
 * Expandable list of one cinema's movies, each group listing the movie's chatrooms. A click on a
 * chatroom row is passed to the callback with the row's content view, tagged with its
 * ChatroomField.
 */
public class ChatroomsAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

	public interface AdapterCallback {

		public void onAdapterCallback(View view);
	}

	private Context context;
	private AdapterCallback callback;
	public List<SchedulesField.DataField.MoiveChatField> data;

	public ChatroomsAdapter(Context context, AdapterCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public int getGroupCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ListGroupItem item;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cinema_listview_item_group, parent, false);
			item = new ListGroupItem();
			item.name = (TextView) convertView.findViewById(R.id.cinema_listview_item_group_movie_name);
			convertView.setTag(item);
		} else {
			item = (ListGroupItem) convertView.getTag();
		}
		SchedulesField.DataField.MoiveChatField movieChatField = data.get(groupPosition);
		String name = movieChatField.movie == null ? "" : movieChatField.movie.name;
		item.name.setText(name + " (" + (movieChatField.nchats == null ? "0" : movieChatField.nchats) + ")");
		item.name.setTextColor(context.getResources().getColor(isExpanded ? R.color.text_highlight : R.color.text_normal));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// CinemaFragment expands group 0 also for a day without screenings: no such group, no children.
		List<ChatroomField> chats = groupPosition < getGroupCount() ? data.get(groupPosition).chats : null;
		return chats == null ? 0 : chats.size();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ListChildItem item;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_chatroom, parent, false);
			item = new ListChildItem();
			item.content = (RelativeLayout) convertView.findViewById(R.id.listview_item_chatroom_content_layout);
			item.poster = (ImageView) convertView.findViewById(R.id.listview_item_chatroom_poster_image);
			item.posterLoading = (ProgressBar) convertView.findViewById(R.id.listview_item_chatroom_poster_loading);
			item.name = (TextView) convertView.findViewById(R.id.listview_item_chatroom_name_text);
			item.timeShow = (TextView) convertView.findViewById(R.id.listview_item_chatroom_show_time_text);
			item.preview = (TextView) convertView.findViewById(R.id.listview_item_chatroom_preview_text);
			item.timeLastMessage = (TextView) convertView.findViewById(R.id.listview_item_chatroom_last_message_time_text);
			item.more = (Button) convertView.findViewById(R.id.listview_item_chatroom_more_button);
			convertView.setTag(item);
		} else {
			item = (ListChildItem) convertView.getTag();
		}
		ChatroomField chatroomField = data.get(groupPosition).chats.get(childPosition);
		AccountField accountField = SinhaApplication.sharedPrefManager.accountConfig;
		Spanned preview = new SpannableString(chatroomField.preview);
		// A logged-in user sees a red tag before the preview when someone @mentioned them.
		if (SinhaApplication.sharedPrefManager.getLogin() && accountField != null
				&& chatroomField.chatme != null && !chatroomField.chatme.equals("0")) {
			preview = Html.fromHtml("<font color=red>[" + "有人@我" + "]</font> " + chatroomField.preview);
		}
		item.content.setTag(chatroomField);
		item.content.setOnClickListener(this);
		item.name.setText(chatroomField.movie_name);
		// "yyyy-MM-dd HH:mm:ss" shows as "MM-dd HH:mm".
		item.timeShow.setText(chatroomField.show_time.substring(5, 16));
		item.preview.setText(preview);
		item.timeLastMessage.setText(chatroomField.last_message_time);
		item.more.setTag(null);
		item.more.setVisibility(View.GONE);
		item.more.setOnClickListener(null);
		if (!TextUtils.isEmpty(chatroomField.poster)) {
			APIManager.imageLoader.displayImage(chatroomField.poster, item.poster, APIManager.avatarLoaderOptions);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void onClick(View view) {
		callback.onAdapterCallback(view);
	}

	public static class ListGroupItem {
		public TextView name;
	}

	public static class ListChildItem {
		public RelativeLayout content;
		public ImageView poster;
		public ProgressBar posterLoading;
		public TextView preview;
		public TextView name;
		public TextView timeShow;
		public TextView timeLastMessage;
		public Button more;
	}
}
