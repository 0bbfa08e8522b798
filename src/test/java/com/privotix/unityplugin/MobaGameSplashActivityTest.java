/*
 * Follows the launch path through MobaGameSplashActivity. Under the Japanese default locale, the
 * launcher with a deep link starts the splash with tag 400 rather than Unity directly. The splash
 * shows its two layouts, starts MobaGameUnityActivity with the same tag and deep link, finishes,
 * and installs MobaCrashlyHandler as the default uncaught exception handler.
 */
package com.privotix.unityplugin;

import static com.privotix.unityplugin.MobaGameMainActivityWithExtractorTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobaGameSplashActivityTest {
    /** Robolectric's activity manager drops startActivityIfNeeded (the splash's start): record it. */
    public static class RecordingLauncher extends MobaGameMainActivityWithExtractor {
        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            // Going through startActivity puts the intent where nextStarted finds it, and
            // returning true reports the start as done.
            startActivity(intent);
            return true;
        }
    }

    @Test
    public void theSplashPathReachesUnityWithTag400AndTheDeepLink() throws Exception {
        Locale locale = Locale.getDefault();
        // The original default is restored in finally, so later tests keep their own locale even
        // if an assertion fails.
        Locale.setDefault(Locale.JAPAN);
        try {
            Robolectric.buildActivity(RecordingLauncher.class, new Intent().setData(Uri.parse("game://open/shop"))).setup();
            Intent splash = nextStarted();
            assertEquals(MobaGameSplashActivity.class.getName(), splash.getComponent().getClassName());
            assertEquals(400, splash.getIntExtra("__ACTIVITY_TAG_", 0));

            MobaGameSplashActivity activity = Robolectric.buildActivity(MobaGameSplashActivity.class, splash).setup().get();
            // The first layout is up before Unity starts, and the second is checked after the
            // start.
            assertNotNull(activity.findViewById(R.id.my_relative_layout_id));
            Intent unity = nextStarted();
            assertNotNull(activity.findViewById(R.id.my_next_relative_layout_id));
            assertEquals(MobaGameUnityActivity.class.getName(), unity.getComponent().getClassName());
            assertEquals(400, unity.getIntExtra("__ACTIVITY_TAG_", 0));
            assertEquals("game://open/shop", unity.getStringExtra("__DEEP_LINK_TAG_"));
            assertTrue(activity.isFinishing());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MobaCrashlyHandler);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
