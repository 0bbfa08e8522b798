/*
 * Stand-in for the Facebook SDK's login and share screen (com.facebook.FacebookActivity): there is
 * no Facebook app or web page here, so the screen answers at once, as the local test account
 * accepting; leaving it otherwise (back) cancels, as on the real screen.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
