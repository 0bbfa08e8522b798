/* Stand-in for the VK SDK's response parser (com.vk.api.sdk.VKApiJSONResponseParser). */
package com.vk.api.sdk;

import org.json.JSONObject;

public interface VKApiJSONResponseParser<T> {
    T parse(JSONObject responseJson) throws Exception;
}
