/*
 * Stand-in for a Facebook Graph API request (com.facebook.GraphRequest): nothing goes to a network.
 * The request is answered on the main thread from the local test account behind its token: "me"
 * gives the requested profile fields (an unknown field fails the request, as Graph does) and a
 * post to "me/feed" gets a new post id.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    static final String TEST_USER_NAME = "Facebook Test User";
    private static int sPosts;

    private final AccessToken mAccessToken;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, httpMethod, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mAccessToken = accessToken;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * The answer is also computed on the main thread, and nothing is returned here; the Facebook
     * SDK runs the request off that thread and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = answer();
                if (mCallback != null)
                    mCallback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        if (mAccessToken == null || mAccessToken.isExpired())
            return new GraphResponse(null, new FacebookRequestError("An active access token must be used"));
        try {
            String userId = mAccessToken.getUserId();
            JSONObject json = new JSONObject();
            if (mHttpMethod == HttpMethod.GET && "me".equals(mGraphPath)) {
                // A null parameters bundle throws here and comes back as an error response; the
                // Facebook SDK treats null as no parameters.
                for (String field : mParameters.getString("fields", "id,name").split(",")) {
                    String name = field.split("\\.")[0];
                    if (name.equals("id"))
                        json.put("id", userId);
                    else if (name.equals("name"))
                        json.put("name", TEST_USER_NAME);
                    else if (name.equals("email") && mAccessToken.getPermissions().contains("email"))
                        json.put("email", "test.user." + userId + "@facebook.local");
                    else if (name.equals("link"))
                        json.put("link", "https://www.facebook.com/" + userId);
                    else if (name.equals("locale"))
                        json.put("locale", Locale.getDefault().toString());
                    else if (name.equals("picture"))
                        json.put("picture", new JSONObject().put("data", new JSONObject().put("url", "content://facebook.local/" + userId + "/" + field)));
                    else if (!name.equals("email"))
                        return new GraphResponse(null, new FacebookRequestError("(#100) Tried accessing nonexisting field (" + name + ")"));
                }
            } else if (mHttpMethod == HttpMethod.POST && "me/feed".equals(mGraphPath)) {
                json.put("id", userId + "_" + (++sPosts));
            } else {
                return new GraphResponse(null, new FacebookRequestError("Unknown path components: /" + mGraphPath));
            }
            return new GraphResponse(json, null);
        } catch (Exception e) {
            return new GraphResponse(null, new FacebookRequestError(e.toString()));
        }
    }
}
