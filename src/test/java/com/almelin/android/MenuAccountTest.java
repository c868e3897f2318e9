/*
 * Robolectric tests of the side menu's account block and the login flow. A signed-in account shows
 * its rounded avatar, name and residence, and after logout each account-bound entry opens the
 * sign-in choice instead. Logging in by mobile stores the session and sets the JPush alias, the
 * login form validates its fields and shows the server's refusal, and a rejected token logs the
 * user out and opens the account page. The native graphics mode gives real bitmap pixels, which
 * the avatar checks need.
 */
package com.almelin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.SharedPrefManager;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.LoginFragment;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.SignActionFragment;
import com.almelin.android.view.SinhaDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The menu's account block, logging in, a refused session. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuAccountTest extends AppCase {

	@Test
	public void menuShowsTheAccountOrThePlaceholderAndEntriesNeedALogin() {
		TokenField token = signIn("银幕客");
		// The test server hosts the avatar on its HTTP port, and favloc becomes the menu's
		// residence text.
		token.data.avatar = "http://127.0.0.1:" + server.httpPort() + "/images/m1.png";
		token.data.favloc = "拉萨";
		SinhaApplication.sharedPrefManager.setAccountConfig(token.data);
		NavigationPage page = launch();
		ImageView avatar = (ImageView) page.findViewById(R.id.menu_avatar_image);
		TextView name = (TextView) page.findViewById(R.id.menu_account_name_text);
		TextView residence = (TextView) page.findViewById(R.id.menu_residence_text);
		// A transparent corner pixel shows the avatar has loaded and been rounded, and the opaque
		// centre checked next (alpha 255) shows that only the corners were cut.
		waitUntil("the rounded avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& Color.alpha(((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0)) == 0);
		Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		assertEquals(255, Color.alpha(round.getPixel(round.getWidth() / 2, round.getHeight() / 2)));
		assertEquals("银幕客", name.getText().toString());
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("拉萨", residence.getText().toString());

		// After logout, message 1 on menuHandler refreshes the menu; the placeholder avatar is
		// compared by constant state because the two drawables are separate objects.
		SinhaApplication.sharedPrefManager.Logout();
		SinhaApplication.menuHandler.sendEmptyMessage(1);
		idle(0);
		assertEquals(page.getDrawable(R.drawable.avatar_null).getConstantState(), avatar.getDrawable().getConstantState());
		assertEquals(View.GONE, name.getVisibility());
		assertEquals(View.GONE, residence.getVisibility());
		// When logged out, each of these five entries opens a CommonPage that shows
		// SignActionFragment instead of its own page.
		for (int entry : new int[] { R.id.menu_account_switcher_layout, R.id.menu_chatroom_button,
				R.id.menu_favourite_cinemas_button, R.id.menu_profile_button, R.id.menu_settings_button }) {
			click(page.findViewById(entry));
			assertTrue(content(startedActivity(CommonPage.class)) instanceof SignActionFragment);
		}
	}

	@Test
	public void logInWithMobileKeepsTheAccountSetsTheAliasAndRefreshesTheMenu() {
		// The account is signed in and then logged out, so the menu starts logged out and the
		// login has to go through the form.
		TokenField token = signIn(null);
		SinhaApplication.sharedPrefManager.Logout();
		NavigationPage page = launch();
		CommonPage account = openAccount(page, R.id.sign_action_login_with_mobile_layout);
		type(account, R.id.login_mobile_input, token.data.phone);
		type(account, R.id.login_password_input, "secret1");
		click(account.findViewById(R.id.login_submit_button));
		waitUntil("the login", account::isFinishing);

		// A new SharedPrefManager reads back what was stored, so these checks cover storage and
		// not only the in-memory manager.
		SharedPrefManager kept = new SharedPrefManager(RuntimeEnvironment.getApplication());
		assertTrue(kept.getLogin());
		assertEquals(token.data.phone, kept.getAccountMobile());
		assertEquals(token.data.id, kept.accountConfig.id);
		assertEquals(SinhaApplication.sharedPrefManager.accountToken.access_token, kept.accountToken.access_token);
		// The JPush alias is user_ followed by the account id.
		assertEquals("user_" + token.data.id, JPushInterface.getAlias());
		// The idle lets the posted menu refresh run before the name is read.
		idle(0);
		assertEquals(token.data.nickname, ((TextView) page.findViewById(R.id.menu_account_name_text)).getText().toString());
	}

	@Test
	public void loginFormTipsOnAnEmptySubmitEnablesOnceValidAndShowsTheServersRefusal() {
		CommonPage account = openAccount(launch(), R.id.sign_action_login_with_mobile_layout);
		assertTrue(content(account) instanceof LoginFragment);
		View submit = account.findViewById(R.id.login_submit_button);
		// Submit starts enabled; an empty submit shows the mobile-check tip and disables it until
		// the form is valid.
		assertTrue(submit.isEnabled());
		click(submit);
		assertDialog(R.string.dialog_form_check_err_mobile);
		assertFalse(submit.isEnabled());
		type(account, R.id.login_mobile_input, "13911110001");
		type(account, R.id.login_password_input, "12345");
		// A five-digit password keeps submit disabled, the six-character one enables it, and
		// switching to another mobile number keeps it enabled.
		assertFalse(submit.isEnabled());
		type(account, R.id.login_password_input, "wrong1");
		assertTrue(submit.isEnabled());
		type(account, R.id.login_mobile_input, "17011110001");
		assertTrue(submit.isEnabled());
		click(submit);
		// For that number the server's refusal shows as the dialog content, and the session stays
		// logged out.
		waitUntil("the refusal", () -> "手机号或密码错误".equals(dialogContent()));
		assertFalse(SinhaApplication.sharedPrefManager.getLogin());
	}

	@Test
	public void refusedSessionLogsOutRefreshesTheMenuAndOpensTheAccountRoute() {
		signIn("过期客");
		NavigationPage page = launch();
		// After the stored access token is overwritten, the chatroom page opens first; the refusal
		// of its request then logs out and starts a second CommonPage on the sign-in choice.
		SinhaApplication.sharedPrefManager.accountToken.access_token = "bad";
		click(page.findViewById(R.id.menu_chatroom_button));
		startedActivity(CommonPage.class);
		waitUntil("the account route", () -> !SinhaApplication.sharedPrefManager.getLogin());
		assertTrue(content(startedActivity(CommonPage.class)) instanceof SignActionFragment);
		assertEquals(View.GONE, page.findViewById(R.id.menu_account_name_text).getVisibility());
	}

	/**
	 * Opens the account page from the menu's account switcher, then clicks the given action on
	 * that page, such as login with mobile.
	 */
	static CommonPage openAccount(NavigationPage page, int action) {
		click(page.findViewById(R.id.menu_account_switcher_layout));
		CommonPage account = startedActivity(CommonPage.class);
		click(account.findViewById(action));
		return account;
	}

	/**
	 * Idles first so that a pending fragment transaction has run before the content container is
	 * read.
	 */
	static Object content(CommonPage page) {
		idle(0);
		return page.getSupportFragmentManager().findFragmentById(R.id.common_content_layout);
	}

	static void type(CommonPage page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when no dialog has been made or the latest one is not showing, so waits can
	 * poll before any dialog exists.
	 */
	static String dialogContent() {
		SinhaDialog dialog = (SinhaDialog) ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.viewContent).getText().toString();
	}

	/**
	 * Dismisses the dialog after the check, so a later dialogContent returns null until another
	 * dialog shows.
	 */
	static void assertDialog(int message) {
		assertEquals(RuntimeEnvironment.getApplication().getString(message), dialogContent());
		ShadowDialog.getLatestDialog().dismiss();
	}
}
