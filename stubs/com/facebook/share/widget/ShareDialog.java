/*
 * Stand-in for the Facebook share dialog (com.facebook.share.widget.ShareDialog): showing content
 * opens Facebook's screen (FacebookActivity) for a result, which the registered CallbackManager
 * reports as shared or cancelled. Nothing goes to a network.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public static final int SHARE_REQUEST_CODE = 0xface + 1;

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(SHARE_REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                // Only success or cancel is ever reported here, and success carries no post id,
                // unlike the SDK, which also reports failures.
                if (resultCode == Activity.RESULT_OK)
                    callback.onSuccess(new Sharer.Result(null));
                else
                    callback.onCancel();
                return true;
            }
        });
    }

    public boolean canShow(ShareContent content) {
        return content != null;
    }

    /**
     * The content is ignored here.
     */
    public void show(ShareContent content) {
        mActivity.startActivityForResult(new Intent(mActivity, FacebookActivity.class), SHARE_REQUEST_CODE);
    }
}
