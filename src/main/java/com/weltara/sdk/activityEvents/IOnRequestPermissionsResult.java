/*
 * Receives a permission request's outcome; grantResults matches permissions index by index.
 */
package com.weltara.sdk.activityEvents;

public interface IOnRequestPermissionsResult {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
