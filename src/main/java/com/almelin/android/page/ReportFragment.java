/*
 * Lets the user pick one report reason from a radio group and sends it for the user in userId.
 * Picking a reason puts a tick icon on the chosen button and records its position-based key and
 * its text. The submit button belongs to the host page: it is taken from CommonPage, shown in
 * onResume and hidden in onPause. Submitting builds a small JSON string and posts it through
 * apiManager. On success a dialog appears, and it returns to the previous page however it is
 * dismissed.
 */
package com.almelin.android.page;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.almelin.android.R;
import com.almelin.android.base.BaseFragment;
import com.almelin.android.manager.ProtocolManager;
import com.almelin.android.utils.Utils;
import com.almelin.android.view.SinhaDialog;

public class ReportFragment extends BaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
    // Data
    public String userId;
    /**
     * Both stay null until a reason is checked; onClick tests reportContent to refuse an empty
     * submission.
     */
    private String reportKey = null;
    private String reportContent = null;
    private boolean isSubmiting = false;

    // View
    private RadioGroup viewReportSwitch;
    private ImageButton buttonSubmit;

    @SuppressLint("InflateParams")
    @Override
    protected View initView() {
        // 设置标题
        setTitle(R.string.report);

        View view = inflater.inflate(R.layout.report, null);
        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    protected void findViewById(View view) {
        if (parent instanceof CommonPage)
        {
            CommonPage currParent = (CommonPage) parent;

            // The fragment reuses the host's submit button instead of one from its own layout.
            buttonSubmit = currParent.buttonSubmit;
        }

        viewReportSwitch = (RadioGroup) view.findViewById(R.id.report_switch_view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shown only while this fragment is resumed, so other pages in the same host don't show
        // the button.
        buttonSubmit.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        buttonSubmit.setVisibility(View.GONE);
    }

    @Override
    protected void setListener() {
        viewReportSwitch.setOnCheckedChangeListener(this);

        buttonSubmit.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        
    }

    // 提交举报
    private void submitReport()
    {
        // The result has three pairs: user_id, a fixed type value, and the chosen reason under its
        // position key, for example "key2":"Spam" when the third button, labelled Spam, is
        // checked.
        String report =
                "{"  +
                    "\"user_id\":\"" + userId + "\"" + ", " +
                    "\"type\":\"" + "\u4e3e\u62a5" + "\"" + "," +
                    "\"" + reportKey + "\":\"" + reportContent + "\"" +
                "}";

        parent.apiManager.submitReport(report, new ProtocolManager.ProtocolCallback() {
            @Override
            public void onStart() {
                isSubmiting = true;
                parent.showLoading(true);
            }
            @Override
            public void onSuccess(Object object) {
                isSubmiting = false;
                parent.showLoading(false);

                // 提示成功后返回上一个页面
                new SinhaDialog(parent,
                        parent.getString(R.string.dialog_tip), getString(R.string.dialog_report_success),
                            new SinhaDialog.SinhaDialogCallback() {
                                // Both dialog callbacks call goBack, so either choice leaves the
                                // page after a successful report.
                                @Override
                                public void Callback() {
                                    parent.goBack();
                                }},
                            new SinhaDialog.SinhaDialogCallback() {
                                @Override
                                public void Callback() {
                                    parent.goBack();
                                }}).show();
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
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == viewReportSwitch)
        {
            // checkedId is -1 when the selection is cleared; returning keeps the last recorded
            // reason and icons.
            if (-1 == checkedId) {
                return;
            }

            // 举报文字高亮时的图标
            Drawable imageChecked = parent.getResources().getDrawable(R.drawable.icon_tick);
            // setCompoundDrawables uses the drawable's bounds as they are, so they are set to its
            // minimum size or it would not be drawn.
            imageChecked.setBounds(0, 0, imageChecked.getMinimumWidth(), imageChecked.getMinimumHeight());

            // Every child is cast to RadioButton, and the key comes from the child's position, so
            // the second child gives "key1".
            for (int i = 0; i < group.getChildCount(); ++i)
            {
                RadioButton reportItem = (RadioButton) group.getChildAt(i);

                // 绘制RadioButton的图标
                if (reportItem.getId() == checkedId) {
                    reportItem.setCompoundDrawables(null, null, imageChecked, null);
                    reportKey = "key" + i;
                    reportContent = reportItem.getText().toString();
                } else {
                    reportItem.setCompoundDrawables(null, null, null, null);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // 尝试关闭键盘
        Utils.hideKeyboard(parent);

        // Only the host's submit button is handled here.
        if (v == buttonSubmit)
        {
            if (!isSubmiting) {
                // A null reportContent means no reason has been chosen yet.
                if (reportContent != null) {
                    submitReport();
                } else {
                    new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_report_error_null).show();
                }
            } else {
                new SinhaDialog(parent, R.string.dialog_tip, R.string.dialog_submiting_content).show();
            }
        }
    }
}
