/*
 * Lets the user edit the stored account's nickname, gender, residence and avatar, then submit them
 * to the server. initView puts an avatar-picker overlay onto the parent activity. findViewById
 * takes the submit button from the parent when the parent is a CommonPage. initData fills the
 * fields from the stored account. A camera shot (request 99) or gallery pick (98) goes to
 * ClipImage (97), and its OK result uploads the file at imageUri. A residence pick returns as 96.
 * The isSubmiting flag is set and cleared by the network callbacks and blocks new picks and
 * submits while a request runs.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.almelin.android.R;
import com.almelin.android.SinhaApplication;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.field.AccountField;
import com.almelin.android.field.AvatarField;
import com.almelin.android.manager.APIManager;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.manager.TransactionManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;
import com.almelin.android.view.clipimage.ClipImage;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

/**
 * Gets touches on the root view, clicks on its own views and the parent's submit button, and
 * gender changes from the radio group inside the gender dialog.
 */
public class ProfileSingleFragment extends BaseFragment implements View.OnTouchListener,
        RadioGroup.OnCheckedChangeListener {

    /**
     * The overlay lives in the parent activity's content, above this page. onClick only switches
     * it between VISIBLE and GONE.
     */
    private RelativeLayout layoutSelectAvatar;

    private EditText inputNickname;
    /**
     * After a successful submit, true finishes the parent activity and false calls
     * parent.goBack().
     */
    public boolean fromSignAction = true;
    private AccountField accountField;
    /**
     * True from a request's onStart until its onSuccess, onFailure or goLogin callback runs. Both
     * uploadAvatar and submitProfile share it.
     */
    private boolean isSubmiting = false;
    /**
     * A new dialog is built on each tap of the gender field, and onCheckedChanged cancels it once
     * a choice is made.
     */
    private SinhaDialog dialogGender;
    private TextView inputGender;
    private RadioGroup viewGenderSwitch;
    private String genderString = "";

    private TextView inputResidence;
    private String residenceString = "";

    private TextView buttonSelectAvatarCamera, buttonSelectAvatarThumb, buttonCancelSelectAvatar;
    private ImageButton buttonCamera;
    /**
     * One fixed file on external storage. It is the camera's output target, it is passed to
     * ClipImage, and it is read back for upload.
     */
    private Uri imageUri;
    /**
     * This button belongs to the parent, so this page shows it only while resumed.
     */
    private ImageButton buttonSubmit;

    @SuppressLint("InflateParams")
    @Override
    protected View initView() {
        setTitle(R.string.profile_single_title_text);
        // Inflated with no root and added to the activity at MATCH_PARENT in both directions, so
        // when visible it covers the whole page.
        layoutSelectAvatar = (RelativeLayout) inflater.inflate(R.layout.menu_select_avatar, null);
        parent.addContentView(layoutSelectAvatar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View view = inflater.inflate(R.layout.profile_single, null);
        return view;
    }

    @Override
    protected void findViewById(View view) {
        if (parent instanceof CommonPage) {
            CommonPage currParent = (CommonPage) parent;
            buttonSubmit = currParent.buttonSubmit;
        }
        buttonCamera = (ImageButton) view.findViewById(R.id.profile_single_camera_button);
        inputNickname = (EditText) view.findViewById(R.id.profile_single_nickname_input);
        inputGender = (TextView) view.findViewById(R.id.profile_single_gender_input);
        inputResidence = (TextView) view.findViewById(R.id.profile_single_residence_input);

        buttonSelectAvatarCamera = (TextView) layoutSelectAvatar.findViewById(R.id.select_avatar_camera_text);
        buttonSelectAvatarThumb = (TextView) layoutSelectAvatar.findViewById(R.id.select_avatar_thumb_text);
        buttonCancelSelectAvatar = (TextView) layoutSelectAvatar.findViewById(R.id.select_avatar_cancel_text);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The parent shares this button, so onPause hides it again when another page takes over.
        buttonSubmit.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        buttonSubmit.setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        // Every touch on the root is sent to onClick, which hides the keyboard. No other branch
        // matches the root.
        rootView.setOnTouchListener(this);
        buttonCamera.setOnClickListener(this);
        inputGender.setOnClickListener(this);
        inputResidence.setOnClickListener(this);
        layoutSelectAvatar.setOnClickListener(this);
        buttonSelectAvatarCamera.setOnClickListener(this);
        buttonSelectAvatarThumb.setOnClickListener(this);
        buttonCancelSelectAvatar.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        accountField = SinhaApplication.sharedPrefManager.accountConfig;
        loadAvatar(accountField.avatar);
        inputNickname.setText(accountField.nickname);
        // The stored gender code is shown as its label. genderString is then read back from that
        // label, so it has the same form as the radio button text.
        inputGender.setText(AccountField.GenderCode.valueOf(accountField.gender).toString());
        inputResidence.setText(accountField.favloc);
        // Seeded from the stored account so a submit without a new pick keeps the current
        // residence and gender.
        residenceString = accountField.favloc;
        genderString = inputGender.getText().toString();

        // The same path is used for every capture, so each new photo overwrites the previous one.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "AlmeLin.jpg"));
    }

    /**
     * Does nothing for a null or empty url. When loading completes, the bitmap is rounded by
     * Utils.makeRoundedBitmap before it is put into the camera button.
     */
    private void loadAvatar(String url) {
        if (!TextUtils.isEmpty(url)) {
            APIManager.imageLoader.displayImage(url, buttonCamera, APIManager.avatarLoaderOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            ((ImageView) view).setImageBitmap(Utils.makeRoundedBitmap(loadedImage));
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
        }
    }

    /**
     * Sends the chosen image path to ClipImage. Request code 97 is handled in onActivityResult,
     * which uploads the file at imageUri.
     */
    private void modifyAvatar(String path) {
        Intent intent = new Intent();
        intent.setClass(parent, ClipImage.class);
        intent.putExtra("path", path);
        startActivityForResult(intent, 97);
    }

    /**
     * When isSubmiting is already true, no request is made and a "submitting" dialog is shown
     * instead. On success the new avatar uri is saved into the stored account, the button is
     * reloaded, and menuHandler gets a message with what = 1.
     */
    private void uploadAvatar(File file) {
        if (!isSubmiting) {
            parent.apiManager.uploadAvatar(file, new ProtocolManager.ProtocolCallback() {
                @Override
                public void onSuccess(Object object) {
                    isSubmiting = false;
                    parent.showLoading(false);
                    AvatarField avatarField = (AvatarField) object;
                    accountField.avatar = avatarField.data.uri;
                    SinhaApplication.sharedPrefManager.setAccountConfig(accountField);
                    loadAvatar(accountField.avatar);
                    Message msg = SinhaApplication.menuHandler.obtainMessage(1);
                    SinhaApplication.menuHandler.sendMessage(msg);
                }

                @Override
                public void onStart() {
                    isSubmiting = true;
                    parent.showLoading(true);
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
        } else {
            new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
        }
    }

    /**
     * Has no isSubmiting guard of its own; onClick checks the flag before calling it. The gender
     * label is turned into a code with getNameByLabel, and residenceString is still the value from
     * initData unless a location was picked.
     */
    private void submitProfile() {
        parent.apiManager.submitProfile(inputNickname.getText().toString(),
            AccountField.GenderCode.getNameByLabel(genderString),
            residenceString, new ProtocolManager.ProtocolCallback() {
                @Override
                public void onSuccess(Object object) {
                    isSubmiting = false;
                    parent.showLoading(false);
                    AccountField currAccountField = (AccountField) object;
                    // The response's data object is written to JSON and parsed back as an
                    // AccountField. That object then replaces the cached account and is persisted.
                    accountField =
                        JSON.parseObject(JSON.toJSONString(currAccountField.data), AccountField.class);
                    SinhaApplication.sharedPrefManager.setAccountConfig(accountField);
                    Message msg = SinhaApplication.menuHandler.obtainMessage(1);
                    SinhaApplication.menuHandler.sendMessage(msg);

                    if (fromSignAction) {
                        pageManager.finishActivity(parent);
                    } else {
                        parent.goBack();
                    }
                }

                @Override
                public void onStart() {
                    isSubmiting = true;
                    parent.showLoading(true);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 96 is the location page, 97 is the ClipImage result, 98 is the gallery
        // pick, and 99 is the camera capture. Any result other than RESULT_OK is ignored.
        switch (requestCode) {
        // 选择地区返回数据
            case 96:
                if (resultCode == Activity.RESULT_OK) {
                    residenceString = data.getStringExtra("location");
                    inputResidence.setText(residenceString);
                }
                break;
            // 修改头像
            case 97:
                if (resultCode == Activity.RESULT_OK) {
                    // Reads the fixed file behind the imageUri field, not the image picked from
                    // the gallery.
                    File imageFile = new File(imageUri.getPath());
                    uploadAvatar(imageFile);
                }
                break;
            // 相册选择
            case 98:
                if (resultCode == Activity.RESULT_OK) {
                    // This local imageUri hides the field. It is the gallery's content uri, which
                    // is queried to find a file path.
                    Uri imageUri = data.getData();

                    Cursor cursor =
                        parent.getContentResolver()
                            .query(imageUri, null, null, null, null);
                    // The path comes from the first row's DATA column. If the query gives no
                    // cursor or no rows, nothing happens, and the cursor is closed in both cases.
                    if (cursor != null && cursor.moveToFirst()) {
                        String path =
                            cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));

                        modifyAvatar(path);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                }
                break;
            // 摄像头头像
            case 99:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to imageUri through EXTRA_OUTPUT, so that file's path goes
                    // straight to ClipImage.
                    modifyAvatar(imageUri.getPath());
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checkedId of -1 means the selection was cleared, so there is no button to mark and no
        // label to take.
        if (group == viewGenderSwitch) {
            if (-1 == checkedId) {
                return;
            }

            // Each child is cast to RadioButton and its tick is removed, so only the button
            // checked below shows one.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton genderItem = (RadioButton) group.getChildAt(i);
                genderItem.setCompoundDrawables(null, null, null, null);
            }

            RadioButton genderItem = (RadioButton) group.findViewById(checkedId);
            Drawable imageChecked = parent.getResources().getDrawable(R.drawable.icon_tick);
            // setCompoundDrawables draws using the drawable's own bounds, so the bounds are set to
            // its minimum size first.
            imageChecked.setBounds(0, 0, imageChecked.getMinimumWidth(), imageChecked.getMinimumHeight());
            genderItem.setCompoundDrawables(null, null, imageChecked, null);

            // The button's display text is kept and only turned into a code by getNameByLabel at
            // submit time.
            genderString = genderItem.getText().toString();
            inputGender.setText(genderString);
            dialogGender.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Runs for every click and for every touch sent on by onTouch, before any branch is
        // matched.
        Utils.hideKeyboard(parent);

        // avatar
        if (v == buttonCamera || v == layoutSelectAvatar || v == buttonCancelSelectAvatar) {
            // The camera button, a tap on the overlay background, and Cancel all use this toggle.
            // A click on the overlay both opens and closes it.
            if (layoutSelectAvatar.getVisibility() == View.VISIBLE) {
                layoutSelectAvatar.setVisibility(View.GONE);
            } else {
                layoutSelectAvatar.setVisibility(View.VISIBLE);
            }
        }

        // take photo
        if (v == buttonSelectAvatarCamera) {
            // While an upload or submit is running, a tip dialog is shown and no picker is
            // started.
            if (isSubmiting) {
                Utils.Dialog(parent, getString(R.string.dialog_tip), getString(R.string.dialog_submiting_content));
            } else {
                Intent intent_camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent_camera.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent_camera, 99);
            }
            // Simulates a click on the overlay, which comes back into onClick and toggles it. The
            // overlay was visible when this option was tapped, so it is hidden.
            layoutSelectAvatar.performClick();
        }

        // select from album
        if (v == buttonSelectAvatarThumb) {
            if (isSubmiting) {
                Utils.Dialog(parent, getString(R.string.dialog_tip), getString(R.string.dialog_submiting_content));
            } else {
                Intent intent_thumb =
                    new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent_thumb, 98);
            }
            layoutSelectAvatar.performClick();
        }

        // select gender
        if (v == inputGender) {
            // All three dialog callbacks are empty, because the choice is handled by
            // onCheckedChanged on the radio group.
            dialogGender = new SinhaDialog(parent, R.layout.dialog_select_gender, new SinhaDialog.SinhaDialogCallback() {
                @Override
                public void Callback() {

                }
            }, new SinhaDialog.SinhaDialogCallback() {
                @Override
                public void Callback() {

                }
            }, new SinhaDialog.SinhaDialogCallback() {
                @Override
                public void Callback() {

                }
            });
            dialogGender.show();
            // The radio group is looked up from the dialog after show() and then gets this
            // fragment as its listener.
            viewGenderSwitch =
                (RadioGroup) dialogGender.findViewById(R.id.dialog_gender_switch_view);
            viewGenderSwitch.setOnCheckedChangeListener(this);
        }

        // select location
        if (v == inputResidence) {
            Bundle bData = new Bundle();
            // Opens CommonPage on its location route. Its result comes back as request 96 with a
            // "location" extra.
            bData.putSerializable("transaction_route", TransactionManager.ROUTES.location);
            Intent intent = new Intent(parent, CommonPage.class);
            intent.putExtras(bData);
            startActivityForResult(intent, 96);
        }

        // submit
        if (v == buttonSubmit) {
            // Stops a second submit while a request started by either submitProfile or
            // uploadAvatar is still running.
            if (!isSubmiting) {
                submitProfile();
            } else {
                new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Called for every touch event on the root, such as down, move and up, and the hidden
        // keyboard follows. Returning false leaves the event unconsumed.
        onClick(v);
        return false;
    }
}
