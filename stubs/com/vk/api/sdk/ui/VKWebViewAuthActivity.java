/*
 * Stand-in for VK's login screen (com.vk.api.sdk.ui.VKWebViewAuthActivity): there is no VK app or
 * web page here, so the screen answers at once, as the local test account accepting; leaving it
 * otherwise (back) cancels, as on the real screen.
 */
package com.vk.api.sdk.ui;

import android.app.Activity;
import android.os.Bundle;

public class VKWebViewAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No result Intent is set, so no login data comes back with RESULT_OK, unlike the SDK's
        // screen.
        setResult(RESULT_OK);
        finish();
    }
}
