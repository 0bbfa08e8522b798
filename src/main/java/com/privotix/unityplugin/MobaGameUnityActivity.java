/*
 * Hosts the Unity player as an Android activity and adds start-up checks, native library setup,
 * splash handling, immersive full-screen handling and result routing around it. onCreate reports
 * the launch and checks that an extraction marker exists when Resources.dat is present. It then
 * runs setupIL2CPP and ends the process through killMe if either step fails; otherwise it parses
 * deep links and may show the splash. The static mStaticActivity points at the live instance so
 * that static entry points such as CopySOToAppLib and StopSplashScreenFromCSharp can reach it, and
 * onDestroy clears it. m_bIsApplicationCrashed, set by ShowErrorDialog, makes later lifecycle
 * callbacks skip their own work after calling super.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.SocialShareManager;
import com.weltara.sdk.Utile;
import com.weltara.sdk.activityEvents.ActivityEventListener;
import com.weltara.sdk.activityEvents.IOnActivityResult;
import com.weltara.sdk.activityEvents.IOnRequestPermissionsResult;
import com.weltara.sdk.flog.FLog;
import com.weltara.sdk.permission.Permission;
import com.weltara.unityplugin.FacebookManager;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own LifecycleOwner by driving lifecycleRegistry from each lifecycle callback after
 * super. It is also the listener for both splash animations, so onAnimationEnd can chain fade-in
 * to fade-out.
 */
public class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener, LifecycleOwner {
    private static final String TAG = "MobaGameUnityActivity";
    /**
     * Static, so it is shared by every instance. It gates only some android.util.Log output in
     * this class; most other logging checks Utile.isDebug() instead.
     */
    private static boolean DEBUG;
    private static String mUnityLogTAG = "UnityClass2";
    /**
     * Created in onCreate. Until then getLifecycle returns null, and the lifecycle callbacks that
     * use it rely on onCreate having run first.
     */
    private LifecycleRegistry lifecycleRegistry;

    public static void SetDebug(boolean _debug) {
        if (_debug) {
            Log.d(TAG, "SetDebug: true");
        }
        DEBUG = _debug;
    }

    /**
     * Base name handed to DynamicSOLoader for both locating and copying the library, so GetSOPath
     * and CopySOToAppLib refer to the same file.
     */
    private static String IL2CPP_SO_NAME = "liblogic";
    /**
     * If FileUtile reports this file present, onCreate requires an extraction marker under the
     * persistent assets data path before Unity may start.
     */
    private static String Z7RESOURCE_NAME = "Resources.dat";

    /**
     * Latest created instance, written in onCreate. onDestroy clears it only if it still points at
     * the destroyed instance, so a newer instance created before an older one is destroyed stays
     * registered. Static callers must handle null.
     */
    protected static MobaGameUnityActivity mStaticActivity = null;
    

    /***
     * show no space
     */
    private boolean m_bIsNoSpaceErrorShown = false;

    /**
     * Guards against stacking error dialogs. The dialog's button resets it, so a later error can
     * show another dialog.
     */
    private boolean m_bIsErrorDialogShown = false;
    /**
     * Once true, nothing in this class sets it back to false. From then on the lifecycle callbacks
     * and delayHideSystemBar skip their own work, though their super calls still run.
     */
    private boolean m_bIsApplicationCrashed = false;

    /**
     * Shows at most one storage warning per instance: the flag is set before posting to the UI
     * thread, so any repeat call returns at once. The button opens the internal storage settings
     * screen, dismisses the dialog and then finishes every activity of this task through
     * finishAffinity.
     */
    public void ShowNoSpaceError() {
        if (true == m_bIsNoSpaceErrorShown) {
            // we don't need show twice
            return;
        }
        m_bIsNoSpaceErrorShown = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new PromptDialog(MobaGameUnityActivity.this)
                        .setDialogType(4)
                        .setAnimationEnable(true)
                        .setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                //点击按钮后的回调  还应调用 dialog.dismiss(); 方法 对话框才会关闭
                                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                startActivity(intent);

                                dialog.dismiss();

                                finishAffinity();
                            }
                        }).show();

            }
        });

    }

    /**
     * Marks the instance as crashed even when a dialog is already showing, so every caller
     * switches later lifecycle work off. A null or empty message is replaced by a generic restart
     * text. The dialog is built inside runOnUiThread, which runs the code at once on the UI thread
     * or posts it there from other threads.
     */
    protected void ShowErrorDialog(final String _showMsg) {
        m_bIsApplicationCrashed = true;

        if (true == m_bIsErrorDialogShown) {
            return;
        }

        String showMsg = _showMsg;
        if (showMsg == null || true == showMsg.isEmpty()) {
            showMsg = "Please restart game";
        }

        m_bIsErrorDialogShown = true;
        // A final copy is required because the anonymous Runnable can only capture effectively
        // final locals, and showMsg is reassigned above.
        final String dialogMsg = showMsg;
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(MobaGameUnityActivity.this);
                dialog.setTitle("oops").setMessage(dialogMsg).setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface _dialog, int _which) {
                        m_bIsErrorDialogShown = false;
                    }
                }).show();
            }
        });
    }

    public static String GetSOPath() {
        return DynamicSOLoader.GetApplibPath(IL2CPP_SO_NAME);
    }

    /**
     * Passes the value straight to DynamicSOLoader and returns its result; this method only adds a
     * debug log.
     */
    public static boolean SetCPUArchitecture(int value){
        if(Utile.isDebug()){
            Utile.LogDebug("SetCPUArchitecture " + value);
        }
        return DynamicSOLoader.SetCPUArchitecture(value);
    }


    /**
     * Runs in a fixed order: trace the mappings, let the live activity duplicate UnityData, copy
     * the library, then trace again. If mStaticActivity is null, the UnityData step and the dialog
     * are skipped, but the copy still runs with a null activity. A failed copy is logged and, when
     * an activity exists, shown to the user as the no-space dialog; the boolean is returned either
     * way.
     */
    public static boolean CopySOToAppLib() {
        if (Utile.isDebug()) {
            Utile.LogDebug("CopySOToApplib Start ");
        }

        FLog.d(MobaGameUnityActivity.TAG, "CopySOToAppLib");

        DynamicSOLoader.TraceLoadedMappings("before-RenameUnityData-and-copy");

        if (mStaticActivity != null) {
            FLog.d(MobaGameUnityActivity.TAG, "CopySOToAppLib RenameUnityData before SO copy");
            mStaticActivity.RenameUnityData("CopySOToAppLib");
        }

        boolean copyed = false;
        copyed = DynamicSOLoader.CopySOToApplib(IL2CPP_SO_NAME, mStaticActivity);
        DynamicSOLoader.TraceLoadedMappings("after-copy result=" + copyed);

        FLog.d(MobaGameUnityActivity.TAG, "CopySOToAppLib copyed:" + copyed + " activity:" + (mStaticActivity != null));

        if (!copyed) {
            FLog.e(MobaGameUnityActivity.TAG, "CopySOToAppLib Copy so failed");
            if (mStaticActivity != null) {
                mStaticActivity.ShowNoSpaceError();
            }
        }

        return copyed;
    }


    private View mViewSlpash = null;
    /**
     * Each lifecycle override here wraps its body in catch Throwable. The error is logged through
     * FLog and, only when Utile.isDebug() is true, shown through ShowErrorDialog, which also sets
     * the crashed flag.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try{
            traceUnityLifecycle("focus-before-super focus=" + hasFocus);
            super.onWindowFocusChanged(hasFocus);
            if (true != m_bIsApplicationCrashed) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);
                }
                // Gaining focus back, for example after a dialog or the notification shade, can
                // bring the system bars back, so the immersive flags are applied again after a
                // delay.
                if (hasFocus) {
                    delayHideSystemBar();
                }
            }
        }catch(Throwable e){
            FLog.e(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }

    /**
     * Converts the new screen size from dp to pixels and sends it as "width,height" to
     * RefreshScene on the Unity object MONOGameObject. For example, 360 x 780 dp at density 3.0
     * gives "1080,2340". Math.round takes fractional densities to the nearest pixel: 360 * 2.625 =
     * 945.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);
            if (true != m_bIsApplicationCrashed) {
                final DisplayMetrics metrics = getResources().getDisplayMetrics();
                float density = metrics.density;

                int wDp = newConfig.screenWidthDp;
                int hDp = newConfig.screenHeightDp;
                int wPx = Math.round(wDp * density);
                int hPx = Math.round(hDp * density);

                String currentVal = wPx + "," + hPx;

                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onConfigurationChanged" + currentVal);
                }
                UnityHelper.SafeUnitySendMessage("MONOGameObject", "RefreshScene", currentVal);
            }
        }catch(Throwable e){
            FLog.e(TAG, "onConfigurationChanged, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }

    @Override
    public void onLowMemory() {
        try{
            super.onLowMemory();
        }catch(Throwable e){
            FLog.e(TAG, "onLowMemory, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }


    /**
     * True while a delayed hide is pending. This means repeated focus and resume events inside the
     * delay post only one Runnable.
     */
    protected boolean mbIsCreateDelayHandle = false;

    /**
     * Created lazily by delayHideSystemBar. new Handler() binds to the calling thread's looper, so
     * the first call must come from a looper thread such as the main thread that runs lifecycle
     * callbacks.
     */
    protected Handler mkHandler = null;
    /**
     * Created in onCreate on the main thread. onNewIntent uses it to delay the restart work by 10
     * ms.
     */
    protected Handler mkFinishHandler = null;

    /**
     * Adds the splash layout over the Unity view and fades it in. It also picks the fade-out: the
     * long one on the very first run, as recorded in the loading_animation preferences, and the
     * short one afterwards. onAnimationEnd then chains fade-in to fade-out and hides the view.
     */
    void ShowSplashScreen() {

        if (Utile.isDebug()) {
            Log.d(TAG, "ShowSplashScreen");
        }

        LayoutInflater inflater = getLayoutInflater();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

        // addContentView adds the view on top of the existing content instead of replacing the
        // Unity player's view.
        this.addContentView(inflater.inflate(R.layout.splash_screen, null), params);

        // If a splash is already held, its running animation is stopped before the field is
        // pointed at the newly added view.
        if(mViewSlpash != null){
            mViewSlpash.clearFocus();
            mViewSlpash.clearAnimation();
        }

        // The lookup must come after addContentView, because the inflated view was created without
        // a parent and is only found once it is attached to the window.
        mViewSlpash = findViewById(R.id.my_relative_layout_id);
        mViewSlpash.setAlpha(1f);

        mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // A stored value of 0, which is also the default when the key is absent, means first
        // launch. The flag is then written as 1 with apply(), which saves asynchronously, so later
        // calls get the short fade_out.
        int is_first = 0;
        mSharedPreferences = getSharedPreferences("loading_animation", Context.MODE_PRIVATE);
        is_first = mSharedPreferences.getInt("__is_first__",0);
        if(is_first!=0){
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        }else{
            mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);

            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("__is_first__", 1);
            editor.apply();
        }

        mViewSlpash.startAnimation(mAnimationFadeIn);

        // Both animation objects report to this activity, and onAnimationEnd tells them apart by
        // identity.
        mAnimationFadeIn.setAnimationListener(this);
        mAnimationFadeOut.setAnimationListener(this);


        // Raises the splash above the Unity view in its parent's drawing order.
        mViewSlpash.bringToFront();
    }

    public MobaGameUnityActivity(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The registry is created after super.onCreate, so lifecycle observers see ON_CREATE only
        // after the Unity player base class has run its own onCreate.
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        FLog.d(TAG, "onCreate MobaGameUnityActivity");
        FLog.InitUploader();
        DeviceInformation.Init(getApplicationContext(), this);

        HashMap<String, String> statistics = new HashMap<String, String>();
        statistics.put("className", MobaGameUnityActivity.class.toString());
        statistics.put("methodName", "onCreate");
        statistics.put("rank", "className,methodName");
        // Sends a launch statistic keyed by class and method name; killMe sends the same shape
        // with methodName set to killMe.
        SDKReportClient.MUFSend("Java", statistics);

        AndroidUtile.webviewSetPath(this);
        dismissSystemBar(false);
        ActivityInstanceManager.SetupEnvironment(this);

        // Set here so that static entry points called during Unity's start-up can reach this
        // instance.
        mStaticActivity = this;
        mbIsCreateDelayHandle = false;
        mkFinishHandler = new Handler();

        // Handed to FileUtile before its IsFileExist check runs further down.
        FileUtile.SetAssetManager(getAssets());

        try {
            // A missing version asset or any init error is only printed, and start-up continues
            // regardless.
            SDKReportClient.Init(getSharedPreferences("LaunchLog", Context.MODE_PRIVATE),
                    getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Defaults to true, so builds without Resources.dat skip the marker check. When the file
        // is present, the marker must exist under the persistent assets data path. If it does not,
        // the log calls this starting Unity too early, and the process is killed instead.
        boolean RsIsExtracted = true;
        if (FileUtile.IsFileExist(Z7RESOURCE_NAME)) {
            String markerPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
            File f = new File(markerPath);
            try {
                RsIsExtracted = f.exists();
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }

        if (RsIsExtracted == false) {
            Log.e(TAG, "!!!Start unity activity too early!!!");
            killMe("onCreate-CanNotStartUnity");
            return;
        }

        // Only a negative code aborts here. setupIL2CPP returns 0 when the il2cpp library cannot
        // be linked and -1 for other load failures. A positive native code is reported by
        // setupIL2CPP itself, but start-up continues.
        int ilRet = setupIL2CPP();
        if (ilRet < 0) {
            Log.e(TAG, "setupIL2CPP failed with code: " + ilRet);
            SDKReportClient.SendError("IL2CPP init failed: " + ilRet);
            killMe("onCreate-IL2CPPFailed");
            return;
        }

        ParseDeeplink();
        // Clears the static back-button block in MobaGameMainActivityWithExtractor whenever this
        // activity is created.
        MobaGameMainActivityWithExtractor.mDisableBackButton = false;
        String splashInfo = getIntent().getStringExtra("__SHOW_SPLASH_TAG");
        Log.d(TAG, "onCreate splashInfo: " + splashInfo);
        // The splash appears only if the launching intent carries a non-empty __SHOW_SPLASH_TAG
        // extra; its value is only logged.
        if (splashInfo != null && splashInfo.length() > 0) {
            ShowSplashScreen();
        }

        setFullScreenWindowsAndroidP(MobaGameUnityActivity.this);

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreate, end");
        }
    }

    /**
     * Reads the unity_commands.txt asset and turns every CRLF, CR, LF and tab into a space. It
     * then splits on spaces, drops empty tokens and joins the rest with single spaces; from API 30
     * (R) on, the -systemallocator token is left out. For example, "-a\r\n-systemallocator\t-b"
     * becomes "-a -b" on API 30+ and "-a -systemallocator -b" below it. The result is appended to
     * baseArgs after one space, and if either side is empty the other is returned alone.
     */
    private String appendCommandLineArgument(String baseArgs) {
        String retVal = "";
        InputStream isAsset = null;
        ByteArrayOutputStream outputStream = null;
        try {
            // If the asset is missing or reading fails, the exception skips the parsing, retVal
            // stays empty and baseArgs is returned unchanged.
            isAsset = getResources().getAssets().open("unity_commands.txt");
            outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = isAsset.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();

            // ISO-8859-1 maps each byte to exactly one char, so decoding cannot fail on any byte
            // sequence.
            String data = new String(outputStream.toByteArray(), "ISO-8859-1");
            if (false == data.isEmpty()) {
                // CRLF is replaced before lone CR and LF so that a Windows line end yields one
                // space. Doubled spaces would only produce empty tokens, which the loop skips.
                data = data.replace("\r\n", " ");
                data = data.replace("\r", " ");
                data = data.replace("\n", " ");
                data = data.replace("\t", " ");

                String[] commands = data.split(" ");
                if (commands != null && commands.length > 0) {
                    boolean isFirst = true;
                    for (int i = 0; i < commands.length; i++) {
                        String command = commands[i];
                        if (command == null || command.isEmpty()) {
                            continue;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (command.equals("-systemallocator")) {
                                continue;
                            }
                        }

                        if (false == isFirst) {
                            retVal += " ";
                        }
                        isFirst = false;

                        retVal += command;
                    }
                }
            }
        } catch (Throwable e) {

        }

        // Both streams are closed even if the other's close fails. Errors are held and logged only
        // after both attempts.
        Throwable outputStreamEx = null;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Throwable e) {
                outputStreamEx = e;
            }
        }

        Throwable isAssetEx = null;
        if (isAsset != null) {
            try {
                isAsset.close();
            } catch (Throwable ex) {
                isAssetEx = ex;
            }
        }

        if (outputStreamEx != null) {
            Log.e(TAG, "appendCommandLineArgument, close Throwable: " + outputStreamEx.toString());
        }

        if (isAssetEx != null) {
            Log.e(TAG, "appendCommandLineArgument, close Throwable: " + isAssetEx.toString());
        }

        if (retVal == null || retVal.isEmpty()) {
            return baseArgs;
        }

        Log.d(TAG, "appendCommandLineArgument: " + retVal);

        if (baseArgs == null || baseArgs.isEmpty()) {
            return retVal;
        }
        return baseArgs + " " + retVal;
    }

    /**
     * Override of the UnityPlayerActivity hook that supplies the command line string; this version
     * appends the asset's arguments.
     */
    @Override
    protected String updateUnityCommandLineArguments(String cmdLine) {
        return appendCommandLineArgument(cmdLine);
    }


    /**
     * Implemented in the il2cpp native library, so it can only be called after
     * System.loadLibrary("il2cpp") succeeds.
     */
    private static native int NativeSetupIL2CPP();

    /**
     * Returns 0 when linking fails, whether the library or the native symbol is missing, because
     * such a build is treated as Mono. Returns -1 for any other Throwable. Otherwise it returns
     * the native code, which is logged with the elapsed time and reported through SDKReportClient
     * when it is non-zero.
     */
    public static int setupIL2CPP() {
        long startTime = System.currentTimeMillis();
        int result = -1;
        try {
            System.loadLibrary("il2cpp");
            result = NativeSetupIL2CPP();
        } catch (UnsatisfiedLinkError ule) {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "setupIL2CPP, This is Mono version");
            }
            result = 0;
            FLog.d(TAG, "setupIL2CPP This is Mono Version err:" + ule);
            return result;
        } catch (Throwable tae) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "setupIL2CPP, Throwable: " + tae.toString());
            }
            FLog.d(TAG, "setupIL2CPP Exception:" + tae);
            result = -1;
            return result;
        }

        long endTime = System.currentTimeMillis();
        FLog.d(TAG, "setupIL2CPP, result: " + result + ", elapsed time: " + (endTime - startTime) + " milliseconds");
        if (result != 0) {
            Log.e(TAG, "setupIL2CPP, This is NOT valid version 2");
            SDKReportClient.SendError("NativeSetupIL2CPP Error:" + result);
        }
        return result;
    }

    /**
     * Copies UnityData/ under the persistent assets path into UnityData_NEW/; this method does not
     * touch the original. Nothing happens if UnityData/ is missing or is not a directory. Copy
     * errors are logged with both paths and swallowed, so callers such as CopySOToAppLib carry on
     * regardless. _info only tags the log lines.
     */
    protected void RenameUnityData(String _info) {

        String info = _info;
        if (info == null) {
            info = "";
        }

        try {
            String assetsPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            String oriPath = assetsPath + "UnityData/";

            File oriFile = new File(oriPath);
            if (oriFile.exists() && oriFile.isDirectory()) {
                long startTime = System.currentTimeMillis();

                String newPath = assetsPath + "UnityData_NEW/";
                File newFile = new File(newPath);
                try {
                    long dirCopyStartTime = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(oriFile, newFile);
                    long dirCopyEndTime = System.currentTimeMillis();
                    FLog.d(TAG, "RenameUnityData: " + info + ", copy elapsed time: " + (dirCopyEndTime - dirCopyStartTime) + " milliseconds, FROM " + oriPath + " TO " + newPath);
                } catch (Throwable throwable) {
                    FLog.e(TAG, "RenameUnityData info:" + info + " CopyDirectory, FROM:" + oriPath + " TO:" + newPath + " Throwable:" + throwable);
                }

                long endTime = System.currentTimeMillis();
                Log.d(TAG, "RenameUnityData: " + info + ", elapsed time: " + (endTime - startTime) + " milliseconds");
            }
        } catch (Throwable tr) {
            FLog.e(TAG, "RenameUnityData info:" + info + ", Throwable:" + tr);
        }


    }


    /**
     * Stores the new intent with setIntent first, so that ParseDeeplink and Utile.GetBuddleTag
     * read the new one rather than the original launch intent. Tag 3000 schedules a restart and
     * tag 6000 kills the process on the UI thread. Any other tag only refreshes deep links.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try{
            super.onNewIntent(intent);
            if (true != m_bIsApplicationCrashed) {

                setIntent(intent);
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onNewIntent, intent: " + intent.toString());
                }
                ParseDeeplink();
                int tag = Utile.GetBuddleTag(this);
                Log.d(TAG, "onNewIntent, tag: " + tag);
                if (tag == 3000) {
                    Utile.ResetBuddleTag(this);
                    // After 10 ms on the main-thread handler, the restart sends tag 2000 to
                    // MobaGameSplashActivity. It then copies native libraries and UnityData again,
                    // but only when Resources.dat is absent and DynamicSOLoader says a copy is
                    // needed, and finally kills the process.
                    mkFinishHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
                            MobaGameMainActivity.SendTag2Activity(MobaGameUnityActivity.this, 2000, MobaGameSplashActivity.class);
                            if (false == FileUtile.IsFileExist(MobaGameMainActivityWithExtractor.Z7RESOURCE_NAME)) {
                                if (DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(MobaGameUnityActivity.this, false)) {
                                    Log.d(TAG, "onNewIntent, Copy comlibs & UnityData OK");
                                    long copyStarTime = System.currentTimeMillis();
                                    DynamicSOLoader.CopyUnityIL2CPPLibResources(MobaGameUnityActivity.this);
                                    long copyEndTime = System.currentTimeMillis();
                                    Log.d(TAG, "onNewIntent, CopyUnityIL2CPPLibResources, elapsed time: " + (copyEndTime - copyStarTime) + " milliseconds");
                                    // In this path UnityData is duplicated after the library
                                    // resources are copied, whereas CopySOToAppLib duplicates it
                                    // before copying the library.
                                    RenameUnityData("onNewIntent-UNITY_RESTART");
                                }
                            }
                            killMe("onNewIntent-UNITY_RESTART");
                        }
                    }, 10);

                    // Read by onDestroy and traceUnityLifecycle. onDestroy sets mIsDestroySent
                    // once and clears this flag again.
                    mNeedRestartUnity = true;
                } else if (tag == 6000) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
                            killMe("onNewIntent-UNITY_KILL");
                        }
                    });
                }
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onNewIntent, end");
                }
            }
        }catch(Throwable e){
            FLog.e(TAG, "onNewIntent, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }



    protected boolean mIsAliveSent = false;
    @Override
    public void onStart() {
        try {
            super.onStart();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
            if (true != m_bIsApplicationCrashed) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onStart");
                }
            }
        } catch (Throwable e) {
            FLog.e(TAG, "onStart, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }

    /**
     * Used only by onDestroy: the first destroy while a restart is flagged sets this to true and
     * clears mNeedRestartUnity.
     */
    protected boolean mIsDestroySent = false;
    protected boolean mNeedRestartUnity = false;

    /**
     * Registered in onResume and unregistered in onDestroy. The null check keeps repeated resumes
     * from registering a second receiver.
     */
    protected NetworkStateReceiver mNetworkStateReceiver = null;

    @Override
    public void onResume() {
        try{
            traceUnityLifecycle("resume-before-super");
            super.onResume();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
            if (true != m_bIsApplicationCrashed) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onResume");
                }
                // Registration errors are caught separately so that the system bar hide below
                // still gets scheduled.
                try{
                    if (mNetworkStateReceiver == null) {
                        mNetworkStateReceiver = new NetworkStateReceiver();
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        registerReceiver(mNetworkStateReceiver, intentFilter);
                    }
                }catch(Throwable e){
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "onResume, registerReceiver, Throwable: " + e.toString());
                    }
                }

                delayHideSystemBar();
            }
        }catch(Throwable e){
            FLog.e(TAG, "onResume, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }

    @Override
    public void onPause() {
        try{
            traceUnityLifecycle("pause-before-super");
            super.onPause();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
            if (true != m_bIsApplicationCrashed) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onPause");
                }
            }
        }catch(Throwable e){
            FLog.e(TAG, "onPause, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }

    @Override
    public void onStop() {
        try{
            super.onStop();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            if (true != m_bIsApplicationCrashed) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onStop");
                }
            }
        }catch(Throwable e){
            FLog.e(TAG, "onStop, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        }
    }

    /**
     * The finally block clears mStaticActivity even when super or the body throws. It does so only
     * if the field still refers to this instance, so a newer activity registered in its own
     * onCreate is left in place.
     */
    @Override
    public void onDestroy() {
        try {
            traceUnityLifecycle("destroy-before-super");
            super.onDestroy();
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            if (true != m_bIsApplicationCrashed) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);
                }
                try {
                    if (mNetworkStateReceiver != null) {
                        unregisterReceiver(mNetworkStateReceiver);
                    }
                } catch (Throwable e) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "onDestroy, unregisterReceiver, Throwable: " + e.toString());
                    }
                }

                if (false == mIsDestroySent) {
                    if (mNeedRestartUnity) {
                        mIsDestroySent = true;
                        mNeedRestartUnity = false;
                    }
                }
            }
        } catch (Throwable e) {
            FLog.e(TAG, "onDestroy, Throwable:" + e);
            if (Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }
        } finally {
            if (mStaticActivity == this) {
                mStaticActivity = null;
            }
        }
    }

    /**
     * Logs one line with elapsed realtime, process id, this instance's identity hash and player
     * state, so that log lines from overlapping instances can be told apart. It is called before
     * super in focus, resume, pause and destroy, so it records the state before the Unity player
     * handles the event.
     */
    private void traceUnityLifecycle(String event) {
        FLog.d(TAG, "UnityLifecycle " + event
                + " elapsedMs=" + SystemClock.elapsedRealtime()
                + " pid=" + Process.myPid()
                + " activity=" + System.identityHashCode(this)
                + " current=" + (mStaticActivity == this)
                + " playerExists=" + (mUnityPlayer != null)
                + " finishing=" + isFinishing()
                + " destroyed=" + isDestroyed()
                + " restarting=" + mNeedRestartUnity
                + " javaThread=" + Thread.currentThread().getName());
    }

    /**
     * Waits 2000 ms, then clears and reapplies the immersive flags through dismissSystemBar(true).
     * The pending flag turns calls within those 2 seconds into no-ops. The Runnable clears the
     * flag, so the next focus or resume can schedule again.
     */
    protected void delayHideSystemBar() {
        if (true != m_bIsApplicationCrashed) {
            try{
                if (mbIsCreateDelayHandle == false) {
                    if (DEBUG) {
                        Log.d(TAG, "delayHideSystemBar");
                    }
                    mbIsCreateDelayHandle = true;
                    if (mkHandler == null) {
                        mkHandler = new Handler();
                    }
                    mkHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissSystemBar(true);
                            // after do this, we should set the flag false
                            mbIsCreateDelayHandle = false;
                        }
                    }, 2000);
                }
            }catch(Throwable e){
                FLog.e(TAG, "delayHideSystemBar, Throwable:" + e);
                if (Utile.isDebug()) {
                    ShowErrorDialog(e.toString());
                }
            }
        }
    }

    /**
     * Sticky immersive full-screen: status and navigation bars are hidden, the layout extends
     * under them, and bars the user swipes in hide again by themselves.
     */
    private int getSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    SharedPreferences mSharedPreferences = null;

    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    private Animation mNextAnimationFadeIn = null;
    private Animation mNextAnimationFadeOut = null;
    private View mNextViewSlpash = null;

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Tells the two splash animations apart by identity. The end of fade-in starts fade-out, and
     * the end of fade-out hides the view and drops the reference. If StopSplashScreen has already
     * set mViewSlpash to null, nothing happens.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (Utile.isDebug()) {
            Log.d(TAG, "onAnimationEnd:" + animation.toString());
        }
        if (mViewSlpash != null) {
            if (animation == mAnimationFadeIn) {
                mViewSlpash.startAnimation(mAnimationFadeOut);
            } else if (animation == mAnimationFadeOut) {
                mViewSlpash.setVisibility(View.INVISIBLE);
                mViewSlpash = null;
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * With _forceSet, the flags are first zeroed and then set again, so the decor view sees a real
     * change even when the desired flags were already in place. Without it, the flags are written
     * only when they differ. Below KitKat (API 19), where the immersive flags first appear,
     * nothing is done.
     */
    private void dismissSystemBar(boolean _forceSet) {
        if (Utile.GetAndroidVersionCode() >= Build.VERSION_CODES.KITKAT) {
            if (DEBUG) {
                Log.d(TAG, "dismissSystemBar, forceSet: " + _forceSet);
            }
            if (_forceSet) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }
            final int flags = getWindow().getDecorView().getSystemUiVisibility();
            int desiredFlags = getSystemUiVisibility();
            if (desiredFlags != flags || _forceSet) {
                getWindow().getDecorView().setSystemUiVisibility(desiredFlags);
            }
        }
    }

    /**
     * Sends a killMe statistic, finishes this activity and kills its own process. The
     * finishAffinity call comes after the kill, so it is reached only if the process is still
     * running by then.
     */
    protected void killMe(String _info) {

        String info = _info;
        if (info == null) {
            info = "";
        }
        Log.d(TAG, "killMe, info: " + info);
        HashMap<String, String> statistics = new HashMap<String, String>();
        statistics.put("className", MobaGameUnityActivity.class.toString());
        statistics.put("methodName", "killMe");
        statistics.put("rank", "className,methodName");
        SDKReportClient.MUFSend("Java", statistics);

        finish();

        try {
            Process.killProcess(Process.myPid());
        } catch (Throwable e) {
            Log.e(TAG, "killMe, killProcess, Throwable: " + e.toString());
        }

        try {
            finishAffinity();
        } catch (Throwable e) {
            Log.e(TAG, "killMe, killProcess, Throwable: " + e.toString());
        }
    }

    /**
     * Reads two inputs. A notification bundle's name is passed to PushNotification. A link is
     * taken from the intent's data URI or, when that is null or empty, from the __DEEP_LINK_TAG_
     * string extra. A link that is found is stored in both mDeepLinkUri and mDeepLinkUrl; when
     * neither source has one, the earlier values stay.
     */
    private void ParseDeeplink() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
            if (bundle != null) {
                String name = bundle.getString("name", "");
                if (Utile.isDebug()) {
                    Utile.LogDebug("NotificationClickReceiver", TAG + ", ParseDeeplink, hasExtra: " + name);
                }

                PushNotification.getInstance().setLaunchNotification(name);
            }

            Uri deepLinkUri = intent.getData();
            if (deepLinkUri != null && deepLinkUri.toString().length() > 0) {
                mDeepLinkUri = deepLinkUri.toString();

                if (DEBUG) {
                    Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
                }
                SetDeepLinkUrl(mDeepLinkUri);
            } else {
                String uriName = intent.getStringExtra("__DEEP_LINK_TAG_");
                if (uriName != null && uriName.length() > 0) {
                    mDeepLinkUri = uriName;
                    if (DEBUG) {
                        Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
                    }
                    SetDeepLinkUrl(mDeepLinkUri);
                }
            }
        }
    }

    /**
     * Consumed once: getDeepLinkURI returns it and resets it to empty. mDeepLinkUrl keeps its
     * value until SetDeepLinkUrl replaces it.
     */
    public static String mDeepLinkUri = "";
    private static String mDeepLinkUrl = "";

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Each handler runs in its own try, so one failure does not stop the rest. When VKManager
     * returns true, the method returns early, and SocialShareManager, Permission and super never see
     * the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The listener list is read on every call, and registered listeners receive the result
        // before the fixed manager classes below.
        List<IOnActivityResult> listener = ActivityEventListener.GetOnActivityResults();
        if (listener != null) {
            for (int i = 0; i < listener.size(); ++i) {
                IOnActivityResult each = listener.get(i);
                try {
                    each.onActivityResult(requestCode, resultCode, intent);
                } catch (Throwable e) {
                    if (DEBUG) {
                        Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + e.toString());
                    }
                }
            }
        }

        try {
            FacebookManager.onActivityResult(requestCode, resultCode, intent);
        } catch (Throwable e) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, FacebookManager, Throwable: " + e.toString());
            }
        }
        
        try {
            if (VKManager.onActivityResult(requestCode, resultCode, intent)) {
                return;
            }
        } catch (Throwable e) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, VKManager, Throwable: " + e.toString());
            }
        }

        try {
            SocialShareManager.onActivityResult(requestCode, resultCode, intent);
        } catch (Throwable e) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, SocialShareManager, Throwable: " + e.toString());
            }
        }

        try {
            Permission.onActivityResult(requestCode, resultCode, intent);
        } catch (Throwable e) {
            if (DEBUG) {
                Log.e(TAG, "onActivityResult, Permission, Throwable: " + e.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Unlike onActivityResult, super runs first here, then the registered listeners, then
     * Permission. Only the listener calls are guarded, so an exception from
     * Permission.onRequestPermissionsResult reaches the caller.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<IOnRequestPermissionsResult> listener = ActivityEventListener.GetOnRequestPermissionsResults();
        if (listener != null) {
            for (int i = 0; i < listener.size(); ++i) {
                IOnRequestPermissionsResult each = listener.get(i);
                try {
                    each.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (Throwable e) {
                    if (DEBUG) {
                        Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + e.toString());
                    }
                }
            }
        }

        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public static String GetDeepLinkUrl() {
        return mDeepLinkUrl;
    }

    /**
     * Null is accepted and stored; only the debug log is skipped for it.
     */
    public static void SetDeepLinkUrl(String _deepLinkUrl) {
        if (_deepLinkUrl != null) {
            if (Utile.isDebug()) {
                Utile.LogDebug("AdjustHelper", "MobaGameUnityActivity, SetDeepLinkUrl: " + _deepLinkUrl);
            }
        }

        mDeepLinkUrl = _deepLinkUrl;
    }

    /**
     * Read-and-clear: a second call without a new intent returns an empty string.
     */
    public static String getDeepLinkURI(){
        if(Utile.isDebug()){
            Utile.LogDebug("getDeepLinkURL():" + mDeepLinkUri);
        }

        String ret = mDeepLinkUri;
        mDeepLinkUri = "";
        return ret;
    }


    /**
     * At most one trace exists at a time. TraceRt does nothing while trac is set, and only
     * TraceStop clears it.
     */
    private static TracRoute trac = null;

    /**
     * objname is stored in UnityMessageObj before StartTrac runs; host and tryTimes pass straight
     * through.
     */
    public static void TraceRt(String host, int tryTimes, final String objname) {
        if (trac != null)
            return;

        trac = new TracRoute();
        trac.UnityMessageObj = objname;
        trac.StartTrac(host, tryTimes);
    }

    public static void TraceStop(final boolean silent) {
        if (trac != null) {
            trac.StopTrac(silent);
            trac = null;
        }
    }

    /**
     * Returns the external storage root only when its state is MEDIA_MOUNTED. It returns an empty
     * string otherwise, and on any error.
     */
    public static String getSDPath() {
        String retPath = "";
        try {
            String storageState = Environment.getExternalStorageState();
            File sdDir = null;
            boolean sdCardExist = storageState.equals(Environment.MEDIA_MOUNTED);
            if (sdCardExist) {
                sdDir = Environment.getExternalStorageDirectory();
                retPath = sdDir.toString();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return retPath;
    }

    /**
     * From Android 9 (API 28) on, lets the window draw into the display cutout along short edges
     * and sets full-screen layout, hidden bars and translucent navigation. These flags omit
     * IMMERSIVE_STICKY. The delayed dismissSystemBar call that resume and focus trigger later
     * replaces them with the full set.
     */
    public static void setFullScreenWindowsAndroidP(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Window window = activity.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                // for android 9.0
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            } catch (Exception e) {
                if (DEBUG) {
                    Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
                }
            }
        }
    }

    /**
     * Static entry point that returns quietly when no activity is registered in mStaticActivity.
     */
    public static void StopSplashScreenFromCSharp() {
        MobaGameUnityActivity unityActivity = mStaticActivity;
        if (unityActivity == null) {
            return;
        }
        unityActivity.StopSplashScreen();
    }

    /**
     * Cuts the splash short on the UI thread. It cancels the fade-out, makes the view transparent
     * and invisible, and sets the reference to null so that a later onAnimationEnd does nothing.
     * It returns early if no splash is held or the fade-out was never loaded.
     */
    public void StopSplashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mViewSlpash == null || mAnimationFadeOut == null) {
                    return;
                }

                try {
                    mAnimationFadeOut.cancel();
                    mViewSlpash.setAlpha(0.0f);
                    mViewSlpash.setVisibility(View.INVISIBLE);
                    mViewSlpash = null;
                } catch (Exception e) {
                    FLog.e(TAG, "StopSplashScreen ex:" + e);
                }
            }
        });

    }
}
