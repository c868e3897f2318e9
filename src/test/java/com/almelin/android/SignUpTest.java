package com.almelin.android;

import static com.almelin.android.MenuAccountTest.content;
import static com.almelin.android.MenuAccountTest.dialogContent;
import static com.almelin.android.MenuAccountTest.openAccount;
import static com.almelin.android.MenuAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.page.CommonPage;
import com.almelin.android.page.LoginFragment;
import com.almelin.android.page.NavigationPage;
import com.almelin.android.page.ProfileSingleFragment;
import com.almelin.android.page.ResetPasswordFragment;
import com.almelin.android.view.SinhaDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Registering and resetting the password. */
public class SignUpTest extends AppCase {

	@Test
	public void registerWithTheSentCodeLogsInAndTheProfileEditorClosesTheAccountPages() {
		NavigationPage page = launch();
		CommonPage account = openAccount(page, R.id.sign_action_register_layout);
		String mobile = mobile();
		type(account, R.id.register_mobile_input, mobile);
		click(account.findViewById(R.id.register_verfy_code_button));
		waitUntil("the code", () -> account.countShowLoading == 0);
		type(account, R.id.register_password_input, "secret1");
		type(account, R.id.register_verfy_code_input, server.sentCode(mobile, "register"));
		click(account.findViewById(R.id.register_submit_button));
		waitUntil("the profile editor", () -> content(account) instanceof ProfileSingleFragment);
		assertTrue(SinhaApplication.sharedPrefManager.getLogin());
		assertEquals(mobile, SinhaApplication.sharedPrefManager.accountConfig.phone);

		type(account, R.id.profile_single_nickname_input, "新来的");
		click(account.buttonSubmit);
		waitUntil("the account pages closed", account::isFinishing);
		idle(0);
		assertEquals("新来的", ((TextView) page.findViewById(R.id.menu_account_name_text)).getText().toString());
	}

	@Test
	public void codeButtonNeedsAValidMobileWaitsSixtySecondsAndShowsRefusals() {
		CommonPage account = openAccount(launch(), R.id.sign_action_register_layout);
		Button send = (Button) account.findViewById(R.id.register_verfy_code_button);
		Button register = (Button) account.findViewById(R.id.register_submit_button);
		type(account, R.id.register_mobile_input, "1391111000");
		assertFalse(send.isEnabled());
		type(account, R.id.register_mobile_input, "15411110000");
		assertFalse(send.isEnabled());
		String mobile = mobile();
		type(account, R.id.register_mobile_input, mobile);
		assertTrue(send.isEnabled());
		click(send);
		waitUntil("the code", () -> account.countShowLoading == 0);
		idle(1000);
		assertEquals("59秒后重发", send.getText().toString());
		type(account, R.id.register_mobile_input, "13911110001");
		assertFalse(send.isEnabled());
		idle(61000);
		assertTrue(send.isEnabled());
		assertEquals("重新发送", send.getText().toString());

		click(send);
		waitUntil("the refusal", () -> "该手机号已注册".equals(dialogContent()));
		ShadowDialog.getLatestDialog().dismiss();
		type(account, R.id.register_mobile_input, mobile);
		type(account, R.id.register_password_input, "secret1");
		type(account, R.id.register_verfy_code_input, server.sentCode(mobile, "register").equals("1234") ? "4321" : "1234");
		assertTrue(register.isEnabled());
		click(register);
		waitUntil("the refusal", () -> "验证码错误".equals(dialogContent()));
		assertFalse(SinhaApplication.sharedPrefManager.getLogin());
	}

	@Test
	public void resetPasswordFromLoginRefusesAWrongCodeThenSetsTheNewPassword() {
		TokenField token = signIn(null);
		SinhaApplication.sharedPrefManager.Logout();
		String mobile = token.data.phone;
		CommonPage account = openAccount(launch(), R.id.sign_action_login_with_mobile_layout);
		click(account.findViewById(R.id.login_forget_password_button));
		assertTrue(content(account) instanceof ResetPasswordFragment);
		type(account, R.id.reset_password_mobile_input, mobile);
		click(account.findViewById(R.id.reset_password_verfy_code_button));
		waitUntil("the code", () -> account.countShowLoading == 0);
		String code = server.sentCode(mobile, "resetpassword");
		type(account, R.id.reset_password_password_input, "newpass1");
		type(account, R.id.reset_password_verfy_code_input, code.equals("1234") ? "4321" : "1234");
		click(account.findViewById(R.id.reset_password_submit_button));
		waitUntil("the refusal", () -> "验证码错误".equals(dialogContent()));
		ShadowDialog.getLatestDialog().dismiss();

		type(account, R.id.reset_password_verfy_code_input, code);
		click(account.findViewById(R.id.reset_password_submit_button));
		waitUntil("the success", () -> account.getString(R.string.dialog_reset_password_success).equals(dialogContent()));
		click(((SinhaDialog) ShadowDialog.getLatestDialog()).buttonOK);
		assertTrue(content(account) instanceof LoginFragment);
		call(cb -> APIManager.getInstance().processLogin(mobile, "newpass1", cb));
	}
}
