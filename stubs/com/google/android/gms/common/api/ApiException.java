/* Stand-in for a failed Play services call (com.google.android.gms.common.api.ApiException): a status code and message. */
package com.google.android.gms.common.api;

/**
 * Lacks Play services' getStatusCode.
 */
public class ApiException extends Exception {
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
    }
}
