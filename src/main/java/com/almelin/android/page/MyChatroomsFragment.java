/*
 * Lists the user's chatrooms. Each onResume, and each message 2 posted to
 * SinhaApplication.myChatroomHandler, requests the list again and either fills the adapter or
 * shows the empty text. Tapping a room's content area opens a ChatroomFragment for that room.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.adapter.MyChatroomsAdapter;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.ChatroomsField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.view.SinhaDialog;

/**
 * 我的聊天室
 */
public class MyChatroomsFragment extends BaseFragment implements View.OnClickListener, MyChatroomsAdapter.AdapterCallback {
	// 视图
	private TextView viewNoChatrooms;
	private ListView viewChatrooms;

	// 适配器
	private MyChatroomsAdapter adapterChatrooms;

	@SuppressLint("InflateParams")
	@Override
	protected View initView() {
		setTitle(R.string.my_chatrooms_title_text);

		View view = inflater.inflate(R.layout.my_chatrooms, null);
		return view;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void findViewById(View view) {
		viewNoChatrooms = (TextView) view.findViewById(R.id.my_chatrooms_no_chatroom_text);
		viewChatrooms = (ListView) view.findViewById(R.id.my_chatrooms_view);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reloading on every resume refreshes the list whenever the fragment comes back to the
		// foreground.
		loadChatrooms();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void setListener() {
		SinhaApplication.myChatroomHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only message 2 is handled; any other what value is ignored.
				switch (msg.what) {
					case 2:// 刷新聊天室列表
						loadChatrooms();
						break;
				}
			}
		};
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// The adapter reports item clicks back through onAdapterCallback on this fragment.
		adapterChatrooms = new MyChatroomsAdapter(parent, this);
		viewChatrooms.setAdapter(adapterChatrooms);
	}

	/**
	 * 加载聊天室
	 */
	private void loadChatrooms() {
		parent.apiManager.getMyChatrooms(new ProtocolManager.ProtocolCallback() {
			@Override
			public void onSuccess(Object object) {
				parent.showLoading(false);

				ChatroomsField result = (ChatroomsField) object;
				// 更新视图
				if (result.data.list.size() > 0) {
					viewNoChatrooms.setVisibility(View.GONE);
					viewChatrooms.setVisibility(View.VISIBLE);

					adapterChatrooms.data = result.data.list;
					adapterChatrooms.notifyDataSetChanged();
				} else {
					viewNoChatrooms.setVisibility(View.VISIBLE);
					viewChatrooms.setVisibility(View.GONE);
				}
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

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onAdapterCallback(View v) {
		// 点击聊天内容
		if (R.id.listview_item_chatroom_content_layout == v.getId()) {
			ChatroomField chatroomField = (ChatroomField) v.getTag();

			ChatroomFragment chatsFragment = new ChatroomFragment();
			chatsFragment.chatroomField = chatroomField;

			parent.goTarget(chatsFragment);
		}
	}
}
