/* Stand-in for the VK SDK's token expiry handler (com.vk.api.sdk.VKTokenExpiredHandler). */
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
