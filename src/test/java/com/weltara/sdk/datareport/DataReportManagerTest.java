package com.weltara.sdk.datareport;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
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
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            DataReportManager.getInstance().send("launch", data);
            DataReportManager.getInstance().sendSDK("sdk_init", null);
            DataReportManager.getInstance().send("", data);
        } finally {
            System.setOut(out);
        }
        assertEquals("UnitySendMessage NativeDataReport.nativeSend(launch|{\"stage\":\"first%20load\"})\n"
                + "UnitySendMessage NativeDataReport.nativeSendSDK(sdk_init|)\n", seen.toString());
    }
}
