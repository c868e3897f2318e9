/*
 * Lets the user pick a city from a list loaded from the server and returns it to the calling
 * activity. loadCities fills the expandable list, expands every group and then builds the letter
 * index down the right edge. The first group holds hot cities and the rest hold the lettered
 * lists, so onChildClick maps group 0 to data.hot and group n to data.list entry n-1. The chosen
 * name is returned as RESULT_OK under the location key, and the activity is finished.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.adapter.CitiesAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.CitiesField;
import com.almelin.android.manager.ProtocolManager.ProtocolCallback;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.view.quickscroll.QuickScroll;

public class SelectLocationFragment extends BaseFragment implements OnClickListener,OnChildClickListener{
	/**
	 * Result extra key; SearchFragment reads the same "location" key.
	 */
	public static final String BUNDLE_NAME_LOCATION="location";
	private ExpandableListView viewCities;
	private LinearLayout layoutAlphabetTrack;
	private QuickScroll viewPostion;
	private CitiesAdapter adapterCities;

	@Override
	@SuppressLint("InflateParams")
	protected View initView() {
		setTitle(R.string.select_location_title_text);
		View view=inflater.inflate(R.layout.select_location, null);
		return view;
	}

	@Override
	@SuppressLint("InflateParams")
	protected void findViewById(View view) {
		// The track is built in code and added to the root layout before the list views are looked
		// up.
		layoutAlphabetTrack=createAlphabetTrack();
		RelativeLayout layoutRoot=(RelativeLayout) view.findViewById(R.id.select_location_layout);
		layoutRoot.addView(layoutAlphabetTrack);
		viewCities=(ExpandableListView) view.findViewById(R.id.select_location_cities_view);
		viewPostion=(QuickScroll) view.findViewById(R.id.select_location_position_view);
	}

	@Override
	protected void setListener() {
		viewCities.setOnChildClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		adapterCities=new CitiesAdapter(parent);
		viewCities.setAdapter(adapterCities);
		viewPostion.init(0, viewCities, adapterCities,0);
		viewPostion.setFixedSize(2);
		viewPostion.setPopupColor(parent.getResources().getColor(R.color.background_title), parent.getResources().getColor(R.color.background_title), 1, Color.WHITE, 4);
		loadCities();
	}

	private LinearLayout createAlphabetTrack(){
		LinearLayout layout=new LinearLayout(getActivity());
		// 30dp wide, converted to pixels by screen density, and pinned to the right edge of the
		// root layout.
		LayoutParams trackLayout=new LayoutParams((int) (30*getResources().getDisplayMetrics().density),LayoutParams.WRAP_CONTENT);
		trackLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout.setLayoutParams(trackLayout);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	private TextView createAlphabet(char alphabet){
		LinearLayout.LayoutParams alphabetLayout=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		// Each letter gets weight 1, so the letters share the track's height evenly against the
		// weight sum set in setAlphabetTrack.
		alphabetLayout.weight=1;
		TextView textview=new TextView(getActivity());
		textview.setLayoutParams(alphabetLayout);
		textview.setGravity(Gravity.CENTER_HORIZONTAL);
		textview.setText(Character.toString(alphabet));
		return textview;
	}

	/**
	 * On screens at least 1024 px tall, "*" plus A to Z gives 27 entries to match weight sum 27.
	 * Shorter screens step by 2 (A, C, E up to Y, 13 letters), so "*" plus 13 matches weight sum
	 * 14.
	 */
	private void setAlphabetTrack(){
		// Clearing first keeps a repeated load from adding a second set of letters.
		layoutAlphabetTrack.removeAllViews();
		int iterate=1;
		if(getResources().getDisplayMetrics().heightPixels>=1024){
			layoutAlphabetTrack.setWeightSum(27);
		}else{
			layoutAlphabetTrack.setWeightSum(14);
			iterate=2;
		}
		layoutAlphabetTrack.addView(createAlphabet('*'));
		for(char i='A';i<='Z';i+=iterate){
			layoutAlphabetTrack.addView(createAlphabet(i));
		}
	}

	private void loadCities(){
		parent.apiManager.getCities(new ProtocolCallback(){
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				CitiesField citiesField=(CitiesField) object;
				adapterCities.data=citiesField.data;
				adapterCities.notifyDataSetChanged();
				int groupsNum=adapterCities.getGroupCount();
				// Every group is expanded after the data is set, so all cities show without
				// tapping headers; the track is built only after a successful load.
				for(int i=0;i<groupsNum;i++){
					viewCities.expandGroup(i);
				}
				setAlphabetTrack();
			}

			@Override
			public void onStart() {
				parent.showLoading(true);
			}

			@Override
			public void onFailure(String message) {
				parent.showLoading(false);
				SinhaDialog dialog=new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message);
				dialog.show();
			}

			@Override
			public void goLogin() {
				parent.showLoading(false);
				parent.goLogin();
			}
		});
	}

	private void selectCity(String location){
		Intent intent=new Intent();
		intent.putExtra(BUNDLE_NAME_LOCATION, location);
		// The result is set on the hosting activity before it finishes, so the caller's
		// onActivityResult gets RESULT_OK with the city name.
		parent.setResult(Activity.RESULT_OK,intent);
		pageManager.finishActivity();
	}

	@Override
	public void onClick(View v) {}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String selectedCity;
		// Group 0 is the hot-city list, and later groups are shifted by one into data.list, so
		// group 3 reads data.list.get(2).
		if(groupPosition==0){
			selectedCity=adapterCities.data.hot.get(childPosition).name;
		}else{
			selectedCity=adapterCities.data.list.get(groupPosition-1).list.get(childPosition).name;
		}
		selectCity(selectedCity);
		// Returning false reports the click as not handled.
		return false;
	}
}
