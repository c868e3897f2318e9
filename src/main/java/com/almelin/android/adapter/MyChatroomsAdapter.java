/*
 * Backs a flat list of the user's chatrooms, using the same row layout as the home screen's child
 * rows. The caller assigns the public data list, and each row shows movie name, a slice of the
 * show time, the preview, the last message time and a poster from the shared image loader. A
 * logged-in account with chatme other than "0" gets a red mention tag before the preview. The
 * "more" button is always hidden here. Clicks on the whole row or its content go to onClick, which
 * passes the view to the AdapterCallback.
 */
package com.almelin.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.manager.APIManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class MyChatroomsAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * View holder cached in the row view's tag, so reused rows skip the findViewById lookups.
     */
    public static class ListItem {
        public RelativeLayout content;
        public ImageView poster;
        public ProgressBar posterLoading;
        public TextView preview;
        public TextView name;
        public TextView timeShow;
        public TextView timeLastMessage;
        public Button more;
    }

    /**
     * Receives the clicked view. The content view's tag is the row's ChatroomField, and the row
     * view's own tag is its ListItem holder.
     */
    public interface AdapterCallback {

        public void onAdapterCallback(View view);
    }

    private Context context;
    private AdapterCallback callback;
    public List<ChatroomField> data;

    public MyChatroomsAdapter(Context context, AdapterCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // A null data list shows an empty list rather than failing.
        return this.data == null ? 0 : this.data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the ChatroomField. Callers read the chatroom from the content
        // view's tag instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.listview_item_chatroom, parent, false);
            item = new ListItem();
            item.content = (RelativeLayout)convertView.findViewById(R.id.listview_item_chatroom_content_layout);
            item.poster = (ImageView)convertView.findViewById(R.id.listview_item_chatroom_poster_image);
            item.posterLoading = (ProgressBar)convertView.findViewById(R.id.listview_item_chatroom_poster_loading);
            item.name = (TextView)convertView.findViewById(R.id.listview_item_chatroom_name_text);
            item.timeShow = (TextView)convertView.findViewById(R.id.listview_item_chatroom_show_time_text);
            item.preview = (TextView)convertView.findViewById(R.id.listview_item_chatroom_preview_text);
            item.timeLastMessage = (TextView)convertView.findViewById(R.id.listview_item_chatroom_last_message_time_text);
            item.more = (Button)convertView.findViewById(R.id.listview_item_chatroom_more_button);
            convertView.setTag(item);
        }
        else {
            item = (ListItem)convertView.getTag();
        }
        // The whole row is clickable too, so a click outside the content view reaches onClick with
        // a view whose tag is the ListItem holder, not a ChatroomField.
        convertView.setOnClickListener(this);
        ChatroomField chatroomField = this.data.get(position);
        AccountField accountField = SinhaApplication.sharedPrefManager.accountConfig;
        Spanned preview = new SpannableString(chatroomField.preview);
        if (SinhaApplication.sharedPrefManager.getLogin() && accountField != null) {
            if (!chatroomField.chatme.equals("0")) {
                // htmlEncode escapes the preview, so only the red tag is parsed as markup and any
                // angle brackets in a message show as text.
                preview = Html.fromHtml("<font color=red>[" + "有人@我"
                        + "]</font> " + TextUtils.htmlEncode(chatroomField.preview));
            }
        }
        item.content.setTag(chatroomField);
        item.content.setOnClickListener(this);
        item.name.setText(chatroomField.movie_name);
        // Characters 5 through 15 of show_time are kept. A value shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        item.timeShow.setText(chatroomField.show_time.substring(5, 16));
        item.preview.setText(preview);
        item.timeLastMessage.setText(chatroomField.last_message_time);
        // This list never shows the button, but it is still cleared on every bind because the row
        // layout is shared with the home list and views are recycled.
        item.more.setTag(null);
        item.more.setVisibility(View.GONE);
        item.more.setText("");
        item.more.setOnClickListener(null);
        // An empty poster URL skips loading and shows the default image.
        if (!TextUtils.isEmpty(chatroomField.poster)) {
            APIManager.imageLoader.displayImage(
                    chatroomField.poster,
                    item.poster,
                    APIManager.avatarLoaderOptions,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The loader passes back the same ImageView, so the loaded bitmap is
                            // set on this row's poster.
                            ImageView imageView = (ImageView) view;
                            imageView.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    }
            );
        } else {
            item.poster.setImageResource(R.drawable.avatar_default);
        }
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // Both the row and its content view route here, so the receiver sees whichever view took
        // the click.
        this.callback.onAdapterCallback(view);
    }
}
