/* Stand-in for the VK SDK's command callback (com.vk.api.sdk.VKApiCallback). */
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception error);
}
