/*
 * Lets the user confirm a picture before it is saved as a square JPEG. onCreate decodes the file
 * named by the "path" extra, downsampled. If that fails, the activity shows a toast, returns
 * RESULT_CANCELED and closes at once. Submit crops the centre square of the decoded bitmap,
 * shrinks it to 640 px when it is larger, writes it to external storage and returns RESULT_OK. A
 * write failure takes the same cancel path as a decode failure.
 */
package com.almelin.android.view.clipimage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.almelin.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image at the "path" extra and, on submit, saves its centred square, at most 640 px
 * wide, as JPEG to AlmeLin.jpg on external storage and returns RESULT_OK.
 */
public class ClipImage extends Activity implements View.OnClickListener {
	private static final int MAX_DECODE_SIZE = 1024;
	private static final int MAX_OUTPUT_SIZE = 640;

	private ImageButton buttonBack;
	private ImageButton buttonSubmit;
	private ImageView imageEditor;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image_editor);
		buttonBack = (ImageButton) findViewById(R.id.navbar_title_back_button);
		buttonSubmit = (ImageButton) findViewById(R.id.navbar_title_submit_button);
		imageEditor = (ImageView) findViewById(R.id.clip_image_editor_image);
		((TextView) findViewById(R.id.navbar_title_text)).setText(R.string.clip_image_title_text);
		buttonBack.setOnClickListener(this);
		buttonSubmit.setOnClickListener(this);

		bitmap = decode(getIntent().getStringExtra("path"));
		if (bitmap == null) {
			fail();
			return;
		}
		imageEditor.setImageBitmap(bitmap);
	}

	/**
	 * Decodes with a power-of-two sample size, so neither edge exceeds MAX_DECODE_SIZE by much.
	 */
	private static Bitmap decode(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The bounds pass reads only the size and allocates no pixel memory. A missing or
		// unreadable file gives no positive size, and the method returns null.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For example, for 4000x3000 the longer edge is 4000 at sample 1, 2000 at 2 and 1000 at 4,
		// so sample 4 decodes about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void fail() {
		Toast.makeText(this, R.string.dialog_imageviewer_err, Toast.LENGTH_SHORT).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Cuts the centred square (side = the shorter edge) and writes it to AlmeLin.jpg.
	 */
	private void submit() {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// For 1000x750 the side is 750 and the crop starts at x 125, y 0; that square is then
		// scaled to 640x640.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		if (side > MAX_OUTPUT_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_OUTPUT_SIZE, MAX_OUTPUT_SIZE, true);
		}
		File file = new File(Environment.getExternalStorageDirectory(), "AlmeLin.jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!square.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
				throw new IOException("compress failed");
			}
			out.flush();
		} catch (IOException e) {
			fail();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == buttonBack) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (v == buttonSubmit && bitmap != null) {
			submit();
		}
	}
}
