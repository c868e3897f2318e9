/*
 * Lists the members of one chat room and opens a member's profile when one is tapped. The caller
 * sets chatroomId. initData then attaches a ChatersAdapter and asks parent.apiManager for the
 * members. The callback shows and hides the loading indicator, hands the list to the adapter and
 * writes the member count into the title. Tapping a row passes that row's AccountField to a new
 * ChaterFragment.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.almelin.android.R;
import com.almelin.android.adapter.ChatersAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.ChatersField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.view.SinhaDialog;

public class ChatersFragment extends BaseFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	// 内容
	private ListView viewChaters;
	private ChatersAdapter adapterChaters;
	
	// DATA
	private ChatersField chatersField;
	/**
	 * With the empty default, no request is made, so the list stays empty and the title keeps "0".
	 */
	public String chatroomId = "";

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		// The title format is filled with the member count. It shows "0" until the list arrives.
		setTitle(String.format(parent.getString(R.string.chaters_title_text), "0"));
		View view = inflater.inflate(R.layout.chaters, null);
		return view;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		viewChaters = (ListView)view.findViewById(R.id.chaters_cinames_view);
	}

	@Override
	protected void setListener() {
		viewChaters.setOnItemClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		adapterChaters = new ChatersAdapter(parent);
		viewChaters.setAdapter(adapterChaters);
		
		loadChaters();
	}
	
	@Override
	public void setTitle(String title) {
		// The title goes straight into CommonPage's title view. Under any other parent, setTitle
		// leaves the title unchanged.
		if (parent instanceof CommonPage) {
			CommonPage currParent = (CommonPage)parent;
			currParent.viewTitle.setText(title);
		}
	}
	
	private void loadChaters() {
		if (!TextUtils.isEmpty(chatroomId)) {
			parent.apiManager.getChaters(chatroomId, new ProtocolManager.ProtocolCallback() {
				@Override
				public void onSuccess(Object object) {
					parent.showLoading(false);
					
					chatersField = (ChatersField)object;
					// The adapter now shares the response's list itself. A later response replaces
					// it wholesale.
					adapterChaters.data = chatersField.data.list;
					adapterChaters.notifyDataSetChanged();
					
					// With 12 members, the format string receives "12".
					setTitle(String.format(parent.getString(R.string.chaters_title_text),
							String.valueOf(chatersField.data.list.size())));
				}

				@Override
				public void onStart() {
					parent.showLoading(true);
				}

				@Override
				public void onFailure(String message) {
					parent.showLoading(false);
					
					SinhaDialog dialog = new SinhaDialog(parent,
							parent.getString(R.string.dialog_request_result_err), message);
					dialog.show();
				}

				@Override
				public void goLogin() {
					parent.showLoading(false);
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The row position indexes the adapter's list directly, because the adapter is the
		// ListView's only data source.
		AccountField accountField = adapterChaters.data.get(position);
		
		ChaterFragment chaterFragment = new ChaterFragment();
		chaterFragment.accountField = accountField;
		parent.goTarget(chaterFragment);
	}
}
