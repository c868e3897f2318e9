/*
 * Shows a chatroom's members in a list. The caller fills the public data list. Each row is
 * inflated once and reused through the ListItem holder kept in its tag. The row gets the nickname,
 * then the avatar loaded by the shared image loader and cut round when it arrives.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.field.AccountField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.utils.Utils;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * Members of a chatroom: a round avatar and the nickname per row.
 */
public class ChatersAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Set by the caller before the list is shown; null counts as zero rows.
	 */
	public List<AccountField> data;

	public ChatersAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the account; rows read data directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.chaters_listview_item, parent, false);
			item = new ListItem();
			item.avatar = (ImageView) convertView.findViewById(R.id.chaters_listview_item_avatar_image);
			item.name = (TextView) convertView.findViewById(R.id.chaters_listview_item_name_text);
			convertView.setTag(item);
		} else {
			item = (ListItem) convertView.getTag();
		}

		AccountField accountField = data.get(position);
		item.name.setText(accountField.nickname);
		// The default avatar stays when there is no URL or the load fails.
		item.avatar.setImageResource(R.drawable.avatar_default);
		// The reset just above matters for recycled rows, which would otherwise keep the previous
		// member's avatar while the new one loads.
		if (!TextUtils.isEmpty(accountField.avatar)) {
			APIManager.imageLoader.displayImage(accountField.avatar, item.avatar, APIManager.avatarLoaderOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							// Only a loaded bitmap replaces the image; its rounded copy goes onto
							// the same view the loader filled.
							if (loadedImage != null) {
								((ImageView) view).setImageBitmap(Utils.makeRoundedBitmap(loadedImage));
							}
						}
					});
		}
		return convertView;
	}

	public static class ListItem {
		public ImageView avatar;
		public TextView name;
	}
}
