/*
 * Shows the home list of cinemas and their movie chatrooms in an expandable list that keeps at
 * most one group open. initData builds the adapter, then either shows the first-screen response
 * cached in sharedPrefManager or requests a new one. A successful load stores the response, fills
 * the adapter through setFirstScreen and starts a ten-second poll that swaps updated chatrooms
 * into the shown lists. Pull-to-refresh first asks for a fresh location fix, and that fix triggers
 * the reload. While the sliding menu's hasClickLeft flag is set, group clicks, button clicks and
 * adapter callbacks only call showLeftView.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.adapter.HomeAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.ChatroomsField;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.FirstScreenField;
import com.almelin.android.field.RetailersField;
import com.almelin.android.field.SchedulesField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.utils.LogUtil;
import com.almelin.android.view.SinhaDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, HomeAdapter.AdapterCallback {

	private TextView viewTitle;
	private Button buttonMenuJPush;
	private ImageButton buttonMenu, buttonSearch;
	private TextView viewNoInfo;
	private SwipeRefreshLayout layoutSwipe;
	private ExpandableListView viewFirstScreen;
	
	private HomeAdapter adapterHome;
	
	private NavigationPage currParent = null;
	
	/**
	 * Position of the expanded group, or -1 when none is open. The group click listener and
	 * setFirstScreen keep it in step with the list, so a second click on the open group collapses
	 * it.
	 */
	private int sign = -1;
	private Handler handlerChatroomsUpdate = new Handler();
	/**
	 * Polls chatrooms and then re-posts itself on the same handler, so once started it repeats
	 * every 10000 ms until its callbacks are removed.
	 */
	private Runnable runnableChatroomsUpdate = new Runnable() {
		@Override
		public void run() {
			loadChatroomsUpdate();
			handlerChatroomsUpdate.postDelayed(runnableChatroomsUpdate, 10000);
		}
	};

	@Override
	@SuppressLint("InflateParams")
	protected View initView() {
		setTitle(R.string.home_title_text);
		View view = inflater.inflate(R.layout.home, null);
		return view;
	}

	@Override
	@SuppressLint("InflateParams")
	protected void findViewById(View view) {
		viewTitle = (TextView) view.findViewById(R.id.navbar_title_text);
		if (viewTitle != null) {
			viewTitle.setText(fragmentTitle);
			viewTitle.setOnClickListener(this);
		}

		buttonMenuJPush = (Button) view.findViewById(R.id.navbar_title_menu_jpush_button);
		buttonMenu = (ImageButton) view.findViewById(R.id.navbar_title_menu_button);
		buttonSearch = (ImageButton) view.findViewById(R.id.navbar_title_search_button);
		viewNoInfo = (TextView) view.findViewById(R.id.home_no_info_text);
		layoutSwipe = (SwipeRefreshLayout) view.findViewById(R.id.home_swipe_view);
		viewFirstScreen = (ExpandableListView) view.findViewById(R.id.home_main_view);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void setListener() {
		buttonMenu.setOnClickListener(this);
		buttonSearch.setOnClickListener(this);
		layoutSwipe.setOnRefreshListener(this);
		
		// Publishes a handler on the application so other code can drive this fragment by message:
		// what 1 reloads the first screen and what 2 shows the JPush button; other values are
		// ignored. Each call replaces the handler set before.
		SinhaApplication.homeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					loadFirstScreen();
					break;
				case 2:
					displayAt();
					break;
				}
			}
		};
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		if (parent instanceof NavigationPage) {
			currParent = (NavigationPage) parent;
		} 
		
		// The adapter gets this fragment as its callback, so row views report clicks through
		// onAdapterCallback.
		adapterHome = new HomeAdapter(parent, this);
		viewFirstScreen.setAdapter(adapterHome);
		// Collapses every other group whenever one expands, so only one stays open whether the
		// click listener or setFirstScreen did the expanding.
		viewFirstScreen.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				for (int i = 0; i < adapterHome.getGroupCount(); i++) {
					if (groupPosition != i) {
						viewFirstScreen.collapseGroup(i);
					}
				}
			}
		});
		// Handles group clicks itself and returns true so the list's own toggle does not also run.
		// Example: with group 2 open (sign 2), clicking group 5 collapses 2, expands and selects 5
		// and sets sign to 5; clicking 5 again collapses it and resets sign to -1.
		viewFirstScreen.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				if (SinhaApplication.slidingMenu != null && SinhaApplication.slidingMenu.hasClickLeft) {
					SinhaApplication.slidingMenu.showLeftView();
				} else {
					if (sign == -1) {
						viewFirstScreen.expandGroup(groupPosition);
						viewFirstScreen.setSelectedGroup(groupPosition);
						sign = groupPosition;
					} else if (sign == groupPosition) {
						viewFirstScreen.collapseGroup(sign);
						sign = -1;
					} else {
						viewFirstScreen.collapseGroup(sign);
						viewFirstScreen.expandGroup(groupPosition);
						viewFirstScreen.setSelectedGroup(groupPosition);
						sign = groupPosition;
					}
				}
				return true;
			}
		});
		
		// A first-screen response cached by an earlier successful load is shown without a request.
		// Only when nothing, or an empty list, is cached is the network hit.
		if (SinhaApplication.sharedPrefManager.firstScreenField != null
				&& SinhaApplication.sharedPrefManager.firstScreenField.data.cinemachatlist.size() > 0) {
			setFirstScreen(SinhaApplication.sharedPrefManager.firstScreenField.data.cinemachatlist);
		} else {
			loadFirstScreen();
		}
		
		// Retailers are requested on every init, whether or not the first screen came from the
		// cache; the result is only stored in sharedPrefManager.
		loadRetailers();
	}

	private void goSearch () {
		Bundle bundle = new Bundle();
		bundle.putSerializable("transaction_route", TransactionManager.ROUTES.main);
		bundle.putSerializable("transaction_target", 1);
		pageManager.goActivity(ClearPage.class, bundle);
	}
	
	private void displayAt () {
		// Only the what 2 message reaches this; the menu button click in onClick hides the button
		// again.
		buttonMenuJPush.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each fix or error ends the refresh spinner and stops location updates, so a refresh yields
	 * one callback in practice. The result is stored even when null or failed, and the first
	 * screen is reloaded in every case; the rest of the callback only logs coordinates or the
	 * error code.
	 */
	private void loadLocation () {
		SinhaApplication.locationClient.setLocationListener(new AMapLocationListener() {
			@Override
			public void onLocationChanged(AMapLocation amapLocation) {
				layoutSwipe.setRefreshing(false);
				SinhaApplication.locationClient.stopLocation();
				
				SinhaApplication.sharedPrefManager.amapLocation = amapLocation;
				
				loadFirstScreen();
                if (amapLocation != null) {
                    if (amapLocation.getErrorCode() == 0) {
                        amapLocation.getLocationType();
                        amapLocation.getLatitude();
                        amapLocation.getLongitude();
                        amapLocation.getAccuracy();
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(amapLocation.getTime());
                        df.format(date);
                        amapLocation.getAddress();
                        amapLocation.getCountry();
                        amapLocation.getProvince();
                        amapLocation.getCity();
                        amapLocation.getDistrict();
                        amapLocation.getRoad();
                        amapLocation.getCityCode();
                        amapLocation.getAdCode();
                        LogUtil.e("location:" + amapLocation.getLatitude() + ", " + amapLocation.getLongitude() + ", " + amapLocation.getAddress());
                    } else {
                    	LogUtil.e("location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
                    }
                }
			}
		});
		SinhaApplication.locationClient.startLocation();
	}
	
	private void startChatroomsUpdate () {
		// Removing pending callbacks first keeps a single poll chain, so each successful load
		// restarts the 10-second delay instead of stacking another chain.
		handlerChatroomsUpdate.removeCallbacks(runnableChatroomsUpdate);
		handlerChatroomsUpdate.postDelayed(runnableChatroomsUpdate, 10000);
	}
	
	/**
	 * Picks the city in this order: the selected location, then the city of the stored fix, then a
	 * fixed default. The default is saved as the selected location and becomes the only JPush tag.
	 * Coordinates are sent with two decimals, so a latitude of 39.9042 becomes "39.90"; with no
	 * stored fix both stay empty strings.
	 */
	private void loadFirstScreen () {
		parent.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
		
		String lat = "";
		String lng = "";
		String location = SinhaApplication.sharedPrefManager.selectLocation;
		if (TextUtils.isEmpty(location)) {
			AMapLocation amapLocation = SinhaApplication.sharedPrefManager.amapLocation;
			if (amapLocation != null) {
				location = amapLocation.getCity();
			}
		}
		if (TextUtils.isEmpty(location)) {
			location = "北京";
			SinhaApplication.sharedPrefManager.setLocation(location);
			Set<String> tags = new HashSet<>();
			tags.add(location);
			JPushInterface.setTags(parent, tags, null);
		}
		
		AMapLocation amapLocation = SinhaApplication.sharedPrefManager.amapLocation;
		if (amapLocation != null) {
			lat = String.format("%.2f", amapLocation.getLatitude());
			lng = String.format("%.2f", amapLocation.getLongitude());
		}
		
		// On success the response replaces the cached first screen even when its list is empty. An
		// empty list swaps the list for the no-info text, and polling starts in both cases. A
		// failure shows a dialog with the server message.
		parent.apiManager.getFirstScreen(lat, lng, location, new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				
				FirstScreenField firstScreenField = (FirstScreenField) object;
				
				SinhaApplication.sharedPrefManager.firstScreenField = firstScreenField;
				
				if (firstScreenField.data.cinemachatlist.size() > 0) {
					viewNoInfo.setVisibility(View.GONE);
					layoutSwipe.setVisibility(View.VISIBLE);
					setFirstScreen(firstScreenField.data.cinemachatlist);
				} else {
					viewNoInfo.setVisibility(View.VISIBLE);
					layoutSwipe.setVisibility(View.GONE);
				}
				
				startChatroomsUpdate();
			}
			
			@Override
			public void onStart() {
				parent.showLoading(true);
			}
			
			@Override
			public void onFailure(String message) {
				parent.showLoading(false);
				new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
			}
			
			@Override
			public void goLogin() {
				parent.showLoading(false);
				parent.goLogin();
			}
		});
	}
	
	private void loadChatroomsUpdate () {
		// Polling ignores failures and login prompts; only successful results are merged in.
		parent.apiManager.getChatroomsUpdate("", new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				refreshChatrooms(((ChatroomsField) object).data.list);
			}

			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onFailure(String message) {
				
			}
			
			@Override
			public void goLogin() {
				
			}
		});
	}
	
	private void loadRetailers () {
		parent.apiManager.getRetailers(new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				
				RetailersField retailersField = (RetailersField) object;
				
				SinhaApplication.sharedPrefManager.retailersField = retailersField;
			}
			
			@Override
			public void onStart() {
				parent.showLoading(true);
			}
			
			@Override
			public void onFailure(String message) {
				parent.showLoading(false);
			}
			
			@Override
			public void goLogin() {
				parent.showLoading(false);
			}
		});
	}
	
	/**
	 * Replaces the adapter's list wholesale and opens the first group, which sign then holds.
	 */
	private void setFirstScreen (List<FirstScreenField.DataField.CinemaChatField> data) {
		adapterHome.data = data;
		adapterHome.notifyDataSetChanged();
		
		// The old group is collapsed before group 0 opens so that sign names the only open group.
		// Callers pass only non-empty lists, so group 0 exists.
		if (sign != -1) {
			viewFirstScreen.collapseGroup(sign);
		}
		viewFirstScreen.expandGroup(0);
		sign = 0;
	}
	
	/**
	 * Puts the polled copies of the chatrooms shown in place of the old ones, matched by id.
	 */
	private void refreshChatrooms (List<ChatroomField> chatrooms) {
		// Before the first screen loads there is nothing to merge into.
		if (adapterHome.data == null) {
			return;
		}
		for (FirstScreenField.DataField.CinemaChatField cinemaChat : adapterHome.data) {
			for (SchedulesField.MoiveChatField movieChat : cinemaChat.schedule.movies) {
				for (ChatroomField chatroom : chatrooms) {
					// Every chat of every movie of every cinema is compared by id with each polled
					// room, and a match is replaced in place. A room id that appears under two
					// cinemas is updated in both.
					for (int i = 0; i < movieChat.chats.size(); i++) {
						if (movieChat.chats.get(i).id == chatroom.id) {
							movieChat.chats.set(i, chatroom);
						}
					}
				}
			}
		}
		adapterHome.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View v) {
		if (SinhaApplication.slidingMenu != null && SinhaApplication.slidingMenu.hasClickLeft) {
			SinhaApplication.slidingMenu.showLeftView();
		} else {
			// The side menu opens from the menu button only when the parent is a NavigationPage;
			// the JPush indicator set visible by displayAt is hidden at the same time.
			if (v == buttonMenu && currParent != null) {
				buttonMenuJPush.setVisibility(View.INVISIBLE);
				SinhaApplication.slidingMenu.showLeftView();
			}
			
			if (v == buttonSearch) {
				goSearch();
			}
		}
	}

	@Override
	public void onAdapterCallback (View v) {
		if (SinhaApplication.slidingMenu != null && SinhaApplication.slidingMenu.hasClickLeft) {
			SinhaApplication.slidingMenu.showLeftView();
		} else {
			// The clicked view's tag carries the payload: a ChatroomField for a chatroom row and a
			// CinemaField for the more button. Both open CommonPage, with targets 8 and 2.
			if (R.id.listview_item_chatroom_content_layout == v.getId()) {
				ChatroomField chatroomField = (ChatroomField) v.getTag();
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("transaction_route", TransactionManager.ROUTES.main);
				bundle.putSerializable("transaction_target", 8);
				bundle.putSerializable("chatroomField", chatroomField);
				pageManager.goActivity(CommonPage.class, bundle);
			}
			
			if (R.id.listview_item_chatroom_more_button == v.getId()) {
				CinemaField cinemaField = (CinemaField) v.getTag();
				
				Bundle bundle = new Bundle();
				bundle.putSerializable("transaction_route", TransactionManager.ROUTES.main);
				bundle.putSerializable("transaction_target", 2);
				bundle.putSerializable("cinemaField", cinemaField);
				pageManager.goActivity(CommonPage.class, bundle);
			}
		}
	}

	@Override
	public void onRefresh() {
		loadLocation();
	}
}
