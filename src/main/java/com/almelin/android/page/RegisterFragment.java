/*
 * Runs the registration screen: the three inputs are checked on every edit, and the result sets
 * the highlight and enabled state of the send-code and register buttons. A code request starts a
 * 60-second countdown that keeps the send button disabled until it finishes. Once a code response
 * is stored in verfyCodeField and all fields are valid, the register button submits the
 * registration. On success it logs in with the same mobile and password, saves the login state,
 * token and account, and opens the profile page. The isSubmiting flag is shared by every request
 * and blocks new clicks while one is in flight.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.VerfyCodeField;
import com.almelin.android.field.basic.TokenField;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;

public class RegisterFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener
{
    // Model
    private boolean isSubmiting = false;
    /**
     * Stays null until a send-code request succeeds; while it is null the register button stays
     * disabled even if every field is valid.
     */
    private VerfyCodeField verfyCodeField = null;

    // View
    private EditText inputMobile;
    private EditText inputPassword;
    private EditText inputVerfyCode;
    private Button buttonSendVerfyCode;
    private Button buttonRegister;
    private Button buttonAgreement;

    @SuppressLint("InflateParams")
    @Override
    protected View initView() {
        // 设置标题
        setTitle(R.string.register_title_text);

        // With no parent passed, the root element's layout_ attributes from the layout file are
        // not applied against a container here.
        View view = inflater.inflate(R.layout.register, null);
        return view;
    }

    @Override
    protected void findViewById(View view) {
        // Touches on the root view go to onTouch, which passes them to onClick; the root's id
        // matches no case, so the only effect is hiding the keyboard.
        rootView.setOnTouchListener(this);

        inputMobile = (EditText) view.findViewById(R.id.register_mobile_input);
        inputPassword = (EditText) view.findViewById(R.id.register_password_input);
        inputVerfyCode = (EditText) view.findViewById(R.id.register_verfy_code_input);
        buttonSendVerfyCode = (Button) view.findViewById(R.id.register_verfy_code_button);
        buttonRegister = (Button) view.findViewById(R.id.register_submit_button);
        buttonAgreement = (Button) view.findViewById(R.id.register_agreement_button);
    }

    @Override
    protected void setListener() {
        rootView.setOnTouchListener(this);
        
        // All three inputs share one watcher, so any edit re-runs the whole form check in silent
        // mode.
        inputMobile.addTextChangedListener(watcherRegister);
        inputPassword.addTextChangedListener(watcherRegister);
        inputVerfyCode.addTextChangedListener(watcherRegister);

        // One onClick handles all three buttons and tells them apart by view id.
        buttonSendVerfyCode.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
        buttonAgreement.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }

    // 验证表单
    private boolean checkVerfyCodeForm()
    {
        // 记录验证结果
        boolean result = true;

        String mobile = inputMobile.getText().toString();

        // 检查手机号
        if (!mobile.matches("^((100)|(1[346789][0-9])|(15[^4\\D]))\\d{8}$")) {
            // Runs only from a click, so the error dialog is shown at once; only the number is
            // checked because a code request needs nothing else.
            new SinhaDialog(parent, R.string.dialog_form_check_title, R.string.dialog_form_check_err_mobile).show();
            result = false;
        }

        return result;
    }

    // 注册表单输入监听
    private TextWatcher watcherRegister = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void afterTextChanged(Editable s) {
            // Passing false updates highlights and button states without popping dialogs or moving
            // focus while the user types.
            checkRegisterForm(false);
        }
    };

    // 验证表单
    private boolean checkRegisterForm(boolean hint)
    {
        // messageId is filled only by the first failing field, and only when hint is true, so one
        // dialog names one problem.
        boolean result = true;
        int messageId = 0;

        // Eleven digits starting 100 or 13 to 19, but not 154: 17012345678 passes, while
        // 15412345678 fails.
        if (inputMobile.getText().toString().matches("^((100)|(1[346789][0-9])|(15[^4\\D]))\\d{8}$"))
        {
            // 若未发送验证码，则激活发送验证码按钮
            if (!countTimer.isCalculate) {
                // Skipped while the countdown runs, so typing a valid number mid-countdown does
                // not re-enable resending.
                activeSendVerfyCode(true);
            }

            // 输入框高亮
            inputMobile.setBackgroundResource(R.drawable.input_highlight);
        }
        else
        {
            // 手机号无效时禁用发送验证码按钮
            activeSendVerfyCode(false);

            result = false;
            // With an invalid mobile and a short password, only the mobile error is kept and the
            // mobile field gets focus, because messageId is no longer 0 when the password is
            // checked.
            if (messageId == 0 && hint) {
                messageId = R.string.dialog_form_check_err_mobile;
                inputMobile.requestFocus();
            }
            inputMobile.setBackgroundResource(R.drawable.input_normal);
        }

        // The whole text must match, so "abc12" fails and "abc123" passes; any characters count
        // except line terminators.
        if (inputPassword.getText().toString().matches(".{6,}")) {
            inputPassword.setBackgroundResource(R.drawable.input_highlight);
        } else {
            result = false;
            if (messageId == 0 && hint) {
                messageId = R.string.dialog_form_check_err_input_password;
                inputPassword.requestFocus();
            }
            inputPassword.setBackgroundResource(R.drawable.input_normal);
        }

        // Exactly four digits: "1234" passes, while "123" and "12345" fail.
        if (inputVerfyCode.getText().toString().matches("\\d{4}")) {
            inputVerfyCode.setBackgroundResource(R.drawable.input_highlight);
        } else {
            result = false;
            if (messageId == 0 && hint) {
                messageId = R.string.dialog_form_check_err_verfycode;
                inputVerfyCode.requestFocus();
            }
            inputVerfyCode.setBackgroundResource(R.drawable.input_normal);
        }

        // Needs both a stored code response and a fully valid form; otherwise the button goes grey
        // and disabled.
        if (verfyCodeField != null && result) {
            activeRegister(true);
        } else {
            // 注册按钮状态
            activeRegister(false);
        }

        // The dialog appears only when hint is true and at least one field failed.
        if (!result && messageId != 0 && hint) {
            new SinhaDialog(parent, R.string.dialog_form_check_title, messageId).show();
        }

        return result;
    }

    // 激活重新发送验证码按钮
    private void activeSendVerfyCode(boolean enable)
    {
        // 设置发送验证码按钮是否可用
        buttonSendVerfyCode.setEnabled(enable);
        // Enabled state and clickability are set together, and the text colour is switched to
        // match.
        buttonSendVerfyCode.setClickable(enable);
        // 可用时文字高亮，否则显示为提示色
        buttonSendVerfyCode.setTextColor(parent.getResources().getColor(
                enable ? R.color.text_highlight : R.color.text_hint));
    }

    // 激活注册按钮
    private void activeRegister(boolean enable)
    {
        buttonRegister.setEnabled(enable);
        buttonRegister.setClickable(enable);
        // The background is swapped as well, so a disabled button looks disabled.
        buttonRegister.setBackgroundResource(
                enable ? R.drawable.button_default : R.drawable.button_disable_normal);
    }

    // 发送验证码计时器
    private SendVerfyCodeTimer countTimer = new SendVerfyCodeTimer(60000L, 1000L);

    /**
     * The countdown lasts 60000 ms and ticks every 1000 ms; isCalculate tells checkRegisterForm
     * whether a countdown is in progress.
     */
    class SendVerfyCodeTimer extends CountDownTimer
    {
        // 已计时开始
        public boolean isCalculate = false;

        public SendVerfyCodeTimer(long countTime, long countInterval) {
            super(countTime, countInterval);
        }

        @Override
        public void onTick(long untilFinished) {
            // The flag is set on each tick rather than in start(), so it stays true until onFinish
            // clears it.
            isCalculate = true;

            // 标记重新发送验证码按钮禁用
            activeSendVerfyCode(false);

            // 改变文字，显示剩余时间
            buttonSendVerfyCode.setText(String.format(
                 getString(R.string.will_resend_verfy_code), untilFinished / 1000L));
        }
 
        // 完成发送验证码
        @Override
        public void onFinish() {
            // Clearing the flag lets checkRegisterForm enable the send button again; onStop also
            // calls this after cancelling.
            isCalculate = false;

            // 标记重新发送验证码按钮激活
            activeSendVerfyCode(true);

            // 改变按钮文字，显示重新发送
            buttonSendVerfyCode.setText(R.string.resend_verfy_code);
        }
    }

    // 请求发送验证码
    private void sendVerfyCode()
    {
        // "register" is passed with the number as the purpose of the code. The countdown starts in
        // onStart, before any reply, so after a failure the user still waits out the 60 seconds
        // before resending.
        parent.apiManager.sendVerfyCode(
            inputMobile.getText().toString(), "register",
                new ProtocolManager.ProtocolCallback() {
                    @Override
                    public void onStart() {
                        isSubmiting = true;
                        parent.showLoading(true);
                        // 开始计时
                        countTimer.start();
                    }
                    @Override
                    public void onSuccess(Object object) {
                        parent.showLoading(false);
                        isSubmiting = false;
                        // 获取验证码信息
                        verfyCodeField = (VerfyCodeField) object;
                    }
                    @Override
                    public void onFailure(String message) {
                        isSubmiting = false;
                        parent.showLoading(false);
                        new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
                    }
                    @Override
                    public void goLogin() {
                        isSubmiting = false;
                        parent.showLoading(false);
                        parent.goLogin();
                    }
                });
    }

    // 提交注册信息
    private void submitRegister()
    {
        // Registration sends all three fields; the mobile and password are read again later for
        // the automatic login.
        parent.apiManager.processRegister(inputMobile.getText().toString(),
                inputPassword.getText().toString(), inputVerfyCode.getText().toString(),
                    new ProtocolManager.ProtocolCallback() {
                        @Override
                        public void onStart() {
                            isSubmiting = true;
                            parent.showLoading(true);
                        }
                        // The flag and the loading view are left set on success; submitLogin's
                        // callbacks clear them, so clicks stay blocked across both requests.
                        @Override
                        public void onSuccess(Object object) {
                            // 提交登录数据
                            submitLogin();
                        }
                        @Override
                        public void onFailure(String message) {
                            isSubmiting = false;
                            parent.showLoading(false);
                            new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
                        }
                        @Override
                        public void goLogin() {
                            isSubmiting = false;
                            parent.showLoading(false);
                            parent.goLogin();
                        }
                    });
    }

    // 提交登录数据
    private void submitLogin()
    {
        // 提交登录表单
        parent.apiManager.processLogin(inputMobile.getText().toString(), inputPassword.getText().toString(),
            new ProtocolManager.ProtocolCallback() {
                @Override
                public void onStart() {
                    // Loading is not shown again because the registration step left it visible.
                    isSubmiting = true;
                }
                @Override
                public void onSuccess(Object object) {
                    isSubmiting = false;
                    parent.showLoading(false);

                    // The login response is a TokenField whose data member holds the account. The
                    // login flag, token and account are stored before navigating, so the profile
                    // page can read them.
                    TokenField tokenField = (TokenField) object;
                    AccountField accountField = tokenField.data;

                    // 记录用户登录状态
                    SinhaApplication.sharedPrefManager.setLogin(true, inputMobile.getText().toString());
                    // 记录用户令牌
                    SinhaApplication.sharedPrefManager.setAccountToken(tokenField);
                    // 记录用户资料
                    SinhaApplication.sharedPrefManager.setAccountConfig(accountField);

                    // 跳转我的资料页
                    parent.goTarget(new ProfileSingleFragment());
                }
                @Override
                public void onFailure(String message) {
                    isSubmiting = false;
                    parent.showLoading(false);
                    new SinhaDialog(parent, parent.getString(R.string.dialog_request_result_err), message).show();
                }
                @Override
                public void goLogin() {
                    isSubmiting = false;
                    parent.showLoading(false);
                    parent.goLogin();
                }
            });
    }

    /**
     * The keyboard is hidden for every click, including touches forwarded from the root view.
     */
    @Override
    public void onClick(View v) {
        // 尝试关闭键盘
        Utils.hideKeyboard(parent);

        switch(v.getId())
        {
            case R.id.register_verfy_code_button:
                // While any request is running, a click only shows a busy dialog and sends no
                // second request.
                if (!isSubmiting) {
                    if (checkVerfyCodeForm()) {
                        sendVerfyCode();
                    }
                } else {
                    new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
                }
            break;

            case R.id.register_submit_button:
                if (!isSubmiting) {
                    // true makes a failing field show its dialog and take focus before anything is
                    // sent.
                    if (checkRegisterForm(true)) {
                        submitRegister();
                    }
                } else {
                    new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
                }
            break;

            case R.id.register_agreement_button:
                Bundle bundle = new Bundle();
                bundle.putString("url", "http://www.site.example/agreement.html");
                
                // 打开用户协议页面
                Intent intent = new Intent(SinhaApplication.APP, BrowserPage.class);
                // The activity is started from the application context rather than an activity,
                // which Android allows only with FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtras(bundle);

                SinhaApplication.APP.startActivity(intent);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch event on the root (down, move, up) is passed to onClick; returning false
        // leaves the event unconsumed.
        onClick(v);
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // cancel() does not call onFinish, so it is called by hand to clear isCalculate and
        // restore the resend text and button state.
        countTimer.cancel();
        countTimer.onFinish();
    }
}
