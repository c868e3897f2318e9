/*
 * Shows the user's favourite cinemas from the server and lets the user delete them, using the host
 * CommonPage's Edit and Delete bar buttons. initData creates the adapter, and every onResume
 * leaves edit mode and calls loadCinemas. In edit mode, tapping a row toggles it in
 * adapterCinemas.dataSelected; outside edit mode, tapping opens a CinemaFragment. Delete asks for
 * confirmation, then deleteFavouriteCinemas removes the selected cinemas one request at a time.
 * isSubmiting, shared by those callbacks and onClick, blocks a second delete while a request is
 * running.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.adapter.CinemasAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.CinemaField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.view.SinhaDialog;

public class FavouriteCinemasFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

	private ListView viewCinemas;
	private TextView viewNoCinemas;
	private CinemasAdapter adapterCinemas;
	
	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.favourite_cinemas_title_text);
		View view = inflater.inflate(R.layout.favourite_cinemas, null);
		return view;
	}
	

	/**
	 * These belong to the host's navigation bar, so other fragments share them; onResume and
	 * onPause switch their visibility for this fragment.
	 */
	private ImageButton buttonEdit;
	private ImageButton buttonDelete;
	
	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		// The bar buttons are only picked up when the host is a CommonPage.
		if (parent instanceof CommonPage){
			CommonPage currParent = (CommonPage)parent;
			buttonEdit = currParent.buttonEdit;
			buttonDelete = currParent.buttonDelete;
		}

		viewNoCinemas = (TextView)view.findViewById(R.id.favourite_cinames_no_ciname_text);
		viewCinemas = (ListView)view.findViewById(R.id.favourite_cinames_view);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume shows Edit and hides Delete, leaving edit mode, and reloads the list from
		// the server.
		buttonEdit.setVisibility(View.VISIBLE);
		buttonDelete.setVisibility(View.GONE);
		adapterCinemas.setEditMode(false);
		loadCinemas();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Hides both shared buttons so they do not stay visible under the next fragment shown in
		// the same host.
		buttonEdit.setVisibility(View.GONE);
		buttonDelete.setVisibility(View.GONE);
	}

	@Override
	protected void setListener() {
		buttonEdit.setOnClickListener(this);
		buttonDelete.setOnClickListener(this);
		viewCinemas.setOnItemClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		adapterCinemas = new CinemasAdapter(parent);
		adapterCinemas.setHideDistance(true);
		viewCinemas.setAdapter(adapterCinemas);
	}

	private void loadCinemas(){
		// onStart turns the loading indicator on, and each of the other three callbacks turns it
		// off again.
		parent.apiManager.getFavouriteCinemas(new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);
				CinemaField cinemasField = (CinemaField)object;
				if (cinemasField.data.list.size() > 0){
					viewNoCinemas.setVisibility(View.GONE);
					viewCinemas.setVisibility(View.VISIBLE);
					// The adapter's list is replaced by the response list itself, which deletions
					// later edit in place.
					adapterCinemas.data = cinemasField.data.list;
					adapterCinemas.notifyDataSetChanged();
				}else{
					// For an empty result, only the visibility changes, and the adapter keeps
					// whatever data it held before.
					viewNoCinemas.setVisibility(View.VISIBLE);
					viewCinemas.setVisibility(View.GONE);	
				}
			}
			
			@Override
			public void onStart() {
				parent.showLoading(true);
			}
			
			@Override
			public void onFailure(String message) {
				parent.showLoading(false);
				new SinhaDialog(parent,parent.getString(R.string.dialog_request_result_err),message).show();
			}

			@Override
			public void goLogin() {
				parent.showLoading(false);
				parent.goLogin();
			}
		});
	}
	

	private boolean isSubmiting = false;
	/**
	 * Each call removes only the first selected cinema. On success it calls itself again, so the
	 * requests run one after another. For example, with 3 selected it sends 3 requests, each after
	 * the previous one succeeds. Failure or a login redirect stops the chain and leaves the rest
	 * selected. An empty selection does nothing.
	 */
	private void deleteFavouriteCinemas(){
		if (adapterCinemas.dataSelected.size() > 0){
			final CinemaField cinemaField = adapterCinemas.dataSelected.get(0);
			parent.apiManager.removeFavouriteCinemas(cinemaField.id, new ProtocolManager.ProtocolCallback() {
				@Override
				public void onSuccess(Object object) {
					isSubmiting = false;
					parent.showLoading(false);
					adapterCinemas.data.remove(cinemaField);
					// Removing from dataSelected shrinks the selection, which lets the recursive
					// call below move to the next cinema and end once none are left.
					adapterCinemas.dataSelected.remove(cinemaField);
					adapterCinemas.notifyDataSetChanged();
					if (adapterCinemas.data.size() == 0){
						viewNoCinemas.setVisibility(View.VISIBLE);
						viewCinemas.setVisibility(View.GONE);
					}
					deleteFavouriteCinemas();
				}
				@Override
				public void onStart() {
					isSubmiting = true;
					parent.showLoading(true);
				}
				@Override
				public void onFailure(String message) {
					isSubmiting = false;
					parent.showLoading(false);
					new SinhaDialog(parent,parent.getString(R.string.dialog_request_result_err),message).show();
				}
				@Override
				public void goLogin() {
					isSubmiting = false;
					parent.showLoading(false);
					parent.goLogin();
					// After starting login, this also leaves the favourites page.
					parent.goBack();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == buttonEdit){
			buttonEdit.setVisibility(View.GONE);
			buttonDelete.setVisibility(View.VISIBLE);
			adapterCinemas.setEditMode(true);
			// Entering edit mode always starts with no cinemas selected.
			adapterCinemas.dataSelected.clear();
			adapterCinemas.notifyDataSetChanged();
		}
		if (v == buttonDelete){
			if (!isSubmiting){
				new SinhaDialog(parent, parent.getString(R.string.dialog_tip), parent.getString(R.string.dialog_delete_cinema), new SinhaDialog.SinhaDialogCallback() {
					
					@Override
					public void Callback() {
						// Edit mode ends at once while the deletions carry on in the background;
						// dataSelected is not cleared, so the chain still has its targets.
						deleteFavouriteCinemas();
						buttonEdit.setVisibility(View.VISIBLE);
						buttonDelete.setVisibility(View.GONE);
						adapterCinemas.setEditMode(false);
					}
				}, new SinhaDialog.SinhaDialogCallback() {
					
					// The second and third callbacks do nothing, so closing the dialog any other
					// way deletes nothing.
					@Override
					public void Callback() {
					}
				}, new SinhaDialog.SinhaDialogCallback() {
					
					@Override
					public void Callback() {
					}
				}).show();
			}else{
				// While a delete request is running, a notice is shown in place of the
				// confirmation.
				new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// position is used as an index into adapterCinemas.data, so each row maps to the entry at
		// the same index.
		CinemaField cinemaField = adapterCinemas.data.get(position);
		if (adapterCinemas.editMode){
			if (adapterCinemas.dataSelected.contains(cinemaField)){
				adapterCinemas.dataSelected.remove(cinemaField);
			}else{
				adapterCinemas.dataSelected.add(cinemaField);
			}
			adapterCinemas.notifyDataSetChanged();
		}else{
			CinemaFragment cinemaFragment = new CinemaFragment();
			cinemaFragment.cinemaField = cinemaField;
			parent.goTarget(cinemaFragment);
		}
	}

}
