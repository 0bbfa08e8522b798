/*
 * Runs a wall post as one blocking command that returns the new post id. Without a photo there is
 * one API call; with a photo, three upload calls run first, in order, each needing the previous
 * answer, and only the attachment id they produce feeds the post. Any step's exception ends the
 * command before the post is made. The link, when given, is appended after the photo in the
 * comma-separated attachments argument. All calls pass the same fixed API version.
 */
package com.weltara.sdk.vk;

import android.net.Uri;

import com.vk.api.sdk.VKApiJSONResponseParser;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Posts a message on a wall and returns the new post id. A photo is first uploaded to the wall
 * upload server and saved, then attached to the post together with the link.
 */
public class VKWallPostCommand extends ApiCommand<Integer>
{
    /**
     * API version string sent with every call below.
     */
    private static final String VERSION = "5.131";

    private final String mMessage;
    private final Uri mPhoto;
    private final String mLink;
    private final int mOwnerId;
    private final boolean mFriendsOnly;
    private final boolean mFromGroup;

    public VKWallPostCommand(String message, Uri photo, String link, int ownerId, boolean friendsOnly, boolean fromGroup)
    {
        mMessage = message;
        mPhoto = photo;
        mLink = link;
        mOwnerId = ownerId;
        mFriendsOnly = friendsOnly;
        mFromGroup = fromGroup;
    }

    @Override
    protected Integer onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException
    {
        // The booleans travel as 1 or 0.
        VKMethodCall.Builder call = new VKMethodCall.Builder()
                .method("wall.post")
                .args("friends_only", mFriendsOnly ? 1 : 0)
                .args("from_group", mFromGroup ? 1 : 0)
                .version(VERSION);
        if (mMessage != null)
        {
            call.args("message", mMessage);
        }
        // An owner id of 0 leaves owner_id out of the call.
        if (mOwnerId != 0)
        {
            call.args("owner_id", mOwnerId);
        }
        // With photo id photo5_7 and link L, attachments becomes "photo5_7,L"; with only the link
        // it is "L"; with neither the argument is omitted.
        String attachments = mPhoto != null ? uploadPhoto(manager) : "";
        if (mLink != null && !mLink.isEmpty())
        {
            attachments = attachments.isEmpty() ? mLink : attachments + "," + mLink;
        }
        if (!attachments.isEmpty())
        {
            call.args("attachments", attachments);
        }
        return manager.execute(call.build(), new VKApiJSONResponseParser<Integer>() {
            @Override
            public Integer parse(JSONObject response) throws Exception {
                // getJSONObject and getInt throw when response or post_id is missing.
                return response.getJSONObject("response").getInt("post_id");
            }
        });
    }

    /** Returns the attachment id of the saved photo, e.g. "photo5_7". */
    private String uploadPhoto(VKApiManager manager) throws InterruptedException, IOException, VKApiException
    {
        // The first call fetches the upload URL; album and user ids are read too but only the URL
        // is used here.
        VKServerUploadInfo server = manager.execute(new VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(VERSION)
                .build(), new VKApiJSONResponseParser<VKServerUploadInfo>() {
            @Override
            public VKServerUploadInfo parse(JSONObject response) throws Exception {
                JSONObject info = response.getJSONObject("response");
                return new VKServerUploadInfo(info.getString("upload_url"), info.getInt("album_id"), info.getInt("user_id"));
            }
        });
        VKFileUploadInfo file = manager.execute(new VKHttpPostCall.Builder()
                .url(server._uploadUrl)
                .args("photo", mPhoto, "image.jpg")
                .build(), new VKApiJSONResponseParser<VKFileUploadInfo>() {
            @Override
            public VKFileUploadInfo parse(JSONObject response) throws Exception {
                // server, photo and hash must all reach the save call unchanged.
                return new VKFileUploadInfo(response.getString("server"), response.getString("photo"), response.getString("hash"));
            }
        });
        VKSaveInfo saved = manager.execute(new VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", file._server)
                .args("photo", file._photo)
                .args("hash", file._hash)
                .version(VERSION)
                .build(), new VKApiJSONResponseParser<VKSaveInfo>() {
            @Override
            public VKSaveInfo parse(JSONObject response) throws Exception {
                // Only the first saved photo in the response array is used.
                JSONObject info = response.getJSONArray("response").getJSONObject(0);
                return new VKSaveInfo(info.getInt("id"), info.getInt("album_id"), info.getInt("owner_id"));
            }
        });
        return saved.getAttachment();
    }
}
