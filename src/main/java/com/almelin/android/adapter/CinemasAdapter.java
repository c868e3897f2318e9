/*
 * Shows a list of cinemas with name and distance, and in edit mode marks each cinema found in
 * dataSelected with a tick and a pressed-style background. The flags and both lists are read on
 * every getView, so after changing them the caller must refresh the list to update visible rows.
 */
package com.almelin.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.field.CinemaField;

import java.util.ArrayList;
import java.util.List;

public class CinemasAdapter extends BaseAdapter{
	private Context context;
	/**
	 * When true, every row hides its distance text.
	 */
	private boolean hideDistance = false;
	public boolean editMode = false;
	public List<CinemaField> data;
	/**
	 * Membership is tested with contains, so selection follows how CinemaField defines equals.
	 */
	public List<CinemaField> dataSelected = new ArrayList<CinemaField>();
	
	public CinemasAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the index rather than the CinemaField; callers read data themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position,View convertView, ViewGroup parent) {
		ListItem item;
		
		if(convertView == null){
			convertView=LayoutInflater.from(context).inflate(R.layout.listview_item_cinemas,null);
			item=new ListItem();
			item.layout = (LinearLayout) convertView.findViewById(R.id.listview_item_cinemas_layout);
			item.name = (TextView) convertView.findViewById(R.id.listview_item_cinemas_name_text);
			item.distance = (TextView) convertView.findViewById(R.id.listview_item_cinemas_distance_text);
			item.tick = (ImageView) convertView.findViewById(R.id.listview_item_cinemas_tick_image);
			convertView.setTag(item);
        }else{
        	item=(ListItem)convertView.getTag();
        }
		
		CinemaField cinemaField = data.get(position);
		
		item.name.setText(cinemaField.name);
		item.distance.setText(cinemaField.dist);
		item.distance.setVisibility(hideDistance ? View.GONE : View.VISIBLE);
		
		// Ticks show only in edit mode, so leaving edit mode hides them without clearing
		// dataSelected.
		if (editMode && dataSelected.contains(cinemaField)) {
			item.tick.setVisibility(View.VISIBLE);
			Drawable stateDrawable = context.getResources().getDrawable(R.drawable.button_report_pressed);
			stateDrawable.setBounds(0, 0, item.layout.getWidth(), item.layout.getHeight());
			item.layout.setBackgroundDrawable(stateDrawable);
		} else {
			// Both tick and background are reset here because a recycled row may have been drawn
			// as selected.
			item.tick.setVisibility(View.INVISIBLE);
			item.layout.setBackgroundColor(context.getResources().getColor(R.color.background_normal));
		}

        return convertView;
	}
	
	public void setHideDistance(boolean hideDistance) {
		this.hideDistance = hideDistance;
	}
	
	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
	

	public static class ListItem{
		public LinearLayout layout;
		public TextView name;
		public TextView distance;
		public ImageView tick;
    }
}
