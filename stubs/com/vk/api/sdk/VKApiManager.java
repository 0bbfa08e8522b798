/*
 * Stand-in for the VK SDK's API manager (com.vk.api.sdk.VKApiManager): nothing goes to a network.
 * The VK methods that the plug-in calls are answered here for the local test account of the
 * current token: users.get, and a wall post with a photo (photos.getWallUploadServer, the upload of
 * the file, photos.saveWallPhoto, wall.post). Uploaded photos and posts are kept in memory.
 */
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VKApiManager {
    private static final int WALL_ALBUM_ID = -14;
    private final List<String> mUploads = new ArrayList<>();
    private int mPosts;

    /**
     * The call's version is never read here, and of the arguments only fields, hash and photo are,
     * whereas VK sends all of them with the request.
     */
    public <T> T execute(VKMethodCall call, VKApiJSONResponseParser<T> parser) throws VKApiException {
        if (VK.sToken == null)
            throw new VKApiExecutionException(5, call.method, "User authorization failed: no access_token passed.");
        long user = VK.sToken.getUserId().getValue();
        try {
            Object response;
            if ("users.get".equals(call.method)) {
                JSONObject profile = new JSONObject().put("id", user).put("first_name", "VK").put("last_name", "Test User");
                String fields = call.args.get("fields");
                for (String field : fields == null ? new String[0] : fields.split(","))
                    if (field.startsWith("photo"))
                        profile.put(field, "content://vk.local/" + user + "/" + field);
                response = new JSONArray().put(profile);
            } else if ("photos.getWallUploadServer".equals(call.method)) {
                response = new JSONObject().put("upload_url", "vk.local/upload/" + user).put("album_id", WALL_ALBUM_ID).put("user_id", user);
            } else if ("photos.saveWallPhoto".equals(call.method)) {
                int photo = mUploads.indexOf(call.args.get("hash")) + 1;
                if (photo == 0 || !call.args.get("hash").equals(call.args.get("photo")))
                    throw new VKApiExecutionException(100, call.method, "One of the parameters specified was missing or invalid: photo");
                response = new JSONArray().put(new JSONObject().put("id", photo).put("album_id", WALL_ALBUM_ID).put("owner_id", user));
            } else if ("wall.post".equals(call.method)) {
                response = new JSONObject().put("post_id", ++mPosts);
            } else {
                throw new VKApiExecutionException(3, call.method, "Unknown method passed");
            }
            return parser.parse(new JSONObject().put("response", response));
        } catch (VKApiException e) {
            throw e;
        } catch (Exception e) {
            throw new VKApiException(e.toString());
        }
    }

    /** Uploads a file to an address from photos.getWallUploadServer; answers server, photo and hash. */
    public <T> T execute(VKHttpPostCall call, VKApiJSONResponseParser<T> parser) throws IOException, VKApiException {
        if (call.url == null || !call.url.startsWith("vk.local/upload/"))
            throw new IOException("Unknown upload address: " + call.url);
        int hash = 1;
        try (InputStream in = new BufferedInputStream(new FileInputStream(call.file.getPath()))) {
            for (int b = in.read(); b >= 0; b = in.read())
                hash = 31 * hash + b;
        }
        String id = Integer.toHexString(hash) + "_" + mUploads.size();
        mUploads.add(id);
        try {
            return parser.parse(new JSONObject().put("server", 1).put("photo", id).put("hash", id));
        } catch (Exception e) {
            throw new VKApiException(e.toString());
        }
    }
}
