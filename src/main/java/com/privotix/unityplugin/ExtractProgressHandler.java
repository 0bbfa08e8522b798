/*
 * Relays extraction progress, delivered on the given looper, to the main activity by msg.arg1:
 * code 1 sets the total from arg2, 2 passes the string in obj as progress, 3 passes it as an
 * error, and 4 marks the end. Other codes are ignored.
 */
package com.privotix.unityplugin;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ExtractProgressHandler extends Handler {
    private MobaGameMainActivityWithExtractor mMainActivity;
    
    public ExtractProgressHandler(Looper looper, MobaGameMainActivityWithExtractor mainActivity) {
    	super(looper);
    	mMainActivity = mainActivity;
    }
    	
    @Override
    public void handleMessage(Message msg) {
        if (msg.arg1 == 1) {
        	mMainActivity.SetExtractTotalCount(msg.arg2);
        }
        else if (msg.arg1 == 2) {
        	mMainActivity.SetExtractorProgress((String)(msg.obj));
        }
        else if (msg.arg1 == 4) {
        	mMainActivity.SetExtractorFinished();
        }
        else if (msg.arg1 == 3) {
        	mMainActivity.SetExtractorError((String)(msg.obj));
        }
    }
}
