/*
 * Shows a cinema's name, address and phone number and lets the user add it to or remove it from
 * favourites with two buttons owned by the host CommonPage. The caller sets the public cinemaField
 * before navigating here. Which button shows is decided on resume from the cinema's fav flag and
 * the app-wide favourite id set, then swapped after each successful request. isSubmiting blocks a
 * second request while one is pending.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.CinemaField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.view.SinhaDialog;

/**
 * Cinema information
 * 
 */
public class CinemaInfoFragment extends BaseFragment {

	private TextView textCinemaName;
	private TextView textAddress;
	private TextView textTel;

	/**
	 * Taken from the host page only when the parent is a CommonPage.
	 */
	private Button buttonFavourite;
	private Button buttonRemoveFavourite;

	public CinemaField cinemaField = null;
	
	/**
	 * Set true in each request's onStart and back to false in every other callback.
	 */
	private boolean isSubmiting = false;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {

		setTitle(R.string.cinema_info_title_text);

		View view = inflater.inflate(R.layout.cinema_info, null);
		return view;
	}

	@Override
	protected void findViewById(View view) {
		if (parent instanceof CommonPage) {
			CommonPage currParent = (CommonPage) parent;
			this.buttonFavourite = currParent.buttonFavourite;
			this.buttonRemoveFavourite = currParent.buttonRemoveFavourite;
		}

		textCinemaName = (TextView) view.findViewById(R.id.cinema_info_cinema_name_text);
		textAddress = (TextView) view.findViewById(R.id.cinema_info_address_text);
		textTel = (TextView) view.findViewById(R.id.cinema_info_tel_text);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		buttonFavourite.setVisibility(View.VISIBLE);
        buttonRemoveFavourite.setVisibility(View.GONE);
        // The cinema counts as a favourite when fav is "1" or its id is in
        // SinhaApplication.favourCinemas, so one favourited during this session shows the remove
        // button while its fav flag is unchanged.
        if (this.cinemaField != null && (cinemaField.fav.equals("1") || SinhaApplication.favourCinemas.contains(cinemaField.id))) {
            buttonFavourite.setVisibility(View.GONE);
            buttonRemoveFavourite.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hidden on pause so other fragments sharing the host page do not show them.
		buttonFavourite.setVisibility(View.GONE);
		buttonRemoveFavourite.setVisibility(View.GONE);
		
	}

	@Override
	protected void setListener() {
		// Both buttons go to onClick, which tells them apart by identity.
		buttonFavourite.setOnClickListener(this);
		buttonRemoveFavourite.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// The text fields stay as the layout left them when no cinema was passed.
		if (cinemaField != null) {
			textCinemaName.setText(cinemaField.name);
			textAddress.setText(cinemaField.addr);
			textTel.setText(cinemaField.tel);
		}
	}

	private void favourCinema() {
		if (this.cinemaField != null) {
			this.parent.apiManager.favourCinema(this.cinemaField.id, new ProtocolManager.ProtocolCallback() {
				@Override
				public void onSuccess(Object object) {
					CinemaInfoFragment.this.isSubmiting = false;
					parent.showLoading(false);

					// Only the shared id set is updated here; onResume reads it to keep showing
					// the remove button.
					SinhaApplication.favourCinemas.add(cinemaField.id);

					buttonFavourite.setVisibility(View.GONE);
					buttonRemoveFavourite.setVisibility(View.VISIBLE);
					
					Toast.makeText(parent, R.string.toast_favourite_success, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onStart() {
					CinemaInfoFragment.this.isSubmiting = true;
					parent.showLoading(true);
				}

				@Override
				public void onFailure(String message) {
					CinemaInfoFragment.this.isSubmiting = false;
					parent.showLoading(false);
					new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
				}

				@Override
				public void goLogin() {
					CinemaInfoFragment.this.isSubmiting = false;
					parent.showLoading(false);
					parent.goLogin();
				}
			});
		}
	}

	private void removeFavourCinema() {
		if (this.cinemaField != null) {
			this.parent.apiManager.removeFavouriteCinemas(this.cinemaField.id, new ProtocolManager.ProtocolCallback() {
				@Override
				public void onSuccess(Object object) {
					CinemaInfoFragment.this.isSubmiting = false;
					parent.showLoading(false);

					SinhaApplication.favourCinemas.remove(cinemaField.id);
					// Clearing fav is needed as well, because onResume treats fav "1" as a
					// favourite whatever the shared set holds.
					cinemaField.fav = "0";

					buttonFavourite.setVisibility(View.VISIBLE);
					buttonRemoveFavourite.setVisibility(View.GONE);
					
					Toast.makeText(parent, R.string.toast_remove_favourite_success, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onStart() {
					CinemaInfoFragment.this.isSubmiting = true;
					parent.showLoading(true);
				}

				@Override
				public void onFailure(String message) {
					CinemaInfoFragment.this.isSubmiting = false;
					parent.showLoading(false);
					new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
				}

				@Override
				public void goLogin() {
					CinemaInfoFragment.this.isSubmiting = false;
					parent.showLoading(false);
					parent.goLogin();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == this.buttonFavourite) {
			// While a request is pending, a tip dialog is shown and no second request is sent.
			if (!this.isSubmiting) {
				favourCinema();
			} else {
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();	
			}
		}
		if (v == this.buttonRemoveFavourite) {
			if (!this.isSubmiting) {
				removeFavourCinema();
			} else {
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();	
			}
		}

	}

}
