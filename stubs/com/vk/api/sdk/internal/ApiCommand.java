/* Stand-in for a VK SDK command (com.vk.api.sdk.internal.ApiCommand): work done through the API manager. */
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

public abstract class ApiCommand<Response> {
    public final Response execute(VKApiManager manager) throws InterruptedException, IOException, VKApiException {
        return onExecute(manager);
    }

    protected abstract Response onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException;
}
