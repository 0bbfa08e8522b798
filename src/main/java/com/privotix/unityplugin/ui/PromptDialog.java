/*
 * Wraps an AlertDialog.Builder: the constructor sets a non-cancelable dialog titled with the app
 * label. The setters add the icon, message and one positive button, each returning this for
 * chaining. show builds the dialog from the builder and shows it.
 */
package com.privotix.unityplugin.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A prompt under the app's name with a message and one button (the no-space prompt). Type 4 is the
 * warning type and shows the alert icon; the animation switch gives the window the dialog animation.
 */
public class PromptDialog {
    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog = null;
    private boolean mAnimationEnable = false;

    public PromptDialog(Activity activity) {
        mBuilder = new AlertDialog.Builder(activity).setCancelable(false)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }

    public PromptDialog setDialogType(int type) {
        // Every type other than 4 gets the info icon.
        mBuilder.setIcon(type == 4 ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    public PromptDialog setContentText(int textId) {
        mBuilder.setMessage(textId);
        return this;
    }

    public PromptDialog setPositiveListener(int textId, final OnPositiveListener listener) {
        mBuilder.setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener receives this wrapper, not the DialogInterface, so it can call
                // dismiss; the platform also closes the dialog after a positive click.
                listener.onClick(PromptDialog.this);
            }
        });
        return this;
    }

    public void show() {
        // Each show builds a new dialog, and mDialog then refers only to the latest one, which is
        // the one dismiss closes.
        mDialog = mBuilder.create();
        if (mAnimationEnable)
            mDialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        mDialog.show();
    }

    public void dismiss() {
        if (mDialog != null)
            mDialog.dismiss();
    }
}
