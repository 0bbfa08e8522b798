/*
 * Static entry points that forward push scheduling, removal and launch-data queries to the
 * PushNotification singleton, plus the image loader the job service uses. GetImage first tries to
 * decode a local file and downloads the remote address on a new thread only when that yields no
 * bitmap; a non-null callback gets one result, which may be null.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltara.sdk.Utile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class PushNotifacationManager {
    final static String TAG = "PushNotifacationManager";

    /**
     * These wrappers only delegate to PushNotification.getInstance(), with debug logging added in
     * the two getters.
     */
    public static void InitPushManager(Activity activity) {
        PushNotification.getInstance().init(activity);
    }

    public static void AddPush(HashMap<String, String> hashMap) {
        PushNotification.getInstance().createPushNotifacation(hashMap);
    }

    public static void RemovePush(String name) {
        PushNotification.getInstance().removePushNotifacation(name);
    }

    public static void RemoveAllPush() {
        PushNotification.getInstance().removeAllNotifacation();
    }

    public static void RemoveVeryclosedNotifacation(int timeout) {
        PushNotification.getInstance().removeTimecloseNotifacation(timeout);
    }

    public static String GetLaunchNotification(){
        String notifData = PushNotification.getInstance().getLaunchNotification();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetLaunchNotification: " + notifData);
        }
        return notifData;
    }

    public static String GetLaunchExtras(){
        String intentData = PushNotification.getInstance().getLaunchExtras();
        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetLaunchExtras: " + intentData);
        }
        return intentData;
    }


    /**
     * A readable local path gives a synchronous callback on the caller's thread, while an empty,
     * missing or undecodable one hands pic_addr to the background download.
     */
    public static void GetImage(String local_pic_url, String pic_addr, ImageResult imageResult) {
        boolean hasLocalImage = false;
        Bitmap localBitmap = null;
        try {
            if(null != local_pic_url && local_pic_url.isEmpty() == false)
            {
                File imgFile = new File(local_pic_url);
                try (FileInputStream imgStream = new FileInputStream(imgFile)) {
                    localBitmap = BitmapFactory.decodeStream(imgStream);
                }
            }

            // decodeStream returns null for data it cannot decode, so a readable but invalid file
            // also falls back to the download.
            if(null != localBitmap){
                hasLocalImage = true;
            }
        } catch (Exception e) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "ERROR GetImage:local_pic_url=" + local_pic_url + "|url=" + pic_addr);
                e.printStackTrace();
            }
        }
        finally {
            // Fall back to the remote image when no local one could be loaded
            if (!hasLocalImage) {
                getImageFromURL(pic_addr, imageResult);
            }
        }
        // Placed after the finally block so the local result is delivered only once the download
        // branch has been ruled out.
        if (hasLocalImage && imageResult != null) {
            imageResult.OnImageResult(localBitmap);
        }
    }

    /**
     * Uses 5-second connect and read timeouts and leaves bitmap null on a non-200 response or an
     * IOException; an empty or malformed address throws MalformedURLException, an IOException, so
     * the callback then gets null.
     */
    private static void getImageFromURL(final String pic_addr, ImageResult imageResult) {
        new Thread(new Runnable() {
            Bitmap bitmap;

            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(pic_addr);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(5000); // 5s connect timeout
                    connection.setReadTimeout(5000);

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    } else {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + pic_addr + "|responseCode=" + connection.getResponseCode());
                        }
                    }
                } catch (IOException e) {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "ERROR GetImageFromUrl:url=" + pic_addr);
                        e.printStackTrace();
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Called from finally, so the callback fires on this download thread even when
                    // the request failed.
                    if (imageResult != null) {
                        imageResult.OnImageResult(bitmap);
                    }
                }
            }
        }).start();
    }

    /**
     * Implementations must accept a null bitmap and may be invoked on the caller's thread or on a
     * download thread.
     */
    public interface ImageResult {
        public void OnImageResult(Bitmap bitmap);
    }

}
