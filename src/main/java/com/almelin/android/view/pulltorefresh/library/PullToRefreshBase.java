package com.almelin.android.view.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.utils.Utils;

/**
 * A vertical LinearLayout with a header above a refreshable view. A top padding of minus the
 * header's height keeps the header above the visible area. A downward pull while the view is at
 * its top scrolls this layout (getScrollY() goes negative) to uncover the header; releasing past
 * the header's height starts refreshing: the header stays shown (getScrollY() == -header height),
 * the progress bar appears and onRefresh is called once. onRefreshComplete() scrolls back to 0.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public static interface OnRefreshListener<V extends View> {

		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Only the header's last-updated label is exposed.
	 */
	public class LoadingLayoutProxy {

		public void setLastUpdatedLabel(CharSequence label) {
			headerSubText.setText(label);
			headerSubText.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
		}
	}

	private static final float FRICTION = 2.0f;
	private static final int STATE_RESET = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	private T refreshableView;
	private View header;
	private ImageView headerImage;
	private ProgressBar headerProgress;
	private TextView headerText;
	private TextView headerSubText;
	private int headerHeight = 0;
	private int state = STATE_RESET;
	private OnRefreshListener<T> onRefreshListener;
	private LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();

	private int touchSlop;
	private float initialX;
	private float initialY;
	private boolean pulling = false;
	private boolean ignoring = false;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerSubText = (TextView) header.findViewById(R.id.pull_to_refresh_sub_text);
		if (TextUtils.isEmpty(headerSubText.getText())) {
			headerSubText.setVisibility(View.GONE);
		}
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		setState(STATE_RESET);
	}

	/**
	 * Creates the view placed under the header.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the refreshable view shows its top, so a downward drag pulls the header.
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public LoadingLayoutProxy getLoadingLayoutProxy() {
		return loadingLayoutProxy;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Hides the header again after a refresh.
	 */
	public void onRefreshComplete() {
		if (state == STATE_REFRESHING) {
			scrollTo(0, 0);
			setState(STATE_RESET);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The header is measured first, so the top padding hides exactly its height.
		measureChild(header, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = header.getMeasuredHeight();
		if (height != headerHeight || getPaddingTop() != -height) {
			headerHeight = height;
			setPadding(getPaddingLeft(), -height, getPaddingRight(), getPaddingBottom());
			if (state == STATE_REFRESHING) {
				scrollTo(0, -headerHeight);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int getThreshold() {
		return headerHeight > 0 ? headerHeight : Utils.dip2px(60);
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
		case STATE_RELEASE:
			headerText.setText(R.string.pull_to_refresh_release_label);
			headerImage.setVisibility(View.VISIBLE);
			headerImage.setRotation(180);
			headerProgress.setVisibility(View.GONE);
			break;
		case STATE_REFRESHING:
			headerText.setText(R.string.pull_to_refresh_refreshing_label);
			headerImage.setVisibility(View.INVISIBLE);
			headerProgress.setVisibility(View.VISIBLE);
			scrollTo(0, -headerHeight);
			break;
		default:
			headerText.setText(R.string.pull_to_refresh_pull_label);
			headerImage.setVisibility(View.VISIBLE);
			headerImage.setRotation(0);
			headerProgress.setVisibility(View.GONE);
			break;
		}
	}

	private void startGesture(MotionEvent ev) {
		initialX = ev.getX();
		initialY = ev.getY();
		pulling = false;
		ignoring = state == STATE_REFRESHING;
	}

	/**
	 * A pull starts with a mainly downward move beyond the touch slop while the view is at its
	 * top; any other first move leaves the whole gesture to the view.
	 */
	private boolean checkPull(MotionEvent ev) {
		if (pulling || ignoring) {
			return pulling;
		}
		float dx = ev.getX() - initialX;
		float dy = ev.getY() - initialY;
		if (dy > touchSlop && dy > Math.abs(dx)) {
			if (isReadyForPull()) {
				pulling = true;
				initialY += touchSlop;
				setState(STATE_PULL);
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			} else {
				ignoring = true;
			}
		} else if (-dy > touchSlop || Math.abs(dx) > touchSlop) {
			ignoring = true;
		}
		return pulling;
	}

	private void updatePull(MotionEvent ev) {
		int distance = (int) (Math.max(0, ev.getY() - initialY) / FRICTION);
		scrollTo(0, -distance);
		setState(distance >= getThreshold() ? STATE_RELEASE : STATE_PULL);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startGesture(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			return checkPull(ev);
		default:
			return pulling;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when the view did not take the touch.
			startGesture(ev);
			return !ignoring;
		case MotionEvent.ACTION_MOVE:
			if (checkPull(ev)) {
				updatePull(ev);
			}
			return pulling;
		case MotionEvent.ACTION_UP:
			if (pulling) {
				updatePull(ev);
				pulling = false;
				if (state == STATE_RELEASE && onRefreshListener != null) {
					setState(STATE_REFRESHING);
					onRefreshListener.onRefresh(this);
				} else {
					scrollTo(0, 0);
					setState(STATE_RESET);
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			if (pulling) {
				pulling = false;
				scrollTo(0, 0);
				setState(STATE_RESET);
				return true;
			}
			return false;
		default:
			return pulling;
		}
	}
}
