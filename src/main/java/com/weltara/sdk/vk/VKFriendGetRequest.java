/*
 * VKRequest with a String result, built only from a method name and a version string.
 */
package com.weltara.sdk.vk;

import com.vk.api.sdk.requests.VKRequest;

public class VKFriendGetRequest extends VKRequest<String>
{
    public VKFriendGetRequest(String method, String ver)
    {
        super(method, ver);
    }
}
