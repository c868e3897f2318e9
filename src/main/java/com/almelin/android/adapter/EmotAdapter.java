/*
 * Fills one page of an emoticon grid, where each page shows up to perPage emoticon images loaded
 * from assets plus a delete cell at the end. Tapping an emoticon inserts its tag, drawn as an
 * inline image, into the text field that the EmotPaperAdapter reports as focused. Tapping the
 * delete cell sends a delete key to that field, and long-pressing it clears the field. Cells map
 * to emoticons by index into emotsPaths, the sorted keys of emotsResource.
 */
package com.almelin.android.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.almelin.android.R;
import com.almelin.android.utils.EmotUtils;
import com.almelin.android.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class EmotAdapter extends BaseAdapter {
	private int page = 0;

	/**
	 * Emoticons per page; each page gets one extra cell for the delete button.
	 */
	private int perPage = 35;

	private Context context;

	private AssetManager assets;

	private ArrayList<String> emotsPaths;

	/**
	 * Maps an emoticon path to the tag text that is inserted into the field.
	 */
	private HashMap<String, Object> emotsResource;

	private EmotPaperAdapter emotPaperAdapter;


	public EmotAdapter(Context context, EmotPaperAdapter emotPaperAdapter, int page, HashMap<String, Object> emotsResource) {
		this.page = page;
		this.context = context;
		this.emotsResource = emotsResource;
		emotsPaths = new ArrayList<String>(emotsResource.keySet());
		// Sorting gives the paths a fixed order, so index perPage * page + position maps a cell to
		// the same emoticon on each bind.
		Collections.sort(emotsPaths, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		this.emotPaperAdapter = emotPaperAdapter;
		assets = context.getAssets();
	}

	@Override
	public int getCount() {
		// With 80 emoticons, 80 / 35 = 2, so pages 0 and 1 have 36 cells and page 2 has 80 % 35 +
		// 1 = 11, with the delete cell at position 10. With exactly 70, the last page holds only
		// the delete cell.
		return page == (emotsResource.size() / perPage) ? (emotsResource.size() % perPage + 1) : (perPage + 1);
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.image_emot, null);
		}

		ImageView imageEmot = (ImageView) convertView.findViewById(R.id.image_emot);

		// 绑定相应的表情图片
		if (page == (emotsResource.size() / perPage)) {
			// The delete cell is the last one: position size % perPage on the last page and
			// position perPage on the others.
			if (position == (emotsResource.size() % perPage)) {
				setDeleteButton(imageEmot);

				return convertView;
			}
		} else if (position == perPage) {
			setDeleteButton(imageEmot);

			return convertView;
		}

		InputStream inputStream;

		try {
			String emotPath = emotsPaths.get(perPage * page + position);
			String emotImage = EmotUtils.createEmotImage(emotPath);
			// createEmotImage turns the path into the asset file name that is opened.
			inputStream = assets.open(emotImage);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			imageEmot.setImageBitmap(bitmap);
			imageEmot.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickEmotButton(position);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * 点击删除图标让EditText执行删除操作时，需要将KEYCODEDEL事件发送给光标所在的view才行。
	 */
	private void clickEmotButton(int position) {
		if (emotPaperAdapter.getCurrentFocus() != null) {
			// -1 and -2 are the delete cell's tap and long-press codes; any other value is a cell
			// position on this page.
			if (position == -1) {
				emotPaperAdapter.getCurrentFocus().requestFocus();

				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				emotPaperAdapter.getCurrentFocus().onKeyDown(KeyEvent.KEYCODE_DEL, event);
			} else if (position == -2) {
				emotPaperAdapter.getCurrentFocus().setText("");
			} else {
				emotPaperAdapter.getCurrentFocus().requestFocus();

				String emotPath = emotsPaths.get(perPage * page + position);
				String emotImage = EmotUtils.createEmotImage(emotPath);
				String emotTag = (String) emotsResource.get(emotPath);

				try {
					InputStream inputStream = assets.open(emotImage);
					Drawable resource = Drawable.createFromStream(inputStream, emotImage);
					inputStream.close();

					// Utils.dip2px(18) gives the side of the square bounds for the inserted image.
					int size = Utils.dip2px(18);
					resource.setBounds(0, 0, size, size);

					ImageSpan span = new ImageSpan(resource);

					SpannableString spannableString = new SpannableString(emotTag);

					// The span covers the whole tag, so the field's text keeps the tag while it
					// displays the image.
					spannableString.setSpan(span, 0, emotTag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					emotPaperAdapter.getCurrentFocus().getText().insert(emotPaperAdapter.getCurrentFocus().getSelectionStart(), spannableString);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setDeleteButton(ImageView imageEmot) {
		Bitmap delete = BitmapFactory.decodeResource(context.getResources(), R.drawable.emot_delete);
		imageEmot.setImageBitmap(delete);
		imageEmot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickEmotButton(-1);
			}
		});
		imageEmot.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				clickEmotButton(-2);

				// Returning false leaves the long press unconsumed, so the click listener may also
				// run when the press ends.
				return false;
			}
		});
	}
}
