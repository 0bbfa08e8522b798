/*
 * Decides, once any preloading has finished, whether to end the process, bring an already-running
 * Unity activity back to the front, or launch a splash or Unity activity. When launching, it
 * passes along the incoming intent's deep link and notification data. onCreate picks the theme and
 * the splash flag. LoadDexFromAPK may load an extra dex on a worker thread, and CheckNextLoadStep
 * waits on four flags before LoadAllPreFinished routes by the intent's tag. onNewIntent and
 * window-focus gains repeat that routing through onNewIntentCompleted and a delayed start
 * Runnable. Instance flags, static fields and main-looper handlers carry state between threads and
 * callbacks.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MobaGameMainActivity extends Activity {
    private static final String TAG = "MobaGameMainActivity";
    /**
     * Holds the last deep link, from ParseDeeplink or SetDeepLinkUrl. It is static, so it outlives
     * any one activity instance. ParseDeeplink only overwrites it when the intent carries a data
     * URI, so an intent without one leaves the previous value in place.
     */
    private static String mDeepLinkUrl = "";

    // MainActivity静态类引用
    protected static MobaGameMainActivity mStaticActivity = null;

    protected Handler mkFinishHandler = null;                // 结束用的Handler
    /**
     * Stays null until LoadAllPreFinished creates it. Until then, onWindowFocusChanged and
     * onNewIntent skip scheduling or cancelling the start Runnable.
     */
    protected Handler mkFocusTimeout = null;            // 启动Unity的回调Handler

    /**
     * Last focus value accepted by onWindowFocusChanged. The start Runnable reads it when it fires
     * 500 ms after being posted and only routes when it is true. CancelUnityStart resets it to
     * false.
     */
    protected boolean mHasFocus = false;    // 是否获得Android焦点
    /**
     * Built only while null by createUnityStartRunable. It sets itself back to null when it runs,
     * and killMe and CancelUnityStart also null it, so a later createUnityStartRunable call builds
     * a new one.
     */
    protected Runnable mUnityStartRunable = null;        // 启动Unity的Runnable
    /**
     * Starts at 0 and is filled by GetThemeStyle. ChechBackGroundTransparent passes it to
     * setTheme, so calling that method before GetThemeStyle applies theme 0.
     */
    protected int mThemeStyle = 0;                      // 活动的style主题
    /**
     * Static splash flag that is only stored and returned through SetRunningSplashValue and
     * GetRunningSplashValue; nothing else in this class reads it.
     */
    private static boolean mRunningSplash = false;      // 是否在splash状态

    /**
     * True from LoadDexFromAPK until onLoadDexCompleted or LoadAllPreFinished clears it. The
     * 8-second watchdog and the wait loop in onNewIntent both poll this flag.
     */
    private boolean mIsLoadingDex = false;              // 是否在加载附加Dex
    private Thread mLoadingDexThread = null;            // 加载附加Dex的线程

    /**
     * Non-null while an onNewIntent waiter thread exists, and onNewIntentCompleted clears it. A
     * second onNewIntent during that time starts no thread of its own.
     */
    private Thread mAsyncNewIntentThread = null;            // onNewIntent的线程
    /**
     * CheckNextLoadStep moves on only when this flag and the three below are all false. Within
     * this class only mNeedWaitDexLoad is ever set to true.
     */
    private boolean mNeedWaitDexLoad = false;               // 是否需要等待Dex加载
    /**
     * Besides blocking CheckNextLoadStep, a true value also stops a focus gain from posting the
     * start Runnable.
     */
    protected boolean mNeedWaitExtrat = false;              // 是否需要等待资源解压
    protected boolean mNeedWaitPercentFinished = false;     // 是否需要等待进度完成
    protected boolean mNeedWaitSplashFinished = false;      // 是否需要等待启动页完成
    /**
     * Chosen in onCreate from the locale. Each routing branch uses it to pick the splash activity
     * or a direct Unity launch.
     */
    protected boolean mNeedShowSplash = false;              // 是否需要显示splash
    /**
     * Set by ShowErrorDialog and never cleared here. Once true, lifecycle hooks, routing, theming
     * and killMe all return early.
     */
    protected boolean m_bIsApplicationCrashed = false;      // 是否应用出错了
    /**
     * Set before the dialog is posted and reset only by its Exit button. While it is true, further
     * ShowErrorDialog calls return without throwing.
     */
    private boolean m_bIsErrorDialogShown = false;          // 是否错误弹框已经存在
    /**
     * One-shot: set on the first ShowNoSpaceError call and never reset here, so the storage prompt
     * appears at most once per instance.
     */
    protected boolean m_bIsNoSpaceErrorShown = false;       // 是否没有空间错误被显示
    /**
     * True from the moment a start Runnable is posted until it runs or is cancelled. While true,
     * onWindowFocusChanged ignores focus changes completely and does not even update mHasFocus.
     */
    private boolean mIsFocusProcessing = false;             // 是否正在处理聚焦

    /**
     * Only logs when passed true; it stores nothing, so debug behaviour elsewhere still comes from
     * Utile.isDebug().
     */
    public static void SetDebug(boolean isDebug) {
        if (isDebug) {
            Log.d(TAG, "SetDebug: true");
        }
    }

    /**
     * 获取主题风格
     *
     * @return 主题资源ID
     */
    protected int GetThemeStyle() {
        // Stores the fullscreen black theme in mThemeStyle and also returns it.
        // ChechBackGroundTransparent reads the stored field rather than the return value.
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        return android.R.style.Theme_Black_NoTitleBar_Fullscreen;
    }

    /**
     * 弹出Error Dialog
     *
     * @param message 原因
     */
    protected void ShowErrorDialog(String message) {
        // The crash flag is set before the duplicate check, so even a repeated call blocks later
        // callbacks. Returning early here is the only path that does not throw.
        m_bIsApplicationCrashed = true;
        // 已经显示就不再显示了
        if (true == m_bIsErrorDialogShown) {
            return;
        }

        // Release builds always show the fixed text and debug builds show the real message. A null
        // or empty message is replaced so the thrown exception still carries text.
        String showMsg = "Please restart game";
        if (message == null || message.isEmpty()) {
            message = "Please restart game";
        }
        if (Utile.isDebug()) {
            showMsg = message;
        }

        // Set before posting to the UI thread, so a second call that arrives before the dialog
        // appears still returns early.
        m_bIsErrorDialogShown = true;

        final String msg = showMsg;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MobaGameMainActivity.this)
                        .setTitle("oops")
                        .setMessage(msg)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_bIsErrorDialogShown = false;
                            }
                        })
                        .show();
            }
        });
        // Thrown every time a dialog is requested. Callers invoke this method from their own catch
        // blocks, so the exception leaves those callers; code after the call never runs.
        throw new RuntimeException("!!Sth wrong!!" + message);
    }

    /**
     * 空间不足提示
     */
    public void ShowNoSpaceError() {
        // 已经显示就不再显示了
        if (true == m_bIsNoSpaceErrorShown) {
            return;
        }
        // Marked before posting so repeated calls made before the UI thread runs still show only
        // one prompt.
        m_bIsNoSpaceErrorShown = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FLog.e(TAG, "ShowNoSpaceError Show No space left error!!!");
                // The positive button opens the system storage settings screen first. It then
                // dismisses the prompt and calls finishAffinity, which closes every activity in
                // this task's affinity so the game exits while the user frees space.
                new PromptDialog(MobaGameMainActivity.this).setDialogType(4)
                        .setAnimationEnable(true)
                        .setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                // 系统设置界面-储存
                                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                MobaGameMainActivity.this.startActivity(intent);
                                dialog.dismiss();
                                // 关闭游戏
                                MobaGameMainActivity.this.finishAffinity();
                            }
                        }).show();
            }
        });
    }

    /**
     * 从APK加载附加Dex
     *
     * @param info 原因
     */
    protected void LoadDexFromAPK(final String info) {
        // NeedImportDex returns false in this class. By default, the method therefore calls
        // onLoadDexCompleted synchronously, which runs CheckNextLoadStep straight away.
        mIsLoadingDex = NeedImportDex();
        String infoStr = info != null ? info : "";
        FLog.d(TAG, "LoadDexFromAPK, info: " + infoStr + ", is loading dex: " + mIsLoadingDex);
        if (!mIsLoadingDex) {
            onLoadDexCompleted("NoNeedDex");
        } else {
            // Raised before the thread starts so that CheckNextLoadStep, if reached from elsewhere
            // meanwhile, keeps waiting.
            mNeedWaitDexLoad = true;
            // If a loader thread already exists, this call starts nothing and only re-sets the
            // flags above.
            if (null == mLoadingDexThread) {
                try {
                    mLoadingDexThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Load failures are swallowed, and the completion post below runs
                                // either way, so a failed load never stalls startup.
                                AddtionDexLoader.Load(MobaGameMainActivity.this, "AdditionDex.apk");
                                if (Utile.isDebug()) {
                                    Log.d(TAG, "LoadDexFromAPK, AddtionDexLoader Load Completed");
                                }
                            } catch (Throwable e) {
                                if (Utile.isDebug()) {
                                    Log.e(TAG, "LoadDexFromAPK, AddtionDexLoader Load Throwable: " + e.toString());
                                }
                            }
                            // Hands completion back to the main looper so that onLoadDexCompleted
                            // and the routing it may trigger run on the UI thread.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onLoadDexCompleted("DexLoadCompleted");
                                }
                            });
                        }
                    }, "MobaGameMainActivity-AsyncLoadingDex");
                    mLoadingDexThread.start();
                    // Watchdog: after 8000 ms, if loading is still running, only mNeedWaitDexLoad
                    // is cleared so startup can proceed. mIsLoadingDex stays true, and the
                    // loader's own completion post later calls CheckNextLoadStep again.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsLoadingDex) {
                                FLog.e(TAG, "LoadDexFromAPK, loading for too long time");
                                mNeedWaitDexLoad = false;
                                CheckNextLoadStep("LoadDexFromAPK-LongTime");
                            }
                        }
                    }, 8000);
                } catch (Throwable th) {
                    // If the thread cannot be created or started, completion runs synchronously so
                    // that the wait flag is still cleared.
                    FLog.e(TAG, "LoadDexFromAPK info:" + infoStr + " ex:" + th);
                    onLoadDexCompleted("Thread-Throwable");
                }
            }
        }
        if (Utile.isDebug()) {
            Log.d(TAG, "LoadDexFromAPK, end");
        }
    }

    /**
     * Activity的生命周期函数，创建时候调用
     *
     * @param savedInstanceState Bundle对象
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FLog.i(TAG, "onCreate");

        // Published statically so TryRestoreRunningUnity, when called from another activity, can
        // cancel this instance's pending Unity start.
        mStaticActivity = this;

        // 检测UnityKillsMe进程是否在运行
        boolean unityIsRunning = isServiceRunning(this);
        // A running process whose name contains UnityKillsMe forces mNeedShowSplash to false
        // below.
        FLog.d(TAG, "unityIsRunning:" + unityIsRunning);

        // 是否需要显示下一版本splash
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // The splash is considered only when the show_next_splash resource is true. It is then on
        // for Korean or Japanese, and for Chinese the country decides. For example, ko-KR gives
        // true, zh-TW and zh-HK give true, zh-CN gives false, and en-US gives false.
        if (getResources().getBoolean(R.bool.show_next_splash)) {
            mNeedShowSplash = language.equalsIgnoreCase("ko") || language.equalsIgnoreCase("ja");
            if (language.equals("zh")) {
                mNeedShowSplash = country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("HK");
            }
        }
        FLog.d(TAG, "mNeedShowSplash:" + mNeedShowSplash);
        if (unityIsRunning) {
            mNeedShowSplash = false;
        }

        Utile.checkAppReplacingState(this, true);

        // Must run before ChechBackGroundTransparent; otherwise setTheme would receive the initial
        // value 0.
        GetThemeStyle();

        // 尽早设置背景样式
        ChechBackGroundTransparent();

        // Set the path for webviews
        AndroidUtile.webviewSetPath(this);
    }

    /**
     * 当附加Dex加载完成后或无需加载Dex的时候调用此函数
     *
     * @param info 原因
     */
    private void LoadAllPreFinished(String info) {
        // Final preload step, reached only through CheckNextLoadStep once every wait flag is
        // false.
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            String infoStr = info != null ? info : "";
            Log.d(TAG, "LoadAllPreFinished, info: " + infoStr);

            // Clears the loading state so the watchdog and the onNewIntent wait loop stop treating
            // the dex as pending.
            mIsLoadingDex = false;
            mLoadingDexThread = null;

            // 判断deep link
            ParseDeeplink();

            // Here the tag is read through the activity, whereas onNewIntentCompleted reads it
            // from the intent it was given.
            int buddleTag = Utile.GetBuddleTag(this);

            if (Utile.isDebug()) {
                Log.d(TAG, "LoadAllPreFinished, tag: " + buddleTag);
            }

            // Tag 600, which the code logs as MAIN_KILL, ends the process instead of launching
            // anything.
            if (buddleTag == 600) {
                Log.d(TAG, "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_KILL");
                killMe("LoadAllPreFinished-MAIN_KILL");
            } else {
                Log.d(TAG, "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_START_UNITY");
                // A true result means the start was already handled, either by bringing a live
                // Unity activity forward or by suppressing the start during an exit or restart.
                if (TryRestoreRunningUnity(this, getIntent(), buddleTag)) {
                    return;
                }
                // Both handlers bind to the calling thread's looper. mkFocusTimeout is the one
                // onWindowFocusChanged later posts the start Runnable on.
                mkFinishHandler = new Handler();
                mkFocusTimeout = new Handler();

                // Runable
                createUnityStartRunable("LoadAllPreFinished");

                // 关闭多余的任务
                finishAndRemoveNoAvailableTask();

                // 如果是splash显示，则显示activity splash，不是则显示unity splash
                if (mNeedShowSplash) {
                    // With the splash flag, the splash activity gets tag 400. Otherwise the
                    // logo-splash flag is set and Unity is started through the Splash variant,
                    // which adds the show-splash extra and CLEAR_TOP.
                    SendTag2ActivityWithIntent(this, 400,
                            MobaGameSplashActivity.class, getIntent());
                } else {
                    AndroidUtile.SetShowLogoSplash(true);
                    // 没有启动页，直接打开Unity
                    SendTag2ActivityWithIntentSplash(this, 400,
                            MobaGameUnityActivity.class, getIntent());
                }
            }

        } catch (Throwable ex) {
            // ShowErrorDialog throws, so any failure here also propagates out of this method.
            Log.e(TAG, "LoadAllPreFinished, Throwable:" + ex.toString());
            ShowErrorDialog(ex.toString());
        }
    }

    /**
     * Dex导入完成后调用此函数
     *
     * @param info 原因
     */
    private void onLoadDexCompleted(String info) {
        // Both flags are cleared before the re-check; otherwise CheckNextLoadStep would keep
        // waiting on the dex.
        mNeedWaitDexLoad = false;
        mIsLoadingDex = false;
        String infoStr = info != null ? info : "";
        FLog.d(TAG, "----onLoadDexCompleted----, info: " + infoStr);
        CheckNextLoadStep("onLoadDexCompleted-" + infoStr);
    }

    /**
     * 检查下一步加载是否完成
     *
     * @param info 原因
     */
    protected void CheckNextLoadStep(String info) {
        // Gate for LoadAllPreFinished. It logs each flag still set and returns, and nothing
        // retries on its own, so whichever step clears the last flag must call this again. For
        // example, if the dex is done but mNeedWaitExtrat is true, the call returns; a later call
        // after that flag is cleared proceeds.
        if (mNeedWaitDexLoad || mNeedWaitExtrat ||
                mNeedWaitSplashFinished || mNeedWaitPercentFinished) {
            if (true == mNeedWaitPercentFinished) {
                Log.d(TAG, "CheckNextLoadStep, info: " + info + ", mNeedWaitPercentFinished is true");
            }
            if (true == mNeedWaitDexLoad) {
                Log.d(TAG, "CheckNextLoadStep, info: " + info + ", mNeedWaitDexLoad is true");
            }
            if (true == mNeedWaitExtrat) {
                Log.d(TAG, "CheckNextLoadStep, info: " + info + ", mNeedWaitExtrat is true");
            }
            if (true == mNeedWaitSplashFinished) {
                Log.d(TAG, "CheckNextLoadStep, info: " + info + ", mNeedWaitSplashFinished is true");
            }
            return;
        }

        Log.d(TAG, "CheckNextLoadStep, LoadAllPreFinished, info: " + info);


        LoadAllPreFinished(info);
    }

    /**
     * 当使用启动模式singleTask时，此函数会在onResume函数前被调用
     *
     * @param intent 获取的新的Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Returns before super.onNewIntent when the crash flag is set, so a new intent is then
        // neither stored nor routed.
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            super.onNewIntent(intent);
            // Stored so that ParseDeeplink, the routing calls that pass getIntent() and the start
            // Runnable all see this newest intent.
            setIntent(intent);
            ChechBackGroundTransparent();

            if (Utile.isDebug()) {
                Log.d(TAG, "onNewIntent, begin, is loading dex: " + mIsLoadingDex);
            }

            // Cancels a pending focus-triggered start so it does not duplicate the routing this
            // intent triggers. The Runnable object itself is kept, so a later focus gain can post
            // it again.
            if (mkFocusTimeout != null && mUnityStartRunable != null) {
                try {
                    Log.d(TAG, "onNewIntent, removeCallbacks");
                    mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                    mIsFocusProcessing = false;
                } catch (Throwable ex) {
                    Log.e(TAG, "onNewIntent, removeCallbacks, Throwable: " + ex.toString());
                }
            }

            // While the dex loads, a worker polls every 100 ms up to 500 times, about 50 seconds,
            // and then posts completion to the main looper whether or not loading finished.
            if (mIsLoadingDex) {
                // When a waiter already exists, this intent starts no thread. The existing waiter
                // delivers the intent it captured, even though getIntent() now returns this newer
                // one.
                if (null == mAsyncNewIntentThread) {
                    try {
                        mAsyncNewIntentThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int retry = 0;
                                while (mIsLoadingDex && retry < 500) {
                                    retry++;
                                    Log.d(TAG, "onNewIntent, waiting for AddtionDexLoader Load Complete...");
                                    try {
                                        Thread.sleep(100, 0);
                                    } catch (Throwable e) {
                                        if (Utile.isDebug()) {
                                            Log.e(TAG, "onNewIntent, sleep Throwable: " + e.toString());
                                        }
                                    }
                                }
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onNewIntentCompleted(intent);
                                    }
                                });
                            }
                        }, "MobaGameMainActivity-AsyncNewIntent");
                        mAsyncNewIntentThread.start();
                    } catch (Throwable ex) {
                        FLog.e(TAG, "onNewIntent1, start Thread Throwable: " + ex);
                        // If the thread cannot be started, this intent is handled synchronously
                        // instead.
                        onNewIntentCompleted(intent);
                    }
                }
            } else {
                onNewIntentCompleted(intent);
            }

            if (Utile.isDebug()) {
                Log.d(TAG, "onNewIntent, end");
            }

        } catch (Throwable ex) {
            FLog.e(TAG, "onNewIntent2 Throwable:" + ex);
            // ShowErrorDialog throws here as well, so the exception leaves onNewIntent.
            ShowErrorDialog(ex.toString());
        }
    }

    /**
     * 当新的Intent已经被拿到之后调用
     *
     * @param intent 获取的新的Intent
     */
    protected void onNewIntentCompleted(Intent intent) {
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (Utile.isDebug()) {
                Log.d(TAG, "onNewIntentCompleted, begin");
            }
            // Cleared so the next onNewIntent during a dex load can start a fresh waiter.
            mAsyncNewIntentThread = null;

            // 判断deep link
            ParseDeeplink();

            PushNotification.getInstance().init(this);

            // Reads the tag from the delivered intent, which can differ from getIntent() when a
            // waiter thread captured an older intent.
            int buddleTag = Utile.GetBuddleTag(intent);
            Log.d(TAG, "onNewIntentCompleted, tag: " + buddleTag);

            // Tag 0 and tag 2000 share this branch. Tag 2000, logged as UNITY_DESTROYED, first
            // asks CheckNeedReExtractResources, which returns false in this class, before
            // relaunching with tag 400 from getIntent().
            if (buddleTag == 0 || buddleTag == 2000) {
                if (TryRestoreRunningUnity(this, intent, buddleTag)) {
                    return;
                }
                if (buddleTag == 2000) {
                    Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.UNITY_DESTROYED");
                    if (true == CheckNeedReExtractResources()) {
                        Log.d(TAG, "onNewIntentCompleted, 1, CheckNeedReExtractResources...");
                        return;
                    }
                }
                // Runable
                createUnityStartRunable("onNewIntentCompleted1");

                // 关闭多余的任务
                finishAndRemoveNoAvailableTask();

                // 如果是splash显示，则显示activity splash，不是则显示unity splash
                if (mNeedShowSplash) {
                    SendTag2ActivityWithIntent(this, 400,
                            MobaGameSplashActivity.class, getIntent());
                } else {
                    AndroidUtile.SetShowLogoSplash(true);
                    // 没有启动页，直接打开Unity
                    SendTag2ActivityWithIntentSplash(this, 400,
                            MobaGameUnityActivity.class, getIntent());
                }
            } else if (buddleTag > 30000
                    && buddleTag < 30100) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_ALIVE_PUSH");
                }
                PushNoticationProcess(intent);
                if (mNeedShowSplash) {
                    SendTag2Activity(this, 700,
                            MobaGameSplashActivity.class);
                } else {
                    AndroidUtile.SetShowLogoSplash(true);
                    // 没有启动页，直接打开Unity
                    SendTag2ActivityWithIntentSplash(this, 700,
                            MobaGameUnityActivity.class, null);
                }
            } else if (buddleTag == 600) {
                // Tag 600 ends the process. killMe is posted through runOnUiThread, which runs it
                // at once when already on the UI thread.
                Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_KILL");
                runOnUiThread(new Runnable() {
                    public void run() {
                        killMe("onNewIntentCompleted-MAIN_KILL");
                    }
                });
            } else {
                // Any other tag, such as 400, is handled like the first branch but always checks
                // for re-extraction before launching.
                if (TryRestoreRunningUnity(this, intent, buddleTag)) {
                    return;
                }
                if (true == CheckNeedReExtractResources()) {
                    Log.d(TAG, "onNewIntentCompleted, 2, CheckNeedReExtractResources...");
                    return;
                }
                // Runable
                createUnityStartRunable("onNewIntentCompleted2");

                // 关闭多余的任务
                finishAndRemoveNoAvailableTask();

                // 如果是splash显示，则显示activity splash，不是则显示unity splash
                if (mNeedShowSplash) {
                    SendTag2ActivityWithIntent(this, 400,
                            MobaGameSplashActivity.class, getIntent());
                } else {
                    AndroidUtile.SetShowLogoSplash(true);
                    // 没有启动页，直接打开Unity
                    SendTag2ActivityWithIntentSplash(this, 400,
                            MobaGameUnityActivity.class, getIntent());
                }
            }

            if (Utile.isDebug()) {
                Log.d(TAG, "onNewIntentCompleted, end");
            }

        } catch (Throwable ex) {
            FLog.e(TAG, "onNewIntentCompleted, Throwable:" + ex);
            ShowErrorDialog(ex.toString());
        }
    }

    /**
     * 创建启动Unity的Runnable对象
     *
     * @param from 创建原因
     */
    protected void createUnityStartRunable(String from) {
        // Builds the start Runnable only while the field is null. Repeated calls keep the single
        // pending instance, and `from` is logged only when a new one is made.
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (mUnityStartRunable == null) {
                Log.d(TAG, "createUnityStartRunable, from: " + from);
                mUnityStartRunable = new Runnable() {
                    @Override
                    public void run() {
                        // The Runnable first unschedules itself and nulls the field, so the next
                        // createUnityStartRunable builds a fresh instance. If mkFocusTimeout is
                        // null, the failure is caught here and the launch logic still runs.
                        if (mUnityStartRunable != null) {
                            try {
                                Log.d(TAG, "createUnityStartRunable, removeCallbacks");
                                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                                mUnityStartRunable = null;
                            } catch (Throwable ex) {
                                Log.e(TAG, "createUnityStartRunable, removeCallbacks, Throwable: " + ex.toString());
                            }
                        }
                        Log.d(TAG, "createUnityStartRunable, run...");
                        // Reads the tag again when the Runnable fires, so a kill tag that arrived
                        // during the 500 ms delay still ends the process.
                        int buddleTag = Utile.GetBuddleTag(MobaGameMainActivity.this);
                        if (buddleTag == 600) {
                            Log.w(TAG, "createUnityStartRunable, run, tag: MobaGameActivityTags.MAIN_KILL");
                            killMe("createUnityStartRunable-MAIN_KILL");
                        } else {
                            // Takes the focus value accepted before posting and clears
                            // mIsFocusProcessing. If the window had lost focus by then, nothing is
                            // launched.
                            final boolean hasFocus = mHasFocus;
                            Log.d(TAG, "createUnityStartRunable, run, hasFocus: " + hasFocus);
                            mIsFocusProcessing = false;
                            if (hasFocus) {
                                if (TryRestoreRunningUnity(MobaGameMainActivity.this, getIntent(), buddleTag)) {
                                    return;
                                }
                                if (true == CheckNeedReExtractResources()) {
                                    Log.d(TAG, "createUnityStartRunable, run, CheckNeedReExtractResources...");
                                    return;
                                }
                                // 关闭多余的任务
                                finishAndRemoveNoAvailableTask();

                                // 如果是splash显示，则显示activity splash，不是则显示unity splash
                                if (mNeedShowSplash) {
                                    SendTag2ActivityWithIntent(MobaGameMainActivity.this,
                                            400,
                                            MobaGameSplashActivity.class, getIntent());
                                } else {
                                    AndroidUtile.SetShowLogoSplash(true);
                                    // 没有启动页，直接打开Unity
                                    SendTag2ActivityWithIntentSplash(MobaGameMainActivity.this,
                                            400,
                                            MobaGameUnityActivity.class, getIntent());
                                }
                            }
                        }
                    }
                };
            }
        } catch (Throwable th) {
            FLog.e(TAG, "createUnityStartRunable from:" + from + "ex:" + th);
            ShowErrorDialog(th.toString());
        }
    }

    /**
     * 当Activity变为用户可见时候调用
     */
    @Override
    public void onStart() {
        super.onStart();
        // super runs before the crash check so the framework lifecycle contract holds even after a
        // failure; the same order is used in onResume, onPause and onDestroy.
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (Utile.isDebug()) {
                Log.d(TAG, "onStart");
            }
        } catch (Throwable th) {
            FLog.e(TAG, "onStart, Throwable:" + th);
            ShowErrorDialog(th.toString());
        }
    }

    /**
     * 当Activity变为与用户交互时候调用
     */
    @Override
    public void onResume() {
        super.onResume();
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (Utile.isDebug()) {
                Log.d(TAG, "onResume");
            }

            // Re-applies the theme and immersive flags each time the activity resumes, because the
            // system bars may have been shown while it was in the background.
            ChechBackGroundTransparent();

        } catch (Throwable th) {
            FLog.e(TAG, "onResume, Throwable:" + th);
            ShowErrorDialog(th.toString());
        }
    }

    /**
     * 当有其他Activity顶到前台时候调用，且当前Activity不再与用户交互
     */
    @Override
    public void onPause() {
        super.onPause();
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (Utile.isDebug()) {
                Log.d(TAG, "onPause");
            }
        } catch (Throwable th) {
            FLog.e(TAG, "onPause, Throwable:" + th);
            ShowErrorDialog(th.toString());
        }
    }

    /**
     * Activity的生命周期函数，销毁时候调用
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            if (Utile.isDebug()) {
                Log.d(TAG, "onDestroy");
            }
        } catch (Throwable th) {
            FLog.e(TAG, "onDestroy, Throwable:" + th);
            ShowErrorDialog(th.toString());
        }
    }

    /**
     * 当此Activity窗口焦点变化时调用
     *
     * @param hasFocus 是否获得焦点
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Unlike the other lifecycle hooks, this one returns before calling super when the crash
        // flag is set.
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            super.onWindowFocusChanged(hasFocus);
            Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", mIsFocusProcessing: " + mIsFocusProcessing);

            // A start is already scheduled, so this focus change is dropped and mHasFocus is left
            // unchanged.
            if (mIsFocusProcessing) {
                return;
            }

            mHasFocus = hasFocus;

            // 更新页面
            if (mHasFocus && !mNeedWaitExtrat) {
                // On a focus gain, when not waiting for extraction, the screen is refreshed and
                // the start is debounced by removing any pending Runnable and posting it 500 ms
                // later. For example, if focus is gained at 0 ms and lost at 200 ms, the loss is
                // ignored because mIsFocusProcessing is true, and the Runnable still sees focus at
                // 500 ms.
                ChechBackGroundTransparent();

                try {
                    if (mkFocusTimeout != null && mUnityStartRunable != null) {
                        Log.d(TAG, "onWindowFocusChanged, removeCallbacks, mHasFocus: " + mHasFocus);
                        mkFocusTimeout.removeCallbacks(mUnityStartRunable);

                        // Set before posting so that focus changes arriving during the 500 ms wait
                        // are ignored.
                        mIsFocusProcessing = true;
                        mkFocusTimeout.postDelayed(mUnityStartRunable, 500);
                    }
                } catch (Throwable ex) {
                    FLog.e(TAG, "onWindowFocusChanged removeCallbacks focus: true Throwable: " + ex);
                }
            }
        } catch (Throwable ex) {
            // Only debug builds escalate to ShowErrorDialog; release builds just log and carry on.
            FLog.e(TAG, "onWindowFocusChanged focus:" + hasFocus + " Throwable:" + ex);
            if (Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }

        }
    }

    /**
     * 改变背景
     */
    protected void ChechBackGroundTransparent() {
        // Re-applies the stored theme and forces immersive fullscreen. It is called from onCreate,
        // onNewIntent, onResume and focus gains.
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            setTheme(mThemeStyle);

            // Apply some fullscreen properties to current activity
            dismissSystemBar(true);

        } catch (Throwable ex) {
            FLog.e(TAG, "ChechBackGroundTransparent, Throwable:" + ex);
            if (Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars. The three layout flags draw
     * content beneath them, so the layout does not jump when a bar is swiped into view.
     */
    private int getSystemUiVisibility() {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        return flags;
    }

    private void dismissSystemBar(boolean forceSet) {
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            final int currentApiVersion = Utile.GetAndroidVersionCode();

            // The immersive-sticky flag requires API 19 (KitKat), so older devices keep their
            // default system UI.
            if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {
                Log.d(TAG, "dismissSystemBar, forceSet: " + forceSet);
                // Clearing to 0 and then setting again makes the system re-apply the flags even
                // when they already match. Every call in this class passes true.
                if (forceSet) {
                    getWindow().getDecorView().setSystemUiVisibility(0);
                }
                int nowSysUIFlag = getWindow().getDecorView().getSystemUiVisibility();
                int needSysUIFlag = getSystemUiVisibility();
                if (needSysUIFlag != nowSysUIFlag || forceSet) {
                    getWindow().getDecorView().setSystemUiVisibility(needSysUIFlag);
                }
            }
        } catch (Throwable ex) {
            Log.d(TAG, "dismissSystemBar, forceSet: " + forceSet + "Throwable:" + ex);
            if (Utile.isDebug()) {
                ShowErrorDialog(ex.toString());
            }
        }
    }

    /**
     * Returns false here, so LoadDexFromAPK skips the loader thread unless a subclass overrides
     * this.
     */
    protected boolean NeedImportDex() {
        return false;
    }

    /**
     * push通知的处理
     *
     * @param intent intent
     */
    protected void PushNoticationProcess(Intent intent) {
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            // Each tag selects one push action: 30001 creates a notification, 30002 removes one by
            // name, and 30003 removes all. Any other tag does nothing.
            int buddleTag = Utile.GetBuddleTag(intent);
            if (buddleTag == 30001) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH");
                }
                try {
                    Bundle config = intent.getExtras();
                    if (config == null) {
                        if (Utile.isDebug()) {
                            Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, Bundle is null");
                        }
                    } else {
                        // Each extra is copied as its toString(). Null values are skipped, and a
                        // key that fails to read is skipped alone without abandoning the rest.
                        HashMap<String, String> pushData = new HashMap<String, String>();
                        Set<String> keys = config.keySet();
                        for (String key : keys) {
                            try {
                                Object value = config.get(key);
                                if (value != null) {
                                    pushData.put(key, value.toString());
                                }
                            } catch (Throwable ex) {
                                if (Utile.isDebug()) {
                                    Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, metaData, Throwable: " + ex.toString());
                                }
                            }
                        }
                        PushNotification.getInstance().createPushNotifacation(pushData);
                    }
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, error: " + ex.toString());
                    }
                }
            } else if (buddleTag == 30002) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE");
                }
                try {
                    Bundle config = intent.getExtras();
                    if (config == null) {
                        if (Utile.isDebug()) {
                            Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Bundle is null");
                        }
                    } else {
                        // PushName comes back null when that extra is absent, and it is passed on
                        // unchanged.
                        String pushName = config.getString("PushName");
                        PushNotification.getInstance().removePushNotifacation(pushName);
                    }
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Throwable: " + ex.toString());
                    }
                }
            } else if (buddleTag == 30003) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL");
                }
                try {
                    PushNotification.getInstance().removeAllNotifacation();
                } catch (Throwable ex) {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL, Throwable: " + ex.toString());
                    }
                }
            }
        } catch (Throwable th) {
            FLog.e(TAG, "PushNoticationProcess exception:" + th);
            if (Utile.isDebug()) {
                ShowErrorDialog(th.toString());
            }
        }
    }

    /**
     * 退出当前进程
     */
    protected void killMe(String info) {
        // The reason is logged before the crash check, so a kill request made after a failure
        // still appears in the log but does nothing.
        String infoStr = info != null ? info : "";
        Log.d(TAG, "killMe1, info: " + infoStr + ", m_bIsApplicationCrashed: " + m_bIsApplicationCrashed);
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            Utile.onExit(this);

            Intent intent = getIntent();
            // Overwrites the __ACTIVITY_TAG_ extra that the Send methods write with -1 on this
            // activity's intent.
            if (intent != null) {
                // 清除tag
                intent.putExtra("__ACTIVITY_TAG_", -1);
            }

            // 清空启动Unity的回调
            if (mkFocusTimeout != null && mUnityStartRunable != null) {
                // Drops any pending Unity start so it cannot fire between finish() and the process
                // kill.
                Log.d(TAG, "killMe: removeCallbacks");
                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
            }
            mUnityStartRunable = null;

            // 关闭页面并结束进程
            finish();
            try {
                // finish() is called first to close the activity, and then the process itself is
                // ended.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable e) {
                Log.e(TAG, "killMe, killProcess, Throwable: " + e);
            }
        } catch (Throwable th) {
            FLog.e(TAG, "killMe info:" + infoStr + " Throwable:" + th);
            if (Utile.isDebug()) {
                ShowErrorDialog(th.toString());
            }
        }
    }

    /**
     * 关闭多余的任务
     */
    protected void finishAndRemoveNoAvailableTask() {
        if (true == m_bIsApplicationCrashed) {
            return;
        }
        try {
            // Collects this app's tasks whose root activity belongs to this package and closes
            // every task except the last one in the list. For example, with three matching tasks,
            // indices 0 and 1 are removed and 2 is kept; with zero or one, nothing is closed.
            // Tasks with a null origActivity are never collected.
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> appTasks = null;
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                if (task.getTaskInfo().origActivity != null &&
                        task.getTaskInfo().origActivity.getPackageName().equals(getPackageName())) {
                    // 收集本应用的任务
                    if (null == appTasks) {
                        appTasks = new ArrayList<ActivityManager.AppTask>();
                    }
                    appTasks.add(task);
                }
            }

            // 除了最后一个剩下的都关闭
            if (null != appTasks) {
                for (int i = 0; i < appTasks.size() - 1; ++i) {
                    try {
                        appTasks.get(i).finishAndRemoveTask();
                    } catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Log.e(TAG, "finishAndRemoveNoAvailableTask, finishAndRemoveTask, Throwable: " + e.toString());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Failures only log in debug builds; the inner catch is reached only if that logging
            // itself throws.
            try {
                if (Utile.isDebug()) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTask, Throwable: " + e.toString());
                }
            } catch (Throwable th) {
                FLog.e(TAG, "finishAndRemoveNoAvailableTask exception:" + th);
                if (Utile.isDebug()) {
                    ShowErrorDialog(th.toString());
                }
            }
        }
    }

    /**
     * Reads the current intent's data URI into the static deep link, hands any notification-click
     * name to PushNotification, and sends all extras as a JSON object string. With no extras, an
     * empty string is sent, so earlier launch extras are always replaced.
     */
    private void ParseDeeplink() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (null != uri) {
                SetDeepLinkUrl(uri.toString());
            }
            Bundle bNotificationClick = intent.getBundleExtra("NotificationClickReceiver-bundle");
            if (bNotificationClick != null) {
                String value = bNotificationClick.getString("name", "");
                if (Utile.isDebug()) {
                    Utile.LogDebug("NotificationClickReceiver", "MobaGameMainActivity, ParseDeeplink, hasExtra: " + value);
                }
                PushNotification.getInstance().setLaunchNotification(value);
            }

            String extras = "";
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String messageBody = intent.getStringExtra("message_body");
                String from = intent.getStringExtra("from");

                if (Utile.isDebug()) {
                    Log.e(TAG, "ParseDeeplink, extras: " + messageBody + "," + from);
                }

                Set<String> keys = bundle.keySet();
                if (keys.size() > 0) {
                    Map<String, String> metaData = new HashMap<>();
                    for (String key : keys) {
                        if (Utile.isDebug()) {
                            Log.d(TAG, "ParseDeeplink, extras, key: " + key + ", value: " + bundle.get(key));
                        }
                        try {
                            // A null extra value makes toString() throw; that key is skipped while
                            // the rest are kept.
                            metaData.put(key, bundle.get(key).toString());
                        } catch (Throwable th) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "ParseDeeplink, extras, Throwable: " + th.toString());
                            }
                        }
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(metaData);
                        extras = jsonObject.toString();
                    } catch (Throwable th) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "ParseDeeplink, extras, JSONObject, Throwable: " + th.toString());
                        }
                    }
                }
            }
            PushNotification.getInstance().setLaunchExtras(extras);
        }
    }

    public static String GetDeepLinkUrl() {
        return mDeepLinkUrl;
    }

    /**
     * null is accepted and stored, which clears the link; only non-null values are logged.
     */
    public static void SetDeepLinkUrl(String deepLinkUrl) {
        if (deepLinkUrl != null) {
            Utile.LogDebug("AdjustHelper", "MobaGameMainActivity, SetDeepLinkUrl: " + deepLinkUrl);
        }
        mDeepLinkUrl = deepLinkUrl;
    }

    /**
     * Unschedules and forgets the start Runnable and resets both focus flags, so nothing launches
     * until the Runnable is rebuilt and focus is gained again.
     */
    private void CancelUnityStart() {
        if (mkFocusTimeout != null && mUnityStartRunable != null) {
            mkFocusTimeout.removeCallbacks(mUnityStartRunable);
        }
        mUnityStartRunable = null;
        mIsFocusProcessing = false;
        mHasFocus = false;
    }

    // Unity生命周期相关的tag
    private static boolean IsUnityLifecycleTag(int tag) {
        // For these seven tags, TryRestoreRunningUnity never redirects to an existing Unity
        // activity.
        return tag == 200
                || tag == 500
                || tag == 600
                || tag == 2000
                || tag == 3000
                || tag == 6000
                || tag == 7000;
    }

    /**
     * A true result tells the caller not to start anything. If either the passed tag or the
     * intent's own tag is a lifecycle tag, the method returns false. If the process is not RUNNING
     * or Unity is flagged for restart, it cancels the pending start and returns true. If there is
     * no live Unity activity, it returns false. Otherwise it brings Unity forward. For example,
     * tag 0 with Unity alive sends tag 400 and finishes the caller.
     */
    private static boolean TryRestoreRunningUnity(Activity currentActivity, Intent currentIntent, int tag) {
        int effectiveTag = tag;
        if (IsUnityLifecycleTag(effectiveTag) ||
                (currentIntent != null && IsUnityLifecycleTag(Utile.GetBuddleTag(currentIntent)))) {
            return false;
        }

        MobaGameUnityActivity unityActivity = MobaGameUnityActivity.mStaticActivity;
        // Falls back to the static instance so that a splash activity calling this can still
        // cancel the main activity's pending start.
        MobaGameMainActivity mainActivity = currentActivity instanceof MobaGameMainActivity
                ? (MobaGameMainActivity) currentActivity
                : MobaGameMainActivity.mStaticActivity;

        if (GameProcessState.getState() != GameProcessState.State.RUNNING
                || (unityActivity != null && unityActivity.mNeedRestartUnity)) {
            if (mainActivity != null) {
                mainActivity.CancelUnityStart();
            }
            FLog.d(TAG, "Unity start ignored while exiting or restarting");
            return true;
        }

        if (unityActivity == null || unityActivity.isFinishing() || unityActivity.isDestroyed()) {
            return false;
        }

        if (mainActivity != null) {
            mainActivity.CancelUnityStart();
        }

        // Works on a copy, so the caller's intent keeps its own extras. setFlags replaces whatever
        // flags the copy inherited with SINGLE_TOP and REORDER_TO_FRONT.
        Intent restoreIntent = currentIntent != null ? new Intent(currentIntent) : new Intent();
        restoreIntent.setComponent(unityActivity.getComponentName());
        if (effectiveTag == 0) {
            effectiveTag = 400;
        }
        restoreIntent.putExtra("__ACTIVITY_TAG_", effectiveTag);
        restoreIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        try {
            unityActivity.startActivity(restoreIntent);
            FLog.d(TAG, "Restore Unity task: " + unityActivity.getTaskId());
            // Only the main or splash launcher is finished, leaving Unity as the visible activity.
            if (currentActivity instanceof MobaGameMainActivity || currentActivity instanceof MobaGameSplashActivity) {
                currentActivity.finish();
            }
        } catch (RuntimeException startException) {
            FLog.e(TAG, "Restore Unity task failed: " + startException);
        }
        // Returns true even when the start failed, so the caller does not fall back to a fresh
        // launch.
        return true;
    }

    /**
     * 跳转页面
     */
    public static void SendTag2Activity(Activity cu, int tag, Class<?> cls) {
        // Passes a null intent, so no deep link or notification name is forwarded.
        SendTag2ActivityWithIntent(cu, tag, cls, null);
    }

    /**
     * 根据激活的Intent跳转页面
     *
     * @param cu     Activity
     * @param tag    暗号
     * @param cls    要启动的Class
     * @param intent 激活的Intent
     */
    public static void SendTag2ActivityWithIntent(Activity cu, int tag, Class<?> cls, Intent intent) {
        try {
            // Only Unity launches with tag 400 or 700 are first offered to TryRestoreRunningUnity.
            if (cls == MobaGameUnityActivity.class
                    && (tag == 400 || tag == 700)
                    && TryRestoreRunningUnity(cu, intent, tag)) {
                return;
            }

            FLog.d(TAG, "SendTag2ActivityWithIntent: cls:" + cls.getName() + " tag:" + tag);

            // Tags 6000 and 600 close all activities of the Unity activity's affinity through its
            // static reference and start nothing. If that reference is null, the exception is
            // caught and logged below.
            if (tag == 6000 || tag == 600) {
                Log.d("FinishActivity:", "UNITY_KILL");
                MobaGameUnityActivity.mStaticActivity.finishAffinity();
            } else {
                Intent newIntent = new Intent(cu, cls);
                newIntent.putExtra("__ACTIVITY_TAG_", tag);
                // Launch by deep link
                if (intent != null) {
                    // The URI is moved rather than copied: it is cleared on the source intent, so
                    // forwarding the same intent again finds no data. In that case, the source's
                    // own __DEEP_LINK_TAG_ extra is forwarded instead, which lets a link survive
                    // several hops.
                    Uri deepLink = intent.getData();
                    intent.setData(null);
                    if (null != deepLink) {
                        newIntent.putExtra("__DEEP_LINK_TAG_", deepLink.toString());
                    } else {
                        newIntent.putExtra("__DEEP_LINK_TAG_", intent.getStringExtra("__DEEP_LINK_TAG_"));
                    }
                    Bundle bNotificationClick = intent.getBundleExtra("NotificationClickReceiver-bundle");
                    if (bNotificationClick != null) {
                        String value = bNotificationClick.getString("name", "");
                        if (Utile.isDebug()) {
                            Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + value);
                        }
                        PushNotification.getInstance().setLaunchNotification(value);
                    }
                }
                // The splash target is reordered to the front without animation via
                // startActivityIfNeeded. Other targets are started with NEW_TASK and SINGLE_TOP.
                if (cls.getName().contains("MobaGameSplashActivity")) {
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    cu.startActivityIfNeeded(newIntent, 0);
                } else {
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    cu.startActivity(newIntent);
                }
            }
        } catch (Throwable th) {
            FLog.e(TAG, "StartActivity: cls:" + cls.getName() + "tag:" + tag + " ex:" + th);
            if (Utile.isDebug()) {
                Utile.LogError("SendTag2ActivityWithIntent, Throwable: " + th.toString());
            }
        }
    }

    /**
     * 根据各种有用的信息跳转页面
     *
     * @param cu     Activity
     * @param tag    暗号
     * @param cls    要启动的Class
     * @param intent 激活的Intent
     */
    public static void SendTag2ActivityWithIntentSplash(Activity cu, int tag, Class<?> cls, Intent intent) {
        try {
            if (cls == MobaGameUnityActivity.class
                    && (tag == 400 || tag == 700)
                    && TryRestoreRunningUnity(cu, intent, tag)) {
                return;
            }

            FLog.d(TAG, "SendTag2ActivityWithIntentSplash: cls:" + cls.getName() + " tag:" + tag);

            // Differs from SendTag2ActivityWithIntent in three ways: it adds the show-splash
            // extra, it has no kill-tag branch, and it does not fall back to the __DEEP_LINK_TAG_
            // extra.
            Intent newIntent = new Intent(cu, cls);
            newIntent.putExtra("__ACTIVITY_TAG_", tag);
            newIntent.putExtra("__SHOW_SPLASH_TAG", "SHOW_SPLASH");
            // Launch by deep link
            if (intent != null) {
                Uri deepLink = intent.getData();
                intent.setData(null);
                if (null != deepLink) {
                    newIntent.putExtra("__DEEP_LINK_TAG_", deepLink.toString());
                }
                Bundle bNotificationClick = intent.getBundleExtra("NotificationClickReceiver-bundle");
                if (bNotificationClick != null) {
                    String value = bNotificationClick.getString("name", "");
                    if (Utile.isDebug()) {
                        Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + value);
                    }
                    PushNotification.getInstance().setLaunchNotification(value);
                }
            }
            if (cls.getName().contains("MobaGameSplashActivity")) {
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                cu.startActivityIfNeeded(newIntent, 0);
            } else {
                // CLEAR_TOP also removes activities stacked above an existing instance of the
                // target in its task.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                cu.startActivity(newIntent);
            }
        } catch (Throwable e) {
            FLog.d(TAG, "SendTag2ActivityWithIntentSplash: cls:" + cls.getName() + " tag:" + tag + " ex:" + e);
            if (Utile.isDebug()) {
                Utile.LogError("SendTag2ActivityWithIntent, Throwable: " + e.toString());
            }
        }
    }

    /**
     * 是否UnityKillsMe进程正在运行
     *
     * @param cu Activity
     */
    public static boolean isServiceRunning(Context cu) {
        // Scans running processes for a name containing UnityKillsMe. A null process list yields
        // false.
        boolean bIsRunning = false;

        //获取activity管理对象
        ActivityManager am = (ActivityManager) cu.getSystemService(Context.ACTIVITY_SERVICE);

        final List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();

        if (processInfoList == null) {
            Log.d(TAG, "processInfoList is null!");
        } else {
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                Log.d(TAG, "processName:" + processInfo.processName + "," + processInfo.importance + "," + processInfo.pid);
                if (processInfo.processName.contains("UnityKillsMe")) {
                    bIsRunning = true;
                    break;
                }
            }
        }
        if (bIsRunning) {
            Log.d(TAG, "UnityKillsMe is running!");
        }
        return bIsRunning;
    }

    /**
     * 设置当前mRunningSplash的值
     *
     * @param bRunningSplash splash是否存在
     */

    public static void SetRunningSplashValue(boolean bRunningSplash) {
        // Static, so the value is shared by every instance and by the splash activity.
        mRunningSplash = bRunningSplash;
    }

    /**
     * 获取当前mRunningSplash的值
     *
     * @return bRunningSplash splash是否存在
     */

    public static boolean GetRunningSplashValue() {
        return mRunningSplash;
    }

    /**
     * 是否需要重新解压资源
     */
    protected boolean CheckNeedReExtractResources() {
        // Returns false here. When it returns true, each routing path stops without launching.
        return false;
    }
}
