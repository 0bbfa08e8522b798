/* Stand-in for the VK SDK's access token (com.vk.api.sdk.auth.VKAccessToken); tokens of the stand-in never expire. */
package com.vk.api.sdk.auth;

import com.vk.dto.common.id.UserId;

public final class VKAccessToken {
    private final UserId mUserId;
    private final String mAccessToken;

    public VKAccessToken(UserId userId, String accessToken) {
        mUserId = userId;
        mAccessToken = accessToken;
    }

    public UserId getUserId() {
        return mUserId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * VK also checks the token's expiry time, but here any non-empty token counts as valid.
     */
    public boolean isValid() {
        return !mAccessToken.isEmpty();
    }

    @Override
    public String toString() {
        return "{VKAccessToken user:" + mUserId + "}";
    }
}
