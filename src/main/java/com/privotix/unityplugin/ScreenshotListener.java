/*
 * Detects screenshots on Android and reports them through two callbacks, one for media-store
 * activity and one for a detected screenshot. On API 34 and up with an Activity context it uses
 * the system screen-capture callback; otherwise it watches the internal and external image stores
 * with content observers on the main looper. Observer events are queued by URI in a concurrent map
 * and drained by a single background worker thread, which calls onMediaContentChanged. On API 33
 * and lower any image-store change while the app is in the foreground is reported, debounced; on
 * later levels the newest image added in the last ten seconds is queried and its path matched
 * against keywords.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.weltara.sdk.Utile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class ScreenshotListener {

    private static final String TAG = "ScreenshotListener";
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };
    private static final String[] MEDIA_PROJECTIONS_API_16 = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };
    /**
     * Projection for the query on Q and up, where the path is rebuilt from RELATIVE_PATH plus
     * DISPLAY_NAME instead of DATA.
     */
    private static final String[] MEDIA_PROJECTIONS_API_Q = {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.RELATIVE_PATH,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };
    /**
     * Minimum gap between observer-based reports: events at 0 ms and 1200 ms give one report, and
     * a third at 1600 ms gives a second, since 1600 - 0 >= 1500.
     */
    private static final long OBSERVER_SCREENSHOT_DEBOUNCE_MS = 1500L;
    /**
     * Passed as the path in every screenshot report, so getFilePath returns either this value or
     * its empty initial value.
     */
    private static final String UNITY_SCREENSHOT_MESSAGE = "please_use_unity_screenshot";
    private static final String SAVE_SCREENSHOT_FILE_NAME = "sdk_screenshot.jpg";

    /**
     * Handled names or paths, oldest first, trimmed by checkCallback once it reaches 20.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<String>();
    private String mCopyFilePath = null;
    /**
     * Static, so keyword edits outlive any instance; the constructor fills defaults only once.
     * Only the path is lowercased before matching, so a keyword must be lowercase to ever match.
     */
    private static List<String> mKeywords = null;
    private static ScreenshotListener mInstance = null;

    private Context mContext = null;
    private MediaContentChangedCallback mMediaContentChangedCallback = null;
    private ScreenshotCallback mScreenshotCallback = null;

    private Uri mContentUri = null;
    private String mFilePath = "";
    private boolean mIsListened = false;
    /**
     * Wall-clock time of a successful registration; checkScreenShot rejects rows dated earlier.
     * Stays 0 while not listening.
     */
    private long mStartListenTime = 0;
    /**
     * Reset to 0 on start and stop so the first observer event always clears the debounce window.
     */
    private long mLastObserverScreenshotTime = 0;

    /**
     * Observers receive onChange on the main thread through this handler.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private MediaContentObserver mInternalObserver = null;
    private MediaContentObserver mExternalObserver = null;
    private MediaContentObserver.ChangedCallback onMediaContentChangedCallback = null;
    private Activity mScreenCaptureActivity = null;
    /**
     * Held as Object and cast back where used; each cast sits behind an API 34 check.
     */
    private Object mScreenCaptureCallback = null;

    /**
     * Worker draining mLastNotifiedURIInfos, or null when none runs; volatile so the worker
     * clearing it is seen by other threads.
     */
    private volatile Thread mNotifyThread = null;
    /**
     * Pending observer URIs keyed by their string form. Only the two image-store URIs are ever
     * queued, so it holds at most two entries.
     */
    private ConcurrentHashMap<String, Uri> mLastNotifiedURIInfos = new ConcurrentHashMap<String, Uri>();

    /**
     * Defaults are installed only while the static list is null, so later instances keep earlier
     * keyword edits.
     */
    private ScreenshotListener() {
        if (mKeywords == null) {
            mKeywords = new ArrayList<String>();
            mKeywords.addAll(Arrays.asList("screenshot", "screen shot", "screen-shot", "screen_shot",
                    "screencapture", "screen capture", "screen-capture", "screen_capture",
                    "screencap", "screen cap", "screen-cap", "screen_cap", "截屏"));
        }
    }

    /**
     * Lazy singleton with double-checked locking; every ScreenshotManager entry point goes through
     * it.
     */
    public static ScreenshotListener getInstance() {
        if (mInstance == null) {
            synchronized (ScreenshotListener.class) {
                if (mInstance == null) {
                    mInstance = new ScreenshotListener();
                }
            }
        }
        return mInstance;
    }

    public void setCopyFilePath(String savePath) {
        this.mCopyFilePath = savePath;
    }

    /**
     * Null or empty keywords are ignored; duplicates are kept.
     */
    public void addKeyword(String keyword) {
        if (keyword != null && !keyword.isEmpty() && mKeywords != null) {
            mKeywords.add(keyword);
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry, so a keyword added twice needs two
     * removals.
     */
    public void removeKeyword(String keyword) {
        if (keyword != null && !keyword.isEmpty() && mKeywords != null) {
            mKeywords.remove(keyword);
        }
    }

    /**
     * Returns at once when context is null or already listening, so stopListen must come first to
     * change context or callbacks. mIsListened becomes true if any registration succeeds.
     */
    public void startListen(final Context context,
                            final MediaContentChangedCallback mediaContentCallback,
                            final ScreenshotCallback screenshotCallback) {
        if (context == null || mIsListened) {
            return;
        }

        mContext = context;
        mMediaContentChangedCallback = mediaContentCallback;
        mScreenshotCallback = screenshotCallback;
        // Stays 0 unless a registration below succeeds.
        mStartListenTime = 0;

        // On success no content observers are registered, so the worker thread and media queries
        // are never used.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && registerScreenCaptureCallback(context)) {
            mIsListened = true;
            mStartListenTime = System.currentTimeMillis();
            mLastObserverScreenshotTime = 0;
            mContentUri = null;
            return;
        }

        // Built once and reused; stopListen nulls it so the next start builds a fresh one.
        if (onMediaContentChangedCallback == null) {
            onMediaContentChangedCallback = new MediaContentObserver.ChangedCallback() {
                @Override
                public void onNotify(Uri uri) {
                    if (uri == null) {
                        return;
                    }
                    try {
                        String key = uri.toString();
                        if (key != null && !key.isEmpty()) {
                            // Queue each URI once; the notify thread handles queued URIs in the background.
                            if (mLastNotifiedURIInfos.containsKey(key)) {
                                return;
                            }
                            mLastNotifiedURIInfos.put(key, uri);
                            checkNotifyThread();
                        }
                    } catch (Throwable tr) {
                        Log.e(TAG, "observer onNotify exception: " + tr.toString());
                    }
                }
            };
        }

        // From Q, changes to rows under the collection URI are delivered as well.
        boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        try {
            mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, mUIHandler, onMediaContentChangedCallback);
            mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, notifyForDescendants, mInternalObserver);
            // Either observer succeeding is enough to count as listening.
            mIsListened = true;
        } catch (Throwable ex) {
            Log.e(TAG, "register internal observer exception: " + ex.toString());
        }
        try {
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mUIHandler, onMediaContentChangedCallback);
            mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notifyForDescendants, mExternalObserver);
            mIsListened = true;
        } catch (Throwable ex) {
            Log.e(TAG, "register external observer exception: " + ex.toString());
        }

        // If both registrations threw, the start time stays 0 and mIsListened stays false.
        if (mIsListened) {
            mStartListenTime = System.currentTimeMillis();
        }

        mLastObserverScreenshotTime = 0;
        mContentUri = null;

    }

    /**
     * Synchronized so that concurrent notifications start no more than one worker while one
     * exists. The worker handles one URI per pass, removes it, pauses 100 ms if more remain, and
     * exits when the map is empty.
     */
    private synchronized void checkNotifyThread() {
        if (mNotifyThread != null) {
            return;
        }
        try {
            mNotifyThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    } catch (Throwable tr) {
                        Log.e(TAG, "checkNotifyThread setThreadPriority exception: " + tr.toString());
                    }
                    while (true) {
                        Uri uri = null;
                        try {
                            // Takes the last entry of the queue.
                            for (Map.Entry<String, Uri> entry : mLastNotifiedURIInfos.entrySet()) {
                                uri = entry.getValue();
                            }
                        } catch (Throwable tr) {
                            Log.e(TAG, "checkNotifyThread entrySet exception: " + tr.toString());
                        }
                        // An empty map ends the worker.
                        if (uri == null) {
                            return;
                        }
                        try {
                            // Queries and callbacks therefore run on this background thread, not
                            // the main thread.
                            onMediaContentChanged(uri);
                        } catch (Throwable tr) {
                            Log.e(TAG, "checkNotifyThread onMediaContentChanged exception: " + tr.toString());
                        }
                        try {
                            String key = uri.toString();
                            if (key != null && !key.isEmpty()) {
                                // Removed only after handling, so a notification for the same URI
                                // arriving meanwhile is dropped by the containsKey check in
                                // onNotify.
                                mLastNotifiedURIInfos.remove(key);
                                // Another URI is pending, so this same worker handles it after a
                                // short pause.
                                if (!mLastNotifiedURIInfos.isEmpty()) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (Throwable tr) {
                                        Log.e(TAG, "checkNotifyThread sleep exception: " + tr.toString());
                                    }
                                    continue;
                                }
                                // Cleared so the next notification starts a new worker. A
                                // change queued just before found this worker still set, so
                                // one is started for it here.
                                mNotifyThread = null;
                                if (!mLastNotifiedURIInfos.isEmpty()) {
                                    checkNotifyThread();
                                }
                            }
                        } catch (Throwable tr) {
                            Log.e(TAG, "checkNotifyThread remove exception: " + tr.toString());
                        }
                        return;
                    }
                }
            }, "ScreenshotListener-checkNotifyThread");
            mNotifyThread.start();
        } catch (Throwable tr) {
            Log.e(TAG, "checkNotifyThread create thread exception: " + tr.toString());
        }
    }

    /**
     * Returns false for a non-Activity context or when registration throws, resetting both fields
     * so stopListen finds nothing to unregister. Captures arrive on the activity's main executor.
     */
    private boolean registerScreenCaptureCallback(final Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        try {
            mScreenCaptureActivity = (Activity) context;
            mScreenCaptureCallback = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mScreenCaptureCallback = new Activity.ScreenCaptureCallback() {
                    @Override
                    public void onScreenCaptured() {
                        onScreenshot(UNITY_SCREENSHOT_MESSAGE);
                    }
                };
            }
            mScreenCaptureActivity.registerScreenCaptureCallback(mScreenCaptureActivity.getMainExecutor(), (Activity.ScreenCaptureCallback) mScreenCaptureCallback);
            return true;
        } catch (Throwable tr) {
            Log.e(TAG, "registerScreenCaptureCallback exception: " + tr.toString());
            mScreenCaptureActivity = null;
            mScreenCaptureCallback = null;
        }
        return false;
    }

    private void unregisterScreenCaptureCallback() {
        // Acts only when a callback was registered; the fields are cleared even if unregistering
        // throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && mScreenCaptureActivity != null && mScreenCaptureCallback != null) {
            try {
                mScreenCaptureActivity.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) mScreenCaptureCallback);
            } catch (Throwable tr) {
                Log.e(TAG, "unregisterScreenCaptureCallback exception: " + tr.toString());
            }
            mScreenCaptureActivity = null;
            mScreenCaptureCallback = null;
        }
    }

    /**
     * Callbacks and times are cleared before the listening check, so even a call while not
     * listening silences later reports. A worker still draining the queue then sees mIsListened
     * false and skips its work.
     */
    public void stopListen() {
        mMediaContentChangedCallback = null;
        mScreenshotCallback = null;
        mStartListenTime = 0;
        mLastObserverScreenshotTime = 0;
        onMediaContentChangedCallback = null;
        mContentUri = null;

        if (!mIsListened) {
            return;
        }
        mIsListened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            unregisterScreenCaptureCallback();
        }
        if (mInternalObserver != null) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            } catch (Throwable ex) {
                Log.e(TAG, "unregister internal observer exception: " + ex.toString());
            }
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            try {
                mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            } catch (Throwable ex) {
                Log.e(TAG, "unregister external observer exception: " + ex.toString());
            }
            mExternalObserver = null;
        }
        // Dropped only after unregistering, because the content resolver is taken from it.
        mContext = null;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Reruns processing for the last URI on the calling thread. handleMediaRowData and
     * notifyScreenshotByObserver clear mContentUri, so this only has effect after a run that
     * stopped early: null cursor, no row, an already handled name, or an exception.
     */
    public void redo() {
        onMediaContentChanged(mContentUri);
    }

    /**
     * The URI is stored before the listening check, so after stopListen it is still recorded but
     * nothing is reported.
     */
    private void onMediaContentChanged(Uri uri) {
        mContentUri = uri;
        if (mIsListened && mContentUri != null) {
            // API 33 and lower skip the query: any image-store change counts as a screenshot.
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                notifyScreenshotByObserver(mContentUri);
                return;
            }

            Cursor cursor = null;
            try {
                // DATE_ADDED is in seconds, so this is a ten-second window inclusive at both ends:
                // at atTime 1000 the arguments are "990" and "1000".
                final long atTime = System.currentTimeMillis() / 1000L;
                final String selection = String.format("%s >= ? and %s <= ?", MediaStore.Images.ImageColumns.DATE_ADDED, MediaStore.Images.ImageColumns.DATE_ADDED);
                final String[] selectionArgs =
                        {
                                ""+(atTime - 10),
                                ""+atTime
                        };
                String[] projections = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MEDIA_PROJECTIONS_API_Q : MEDIA_PROJECTIONS_API_16;
                try {
                    // Up to five query forms are tried in turn, each only if the previous returned
                    // null or threw: with projection and LIMIT in the sort clause, without LIMIT,
                    // all columns with and without LIMIT, then ascending. Only the first row is
                    // read, so the ascending form picks the oldest match.
                    cursor = mContext.getContentResolver().query(mContentUri, projections, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC limit 1");
                } catch (Throwable tr) {
                    Log.e(TAG, "query MEDIA_PROJECTIONS DESC limit 1 exception: " + tr.toString());
                }
                if (cursor == null) {
                    try {
                        cursor = mContext.getContentResolver().query(mContentUri, projections, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                    } catch (Throwable tr) {
                        Log.e(TAG, "query MEDIA_PROJECTIONS DESC exception: " + tr.toString());
                    }
                }
                if (cursor == null) {
                    try {
                        cursor = mContext.getContentResolver().query(mContentUri, null, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC limit 1");
                    } catch (Throwable tr) {
                        Log.e(TAG, "query null projection DESC limit 1 exception: " + tr.toString());
                    }
                }
                if (cursor == null) {
                    try {
                        cursor = mContext.getContentResolver().query(mContentUri, null, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
                    } catch (Throwable tr) {
                        Log.e(TAG, "query null projection DESC exception: " + tr.toString());
                    }
                }
                if (cursor == null) {
                    try {
                        cursor = mContext.getContentResolver().query(mContentUri, null, selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_ADDED);
                    } catch (Throwable tr) {
                        Log.e(TAG, "query null projection default sort exception: " + tr.toString());
                    }
                }
                // Every outcome also reaches the media callback: an error text, or an empty string
                // when a row was found.
                if (cursor == null) {

                    onMediaContentChanged("cursor is null");
                } else if (cursor.moveToFirst() == false) {

                    onMediaContentChanged("cursor can not moveToFirst");
                } else {

                    onMediaContentChanged("");
                    // On Q and up this column is RELATIVE_PATH, a folder such as
                    // Pictures/Screenshots/ without the file name.
                    final int pathColumn = cursor.getColumnIndex(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Images.ImageColumns.RELATIVE_PATH : MediaStore.Images.ImageColumns.DATA);
                    final int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
                    String path = cursor.getString(pathColumn);
                    long date = cursor.getLong(dateTakenColumn);

                    // A DATE_TAKEN of 0 or less falls back to DATE_ADDED, converted from seconds
                    // to the milliseconds checkScreenShot compares against, so 5 becomes 5000.
                    if (date <= 0) {
                        final int dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                        date = TimeUnit.SECONDS.toMillis(cursor.getLong(dateAddedColumn));
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        final String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        if (displayName != null && !displayName.isEmpty()) {
                            // Folder Pictures/Screenshots/ and name a.png give
                            // Pictures/Screenshots//a.png; keyword matching only needs a
                            // substring.
                            path = (path != null ? path : "") + "/" + displayName;

                        }
                        // Here the bare display name is recorded, but below Q the full path is, so
                        // on Q and up the same name in another folder counts as already handled.
                        if (checkCallback(displayName)) {

                            return;
                        }
                    } else if (checkCallback(path)) {

                        return;
                    }
                    handleMediaRowData(path, date);
                }
            } catch (Throwable tr) {
                Log.e(TAG, "onMediaContentChanged exception: " + tr.toString());
                // A failure reaches the media callback as the exception text.
                onMediaContentChanged(tr.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

    /**
     * Reports only when the row passes checkScreenShot and a screenshot callback is set;
     * mContentUri is cleared either way, leaving redo nothing to repeat.
     */
    private void handleMediaRowData(String path, long date) {
        try {
            if (checkScreenShot(path, date) && mScreenshotCallback != null) {
                onScreenshot(UNITY_SCREENSHOT_MESSAGE);
            }
        } catch (Throwable tr) {
            Log.e(TAG, "handleMediaRowData exception: " + tr.toString());
        }
        mContentUri = null;
    }

    private void notifyScreenshotByObserver(Uri uri) {
        long now = System.currentTimeMillis();
        // Changes while Utile.isAppInForeground returns false are dropped without any report.
        if (mContext == null || !Utile.isAppInForeground(mContext, mContext.getPackageName())) {
            mContentUri = null;
            return;
        }
        if (now - mLastObserverScreenshotTime < OBSERVER_SCREENSHOT_DEBOUNCE_MS) {
            mContentUri = null;
            return;
        }
        mLastObserverScreenshotTime = now;
        // The media callback gets an empty string before the screenshot report, the same success
        // signal the query path sends.
        onMediaContentChanged("");
        onScreenshot(UNITY_SCREENSHOT_MESSAGE);
        mContentUri = null;
    }

    private boolean checkScreenShot(String path, long date) {
        // All must hold: the date is at or after listening started, at most 10000 ms before now,
        // the path is non-empty, and it contains a keyword. A row dated 3000 ms ago passes the age
        // test; one 12000 ms ago fails.
        if (date >= mStartListenTime && System.currentTimeMillis() - date <= 10000 && path != null && !path.isEmpty()) {
            String lowerCasePath = path.toLowerCase();
            for (int x = 0; x < mKeywords.size(); ++x) {
                if (lowerCasePath.contains(mKeywords.get(x))) {

                    return true;
                }
            }
        }

        return false;
    }

    // Remembers recently handled paths so that each one is reported only once.
    private boolean checkCallback(String path) {
        if (mHasCallbackPaths.contains(path)) {
            return true;
        }
        // At 20 entries the five oldest are dropped before adding, leaving 20 - 5 + 1 = 16.
        if (mHasCallbackPaths.size() >= 20) {
            for (int i = 0; i < 5; ++i) {
                mHasCallbackPaths.remove(0);
            }
        }
        mHasCallbackPaths.add(path);
        return false;
    }

    /**
     * Reads the field into a local once so a concurrent stopListen cannot null it between the
     * check and the call.
     */
    private void onMediaContentChanged(String path) {
        MediaContentChangedCallback callback = mMediaContentChangedCallback;
        if (callback != null) {
            callback.onNotify(path);
        }
    }

    /**
     * Records the path for getFilePath even when no callback is set.
     */
    private void onScreenshot(String path) {
        this.mFilePath = path;
        ScreenshotCallback callback = mScreenshotCallback;
        if (callback != null) {
            callback.onNotify(path);
        }
    }

    /**
     * Receives status text: empty after a handled change, otherwise a description of what failed.
     */
    public interface MediaContentChangedCallback {
        public void onNotify(String name);
    }

    /**
     * Receives each screenshot report; the argument passed is always UNITY_SCREENSHOT_MESSAGE.
     */
    public interface ScreenshotCallback {
        public void onNotify(String path);
    }

    /**
     * Reports its own registered collection URI on every change, not the changed row's URI,
     * because only onChange(boolean) is overridden.
     */
    private static final class MediaContentObserver extends ContentObserver {
        private Uri mContentUri;
        private ChangedCallback mChangedCallback;

        public MediaContentObserver(Uri contentUri, Handler handler, ChangedCallback callback) {
            super(handler);
            mContentUri = contentUri;
            mChangedCallback = callback;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            ChangedCallback callback = mChangedCallback;
            if (callback != null) {
                callback.onNotify(mContentUri);
            }
        }

        public interface ChangedCallback {
            public void onNotify(Uri uri);
        }
    }

    public void setDebug(boolean debug) {

    }

}
