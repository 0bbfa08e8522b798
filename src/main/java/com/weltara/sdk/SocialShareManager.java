/*
 * Gives a static entry point for share requests from a Unity game and sends the results back to
 * it. Callers are expected to run Init with a context, then Setup, which creates the shared
 * SocialShare; every Share method returns without doing anything until Setup has succeeded. Image
 * and video shares start a picker, and the host must forward its activity results to
 * onActivityResult. That method sends picker results with codes 9009 to 9011 on to the matching
 * SocialShare share call. All other results are reported to the game object named in SetCallback
 * as JSON.
 */
package com.weltara.sdk;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.privotix.unityplugin.UnityHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SocialShareManager {

    private static final String TAG = "SocialShareManager";
    private static boolean mDebug = false;

    private static Context mContext = null;

    private static SocialShare mSocialShare = null;

    /**
     * Also switches SocialShare's flag, so one call controls logging in both classes.
     */
    public static void SetDebug(boolean debug) {
        mDebug = debug;
        SocialShare.SetDebug(debug);
    }

    private static String mGameObjectName = null;

    public static void SetCallback(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    /**
     * need before Setup
     *
     * @param context
     */

    public static void Init(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance only once; because SocialShare.getInstance also keeps its first
     * instance, calling Init with a new context and then Setup again does not change the context
     * used.
     */
    public static void Setup() {
        if (mContext == null) {
            if (mDebug == true) {
                Log.e(TAG, "Setup, context is null");
            }
            return;
        }

        if (mSocialShare == null) {
            mSocialShare = SocialShare.getInstance(mContext);
        }
    }

    public static void ShareText(String title, String subject, String content) {
        if (mSocialShare == null) {
            if (mDebug == true) {
                Log.e(TAG, "shareText, mSocialShare is null");
            }
            return;
        }

        mSocialShare.shareText(title, subject, content);
    }

    public static void ShareSingleImage(String title, String subject, String content, String path) {
        if (mSocialShare == null) {
            if (mDebug == true) {
                Log.e(TAG, "ShareSingleImage, mSocialShare is null");
            }
            return;
        }

        // The share itself happens later, in onActivityResult, after the user picks an image.
        mSocialShare.pickSingleImageAndShare(title, subject, content);
    }

    public static void ShareMultipleImage(String title, String subject, String content, Map<String, Object> imageParams) {
        if (mSocialShare == null) {
            if (mDebug == true) {
                Log.e(TAG, "shareMultipleImage, mSocialShare is null");
            }
            return;
        }

        if (imageParams != null) {
            try {
                final String key_image_paths = "ImagePaths";
                // Expects a String under "ImagePaths", separated by semicolons; a value of another
                // type throws ClassCastException, which the catch below logs.
                String paths = (String) imageParams.get(key_image_paths);
                if (paths != null && !paths.isEmpty()) {
                    String[] vector = paths.split(";");
                    if (vector != null) {
                        List<String> list_paths = new ArrayList<String>();
                        for (int i = 0; i < vector.length; i++) {
                            String current_path = vector[i];
                            // Empty parts are skipped, so "a.png;;b.png;" yields the list [a.png,
                            // b.png].
                            if (current_path != null && !current_path.isEmpty()) {
                                list_paths.add(current_path);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                if (mDebug == true) {
                    Log.e(TAG, "shareMultipleImage, error: " + e.toString());
                }
            }
        }

        // The picker starts whether or not imageParams was present or parsed without error.
        mSocialShare.pickImagesAndShare(title, subject, content);
    }

    public static void ShareVideo(String title, String subject, String content, String path) {
        if (mSocialShare == null) {
            if (mDebug == true) {
                Log.e(TAG, "ShareVideo, mSocialShare is null");
            }
            return;
        }
        mSocialShare.pickVideoAndShare(title, subject, content);
    }

    /**
     * Request codes for the three picker flows in SocialShare; onActivityResult uses them to
     * choose which share to run.
     */
    public final static int SOCIAL_SHARE_SINGLE_IMAGE_CODE = 9009;
    public final static int SOCIAL_SHARE_MULTI_IMAGWE_CODE = 9010;
    public final static int SOCIAL_SHARE_VIDEO_REQUEST_CODE = 9011;

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mDebug == true) {
            Log.d(TAG, "onActivityResult" +
                    ", requestCode: " + requestCode +
                    ", resultCode: " + resultCode +
                    ", data: " + data);
        }

        // Any result other than RESULT_OK falls through to the generic callback
        if (requestCode == SOCIAL_SHARE_SINGLE_IMAGE_CODE && resultCode == Activity.RESULT_OK && data != null && mSocialShare != null) {
            // SingleShareImage
            Uri image = data.getData();
            // A null URI ends the flow silently; this branch was taken, so the generic callback
            // does not run either.
            if (image != null) {
                mSocialShare.shareSingleImageByUri(
                        mSocialShare.mPendingTitle,
                        mSocialShare.mPendingSubject,
                        mSocialShare.mPendingContent,
                        image);
            }
        }
        else if (requestCode == SOCIAL_SHARE_MULTI_IMAGWE_CODE && resultCode == Activity.RESULT_OK && data != null && mSocialShare != null) {
            // multipleShareImage
            ArrayList<Uri> uris = new ArrayList<Uri>();
            // Multiple selections come in ClipData; a single pick may come only through getData,
            // so that is the fallback.
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                for (int i = 0; i < clipData.getItemCount(); ++i) {
                    ClipData.Item item = clipData.getItemAt(i);
                    uris.add(item.getUri());
                }
            }
            else if (data.getData() != null) {
                Uri uri = data.getData();
                uris.add(uri);
            }
            // If neither source held a URI, the list is empty and shareMultipleImageByUri returns
            // without sharing.
            mSocialShare.shareMultipleImageByUri(
                    mSocialShare.mPendingTitle,
                    mSocialShare.mPendingSubject,
                    mSocialShare.mPendingContent,
                    uris);
        }
        else if (requestCode == SOCIAL_SHARE_VIDEO_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null && mSocialShare != null) {
            // SingleShareVideo
            Uri video = data.getData();
            if (video != null) {
                mSocialShare.shareVideoByUri(
                        mSocialShare.mPendingTitle,
                        mSocialShare.mPendingSubject,
                        mSocialShare.mPendingContent,
                        video);
            }
        }
        else {
            // Reached for any other request code, for any result other than RESULT_OK, for null
            // data, or when Setup has not created mSocialShare. For example, a cancelled image
            // pick (9009, resultCode 0, no data) comes here.
            if (mSocialShare != null) {
                mSocialShare.onActivityResult(requestCode, resultCode, data);
            }

            // The game is told only when SetCallback gave a non-empty name.
            if (mGameObjectName != null && !mGameObjectName.isEmpty()) {
                Map<String, Object> msg = new HashMap<String, Object>();
                msg.put("requestCode", requestCode);
                msg.put("resultCode", resultCode);
                if (data != null){
                    // Sends the intent's toString text, not its extras or URI list.
                    msg.put("data", data.toString());
                }
                else {
                    msg.put("data", "");
                }

                // If building the JSON fails, an empty string is still sent so the game gets a
                // callback. For the cancelled pick above the JSON carries requestCode 9009,
                // resultCode 0 and an empty data string.
                String json = "";
                try {
                    json = new JSONObject(msg).toString();
                }
                catch (Throwable e) {
                    if (mDebug == true) {
                        Log.e(TAG, "onActivityResult, error: " + e.toString());
                    }
                }

                if (mDebug == true) {
                    Log.w(TAG, "onActivityResult" +
                            ", msg: " + json);
                }

                // Passes the game object name, the method name "OnShareResult" and the JSON text
                // to UnityHelper.SafeUnitySendMessage.
                UnityHelper.SafeUnitySendMessage(
                        mGameObjectName,
                        "OnShareResult",
                        json);
            }
        }
    }
}
