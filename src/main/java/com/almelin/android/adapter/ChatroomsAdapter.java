/*
 * Lists one cinema's movies as groups and their chatrooms as children in an expandable list. The
 * group row is built here. Each child row comes from one shared MyChatroomsAdapter, whose data is
 * pointed at the group's chats just before it builds the view. Its click callback is forwarded to
 * the one given to the constructor.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.field.SchedulesField;

import java.util.List;

/**
 * Expandable list of one cinema's movies, each group listing the movie's chatrooms in
 * MyChatroomsAdapter's rows: a click on a row is passed to the callback with the row's content
 * view, tagged with its ChatroomField.
 */
public class ChatroomsAdapter extends BaseExpandableListAdapter {

	public interface AdapterCallback {

		public void onAdapterCallback(View view);
	}

	private Context context;
	/**
	 * One instance serves every group. Its data is whatever getChildView set last, so it is only
	 * meaningful inside that call.
	 */
	private MyChatroomsAdapter rows;
	public List<SchedulesField.DataField.MoiveChatField> data;

	public ChatroomsAdapter(Context context, final AdapterCallback callback) {
		this.context = context;
		this.rows = new MyChatroomsAdapter(context, new MyChatroomsAdapter.AdapterCallback() {
			@Override
			public void onAdapterCallback(View view) {
				callback.onAdapterCallback(view);
			}
		});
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
		// Shows the server's nchats in brackets, not chats.size(); for example, a movie named X
		// with nchats 3 reads X (3).
		item.name.setText(movieChatField.movie.name + " (" + movieChatField.nchats + ")");
		// The expanded group is highlighted, and collapsing redraws it in the normal colour.
		item.name.setTextColor(context.getResources().getColor(isExpanded ? R.color.text_highlight : R.color.text_normal));
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// CinemaFragment expands group 0 also for a day without screenings: no such group, no children.
		return groupPosition < getGroupCount() ? data.get(groupPosition).chats.size() : 0;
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
		// Points the shared row adapter at this group's chats before asking it for the row;
		// otherwise it would read the list of whichever group came before.
		rows.data = data.get(groupPosition).chats;
		return rows.getView(childPosition, convertView, parent);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, which shift when data changes, so they are not declared stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public static class ListGroupItem {
		public TextView name;
	}
}
