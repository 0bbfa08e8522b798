/*
 * Follows a video wallpaper from choice to playback. AndroidUtile.SetLiveWallpaper opens the
 * system live wallpaper chooser for MyVideoWallpaperService. The service's engine creates a
 * looping MediaPlayer when its surface is created, plays while visible, pauses when hidden, and
 * drops the player when the surface is destroyed. The engine's private mediaPlayer field is read
 * by reflection, and attach gives the engine the record a real wallpaper window would set.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyVideoWallpaperServiceTest {
    private static MediaPlayer player(WallpaperService.Engine engine) throws Exception {
        // The field is private on the engine class, and null means no player exists.
        Field field = engine.getClass().getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(engine);
    }

    /**
     * The system attaches an engine to a wallpaper window before its surface callbacks; Robolectric
     * can't host that window, so the engine only gets its (non-preview) attachment record.
     */
    private static void attach(WallpaperService.Engine engine) throws Exception {
        // allocateInstance makes an object of the field's type without calling any constructor, so
        // all of its fields keep their defaults.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Field wrapper = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapper.setAccessible(true);
        wrapper.set(engine, unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapper.getType()));
    }

    @Test
    public void theChosenWallpaperPlaysTheVideoWhileVisible() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getFilesDir(), "clip.mp4");
        // Three bytes are enough because the shadow player reads no content, only the MediaInfo
        // registered for this URI.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.fromFile(video)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // True is returned along with the start of the chooser intent that names this service.
        assertTrue(AndroidUtile.SetLiveWallpaper(activity, video.getPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
        assertEquals(new ComponentName(activity, MyVideoWallpaperService.class),
                chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
        // the wallpaper runs on in a later process: the path comes from the preferences
        MyVideoWallpaperService.setVideoPath(null);
        // The engine comes from a created service, and with the path cleared it must read the
        // saved one.
        WallpaperService.Engine engine = Robolectric.buildService(MyVideoWallpaperService.class).create().get().onCreateEngine();
        attach(engine);
        SurfaceHolder holder = new SurfaceView(context).getHolder();

        engine.onSurfaceCreated(holder);
        MediaPlayer player = player(engine);
        // shown at once, while the player is still preparing, as a real player would answer
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        engine.onVisibilityChanged(true);
        // Idling lets the posted preparation finish, and since the engine is already visible,
        // playback starts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        engine.onVisibilityChanged(false);
        // Hiding pauses the player, and showing it again resumes play.
        assertFalse(player.isPlaying());
        engine.onVisibilityChanged(true);
        assertTrue(player.isPlaying());
        engine.onSurfaceDestroyed(holder);
        // Destroying the surface leaves the engine with no player.
        assertNull(player(engine));

        // a missing file plays nothing
        MyVideoWallpaperService.setVideoPath(new File(context.getFilesDir(), "none.mp4").getPath());
        engine.onSurfaceCreated(holder);
        assertNull(player(engine));
    }
}
