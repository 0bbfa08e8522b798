/*
 * Checks that DataReportManager forwards reports to NativeDataReport as UnitySendMessage calls
 * with the payload event|json: send goes to nativeSend and sendSDK to nativeSendSDK.
 */
package com.weltara.sdk.datareport;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.GameLog;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataReportManagerTest {
    @Test
    public void reportReachesTheNativeSide() {
        HashMap<String, String> data = new HashMap<>();
        data.put("stage", "first load");
        String seen = GameLog.capture(() -> {
            DataReportManager.getInstance().send("launch", data);
            DataReportManager.getInstance().sendSDK("sdk_init", null);
            DataReportManager.getInstance().send("", data);
        });
        // The value is URL-encoded ("first load" becomes "first%20load"). Null data leaves the
        // part after "|" empty, and the empty event name produces no line at all.
        assertEquals("UnitySendMessage NativeDataReport.nativeSend(launch|{\"stage\":\"first%20load\"})\n"
                + "UnitySendMessage NativeDataReport.nativeSendSDK(sdk_init|)", seen);
    }
}
