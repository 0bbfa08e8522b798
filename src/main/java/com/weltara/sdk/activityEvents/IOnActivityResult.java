/*
 * Receives an activity result with the request code it was started under, as the activity reports
 * it.
 */
package com.weltara.sdk.activityEvents;

import android.content.Intent;

public interface IOnActivityResult {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
