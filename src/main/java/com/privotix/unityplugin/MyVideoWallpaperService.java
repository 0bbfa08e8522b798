/*
 * Runs a live wallpaper that plays one video file in a loop on the wallpaper surface. The file
 * path comes from a static field set through setVideoPath. When that field is empty, the path is
 * read from the "path" key of a private preferences file. Each VideoEngine builds its own
 * MediaPlayer when its surface is created, prepares it asynchronously and starts it once prepared.
 * It pauses and resumes the player on visibility changes, and stops and releases it when the
 * surface is destroyed.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.io.File;

/**
 * VideoWallPaperService
 */

public class MyVideoWallpaperService extends WallpaperService
{
    private static final String TAG = "MyVideoWallpaperService";

    /**
     * Static, so one path serves every engine. Once filled from preferences it stays cached, and
     * preferences are not read again while it is non-empty.
     */
    private static String videoPath;

    /**
     * The path is read only when a surface is created, so a new path affects the next player, not
     * one already playing.
     */
    public static void setVideoPath(String path)
    {
        videoPath = path;
    }

    @Override
    public Engine onCreateEngine()
    {
        return new VideoEngine();
    }

    /**
     * VideoEngine
     */
    private final class VideoEngine extends Engine
    {
        /**
         * Player bound to this engine's current surface. It is null before a surface exists, after
         * the surface is destroyed, or when no video file was found.
         */
        MediaPlayer mediaPlayer;
        // False until the current player's asynchronous preparation completes.
        boolean isPrepared;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder)
        {
            super.onCreate(surfaceHolder);
            isPreview();
        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
            isPreview();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder)
        {
            super.onSurfaceCreated(surfaceHolder);
            isPreview();
            // A new player is made per surface, since setSurface ties playback to this particular
            // Surface.
            createMediaPlayer(surfaceHolder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder)
        {
            super.onSurfaceDestroyed(surfaceHolder);
            isPreview();
            destroyMediaPlayer();
        }

        private void createMediaPlayer(SurfaceHolder surfaceHolder)
        {
            //check path is legal
            File mediaFile;
            try
            {
                // An empty path or a file that does not exist leaves no player, and the engine
                // then shows no video.
                if ((mediaFile = getVideoFile()) != null && mediaFile.exists())
                {
                    Uri uri = Uri.fromFile(mediaFile);
                    mediaPlayer = new MediaPlayer();
                    // Reset before preparation starts, so onVisibilityChanged cannot call start on
                    // a player that is not yet prepared.
                    isPrepared = false;
                    mediaPlayer.setSurface(surfaceHolder.getSurface());
                    mediaPlayer.setDataSource(MyVideoWallpaperService.this, uri);
                    // Scales the video to fill the surface while keeping its aspect ratio,
                    // cropping whatever overflows.
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            isPrepared = true;
                            mediaPlayer.start();
                        }
                    });
                    mediaPlayer.prepareAsync();
                }
            }
            catch (Throwable throwable)
            {
                // Any failure while setting up, such as an unreadable data source, is only
                // printed.
                throwable.printStackTrace();
            }
        }

        private void destroyMediaPlayer()
        {
            if (mediaPlayer != null)
            {
                try
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
                // Cleared even if release threw, so later visibility or destroy calls skip this
                // player.
                mediaPlayer = null;
            }
        }

        private File getVideoFile()
        {
            if (TextUtils.isEmpty(videoPath))
            {
                // Falls back to the stored path. The default "" makes a missing key behave like an
                // unset path.
                videoPath = getSharedPreferences("__Muf_Live_Wallpaper__", Context.MODE_PRIVATE).getString("path", "");
            }

            if (TextUtils.isEmpty(videoPath))
            {
                return null;
            }

            return new File(videoPath);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            super.onSurfaceChanged(holder, format, width, height);
            isPreview();
        }

        @Override
        public void onVisibilityChanged(boolean visible)
        {
            super.onVisibilityChanged(visible);
            isPreview();
            // Pauses while hidden and resumes when shown. The isPlaying checks avoid redundant
            // start or pause calls; a player still preparing is started by onPrepared.
            if(mediaPlayer != null)
            {
                try {
                    if (visible)
                    {
                        if(isPrepared && !mediaPlayer.isPlaying())
                        {
                            mediaPlayer.start();
                        }
                    }
                    else
                    {
                        if(mediaPlayer.isPlaying())
                        {
                            mediaPlayer.pause();
                        }
                    }
                }
                catch (Throwable throwable)
                {
                    throwable.printStackTrace();
                }
            }
        }
    }
}
