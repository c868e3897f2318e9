/*
 * Shows one movie's details. initData asks the API manager for the movie named by movieId and
 * shows the host's loading indicator while waiting. On success it stores the result and fills the
 * poster, names, star rating, tags and intro. A failure opens an error dialog, and the goLogin
 * callback sends the user to sign in.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.MovieField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.view.SinhaDialog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 电影信息
 */
public class MovieInfoFragment extends BaseFragment implements View.OnClickListener {
	// 数据
	public String movieId = "";// 传入电影id
	/**
	 * Holds the last loaded result. It is null until onSuccess sets it, and displayMovieInfo does
	 * nothing while it is null.
	 */
	private MovieField movieField;

	// 视图
	private ImageView imagePoster;
	private ProgressBar imagePosterLoading;
	private TextView textName;
	private TextView textEnname;
	private RatingBar viewRating;
	private TextView textRatingNumber;
	private TextView textTags;
	private TextView textIntro;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.movie_info_title_text);

		View view = inflater.inflate(R.layout.movie_info, null);
		return view;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		imagePoster = (ImageView) view.findViewById(R.id.movie_info_poster_image);
		imagePosterLoading = (ProgressBar) view.findViewById(R.id.movie_info_poster_loading);
		textName = (TextView) view.findViewById(R.id.movie_info_name_text);
		textEnname = (TextView) view.findViewById(R.id.movie_info_enname_text);
		viewRating = (RatingBar) view.findViewById(R.id.movie_info_rating_view);
		textRatingNumber = (TextView) view.findViewById(R.id.movie_info_rating_number_text);
		textTags = (TextView) view.findViewById(R.id.movie_info_tags_text);
		textIntro = (TextView) view.findViewById(R.id.movie_info_intro_text);
	}

	@Override
	protected void setListener() {

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		loadMovieInfo();
	}

	/**
	 * 加载电影信息
	 */
	private void loadMovieInfo() {
		// The caller must set movieId before initData runs; while it is empty no request is made
		// and the views keep their layout defaults.
		if (!TextUtils.isEmpty(movieId)) {
			parent.apiManager.getMovieInfo(movieId, new ProtocolManager.ProtocolCallback() {
				@Override
				public void onSuccess(Object object) {
					// Each callback that ends the request hides the loading indicator that onStart
					// turned on.
					parent.showLoading(false);

					movieField = (MovieField) object;
					displayMovieInfo();
				}

				@Override
				public void onStart() {
					parent.showLoading(true);
				}

				@Override
				public void onFailure(String error) {
					parent.showLoading(false);

					new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), error).show();
				}

				@Override
				public void goLogin() {
					parent.showLoading(false);
					parent.goLogin();
				}
			});
		}
	}

	/**
	 * 显示电影信息
	 */
	private void displayMovieInfo() {
		if (movieField != null) {
			// 海报
			imagePosterLoading.setVisibility(TextUtils.isEmpty(movieField.data.poster) ? View.GONE : View.VISIBLE);
			// The spinner shows while a poster loads and goes when the load ends.
			if (!TextUtils.isEmpty(movieField.data.poster)) {
				// The loader callbacks hide the spinner on failure, completion or cancel. With no
				// poster URL the spinner is never shown and no load starts.
				APIManager.imageLoader.displayImage(movieField.data.poster, imagePoster, APIManager.imageLoaderOptions, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						imagePosterLoading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						imagePosterLoading.setVisibility(View.GONE);
						((ImageView) view).setImageBitmap(loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						imagePosterLoading.setVisibility(View.GONE);
					}
				});
			}
			// 名称
			textName.setText(movieField.data.name);
			// 英文名
			textEnname.setText(movieField.data.en_name);
			// 评级
			float score = 0f;
			// The rating string is parsed as a number and halved into stars, so "8.6" becomes 4.3
			// stars. An empty rating gives 0 stars and an empty number text.
			if (!TextUtils.isEmpty(movieField.data.rating)) {
				score = Float.parseFloat(movieField.data.rating);
			}
			viewRating.setRating(score / 2);// 总评分除以2换算为星级
			textRatingNumber.setText(movieField.data.rating);
			// 标签
			textTags.setText(movieField.data.tags);
			// 简介
			textIntro.setText(movieField.data.intro);
		}
	}

	@Override
	public void onClick(View v) {

	}
}
