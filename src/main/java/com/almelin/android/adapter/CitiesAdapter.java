/*
 * Feeds an expandable list of cities where group 0 holds the hot cities and each later group holds
 * one section of data.list, and supplies quick-scroll indicators through Scrollable. Group headers
 * are empty views; each group is labelled on its first child instead, with a star for the hot
 * group and the section prefix for the others. getGroupCount rebuilds keysMap each time it is
 * called and getIndicatorForPosition reads that map, so indicators reflect data only as of the
 * last count.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Iterables;
import com.google.common.collect.TreeMultimap;
import com.almelin.android.R;
import com.almelin.android.field.CitiesField;
import com.almelin.android.field.basic.CityField;
import com.almelin.android.utils.LogUtil;
import com.almelin.android.view.quickscroll.Scrollable;

public class CitiesAdapter
	extends BaseExpandableListAdapter
	implements Scrollable {
	private Context context;

	/**
	 * Sorted set of index keys: "#" for the hot group plus every section prefix. Equal prefixes
	 * collapse into one key.
	 */
	private final TreeMultimap<String, String> keysMap = TreeMultimap.create();

	public CitiesField.DataField data;


	public CitiesAdapter(Context context) {
		this.context = context;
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
	public int getGroupCount() {
		keysMap.clear();

		if (data != null) {
			// Group 0 is there even when hot is empty, so its key is too.
			keysMap.put("#", "#");
			if (data.list.size() > 0) {
				for (CitiesField.DataField.SectionField sectionField : data.list) {
					keysMap.put(sectionField.prefix, sectionField.prefix);
				}
			}
		}

		// One more group than there are sections, for the hot list.
		return data == null ? 0 : (data.list.size() + 1);
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A bare View gives each group an empty header.
		return new View(context);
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
	public int getChildrenCount(int groupPosition) {
		// Group indexes past 0 are shifted down by one into data.list. data must be non-null here,
		// which holds whenever the group count was non-zero.
		return groupPosition == 0 ? data.hot.size() : data.list.get(groupPosition - 1).list.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ListItem item;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.cities_listview_item, parent, false);
			item = new ListItem();
			item.icon = (ImageView) convertView.findViewById(R.id.search_cities_listview_item_icon_image);
			item.section = (TextView) convertView.findViewById(R.id.search_cities_listview_item_section_text);
			item.name = (TextView) convertView.findViewById(R.id.search_cities_listview_item_name_text);
			item.tick = (ImageView) convertView.findViewById(R.id.search_cities_listview_item_tick_image);
			convertView.setTag(item);
		} else {
			item = (ListItem) convertView.getTag();
		}

		CityField cityField;

		if (groupPosition == 0) {
			cityField = data.hot.get(childPosition);
		} else {
			cityField = data.list.get(groupPosition - 1).list.get(childPosition);
		}

		// Only the first child of a group carries a marker, so the list reads as sections without
		// visible group headers.
		if (childPosition == 0) {
			if (groupPosition == 0) {
				item.icon.setVisibility(View.VISIBLE);
				item.section.setVisibility(View.INVISIBLE);
				item.section.setText("");
			} else {
				item.icon.setVisibility(View.INVISIBLE);
				item.section.setVisibility(View.VISIBLE);

				CitiesField.DataField.SectionField sectionField = data.list.get(groupPosition - 1);
				item.section.setText(sectionField.prefix);
			}
		} else {
			item.icon.setVisibility(View.INVISIBLE);
			item.section.setVisibility(View.INVISIBLE);
		}

		// The star image is set whenever childPosition is 0, but the branch above makes it visible
		// only in group 0.
		item.icon.setImageResource(childPosition == 0 ? R.drawable.icon_star : R.drawable.res_null);
		item.name.setText(cityField.name);

		return convertView;
	}


	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are reported as not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public String getIndicatorForPosition(int childposition, int groupposition) {
		// Iterables.get throws IndexOutOfBoundsException when groupposition is not below the key
		// count. Keys line up with groups only when the prefixes are unique and already sorted.
		LogUtil.e("----------"+keysMap.keySet());
		LogUtil.e("----------"+keysMap.keySet().size());
		LogUtil.e("----------"+groupposition);
		return Iterables.get(keysMap.keySet(), groupposition);
	}

	@Override
	public int getScrollPosition(int childposition, int groupposition) {
		// The scroll target is the child index.
		return childposition;
	}

	
	public static class ListItem {
		public ImageView icon;
		public TextView section;
		public TextView name;
		public ImageView tick;
	}
}
