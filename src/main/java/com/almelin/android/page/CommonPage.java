/*
 * Hosts fragments under a shared navigation bar. loadLayout installs the common layout, records
 * the content container id and opens beginFragment if one was set. The bar's buttons are public
 * fields so that fragments can show, hide and listen to them; only the back button gets a listener
 * here. goTargetCallback copies a BaseFragment's title into the bar.
 */
package com.almelin.android.page;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.base.BasePage;
import com.almelin.android.utils.Utils;

public class CommonPage extends BasePage{

	public TextView viewTitle;
	public ImageButton buttonBack;
	public ImageButton buttonSubmit;
	public ImageButton buttonSave;
	public ImageButton buttonEdit;
	public ImageButton buttonMore;
	public ImageButton buttonDelete;
	public ImageButton buttonInfo;
	public ImageButton buttonClose;
	public Button buttonFavourite;
	public Button buttonRemoveFavourite;

	@Override
	public void loadLayout() {
		setContentView(R.layout.common_page);
		// Assigned before the goTarget call below, so that call already sees the content container
		// id.
		idLayoutContent = R.id.common_content_layout;
		if (beginFragment != null){
			goTarget(beginFragment);
		}
	}

	@Override
	public void findViewById() {
		// buttonClose is not looked up here, so it stays null unless set elsewhere.
		viewTitle = (TextView)findViewById(R.id.navbar_title_text);
		buttonBack = (ImageButton)findViewById(R.id.navbar_title_back_button);
		
		buttonSubmit = (ImageButton)findViewById(R.id.navbar_title_submit_button);
		
		buttonSave = (ImageButton)findViewById(R.id.navbar_title_save_button);
		buttonEdit = (ImageButton)findViewById(R.id.navbar_title_edit_button);
		
		buttonMore = (ImageButton)findViewById(R.id.navbar_title_more_button);
		buttonDelete = (ImageButton)findViewById(R.id.navbar_title_delete_button);
		
		buttonInfo = (ImageButton)findViewById(R.id.navbar_title_info_button);
		
		buttonFavourite = (Button)findViewById(R.id.navbar_title_favourite_button);
		buttonRemoveFavourite = (Button)findViewById(R.id.navbar_title_remove_favourite_button);
	}

	@Override
	public void setListener() {
		// Fragments attach their own listeners to the other bar buttons they take from this page.
		buttonBack.setOnClickListener(this);
	}

	@Override
	public void loadMain(Bundle savedInstanceState) {
	}
	
	@Override
	public void setTitle(int id){
		// Resolves the string resource, then hands off to the String overload, which writes the
		// text into the bar.
		setTitle(getString(id));
	}
	public void setTitle(String title){
		viewTitle.setText(title);
	}

	@Override
	public void goTargetCallback(Fragment fragment) {
		// Fragments that do not extend BaseFragment leave the current title unchanged.
		if (fragment instanceof BaseFragment){
			setTitle(((BaseFragment)fragment).getTitle());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == buttonBack && Utils.allowClicked()){
			// A tap on back becomes a synthetic back-key release sent through dispatchKeyEvent, so
			// it is handled like a key event rather than by a separate path. It only fires when
			// Utils.allowClicked() returns true.
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
		}
	}
	
}
