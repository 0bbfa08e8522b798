/*
 * Drives ActivityUtil's notification and toast calls on a Robolectric activity and reads the
 * results back through shadows. UpdateNotification takes a JSON string built by progress() below.
 * The test checks the posted title, progress, channel and icon, that an out-of-range progress
 * shows as 0, and that reaching 100 with the vibrate flag vibrates for 500 ms.
 */
package com.weltara.sdk.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityUtilTest {
    @Test
    public void progressNotificationToastAndVibrateAtTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The calls below take no context, so the activity is handed to the shared instance first.
        ActivityUtil.getInstance().setCurrentActivity(activity);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        ActivityUtil.getInstance().UpdateNotification(progress("40", null));
        // Id 7 is the ntf_id in the JSON.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Download", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(40, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(activity.getPackageName(), shown.getChannelId());
        // getIdentifier returns 0 for a missing resource, so the assertNotEquals makes sure a
        // drawable named app_icon exists before it is compared with the small icon.
        int appIcon = activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName());
        assertNotEquals(0, appIcon);
        assertEquals(appIcon, shown.getSmallIcon().getResId());

        ActivityUtil.getInstance().UpdateNotification(progress("150", null));
        // A progress of 150 is not capped at 100; the updated notification shows 0.
        assertEquals(0, shadowOf(notifications).getNotification(7).extras.getInt(Notification.EXTRA_PROGRESS));
        ActivityUtil.getInstance().UpdateNotification(progress("100", "true"));
        assertEquals(500, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());

        ActivityUtil.getInstance().ShowToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Every value is a JSON string, and ntf_vibrate_end is left out when vibrate is null. For
     * example, progress("40", null) ends with "ntf_progress":"40"}.
     */
    private static String progress(String progress, String vibrate) {
        return "{\"ntf_id\":\"7\",\"ntf_title\":\"Download\",\"ntf_content\":\"part\",\"ntf_progress\":\"" + progress + "\""
                + (vibrate == null ? "" : ",\"ntf_vibrate_end\":\"" + vibrate + "\"") + "}";
    }
}
