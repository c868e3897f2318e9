/*
 * Pages a grid of emoticons and keeps a row of indicator dots in step with the pager. The
 * constructor loads the emoticon map, adds one dot per page to the given layout, attaches a
 * page-change listener that enables the selected page's dot, and only then makes itself the
 * pager's adapter. Each page inflates a grid and gives its own EmotAdapter the page index, the
 * shared map and this adapter, so that adapter can reach the EditText stored through
 * setCurrentFocus.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almelin.android.R;
import com.almelin.android.utils.EmotUtils;
import com.almelin.android.view.SinhaViewPaper;

import java.util.HashMap;

public class EmotPaperAdapter extends PagerAdapter{
	
	private HashMap<String, Object> emotsResource;
	private Context context;
	private EditText currentFocus;
	
	/**
	 * The margin of 15 is in pixels, as LayoutParams margins are, so the gap between dots varies
	 * with screen density.
	 */
	private void initPointView(LinearLayout viewParent){
		// One dot per page. Only the first starts enabled.
		for(int i=0;i<getCount();i++){
			ImageView point=new ImageView(context);
			point.setBackgroundResource(R.drawable.selector_point_bg);
			LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin=15;
			viewParent.addView(point,params);
			if(i==0)
				point.setEnabled(true);
			else 
				point.setEnabled(false);
		}
	}
	
	public EmotPaperAdapter(Context context,SinhaViewPaper viewPaper,final LinearLayout viewParent){
		this.context=context;
		// This must be assigned before initPointView runs, because getCount reads the map's size
		// to decide how many dots to add.
		emotsResource=EmotUtils.getEmotsResource();
		initPointView(viewParent);
		viewPaper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// If the pager is not a child of viewParent, indexOfChild returns -1 and page p
				// enables child p. If the pager sits at index 0 with the dots after it, page 2
				// enables child 3.
				int childCount=viewParent.getChildCount();
				for(int i=0;i<childCount;i++){
					// Only the page's dot is enabled; the dots follow the pager when it shares
					// their parent.
					if(i==position+viewParent.indexOfChild(viewPaper)+1)
						viewParent.getChildAt(i).setEnabled(true);
					else 
						viewParent.getChildAt(i).setEnabled(false);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// The adapter is set last, so the dots already exist when the pager first shows a page.
		viewPaper.setAdapter(this);
	}
	@Override
	public int getCount() {
		// Rounded up: 40 entries give 2 pages, and 35 give 1.
		return (emotsResource.size()+perPage-1)/perPage;
	}
	public void setCurrentFocus(EditText currenteditText){
		currentFocus=currenteditText;
	}
	public EditText getCurrentFocus(){
		return currentFocus;
	}
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated page itself as its key, so the key and the view are
		// compared by identity.
		return view==object;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated without a parent and is then added to the container by hand.
		View view=View.inflate(context, R.layout.gridview_emot, null);
		GridView emotGridView=(GridView)view.findViewById(R.id.grid_emot);
		emotGridView.setAdapter(new EmotAdapter(context,this,position,emotsResource));
		container.addView(view);
		return view;
	}
	@Override
	public void destroyItem(ViewGroup container, int position,
			Object object) {
		container.removeView((View) object);
	}
	
	/**
	 * Field initializers run before the constructor body, so getCount already sees 35 when the
	 * constructor calls initPointView.
	 */
	private int perPage=35;
}
