/*
 * Starts Android share flows from a game: plain text is shared at once through a chooser, while
 * images and video are first picked with the system document picker. A pick call stores the title,
 * subject and content in public fields and starts the picker for a result.
 * SocialShareManager.onActivityResult then reads those fields back and calls the matching ...ByUri
 * method with the chosen URIs. Every flow needs the stored context to be an Activity; otherwise it
 * returns without doing anything.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class SocialShare {

    private static final String TAG = "SocialShare";
    private static boolean mDebug = false;

    /**
     * Static, so it is shared by every instance; each constructor call overwrites it for all of
     * them.
     */
    private static Context mContext = null;

    private static SocialShare mSocialShare = null;

    public SocialShare(Context context) {
        mContext = context;
    }

    public static void SetDebug(boolean debug) {
        mDebug = debug;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and do
     * not update mContext.
     */
    public static SocialShare getInstance(Context context) {
        if (mSocialShare == null) {
            mSocialShare = new SocialShare(context);
        }
        return mSocialShare;
    }

    public void shareText(String title, String subject, String content) {
        if (mContext == null) {
            if (mDebug == true) {
                Log.e(TAG, "shareText, mContext is null");
            }
            return;
        }

        // Any other context returns below, as in the other share methods.
        Activity activity = mContext instanceof Activity ? (Activity) mContext : null;

        if (activity == null) {
            if (mDebug == true) {
                Log.e(TAG, "shareText, activity is null");
            }
            return;
        }

        // Null or empty arguments are replaced with fixed placeholder text, so the chooser always
        // gets a non-empty title, subject and body.
        if (title == null || title.isEmpty()) {
            title = "Share Text";
        }

        if (subject == null || subject.isEmpty()) {
            subject = "Subject";
        }

        if (content == null || content.isEmpty()) {
            content = "Content";
        }

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            if (share != null) {
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
                share.putExtra(Intent.EXTRA_TEXT, content);

                Intent chooser = Intent.createChooser(share, title);
                if (chooser != null) {
                    // 35 matches none of SocialShareManager's request codes, so if this result is
                    // forwarded to SocialShareManager.onActivityResult it takes the generic branch
                    // and reaches the Unity callback.
                    final int requestCode = 35;
                    activity.startActivityForResult(chooser, requestCode);
                }
            }
        } catch (Throwable e) {
            if (mDebug == true) {
                Log.e(TAG, "shareText, Throwable: " + e.toString());
            }
        }
    }


    /**
     * Text waiting for a picker result. Each pick call overwrites all three, so if two picks are
     * started before either returns, both shares use the text of the later one.
     */
    public String mPendingTitle = null;
    public String mPendingSubject = null;
    public String mPendingContent = null;

    public void pickSingleImageAndShare(String title, String subject, String content) {
        // Unlike shareText, a non-Activity context returns without any debug log.
        if (!(mContext instanceof Activity)) return;
        Log.d(TAG, "pickSingleImageAndShare");

        Activity activity = (Activity) mContext;

        mPendingTitle = title;
        mPendingSubject = subject;
        mPendingContent = content;

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits the picker to image documents that
        // can be opened as streams, and returns content URIs.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false); // SingleImage
        // 9009 tells SocialShareManager.onActivityResult to send the picked URI to
        // shareSingleImageByUri.
        activity.startActivityForResult(intent, SocialShareManager.SOCIAL_SHARE_SINGLE_IMAGE_CODE);
    }

    public void pickImagesAndShare(String title, String subject, String content) {
        if (!(mContext instanceof Activity)) return;
        Log.d(TAG, "pickImagesAndShare");

        Activity activity = (Activity) mContext;

        mPendingTitle = title;
        mPendingSubject = subject;
        mPendingContent = content;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // With multiple selection the picker may return its URIs in ClipData rather than in
        // getData, which SocialShareManager handles.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        activity.startActivityForResult(intent, SocialShareManager.SOCIAL_SHARE_MULTI_IMAGWE_CODE);
    }

    public void shareSingleImageByUri(String title, String subject, String content, Uri uri) {
        if (!(mContext instanceof Activity)) return;

        if (uri == null) {
            return;
        }
        Log.d(TAG, "shareSingleImageByUri");

        Activity activity = (Activity) mContext;

        // Only the title falls back on empty; an empty subject or content is kept as an empty
        // string, and only null becomes "".
        if (title == null || title.isEmpty()) {
            title = "Share Image";
        }
        if (subject == null) {
            subject = "";
        }
        if (content == null) {
            content = "";
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, content);
        // Lets the app chosen in the chooser read the content URI from the picker, which it could
        // not otherwise open.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(share, title);
        // Started without a request code, so no result comes back for the share itself.
        activity.startActivity(chooser);
    }

    /**
     * Unlike the single-item methods, subject and content are not defaulted here, so null values
     * are put into the intent as they are.
     */
    public void shareMultipleImageByUri(String title, String subject, String content, ArrayList<Uri> imageUris) {
        if (!(mContext instanceof Activity)) return;

        if (imageUris == null || imageUris.isEmpty()) {
            return;
        }
        Log.d(TAG, "shareMultipleImageByUri");

        Activity activity = (Activity) mContext;

        if (title == null || title.isEmpty()) {
            title = "Share Images";
        }

        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.setType("image/*");
        // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as a parcelable ArrayList of URIs rather than
        // a single URI.
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, content);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(share, title);
        activity.startActivity(chooser);
    }

    public void pickVideoAndShare(String title, String subject, String content) {
        if (!(mContext instanceof Activity)) return;
        Log.d(TAG, "pickVideoAndShare");

        Activity activity = (Activity) mContext;

        mPendingTitle = title;
        mPendingSubject = subject;
        mPendingContent = content;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false); // SingleVideo

        // 9011 routes the picked video to shareVideoByUri.
        activity.startActivityForResult(intent, SocialShareManager.SOCIAL_SHARE_VIDEO_REQUEST_CODE);
    }

    public void shareVideoByUri(String title, String subject, String content, Uri uri) {
        if (!(mContext instanceof Activity)) return;

        if (uri == null) {
            return;
        }
        Log.d(TAG, "shareVideoByUri");

        Activity activity = (Activity) mContext;

        if (title == null || title.isEmpty()) {
            title = "Share Video";
        }
        if (subject == null) {
            subject = "";
        }
        if (content == null) {
            content = "";
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("video/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.putExtra(Intent.EXTRA_TEXT, content);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(share, title);
        activity.startActivity(chooser);
    }


    /**
     * SocialShareManager calls this for every result that its three picker branches do not handle,
     * including cancelled picks; it currently ignores the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
