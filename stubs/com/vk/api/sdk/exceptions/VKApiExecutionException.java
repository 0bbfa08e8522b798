/* Stand-in for an error answered by a VK API method (com.vk.api.sdk.exceptions.VKApiExecutionException). */
package com.vk.api.sdk.exceptions;

public class VKApiExecutionException extends VKApiException {
    private final int mCode;
    private final String mApiMethod;

    public VKApiExecutionException(int code, String apiMethod, String errorMsg) {
        super(errorMsg);
        mCode = code;
        mApiMethod = apiMethod;
    }

    @Override
    public String toString() {
        return "VKApiExecutionException{code: " + mCode + "; ; " + getMessage() + "; method: " + mApiMethod + "}";
    }
}
