/* Stand-in for a VK SDK request (com.vk.api.sdk.requests.VKRequest): an API method and its version. */
package com.vk.api.sdk.requests;

/**
 * Unlike the SDK's VKRequest, this is not an ApiCommand and holds no parameters, so it can't be
 * run.
 */
public class VKRequest<T> {
    protected final String method;
    protected final String version;

    public VKRequest(String method, String version) {
        this.method = method;
        this.version = version;
    }
}
