/*
 * Builds a modal dialog with a transparent window background from a layout resource, using a
 * default layout when the id is 0, and wires an optional title, message text and two buttons found
 * by fixed view ids. Every constructor funnels into init, which sets the layout first so that the
 * later findViewById lookups can resolve; views the layout lacks stay null and are skipped. A
 * button click runs its callback and then cancels the dialog. A dismiss callback, when given, also
 * allows cancelling by touching outside. Button labels can be changed afterwards through
 * setTypeFace or setCustomTypeFace.
 */
package com.almelin.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.almelin.android.R;

public class SinhaDialog extends Dialog {

    /**
     * Null when the layout has no dialog_content view; it may be any View, but text is only set
     * when it is a TextView.
     */
    public View viewContent;

    public TextView viewTitle;

	public Button buttonOK;
    public Button buttonCancel;

    /**
     * Values accepted by setTypeFace; 2 is also handled there, as a single acknowledge button, but
     * has no named constant.
     */
    public static final int TYPEFACE_DEFAULT = 0;
    public static final int TYPEFACE_YESNO = 1;

    public SinhaDialog(Context context) {
        super(context);
        // Empty strings hide the title and leave the layout's message text as it is.
        this.init(context, 0, "", "", null, null, null);
    }

    public SinhaDialog(Context context, int title, int content) {
        super(context);
        this.init(context, 0, context.getString(title), context.getString(content), null, null, null);
    }

    public SinhaDialog(Context context, String title, String content) {
        super(context);
        this.init(context, 0, title, content, null, null, null);
    }

    public SinhaDialog(Context context, String title, String content, SinhaDialogCallback callbackOK, SinhaDialogCallback callbackCancel) {
        super(context);
        this.init(context, 0, title, content, callbackOK, callbackCancel, null);
    }

    public SinhaDialog(Context context, String title, String content, SinhaDialogCallback callbackOK, SinhaDialogCallback callbackCancel, SinhaDialogCallback callbackDismiss) {
        super(context);
        this.init(context, 0, title, content, callbackOK, callbackCancel, callbackDismiss);
    }

    /**
     * Custom layout with a title and no callbacks; the buttons still cancel the dialog on click.
     */
    public SinhaDialog(Context context, int resourceId, String title) {
        super(context);
        this.init(context, resourceId, title, null, null, null, null);
    }

    public SinhaDialog(Context context, int resourceId) {
        super(context);
        this.init(context, resourceId, null, null, null, null, null);
    }

    public SinhaDialog(Context context, int resourceId, SinhaDialogCallback callbackOK, SinhaDialogCallback callbackCancel, SinhaDialogCallback callbackDismiss) {
        super(context);
        this.init(context, resourceId, null, null, callbackOK, callbackCancel, callbackDismiss);
    }

    public SinhaDialog(Context context, int resourceId, SinhaDialogCallback callbackOK, SinhaDialogCallback callbackCancel) {
        super(context);
        this.init(context, resourceId, null, null, callbackOK, callbackCancel, null);
    }

    private void init(Context context, int resourceId, String title, String content,
            final SinhaDialogCallback callbackOK, final SinhaDialogCallback callbackCancel, final SinhaDialogCallback callbackDismiss) {
        
        // The dialog starts out not cancellable by outside touches; only a dismiss callback turns
        // this on, further below.
        this.setCanceledOnTouchOutside(false);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // The layout must be set before the findViewById calls below, otherwise every lookup
        // returns null.
        this.getWindow().setContentView(resourceId == 0 ? R.layout.dialog_normal : resourceId);

        // Set Title
        viewTitle = (TextView)this.findViewById(R.id.dialog_tip);
        if (viewTitle != null) {
            // TextUtils.isEmpty treats null and "" alike, so a null title also hides the view.
            if (!TextUtils.isEmpty(title)) {
		        viewTitle.setText(title);
		        viewTitle.setVisibility(View.VISIBLE);
            } else {
                viewTitle.setVisibility(View.GONE);
            }
        }

        // Set Content
        viewContent = this.findViewById(R.id.dialog_content);
        if (viewContent != null && viewContent instanceof TextView) {

            // Empty content keeps whatever text the layout defines instead of clearing it.
            if (!TextUtils.isEmpty(content)) {
                ((TextView)viewContent).setText(content);
            }
        }

        // OK button
        buttonOK = (Button)this.findViewById(R.id.dialog_button_right_ok);
        if (buttonOK != null) {

            // The listener is installed even for a null callback, so the button always closes the
            // dialog.
            this.setOKOnClickListener(callbackOK);
        }
        
        // Cancel button
        buttonCancel = (Button)this.findViewById(R.id.dialog_button_left_cancel);
        if (buttonCancel != null) {

            this.setCancelOnClickListener(callbackCancel);
        }

        if (callbackDismiss != null) {

            this.setCanceledOnTouchOutside(true);
            // This resolves to this class's overload, which wraps the callback in a
            // DialogInterface listener.
            this.setOnDismissListener(callbackDismiss);
        }
    }

    /**
     * Arguments are string resource ids: one id relabels OK only, two relabel OK and then Cancel,
     * extra ids are ignored, and none does nothing.
     */
    public void setCustomTypeFace(Integer ...typeIds) {

        if (typeIds.length > 0) {

            if (typeIds.length < 2) {

                if (buttonOK != null) {
                    buttonOK.setText(typeIds[0]);
                }
            }
            else {

                if (buttonOK != null) {
                    buttonOK.setText(typeIds[0]);
                }
                if (buttonCancel != null) {
                    buttonCancel.setText(typeIds[1]);
                }
            }
        }
    }

    public void setTypeFace(Integer typeId) {

        // The Integer is unboxed here, so a null typeId throws; unknown values fall through to the
        // default OK/Cancel labels.
        switch (typeId) {

            case SinhaDialog.TYPEFACE_YESNO:
                if (buttonOK != null) {

                    buttonOK.setText(R.string.yes);
                }
                if (buttonCancel != null) {

                    buttonCancel.setText(R.string.no);
                }
                break;

            // single acknowledge button, cancel button hidden
            case 2:
                if (buttonOK != null) {

                    buttonOK.setText(R.string.know);
                }
                if (buttonCancel != null) {

                    // Clearing the listener as well means the hidden button can no longer cancel
                    // the dialog.
                    buttonCancel.setText("");
                    buttonCancel.setOnClickListener(null);
                    buttonCancel.setVisibility(View.GONE);
                }
                break;

            default:
                if (buttonOK != null) {

                    buttonOK.setText(R.string.ok);
                }
                if (buttonCancel != null) {

                    buttonCancel.setText(R.string.cancel);
                }
                break;
        }
    }

    public void setOKOnClickListener(final SinhaDialogCallback callback) {

        buttonOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (callback != null) {

                    callback.Callback();
                }

                // cancel() also dismisses, so a registered dismiss callback runs after this one;
                // for example, an OK click runs callbackOK and then callbackDismiss.
                SinhaDialog.this.cancel();
            }
        });
    }

    public void setCancelOnClickListener(final SinhaDialogCallback callback) {

        buttonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (callback != null) {

                    callback.Callback();
                }

                SinhaDialog.this.cancel();
            }
        });
    }

    /**
     * A null callback does nothing, leaving any earlier listener and the outside-touch setting as
     * they were.
     */
    public void setOnDismissListener(final SinhaDialogCallback callback) {

        if (callback == null) { return; }

        this.setCanceledOnTouchOutside(true);
        this.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

                callback.Callback();
            }
        });
    }

    /**
     * A single no-argument hook used for OK, Cancel and dismiss events.
     */
    public interface SinhaDialogCallback {

        public void Callback();
    }
}
