/*
 * Robolectric tests that sign in, open the profile screen from the navigation menu, and drive it
 * through password changes, the single-field editor and avatar picking. Each test starts with
 * openProfile, which fills the page, profile and token fields that passwordDialog, pickGender and
 * text read later, so it must run before them. Activities the app starts are taken with
 * nextStarted, then built by hand or answered with receiveResult, so each round trip between
 * screens is played out step by step. Album is a content provider under the authority album.test
 * that answers every query with one row holding a fixed image path.
 */
package com.almelin.android;

import static com.almelin.android.MenuAccountTest.content;
import static com.almelin.android.MenuAccountTest.dialogContent;
import static com.almelin.android.MenuAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.ProfileFragment;
import com.almelin.android.page.ProfileSingleFragment;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.view.clipimage.ClipImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The profile, the change of password and the profile editor. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppCase {
	/**
	 * Set by openProfile and null until it runs; profile is the CommonPage that later helpers read
	 * views from.
	 */
	private NavigationPage page;
	private CommonPage profile;
	private TokenField token;

	/**
	 * Signs in with a nickname, launches the navigation page and taps the menu's profile button;
	 * the check fails at once if the started CommonPage shows anything other than ProfileFragment.
	 */
	private void openProfile() {
		token = signIn("剧场客");
		page = launch();
		click(page.findViewById(R.id.menu_profile_button));
		profile = startedActivity(CommonPage.class);
		assertTrue(content(profile) instanceof ProfileFragment);
	}

	@Test
	public void profileShowsTheAccountAndChangesThePasswordOnceTheDialogPasses() {
		openProfile();
		assertEquals(token.data.phone, text(R.id.profile_mobile_text));
		assertEquals("剧场客", text(R.id.profile_nickname_text));
		assertEquals("保密", text(R.id.profile_gender_text));
		// Three cases each keep OK disabled: a five-digit old password, a five-digit new one, and
		// a retype that differs from the new one.
		assertFalse(passwordDialog("12345", "newpass1", "newpass1").buttonOK.isEnabled());
		assertFalse(passwordDialog("secret1", "12345", "12345").buttonOK.isEnabled());
		assertFalse(passwordDialog("secret1", "newpass1", "newpass2").buttonOK.isEnabled());
		// A well-formed but wrong old password enables OK, and the server's refusal comes back as
		// a dialog with the quoted message, which is dismissed before the next attempt opens a
		// fresh dialog.
		click(passwordDialog("wrong12", "newpass1", "newpass1").buttonOK);
		waitUntil("the refusal", () -> "原密码错误".equals(dialogContent()));
		ShadowDialog.getLatestDialog().dismiss();
		SinhaDialog dialog = passwordDialog("secret1", "newpass1", "newpass1");
		assertTrue(dialog.buttonOK.isEnabled());
		click(dialog.buttonOK);
		// countShowLoading falling back to 0 marks the change request as finished.
		waitUntil("the change", () -> profile.countShowLoading == 0);
		// Logging in again through the API with the new password confirms that the change took
		// effect on the server.
		call(cb -> APIManager.getInstance().processLogin(token.data.phone, "newpass1", cb));
	}

	@Test
	public void editorSetsNicknameGenderResidenceAndACameraAvatarThenSubmits() throws Exception {
		openProfile();
		click(profile.findViewById(R.id.profile_nickname_layout));
		assertTrue(content(profile) instanceof ProfileSingleFragment);
		type(profile, R.id.profile_single_nickname_input, "夜场客");
		pickGender(R.id.dialog_gender_female_button);

		// The residence field opens a location picker; it is built from the captured intent, and a
		// tap on flat position 1 picks a city whose name comes back in the location extra.
		click(profile.findViewById(R.id.profile_single_residence_input));
		Intent request = nextStarted();
		CommonPage picker = build(CommonPage.class, request);
		ExpandableListView cities = (ExpandableListView) picker.findViewById(R.id.select_location_cities_view);
		waitUntil("the cities", () -> cities.getExpandableListAdapter().getGroupCount() > 0);
		cities.performItemClick(null, 1, 0);
		String city = shadowOf(picker).getResultIntent().getStringExtra("location");
		// The picker's result is handed to the profile page along with the original request
		// intent, so that the request the page made is the one being answered.
		shadowOf(profile).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(city, text(R.id.profile_single_residence_input));

		// A 200 by 100 red bitmap is written as PNG to the file the camera intent must target, so
		// that when the camera result arrives there is an image to clip.
		Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		File file = new File(Environment.getExternalStorageDirectory(), "AlmeLin.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(profile.findViewById(R.id.profile_single_camera_button));
		click(profile.findViewById(R.id.select_avatar_camera_text));
		Intent camera = nextStarted();
		assertEquals(Uri.fromFile(file), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// The camera result has a null data intent, so the picture can only come from the file
		// named in EXTRA_OUTPUT.
		shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, null);
		Intent clip = nextStarted();
		ClipImage clipper = build(ClipImage.class, clip);
		click(clipper.findViewById(R.id.navbar_title_submit_button));
		assertEquals(Activity.RESULT_OK, shadowOf(clipper).getResultCode());
		shadowOf(profile).receiveResult(clip, Activity.RESULT_OK, null);
		// The upload is done once the stored account avatar contains the avatars path.
		waitUntil("the upload", () -> SinhaApplication.sharedPrefManager.accountConfig.avatar.contains("/avatars/"));
		ImageView menuAvatar = (ImageView) page.findViewById(R.id.menu_avatar_image);
		// Waits until the menu avatar is a bitmap 100 pixels wide; the pixel checks then need a
		// transparent corner at (0, 0) and a red centre at (50, 50), with red above 200 and green
		// below 60.
		waitUntil("the new avatar in the menu", () -> menuAvatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) menuAvatar.getDrawable()).getBitmap().getWidth() == 100);
		Bitmap shown = ((BitmapDrawable) menuAvatar.getDrawable()).getBitmap();
		assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
		assertTrue(Color.red(shown.getPixel(50, 50)) > 200 && Color.green(shown.getPixel(50, 50)) < 60);

		// Submitting returns to ProfileFragment, whose rows show the edits; the stored gender
		// becomes the code F.
		click(profile.buttonSubmit);
		waitUntil("the profile", () -> content(profile) instanceof ProfileFragment);
		assertEquals("夜场客", text(R.id.profile_nickname_text));
		assertEquals("女", text(R.id.profile_gender_text));
		assertEquals(city, text(R.id.profile_residence_text));
		assertEquals("F", SinhaApplication.sharedPrefManager.accountConfig.gender);
	}

	@Test
	public void albumPickOpensTheClipperWithTheImagePath() {
		openProfile();
		// The gender row also opens the single editor, which holds the avatar button.
		click(profile.findViewById(R.id.profile_gender_layout));
		// Registering Album under album.test lets the content URI below resolve to its cursor.
		Robolectric.setupContentProvider(Album.class, "album.test");
		click(profile.findViewById(R.id.profile_single_camera_button));
		click(profile.findViewById(R.id.select_avatar_thumb_text));
		Intent pick = nextStarted();
		// The picked URI is resolved through the provider's DATA column, and the clipper intent
		// must carry that file path in its path extra.
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album.test/1")));
		Intent clip = nextStarted();
		assertEquals(ClipImage.class.getName(), clip.getComponent().getClassName());
		assertEquals(Album.PATH, clip.getStringExtra("path"));
	}

	/**
	 * Its query ignores every argument and returns one row whose DATA column is PATH; the other
	 * operations do nothing and return null or 0.
	 */
	public static class Album extends ContentProvider {
		static final String PATH = "/sdcard/DCIM/seat.jpg";

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { PATH });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Opens the gender dialog from the single editor and taps the given button; the dialog must
	 * close itself on that tap.
	 */
	private void pickGender(int button) {
		click(profile.findViewById(R.id.profile_single_gender_input));
		SinhaDialog dialog = (SinhaDialog) ShadowDialog.getLatestDialog();
		click(dialog.findViewById(button));
		assertFalse(dialog.isShowing());
	}

	/**
	 * Each call taps the password row to open a new dialog and fills its three inputs without
	 * pressing OK, so the caller can check whether OK is enabled for those values.
	 */
	private SinhaDialog passwordDialog(String old, String password, String retype) {
		click(profile.findViewById(R.id.profile_password_layout));
		SinhaDialog dialog = (SinhaDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_password_old_input)).setText(old);
		((EditText) dialog.findViewById(R.id.dialog_password_new_input)).setText(password);
		((EditText) dialog.findViewById(R.id.dialog_password_retype_input)).setText(retype);
		return dialog;
	}

	/**
	 * Reads a TextView of the profile page, so it only works after openProfile.
	 */
	private String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/**
	 * Takes the next activity the application started and fails if there is none; each call uses
	 * up one intent, so calls must follow the order in which the app starts activities.
	 */
	private static Intent nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(intent != null);
		return intent;
	}
}
