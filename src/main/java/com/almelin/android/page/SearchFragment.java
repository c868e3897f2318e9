/*
 * Shows the cinemas of the selected city and narrows them as the user types. loadCinemas fetches
 * the full list into cinemas, and FilterCinemas rebuilds displayCinemas from it on each keyword
 * change. The adapter reads displayCinemas, so that list is only changed in place before
 * notifyDataSetChanged. Tapping a cinema opens the main route with it and closes this page. The
 * location button opens a city picker whose result, under request code 99, stores the new city and
 * reloads.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.adapter.CinemasAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.CinemasField;
import com.almelin.android.manager.ProtocolManager.ProtocolCallback;
import com.almelin.android.manager.TransactionManager.ROUTES;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFragment extends BaseFragment implements OnClickListener,OnItemClickListener,OnTouchListener{
	private ImageButton buttonBack,buttonClear;
	private EditText inputKeyword;
	private Button buttonLocation;
	private ListView viewCinemas;
	/**
	 * Full list from the last load; each successful load replaces it with the response's list.
	 */
	private List<CinemaField> cinemas=new ArrayList<CinemaField>();
	/**
	 * The list object the adapter shows; it is only cleared and refilled, never reassigned, so the
	 * adapter keeps pointing at it.
	 */
	private List<CinemaField> displayCinemas=new ArrayList<CinemaField>();
	private List<CinemaField> selectedCinemas=new ArrayList<CinemaField>();
	private CinemasAdapter adapterCinemas;

	@Override
	@SuppressLint("InflateParams")
	protected View initView() {
		View view=inflater.inflate(R.layout.search, null);
		return view;
	}

	@Override
	@SuppressLint("InflateParams")
	protected void findViewById(View view) {
		buttonBack=(ImageButton) view.findViewById(R.id.navbar_title_back_button);
		buttonClear=(ImageButton) view.findViewById(R.id.navbar_title_clear_button);
		inputKeyword=(EditText) view.findViewById(R.id.navbar_title_keyword_input);
		buttonLocation=(Button) view.findViewById(R.id.search_location_button);
		viewCinemas=(ListView) view.findViewById(R.id.search_cinames_view);
	}

	@Override
	protected void setListener() {
		buttonBack.setOnClickListener(this);
		buttonClear.setOnClickListener(this);
		inputKeyword.addTextChangedListener(watcherCinemas);
		buttonLocation.setOnClickListener(this);
		viewCinemas.setOnItemClickListener(this);
		viewCinemas.setOnTouchListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		adapterCinemas=new CinemasAdapter(parent);
		viewCinemas.setAdapter(adapterCinemas);
		// Set before any data arrives, so the list is empty until loadCinemas succeeds.
		adapterCinemas.data=displayCinemas;
		adapterCinemas.notifyDataSetChanged();
		loadCinemas();
	}

	private TextWatcher watcherCinemas=new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			FilterCinemas();
		}
	};

	/**
	 * Each typed character becomes a lookahead, so "ab" yields "(?=.*a)(?=.*b).*", which matches
	 * any name or address containing an a and a b anywhere, in any order. Pattern and text are
	 * both lowercased, so the match ignores case.
	 */
	private void FilterCinemas(){
		displayCinemas.clear();
		String keyword=inputKeyword.getText().toString();
		if(keyword.length()>0){
			buttonClear.setVisibility(View.VISIBLE);
			StringBuilder keywordFixed=new StringBuilder();
			for(int i=0;i<keyword.length();i++){
				String character=keyword.substring(i,i+1);
				// escape ASCII symbols so typed text cannot break the pattern
				if(character.charAt(0)<128&&!Character.isLetterOrDigit(character.charAt(0))){
					character="\\"+character;
				}
				keywordFixed.append("(?=.*"+character+")");
			}
			keywordFixed.append(".*");
			for(CinemaField cinemaField:cinemas){
				// A keyword of digits only also matches a phone field that is all digits and
				// contains it; for "123" the pattern is "\d*123+\d*", where the plus repeats only
				// the last typed digit.
				if(cinemaField.name.toLowerCase().matches(keywordFixed.toString().toLowerCase())
						||cinemaField.addr.toLowerCase().matches(keywordFixed.toString().toLowerCase())
						||keyword.toLowerCase().matches("\\d+")&&cinemaField.tel.toLowerCase().matches("\\d*"+keyword.toLowerCase()+"+\\d*")){
					displayCinemas.add(cinemaField);
				}
			}
		}else{
			// An empty keyword hides the clear button and shows every loaded cinema again.
			buttonClear.setVisibility(View.INVISIBLE);
			buildCinemasData(cinemas);
		}
		adapterCinemas.notifyDataSetChanged();
	}

	/**
	 * Refills the display list from the cinemas field and clears the selection.
	 */
	public void buildCinemasData(List<CinemaField> data){
		displayCinemas.clear();
		selectedCinemas.clear();
		for(CinemaField cinemaField:cinemas){
			displayCinemas.add(cinemaField);
		}
		adapterCinemas.notifyDataSetChanged();
	}

	private void loadCinemas(){
		// The stored selection is sent as the push tag before any fallback, so an empty selection
		// is tagged as it is.
		String selectedLocation=SinhaApplication.sharedPrefManager.selectLocation;
		Set<String> tags=new HashSet<String>();
		tags.add(selectedLocation);
		JPushInterface.setTags(parent, tags, null);
		// With no stored selection, the city from the saved map location is used; if that location
		// is null, the empty value is both shown and requested.
		if(TextUtils.isEmpty(selectedLocation)){
			AMapLocation location=SinhaApplication.sharedPrefManager.amapLocation;
			selectedLocation=location!=null?location.getCity():selectedLocation;
		}
		buttonLocation.setText(selectedLocation+" ▼");
		parent.apiManager.getCinemas(selectedLocation, new ProtocolCallback(){
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				CinemasField cinemasField=(CinemasField) object;
				// Replaces the reference; buildCinemasData then refills displayCinemas from the
				// new list.
				cinemas=cinemasField.data.list;
				buildCinemasData(cinemas);
				adapterCinemas.notifyDataSetChanged();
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

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent intent){
		super.onActivityResult(requestCode,resultCode,intent);
		switch(requestCode){
		// Matches the request code passed by the location button in onClick.
		case 99:
			if(resultCode==Activity.RESULT_OK){
				// Stores the picked city, clears the cached first-screen data, reloads cinemas for
				// that city and posts message 1 to the home handler.
				SinhaApplication.sharedPrefManager.setLocation(intent.getStringExtra("location"));
				buttonLocation.setText(SinhaApplication.sharedPrefManager.selectLocation+" ▼");
				SinhaApplication.sharedPrefManager.firstScreenField=null;
				loadCinemas();
				Message msg=SinhaApplication.homeHandler.obtainMessage(1);
				SinhaApplication.homeHandler.sendMessage(msg);
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if(v==buttonBack){
			Utils.hideKeyboard(parent);
			parent.goBack();
		}
		if(v==buttonClear){
			inputKeyword.setText("");
		}
		if(v==buttonLocation){
			Utils.hideKeyboard(parent);
			Bundle bundle=new Bundle();
			bundle.putSerializable("transaction_route", ROUTES.location);
			Intent intent=new Intent(parent,CommonPage.class);
			intent.putExtras(bundle);
			startActivityForResult(intent,99);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		Utils.hideKeyboard(parent);
		// Reads from the adapter's data, which is displayCinemas, so position refers to the
		// filtered list.
		CinemaField cinemaField=adapterCinemas.data.get(position);
		Bundle bundle=new Bundle();
		bundle.putSerializable("transaction_route", ROUTES.main);
		bundle.putSerializable("transaction_target",2);
		bundle.putSerializable("cinemaField", cinemaField);
		// The cinema travels in the bundle under "cinemaField", and this page finishes right after
		// starting the new one.
		pageManager.goActivity(CommonPage.class, bundle);
		parent.finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard when the list is touched; returning false lets the list still scroll
		// and take item clicks.
		Utils.hideKeyboard(parent);
		return false;
	}
}
