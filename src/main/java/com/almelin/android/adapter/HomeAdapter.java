/*
 * Backs an expandable list in which each group is a cinema and its children are chatroom rows for
 * that cinema's scheduled movies, showing at most five. The caller assigns the public data list;
 * group rows show the cinema name and its dist value, styled differently when expanded. Each child
 * row shows the first chatroom of a movie, with a red mention tag on the preview when a logged-in
 * account has chatme other than "0". The last child also shows a "more" button. Clicks on a row's
 * content and on that button both reach onClick, which passes the view to the AdapterCallback.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.CinemaField;
import com.almelin.android.field.FirstScreenField;
import com.almelin.android.field.SchedulesField;
import com.almelin.android.field.basic.ChatroomField;
import com.almelin.android.manager.APIManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class HomeAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    /**
     * View holder for a child row, stored as the row view's tag so that a reused row skips the
     * findViewById lookups.
     */
    public static class ListChildItem {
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
     * View holder for a cinema group row, cached in the row's tag in the same way.
     */
    public static class ListGroupItem {
        public TextView name;
        public TextView location;
    }

    /**
     * Receives each clicked view. The view's tag is a ChatroomField for a row's content and a
     * CinemaField for the "more" button.
     */
    public interface AdapterCallback {

        public void onAdapterCallback(View view);
    }

    private Context context;
    private AdapterCallback callback;
    /**
     * Assigned directly by the caller. A null list shows no groups.
     */
    public List<FirstScreenField.DataField.CinemaChatField> data;

    public HomeAdapter(Context context, AdapterCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the position itself rather than the data entry. hasStableIds returns false,
        // which fits these position-based ids.
        return groupPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return this.data == null ? 0 : this.data.size();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ListGroupItem item;
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.home_listview_item_group, parent, false);
            item = new ListGroupItem();
            item.name = (TextView)convertView.findViewById(R.id.home_listview_item_group_cinema_name);
            item.location = (TextView)convertView.findViewById(R.id.home_listview_item_group_cinema_location);
            convertView.setTag(item);
        }
        else {
            item = (ListGroupItem)convertView.getTag();
        }
        // The dist value goes into the location text as it is.
        CinemaField cinemaField = this.data.get(groupPosition).cinema;
        item.name.setText(cinemaField.name);
        item.location.setText(cinemaField.dist);
        if (isExpanded) {
            item.name.setTextColor(this.context.getResources().getColor(R.color.text_highlight));
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.icon_cinema_highlight);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds must be
            // set first or the icon draws with empty bounds.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            item.name.setCompoundDrawables(drawable, null, null, null);
        }
        else {
            item.name.setTextColor(this.context.getResources().getColor(R.color.text_normal));
            Drawable drawable = this.context.getResources().getDrawable(R.drawable.icon_cinema_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            item.name.setCompoundDrawables(drawable, null, null, null);
        }
        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        // The group position comes from the list, so the list is non-empty whenever this runs. The
        // guard only covers an empty list.
        if (this.data.size() > 0) {
            // For example, a cinema with 7 movies gives 5 rows, and one with 3 movies gives 3.
            count = this.data.get(groupPosition).schedule.movies.size();
            // Limit to 5 movies
            count = count > 5 ? 5 : count;
        }
        return count;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ListChildItem item;
        // The first child of each group always gets a freshly inflated view, even when a recycled
        // convertView is offered.
        if (childPosition == 0 || convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.listview_item_chatroom, parent, false);
            item = new ListChildItem();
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
            item = (ListChildItem)convertView.getTag();
        }
        SchedulesField.MoiveChatField movieChatField = this.data.get(groupPosition).schedule.movies.get(childPosition);
        // Only the movie's first chatroom is shown, so every movie in the schedule needs at least
        // one entry in chats.
        ChatroomField chatroomField = movieChatField.chats.get(0);
        AccountField accountField = SinhaApplication.sharedPrefManager.accountConfig;
        Spanned preview = new SpannableString(chatroomField.preview);
        // The mention tag is added only when a user is logged in and an account config is loaded.
        // Any chatme value other than the string "0", including an empty one, adds it.
        if (SinhaApplication.sharedPrefManager.getLogin() && accountField != null) {
            if (!chatroomField.chatme.equals("0")) {
                // The preview is joined into the HTML string as it is, so any markup inside it is
                // parsed along with the red tag.
                preview = Html.fromHtml("<font color=red>[" + "有人@我"
                        + "]</font> " + chatroomField.preview);
            }
        }
        // The ChatroomField in the tag is what onClick's receiver gets back from the clicked
        // content view.
        item.content.setTag(chatroomField);
        item.content.setOnClickListener(this);
        item.name.setText(chatroomField.movie_name);
        // Characters 5 through 15 of show_time are kept. A value shorter than 16 characters throws
        // StringIndexOutOfBoundsException.
        item.timeShow.setText(chatroomField.show_time.substring(5, 16));
        item.preview.setText(preview);
        item.timeLastMessage.setText(chatroomField.last_message_time);
        if (isLastChild) {
            CinemaField cinemaField = this.data.get(groupPosition).cinema;
            item.more.setTag(cinemaField);
            item.more.setVisibility(View.VISIBLE);
            // The format string receives the schedule's chats_count, which is the full count and
            // not the five-row cap.
            item.more.setText(String.format(this.context.getString(R.string.home_listview_item_child_more_text), this.data.get(groupPosition).schedule.chats_count));
            item.more.setOnClickListener(this);
        }
        else {
            // Rows are reused across positions, so the button's tag, visibility, text and listener
            // must be reset here. Otherwise a recycled last row would keep a visible button tied
            // to the wrong cinema.
            item.more.setTag(null);
            item.more.setVisibility(View.GONE);
            item.more.setText("");
            item.more.setOnClickListener(null);
        }
        // With no poster URL the row shows the default image, as the loader does for an empty URI.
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
                            // The loader hands back the same ImageView it was given, so the bitmap
                            // lands on this row's poster.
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
    public boolean hasStableIds() {
        // Ids are plain positions that change when data changes, so they are reported as unstable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable through the list. Clicks reach onClick only through the
        // listeners set in getChildView.
        return false;
    }

    @Override
    public void onClick(View view) {
        this.callback.onAdapterCallback(view);
    }
}
