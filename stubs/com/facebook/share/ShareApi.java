/*
 * Stand-in for the Facebook SDK's direct share (com.facebook.share.ShareApi): nothing goes to a
 * network; a photo share by the current token's local test account is posted locally and answered
 * with a new post id. Like Facebook, it refuses without a valid token and a photo without a bitmap.
 */
package com.facebook.share;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class ShareApi {
    private static int sPosts;

    private ShareApi() {
    }

    public static void share(ShareContent shareContent, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || token.isExpired()) {
            callback.onError(new FacebookException("An active access token must be used"));
            return;
        }
        // Link and video content are refused here; the Facebook SDK's ShareApi can post those too.
        if (!(shareContent instanceof SharePhotoContent) || ((SharePhotoContent) shareContent).getPhotos().isEmpty()) {
            callback.onError(new FacebookException("Must provide non-null content to share"));
            return;
        }
        for (SharePhoto photo : ((SharePhotoContent) shareContent).getPhotos()) {
            if (photo.getBitmap() == null) {
                callback.onError(new FacebookException("SharePhoto does not have a Bitmap specified"));
                return;
            }
        }
        // The callback runs before share returns; the Facebook SDK calls it after the upload.
        callback.onSuccess(new Sharer.Result(token.getUserId() + "_photo_" + (++sPosts)));
    }
}
