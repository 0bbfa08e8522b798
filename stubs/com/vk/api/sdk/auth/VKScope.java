/* Stand-in for the VK SDK's access scopes (com.vk.api.sdk.auth.VKScope). */
package com.vk.api.sdk.auth;

public enum VKScope {
    /**
     * Only four of the VK SDK's many scopes are defined here.
     */
    FRIENDS, PHOTOS, WALL, DOCS
}
