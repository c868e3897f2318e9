/*
 * Shows a swipeable pager over the image URLs passed in the intent. onCreate reads the extra and
 * leaves at once when it is missing or empty. Otherwise it wires the pager adapter and a page
 * listener that keeps the counter current. Each page loads its URL through the shared image
 * loader, with a spinner shown until the load ends in any way. The activity itself is the click
 * listener of every page.
 */
package com.almelin.android.imageviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.manager.APIManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Full-screen pages of the image URLs in the "thumbs" extra, with a "1/3" counter. A tap on an
 * image closes the viewer.
 */
public class ImagePageViewer extends Activity implements View.OnClickListener {
	private String[] thumbs;
	private TextView textCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		thumbs = bundle == null ? null : bundle.getStringArray("thumbs");
		// Checked before setContentView, so the adapter and the counter never see a null or empty
		// array.
		if (thumbs == null || thumbs.length == 0) {
			finish();
			return;
		}
		setContentView(R.layout.image_page_viewer);
		textCount = (TextView) findViewById(R.id.zoom_count);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showCount(position);
			}
		});
		showCount(0);
	}

	private void showCount(int position) {
		// position counts from 0; for example, the first of three pages reads 1/3.
		textCount.setText((position + 1) + "/" + thumbs.length);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return thumbs.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(ImagePageViewer.this).inflate(R.layout.image_viewer, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.zoom_image);
			final ProgressBar loading = (ProgressBar) page.findViewById(R.id.loading);
			// Both the page and the image get the listener, so a tap on the image or around it
			// closes the viewer.
			page.setOnClickListener(ImagePageViewer.this);
			image.setOnClickListener(ImagePageViewer.this);
			container.addView(page);
			loading.setVisibility(View.VISIBLE);
			APIManager.imageLoader.displayImage(thumbs[position], image, APIManager.imageLoaderOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							loading.setVisibility(View.GONE);
						}
					});
			// The page view itself is the key object, which isViewFromObject and destroyItem rely
			// on.
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
