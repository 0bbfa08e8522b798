/* Stand-in for the error of a Graph request (com.facebook.FacebookRequestError). */
package com.facebook;

public final class FacebookRequestError {
    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mMessage + "}";
    }
}
