/*
 * Runs the users.get method through the VK SDK's command mechanism and returns the whole JSON
 * response as text. ShareVK's login listener parses that text, so the field list here has to match
 * the keys it reads, including each photo size it falls back through.
 */
package com.weltara.sdk.vk;

import com.vk.api.sdk.VKApiJSONResponseParser;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VKUserCommand extends ApiCommand<String> 
{
    /**
     * Does no parsing, so the caller still sees the top-level response key.
     */
    private class ResponseApiParser implements VKApiJSONResponseParser<String> 
    {
        @Override
        public String parse(JSONObject response) throws VKApiException, VKApiExecutionException, JSONException, Exception {
            return response.toString();
        }
    }

    @Override
    protected String onExecute(VKApiManager manager) throws InterruptedException, IOException, VKApiException
    {
        // Version 5.131 is fixed here, and adding a field means reading it in ShareVK too.
        VKMethodCall call = new VKMethodCall.Builder()
                .method("users.get")
                .args("fields", "id,first_name,last_name,photo_big,photo_max,photo_medium,photo,photo_max_orig")
                .version("5.131")
                .build();
        return manager.execute(call, new ResponseApiParser());
    }
}
