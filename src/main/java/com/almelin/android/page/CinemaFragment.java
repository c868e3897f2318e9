/*
 * Shows one cinema's screening schedule under a calendar that can be swiped week by week. The
 * cinema comes from the host activity's intent extras, and the host's info button is borrowed when
 * the host is a CommonPage. initData wires the expandable movie list, builds three week pages
 * centred on today and requests today's schedules. A swipe on a week grid flips the ViewFlipper,
 * and when the incoming slide animation ends the page beyond the visible one is refilled, so the
 * next swipe in the same direction shows a prepared week. Tapping a day selects it and reloads
 * schedules, while the chatroom items and the info button open other fragments.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almelin.android.Consts;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.adapter.CalendarViewAdapter;
import com.almelin.android.adapter.ChatroomsAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.SchedulesField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.CalendarView;
import com.almelin.android.view.SinhaDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Cinemas
 * 
 */
public class CinemaFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, ChatroomsAdapter.AdapterCallback {

	/**
	 * Id given to the ViewFlipper so the one-pixel separator can be laid out BELOW it in the
	 * RelativeLayout.
	 */
	private static final int CAL_LAYOUT_ID = 557733;
	/**
	 * A fling changes week only when its horizontal travel in pixels exceeds this and its
	 * horizontal speed exceeds SWIPE_THRESHOLD_VELOCITY in pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private RelativeLayout viewCalendar;
	private TextView textNoSchedule;
	private ExpandableListView viewChatrooms;
	private ChatroomsAdapter adapterChatrooms;

	public CinemaField cinemaField = null;
	
	/**
	 * Group position opened by the last group click, or -1 when none is open; a second click on
	 * the same group uses it to collapse that group.
	 */
	private int sign = -1;

	/**
	 * Define the animation of child pages
	 */
	private Animation slideLeftIn;
	/**
	 * Previous week uses the right-slide pair and next week the left-slide pair; see
	 * doPrevViewItem and doNextViewItem.
	 */
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;
	/**
	 * Holds the three week pages and rotates through them, so child index 0, 1 or 2 says which
	 * page is on screen, not which week it holds.
	 */
	private ViewFlipper viewFlipper;
	private GestureDetector gesturer = null;

	/**
	 * Define the date of child pages
	 */
	private Calendar calMiddleDate = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	/**
	 * Each page keeps a reference date and the first day of that date's week; setAllDate keeps
	 * first seven days before middle and last seven days after it.
	 */
	private Calendar calMiddleStartDate = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	private Calendar calFirstDate = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	private Calendar calFirstStartDate = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	private Calendar calLastDate = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	private Calendar calLastStartDate = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	/**
	 * The highlighted day, handed to every page's adapter and reset to the middle date on every
	 * flip.
	 */
	private Calendar calSelected = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
	/**
	 * Date the calendar first centres on and the first schedules are requested for.
	 */
	private Calendar calToday = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);

	/**
	 * Direction of the last flip, -1 for previous and 1 for next; it stays 0 only until the first
	 * flip and is read when the animation ends.
	 */
	private int calendarAction = 0;
	private LinearLayout layoutFirst;
	private LinearLayout layoutMiddle;
	private LinearLayout layoutLast;
	private ImageButton buttonInfo;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		// When the extras carry no cinema, cinemaField stays null, the generic title stays, and
		// loadSchedules sends no request.
		Bundle bundle = this.parent.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.getSerializable("cinemaField") != null)
				cinemaField = (CinemaField) bundle.getSerializable("cinemaField");
		}

		setTitle(R.string.cinema_title_text);
		if (cinemaField != null) {
			setTitle(cinemaField.name);
		}

		// Receives every touch on the week grids through onTouch and turns them into fling and tap
		// callbacks.
		gesturer = new GestureDetector(parent, new CalendarGestureListener());

		/**
		 * Initialize the animation
		 */
		slideLeftIn = AnimationUtils.loadAnimation(parent, R.anim.slide_left_in);
		// Only the incoming animations carry the listener, so the calendar is rebuilt once per
		// flip rather than once for each animation.
		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut = AnimationUtils.loadAnimation(parent, R.anim.slide_left_out);
		slideRightIn = AnimationUtils.loadAnimation(parent, R.anim.slide_right_in);
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut = AnimationUtils.loadAnimation(parent, R.anim.slide_right_out);

		View view = inflater.inflate(R.layout.cinema, null);
		return view;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		// The info button lives in the host page and is shown only while this fragment is resumed,
		// then hidden again on pause.
		if (parent instanceof CommonPage) {
			CommonPage currParent = (CommonPage) parent;
			this.buttonInfo = currParent.buttonInfo;
		}

		viewCalendar = (RelativeLayout) view.findViewById(R.id.cinema_calendar_view);
		textNoSchedule = (TextView) view.findViewById(R.id.cinema_no_schedule_text);
		viewChatrooms = (ExpandableListView) view.findViewById(R.id.cinema_main_view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		this.buttonInfo.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		this.buttonInfo.setVisibility(View.GONE);
		
	}

	@Override
	protected void setListener() {
		// onClick tells this button apart by identity.
		buttonInfo.setOnClickListener(this);

	}

	@Override
	protected void initData(Bundle savedInstanceState) {		
		adapterChatrooms = new ChatroomsAdapter(parent, this);
		viewChatrooms.setAdapter(adapterChatrooms);

		// Expanding any group collapses every other one, so at most one movie is open, including
		// the group 0 expanded after schedules load.
		viewChatrooms.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			public void onGroupExpand(int groupPosition) {
				for (int i = 0; i < adapterChatrooms.getGroupCount(); i++) {
					if (groupPosition != i) {
						viewChatrooms.collapseGroup(i);
					}
				}
			}
		});

		viewChatrooms.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the click so the list does not also toggle the group
				// itself. Example: with none open, clicking 2 opens it and sets sign to 2;
				// clicking 2 again closes it and sets -1; clicking 4 while 2 is open closes 2 and
				// opens 4.
				if (sign == -1) {
					viewChatrooms.expandGroup(groupPosition);
					viewChatrooms.setSelectedGroup(groupPosition);
					sign = groupPosition;
				} else if (sign == groupPosition) {
					viewChatrooms.collapseGroup(sign);
					sign = -1;
				} else {
					viewChatrooms.collapseGroup(sign);
					viewChatrooms.expandGroup(groupPosition);
					viewChatrooms.setSelectedGroup(groupPosition);
					sign = groupPosition;
				}
				return true;
			}
		});

		// Builds the calendar
		setAllDate();
		// Dates must be set first because createCalendarView reads the date fields for each page.
		initCalendarView();
		// Loading schedules
		loadSchedules(calToday);
	}

	/**
	 * Set all dates
	 */
	private void setAllDate() {
		setAllDate(calToday);
	}

	/**
	 * Set all dates
	 */
	@SuppressLint("SimpleDateFormat")
	private void setAllDate(Calendar calendar) {
		// Works on a copy, so the passed calendar is left unchanged.
		Calendar calTemp = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		calTemp.setTime(calendar.getTime());
		calMiddleDate.setTime(calTemp.getTime());
		calMiddleStartDate.setTime(getTimeBegin(calTemp).getTime());

		// Minus seven gives the week before; adding fourteen to that gives the week after the
		// middle.
		calTemp.add(Calendar.DATE, -7);
		calFirstDate.setTime(calTemp.getTime());
		calFirstStartDate.setTime(getTimeBegin(calTemp).getTime());

		calTemp.add(Calendar.DATE, 14);
		calLastDate.setTime(calTemp.getTime());
		calLastStartDate.setTime(getTimeBegin(calTemp).getTime());

		// Every call moves the selection to the new middle date, so after a swipe the highlight
		// sits on the same weekday seven days away.
		calSelected.setTime(calMiddleDate.getTime());
	}

	/**
	 * Returns a copy moved back to the first day of its week, time of day unchanged. DAY_OF_WEEK
	 * runs from 1 for Sunday to 7 for Saturday. With a Monday start, Wednesday (4) gives 2 and
	 * steps back two days, while Sunday (1) gives -1, is mapped to 6, and steps back to the
	 * previous Monday. With a Sunday start the offset is never negative.
	 */
	private Calendar getTimeBegin(Calendar calendar) {
		Calendar calTemp = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		calTemp.setTime(calendar.getTime());
		int iDay = calTemp.get(Calendar.DAY_OF_WEEK) - (Consts.FIRST_DAY_OF_WEEK == Calendar.MONDAY ? 2 : 1);
		if (iDay < 0) {
			iDay = 6;
		}
		calTemp.add(Calendar.DAY_OF_WEEK, -iDay);
		return calTemp;
	}

	/**
	 * Sets the selected date
	 * 
	 */
	private void setChangedDate() {
		// Each page is a LinearLayout whose only child is the grid from createCalendarView; the
		// current page's adapter gets calSelected and is redrawn.
		GridView gridCurrent = (GridView) ((LinearLayout) viewFlipper.getCurrentView()).getChildAt(0);
		CalendarViewAdapter adapterCurrent = (CalendarViewAdapter) gridCurrent.getAdapter();
		adapterCurrent.setSelectedDate(calSelected);
		adapterCurrent.notifyDataSetChanged();
	}

	/**
	 * Initialize the calendar view
	 */
	private void initCalendarView() {
		// Drops an existing flipper so a repeated call does not stack a second calendar into the
		// layout.
		if (viewFlipper != null) {
			viewCalendar.removeView(viewFlipper);
		}
		try {
			viewFlipper = new ViewFlipper(parent);
			// The flipper is sized by the page on screen only.
			viewFlipper.setMeasureAllChildren(false);
			viewFlipper.setId(CAL_LAYOUT_ID);

			layoutFirst = new LinearLayout(parent);
			layoutFirst.addView(createCalendarView(calFirstDate, calFirstStartDate));
			viewFlipper.addView(layoutFirst);

			layoutMiddle = new LinearLayout(parent);
			layoutMiddle.addView(createCalendarView(calMiddleDate, calMiddleStartDate));
			viewFlipper.addView(layoutMiddle);

			layoutLast = new LinearLayout(parent);
			layoutLast.addView(createCalendarView(calLastDate, calLastStartDate));
			viewFlipper.addView(layoutLast);

			// Starts on the middle page so there is one prepared week on each side.
			viewFlipper.setDisplayedChild(1);

			RelativeLayout.LayoutParams paramsCal = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			viewCalendar.addView(viewFlipper, paramsCal);

			// One-pixel-high separator line placed below the flipper through CAL_LAYOUT_ID.
			LinearLayout br = new LinearLayout(parent);
			RelativeLayout.LayoutParams paramsBr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1);
			paramsBr.addRule(RelativeLayout.BELOW, CAL_LAYOUT_ID);
			br.setBackgroundColor(getResources().getColor(R.color.background_normal));
			viewCalendar.addView(br, paramsBr);
		} catch (Exception e) {

		}
	}

	/**
	 * Builds the calendar view
	 */
	private void buildCalendarView() {
		// Shifts the three-week window seven days in the direction of calendarAction, then refills
		// the page that comes next in that direction. The flipper wraps around, so the pages in
		// cyclic order around the shown one always hold first, middle and last. The page on the
		// other side already holds the old middle week, which is the right week after the shift.
		Calendar calendar = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		calendar.setTime(calMiddleDate.getTime());
		switch (calendarAction) {
		// Going back, the page before the shown one is displayed index minus one, wrapping.
		// Example: from child 1, showPrevious shows child 0, so child 2 (layoutLast) gets the new
		// first week.
		case -1:
			calendar.add(Calendar.DATE, -7);
			setAllDate(calendar);
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				layoutLast.removeAllViews();
				layoutLast.addView(createCalendarView(calFirstDate, calFirstStartDate));
				break;
			case 1:
				layoutFirst.removeAllViews();
				layoutFirst.addView(createCalendarView(calFirstDate, calFirstStartDate));
				break;
			case 2:
				layoutMiddle.removeAllViews();
				layoutMiddle.addView(createCalendarView(calFirstDate, calFirstStartDate));
				break;
			}
			break;
		// Going forward, the page after the shown one is displayed index plus one, wrapping.
		// Example: showing child 2 means child 0 (layoutFirst) gets the new last week.
		case 1:
			calendar.add(Calendar.DATE, 7);
			setAllDate(calendar);
			switch (viewFlipper.getDisplayedChild()) {
			case 0:
				layoutMiddle.removeAllViews();
				layoutMiddle.addView(createCalendarView(calLastDate, calLastStartDate));
				break;
			case 1:
				layoutLast.removeAllViews();
				layoutLast.addView(createCalendarView(calLastDate, calLastStartDate));
				break;
			case 2:
				layoutFirst.removeAllViews();
				layoutFirst.addView(createCalendarView(calLastDate, calLastStartDate));
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the view
	 * 
	 * @param cal
	 *            The current date
	 * @param calStart
	 *            The first day shown in the view
	 * @return The calendar grid
	 */
	private GridView createCalendarView(Calendar cal, Calendar calStart) {
		// The adapter gets copies because setAllDate rewrites the field calendars in place on
		// every flip.
		Calendar calTemp = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		calTemp.setTime(cal.getTime());

		Calendar calStartTemp = Calendar.getInstance(Locale.SIMPLIFIED_CHINESE);
		calStartTemp.setTime(calStart.getTime());

		// Initialize the calendar view
		GridView viewCalendar = new CalendarView(parent);

		// Removes the default color
		viewCalendar.setCacheColorHint(Color.TRANSPARENT);
		viewCalendar.setSelector(new ColorDrawable(Color.TRANSPARENT));

		// Binds the data adapter
		CalendarViewAdapter adapterCalendar = new CalendarViewAdapter(parent, calTemp, calStartTemp);
		adapterCalendar.setSelectedDate(calSelected);
		viewCalendar.setAdapter(adapterCalendar);
		// Routes the grid's touches into the gesture detector, which is where swipes and day taps
		// are recognised.
		viewCalendar.setOnTouchListener(this);

		return viewCalendar;
	}

	/**
	 * Switch the previous week
	 */
	private void doPrevViewItem() {
		// Set before the flip because the animation-end listener reads it to decide which page to
		// rebuild.
		calendarAction = -1;
		viewFlipper.setInAnimation(slideRightIn);
		viewFlipper.setOutAnimation(slideRightOut);
		viewFlipper.showPrevious();
	}

	/**
	 * Switch the next week
	 */
	private void doNextViewItem() {
		calendarAction = 1;
		viewFlipper.setInAnimation(slideLeftIn);
		viewFlipper.setOutAnimation(slideLeftOut);
		viewFlipper.showNext();
	}

	/**
	 * Loads schedules
	 */
	private void loadSchedules(Calendar calendar) {
		if (this.cinemaField != null) {
			// Schedules are requested per cinema and per day, with the date formatted as
			// yyyy-MM-dd. Each callback switches the host's loading indicator off again after
			// onStart switched it on.
			this.parent.apiManager.getSchedules(this.cinemaField.id, Utils.formatDate("yyyy-MM-dd", calendar), new ProtocolManager.ProtocolCallback() {
				@Override
				public void onSuccess(Object object) {
					parent.showLoading(false);

					SchedulesField scheduleField = (SchedulesField) object;
					// An empty movie list shows the no-schedule text in place of the list.
					if (scheduleField.data.movies.size() == 0) {
						textNoSchedule.setVisibility(View.VISIBLE);
						viewChatrooms.setVisibility(View.GONE);
					} else {
						textNoSchedule.setVisibility(View.GONE);
						viewChatrooms.setVisibility(View.VISIBLE);
					}

					adapterChatrooms.data = scheduleField.data.movies;
					adapterChatrooms.notifyDataSetChanged();

					// Opens the first movie; the expand listener collapses any group left open
					// from the previous day.
					viewChatrooms.expandGroup(0);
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
					// Hides the loading indicator, then hands over to the host's login flow.
					parent.showLoading(false);
					parent.goLogin();
				}

			});
		}
	}

	@Override
	public void onAdapterCallback(View v) {
		// Only taps on a chatroom's content layout navigate, and that view's tag carries the
		// ChatroomField.
		if (R.id.listview_item_chatroom_content_layout == v.getId()) {
			ChatroomField chatroomField = (ChatroomField) v.getTag();
			ChatroomFragment chatsFragment = new ChatroomFragment();
			chatsFragment.chatroomField = chatroomField;
			parent.goTarget(chatsFragment);
		}
	}

	/**
	 * Rebuilds the calendar once a slide animation ends
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			buildCalendarView();
			setChangedDate();
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Gestures
	 */
	class CalendarGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (SinhaApplication.slidingMenu != null) {
				SinhaApplication.slidingMenu.setCanSliding(true, false);
			}
			try {
				// A leftward move opens the next week and a rightward move the previous one.
				// Example: down at x 400, up at x 250, speed 900 gives travel 150 > 120 and speed
				// > 200, so the next week shows.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					doNextViewItem();
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					doPrevViewItem();
				}
			} catch (Exception e) {
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			if (SinhaApplication.slidingMenu != null) {
				SinhaApplication.slidingMenu.setCanSliding(true, false);
			}
			// Returning true makes onTouch report the down event as handled, so the grid keeps
			// receiving the rest of the gesture and flings and taps can be detected.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {

			// Maps the tap to a grid position and looks the day cell up by id pos + 5000. A tap
			// outside any cell gives -1 and so id 4999. Only a cell that is found and has a Date
			// tag changes the selection.
			GridView gridCurrent = (GridView) ((LinearLayout) viewFlipper.getCurrentView()).getChildAt(0);
			CalendarViewAdapter adapterCurrent = (CalendarViewAdapter) gridCurrent.getAdapter();

			int pos = gridCurrent.pointToPosition((int) e.getX(), (int) e.getY());
			LinearLayout viewDay = (LinearLayout) gridCurrent.findViewById(pos + 5000);
			if (null != viewDay && null != viewDay.getTag()) {
				Date date = (Date) viewDay.getTag();

				calSelected.setTime(date);

				adapterCurrent.setSelectedDate(calSelected);
				adapterCurrent.notifyDataSetChanged();

				// A tapped day reloads schedules for that day, unlike a swipe, which only moves
				// the highlight.
				loadSchedules(calSelected);
			}

			return true;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gesturer.onTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
		if (v == this.buttonInfo) {
			CinemaInfoFragment cinemaInfoFragment = new CinemaInfoFragment();
			cinemaInfoFragment.cinemaField = this.cinemaField;
			this.parent.goTarget(cinemaInfoFragment);
		}
	}

}
