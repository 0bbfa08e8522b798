/*
 * Adds a first-launch data stage to the game's main activity. It copies IL2CPP assets, or unpacks
 * Resources.dat and an archive inside libResources.so, into the persistent assets path, then
 * continues startup through LoadDexFromAPK and CheckNextLoadStep. onCreate and
 * CheckNeedReExtractResources check marker files, realversion.xml and the native libraries, delete
 * markers whose data is gone, and pick the path. Z7Extractor reports through the SetExtract...
 * callbacks, and OnExtractorFinished writes the markers on the UI thread. A splash fade then hands
 * over to a progress screen whose 100 ms tick eases toward mTargetPercent, while shared flags,
 * some inherited, decide which screen and step come next.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements AnimationListener so that the splash fade-in and fade-out report their end to
 * onAnimationEnd, which drives the splash-to-loading-screen hand-over.
 */
public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements
        Animation.AnimationListener {
    private static final String TAG = "MobaGameMainActivityWithExtractor";

    /**
     * Tag handed to SDKReportClient.Init in onCreate; it is static, so all instances share it.
     */
    private static String mUnityLogTAG = "JavaClass2";
    private Animation mAnimationFadeIn = null;
    private Animation mAnimationFadeOut = null;
    /**
     * Splash root view, set by ShowSplashScreen. It stays null when the splash is disabled or the
     * layout lacks it, and onAnimationEnd then returns without doing anything.
     */
    private View mViewSlpash = null;
    private int mImageIndex = 0;
    /**
     * Drawable whose level, from 0 to 10000, the progress tick sets. It is assigned in
     * ShowLoadAnimation, which must run before the tick is first posted.
     */
    private ClipDrawable mProgressBar = null;
    private int mCurrentProgress = 0; // 0 - 10000
    private TextView mProgressBarLabel = null;
    /**
     * Non-null while the progress tick is scheduled. ShowLoadAnimation treats non-null as a loop
     * already running, and the tick nulls it on the UI thread when it hands off.
     */
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Percent the bar eases toward. SetExtractorProgress sets 0 to 99 from the file count, and
     * only OnExtractorFinished sets 100.
     */
    private int mTargetPercent = 0;
    /**
     * Set once the full bar has been seen with the target at 100, so the finishing
     * CheckNextLoadStep is posted only once per loading screen.
     */
    private boolean mIsPercentChecked = false;

    /**
     * True from the start of an extraction until a loading screen has been shown for it. It tells
     * the splash end, or a disabled splash, to show the progress screen instead of moving to the
     * next load step.
     */
    private boolean mNeedExtratDataAndShowLoadingAnimation = false;
    /**
     * True while copying or extracting runs. SetExtractorFinished and OnExtractorFinished return
     * at once when it is false, and OnExtractorFinished clears it on the UI thread.
     */
    private boolean mIsExtracting = false;
    /**
     * Asset name that is tested with FileUtile.IsFileExist and given to Z7Extractor.StartExtract.
     * It is public and static, so a change applies to every instance.
     */
    public static String Z7RESOURCE_NAME = "Resources.dat";

    /**
     * Extraction marker, _extractor_2019_ under the persistent assets path. OnExtractorFinished
     * writes it after unpacking, and while it exists no new extraction of Resources.dat starts.
     */
    private String mExtratorPath = "";
    /**
     * XML-copy marker, _Copy_XML_V1_. CopyUnityIL2CPPAssets writes it once comlibs, UnityData and
     * realversion.xml have been copied.
     */
    private String mExtratorPath_XML = "";

    /**
     * Files reported so far. SetExtractTotalCount and both extraction starters reset it to 0
     * before counting.
     */
    protected int mCurrentUnZipCnt = 0;
    protected int mAllNeedUnzipCnt = 0;

    /**
     * While true, dispatchKeyEvent swallows every Back key event; it is static, so one setting
     * covers all instances.
     */
    public static boolean mDisableBackButton = true;

    /**
     * Reason passed to __DeleteExtractorFile__. It only selects which log line is written; the
     * deletion is the same for every value.
     */
    private enum DeleteExtractorType {
        DELETE_EXTRACTOR_TYPE_NO_RealVersion,
        DELETE_EXTRACTOR_TYPE_NO_Any_SOFile,
        DELETE_EXTRACTOR_TYPE_NO_MetaData,
        DELETE_EXTRACTOR_TYPE_Archit_Not_Match,
    }

    /**
     * Builds the progress tick once. After ShowLoadAnimation posts it, it runs every 100 ms on
     * mHandler and reposts itself until it hands off to CheckNextLoadStep.
     */
    public MobaGameMainActivityWithExtractor() {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // Once the inherited m_bIsNoSpaceErrorShown is true, the tick returns without
                // reposting, and that ends the loop.
                if (true == m_bIsNoSpaceErrorShown) {
                    return;
                }
                mImageIndex++;
                mCurrentProgress += 25;
                if (mImageIndex == 6)
                    mImageIndex = 0;
                // The level is set before this tick's catch-up additions below, so the bar shows
                // the previous total plus 25.
                mProgressBar.setLevel(mCurrentProgress);

                // Fraction of the 10000-unit range, capped at 1 because the additions below can
                // push mCurrentProgress past 10000.
                float f = mCurrentProgress * 1.0f / 10000;
                if (f >= 1.0f)
                    f = 1.0f;

                int currentPercent = (int) (f * 100);
                // While the shown percent has not passed the target, the bar catches up faster.
                // Starting from 0 with a target of 30, one tick gives 25, a percent of 0, then 100
                // more, so 125 units (1.25%) per tick, against only 25 units (0.25%) per tick once
                // the bar is ahead.
                if (currentPercent <= mTargetPercent) {
                    mCurrentProgress += 100;
                    if (mTargetPercent == 100)
                        mCurrentProgress += 100;
                }

                // The label shows the percent computed before this tick's catch-up additions.
                mProgressBarLabel.setText("" + currentPercent + "%");

                int progressX = (int) (mScreenWidth * f * mDensity) - (int) (mDensity * 25);
                if (progressX <= 0)
                    progressX = 0;

                if (progressX >= mWidthPixels - (int) (mDensity * 50)) {
                    progressX = (int) (mWidthPixels - mDensity * 50);
                }

                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG,
                            "mCurrentProgress = " + mCurrentProgress
                                    + "  mIsPercentChecked= " + mIsPercentChecked + "  mTargetPercent = "
                                    + mTargetPercent);
                }
                // With the target at 100 and the percent capped at 100, each tick adds 25 + 100 +
                // 100 + 500 = 725 units, so an empty bar fills in 14 ticks, about 1.4 s.
                if (mTargetPercent >= 100) {
                    mCurrentProgress += 500;
                }

                // The tick finishes only when the bar is full, the target is 100, the percent has
                // not been checked yet and the inherited mNeedWaitPercentFinished is still set.
                // Both flags are cleared at once, so a later tick cannot post a second
                // CheckNextLoadStep.
                if (mCurrentProgress >= 10000 && !mIsPercentChecked && (mTargetPercent >= 100)
                        && true == mNeedWaitPercentFinished) {

                    mIsPercentChecked = true;
                    mNeedWaitPercentFinished = false;
                    // The hand-off runs on the UI thread, where mHandler is nulled; a later
                    // ShowLoadAnimation can then start a new loop.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mHandler = null;
                            CheckNextLoadStep("mTargetPercent>=100");
                        }
                    });
                } else {
                    // Otherwise the tick reschedules itself in 100 ms, unless mHandler has been
                    // nulled, which ends the loop.
                    if (mHandler != null
                            ) {
                        mHandler.postDelayed(mRunnable, 100);
                    }
                }
            }
        };
    }

    /**
     * Promotes filePath + ".new" over filePath: the old file is moved out of the way and removed,
     * then the .new file takes the original name. Example: liblogic.bytes.new replaces
     * liblogic.bytes. Without a .new file nothing changes. A thrown error in the first step is
     * logged, and the final rename is still tried.
     */
    protected void RenameFile(String filePath) {
        String filePathNew = filePath + ".new";
        File oldFile = new File(filePath);
        File newFile = new File(filePathNew);
        if (newFile.exists()) {
            try {
                if (oldFile.exists()) {
                    String filePathTemp = filePath + ".tem";
                    File tmpFile = new File(filePathTemp);
                    // Renaming first frees the original name before the delete; if the rename
                    // fails, the file is deleted in place.
                    if (oldFile.renameTo(tmpFile)) {
                        tmpFile.delete();
                    } else {
                        oldFile.delete();
                    }
                } else {
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "don't have " + filePath);
                    }
                }
            } catch (Throwable e) {
                FLog.e(TAG, "RenameFile1 filePath:" + filePathNew + " ex: " + e);
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "rename failed:" + e.toString());
                }
            }
            try {
                // File.renameTo reports failure by returning false, which goes unchecked here;
                // only a thrown error is logged.
                newFile.renameTo(oldFile);
            } catch (Throwable e) {
                FLog.e(TAG, "RenameFile2 filePath:" + filePathNew + " ex: " + e);
            }
        } else {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "don't have " + filePathNew);
            }
        }
    }

    /**
     * Removes the XML-copy and extraction markers so that the next check copies or extracts again.
     * Each marker is renamed to its name plus _temp and then deleted, with a direct delete if the
     * rename fails. The type only picks the log line, and null, as passed from the onError path,
     * logs nothing. The marker paths come from the fields, so they must be set first.
     */
    protected void __DeleteExtractorFile__(DeleteExtractorType deleteExtractorType) {
        if (deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion) {
            Log.d(TAG, "Delete By no realversion.xml");
        } else if (deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match) {
            Log.d(TAG, "Delete By Archit not match");
        } else if (deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData) {
            Log.d(TAG, "Delete By no meta data");
        } else if (deleteExtractorType == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile) {
            Log.d(TAG, "Delete By no any so file");
        }

        // One try wraps both deletions, so an error on the XML marker skips the extraction marker.
        try {
            {
                File extrator_xml = new File(mExtratorPath_XML);
                if (extrator_xml.exists()) {
                    FLog.d(TAG, "__DeleteExtractorFile__, Delete ExtractorXML xml: " + mExtratorPath_XML);
                    File newLocation = new File(mExtratorPath_XML + "_temp");
                    if (extrator_xml.renameTo(newLocation)) {
                        newLocation.delete();
                    } else {
                        extrator_xml.delete();
                    }
                }
            }

            File _extractor_ = new File(mExtratorPath);
            if (_extractor_.exists()) {
                FLog.d(TAG, "__DeleteExtractorFile__, _extractor_: " + mExtratorPath);
                File newLocation = new File(mExtratorPath + "_temp");
                if (_extractor_.renameTo(newLocation)) {
                    newLocation.delete();
                } else {
                    _extractor_.delete();
                }
            }
        } catch (Throwable e) {
            FLog.e(TAG, "__DeleteExtractorFile__ deleteExtracetorType:"
                    + deleteExtractorType + " Throwable: " + e);
        }
    }

    /**
     * Wraps File.exists; a thrown error such as a SecurityException is printed and counted as
     * absent.
     */
    private boolean IsFileExist(String strFile) {
        File f = new File(strFile);
        try {
            return f.exists();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Drops both markers if neither architecture's liblogic.bytes exists, or else if
     * global-metadata.dat is missing. A marker left in place would let onCreate start without
     * these files.
     */
    protected void CheckIsFileDeleteed() {
        String strPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
        String strlib_armeabi_v7a = strPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes";
        String strlib_arm64_v8a = strPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes";
        if (!IsFileExist(strlib_armeabi_v7a) && !IsFileExist(strlib_arm64_v8a)) {
            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile);
            return;
        }
        String strMetadata = strPersistentAssetsDataPath + "UnityData/Managed/Metadata/global-metadata.dat";
        if (!IsFileExist(strMetadata)) {
            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData);
        }
    }

    /**
     * Missing realversion.xml deletes both markers and stops. Otherwise any pending .new
     * replacements of the two libraries and the metadata are promoted, then the library for this
     * CPU is checked while a marker exists. Example: cpuArchit 3, the extraction marker present
     * and comlibs/arm64-v8a/liblogic.bytes absent leads to a delete with
     * DELETE_EXTRACTOR_TYPE_Archit_Not_Match. It reads the marker paths as they stand, so onCreate
     * assigns them first.
     */
    protected void CheckNeedDeleteExtractorFlag() {
        try {
            Log.v(TAG, "check need delete extract tag...");

            String strPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();

            File extractor = new File(mExtratorPath);
            File extrator_xml = new File(mExtratorPath_XML);

            {
                // The realversion check comes first and returns, so no .new file is promoted when
                // it is missing.
                String strVersion = strPersistentAssetsDataPath + "version/android/realversion.xml";
                File fpVersion = new File(strVersion);
                if (!fpVersion.exists()) {
                    Log.v(TAG, "can not find realversion.xml at path: " + strVersion);

                    __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion);

                    return;
                }
            }

            {
                String strlib_armeabi_v7a = strPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes";
                String strlib_arm64_v8a = strPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes";
                String strMetadata = strPersistentAssetsDataPath + "UnityData/Managed/Metadata/global-metadata.dat";
                // Promotion runs before the architecture check below, so a freshly delivered .new
                // library counts as present.
                RenameFile(strlib_armeabi_v7a);
                RenameFile(strlib_arm64_v8a);
                RenameFile(strMetadata);
            }

            // 2 = armeabi-v7a, 3 = arm64-v8a
            int cpuArchit = 0;
            try {
                // cpuArchit stays 0 if the native call throws, and the branches below treat 0 as
                // neither architecture, so nothing is deleted.
                cpuArchit = DeviceEnvironment.NativeGetCPUArchitecture();
            } catch (Throwable e) {
                Log.e(TAG, e.toString());
            }
            Log.v(TAG, "CPUArchitecture: " + cpuArchit);
            // armeabi-v7a with at least one marker: the markers are kept only if its library
            // exists.
            if (cpuArchit == 2
                    && (extractor.exists() || extrator_xml.exists())) {
                String strlib_armeabi_v7a = strPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes";
                File fp_lib_armeabi_v7a = new File(strlib_armeabi_v7a);
                if (fp_lib_armeabi_v7a.exists()) {
                    return;
                }
                FLog.e(TAG, "CheckNeedDeleteExtractorFlag Can't find armeabi-v7a");
            } else {
                // Reached for every value other than 2, and for 2 with no marker; only arm64-v8a
                // with a marker goes on to the library check.
                if (cpuArchit != 3
                        || (!extractor.exists() && !extrator_xml.exists())) {
                    return;
                }
                String strlib_arm64_v8a = strPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes";
                File fp_lib_arm64_v8a = new File(strlib_arm64_v8a);
                if (fp_lib_arm64_v8a.exists()) {
                    return;
                }
                FLog.e(TAG, "CheckNeedDeleteExtractorFlag Can't find arm64-v8a");
            }
            // Reached only when the library for the detected architecture is missing.
            __DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match);
        } catch (Throwable e) {
            FLog.e(TAG, "CheckNeedDeleteExtractorFlag, Throwable: " + e);
        }
    }

    /**
     * Makes sure the persistent data path, its dragon2019 folder and dragon2019/assets exist,
     * checking one level at a time. A failure is logged and onCreate carries on.
     */
    private void CreateAssetsFolders() {
        try {
            File DragonPersistentPath = new File(DeviceEnvironment.GetPersistentDataPath());
            if (!DragonPersistentPath.exists()) {
                DragonPersistentPath.mkdirs();
            }
            DragonPersistentPath = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019");
            if (!DragonPersistentPath.exists()) {
                DragonPersistentPath.mkdirs();
            }
            DragonPersistentPath = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019/assets");
            if (!DragonPersistentPath.exists()) {
                DragonPersistentPath.mkdirs();
            }
            {
                return;
            }
        } catch (Throwable e) {
            FLog.e(TAG, "CreateAssetsFolders ex: " + e);
        }
    }

    /**
     * Returns true while an extraction is running or an extraction or its loading screen is
     * still pending. Otherwise it resets state and starts extracting Resources.dat, but
     * only when the completion marker is absent and the asset exists.
     */
    @Override
    protected boolean CheckNeedReExtractResources() {
        if (true == mIsExtracting) {
            Log.d(TAG, "CheckNeedReExtractResources, mIsExtracting is true");
            return true;
        } else if (true == mNeedWaitExtrat
                || true == mNeedExtratDataAndShowLoadingAnimation || true == mIsExtracting) {
            Log.d(TAG, "CheckNeedReExtractResources, reenter");
            return true;
        }
        Log.d(TAG, "CheckNeedReExtractResources, 1");
        // Clears the extraction state before checking the markers, so a stale flag cannot block
        // this path.
        mNeedWaitExtrat = false;
        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting = false;
        mTargetPercent = 0;
        mIsPercentChecked = false;
        ActivityInstanceManager.SetupEnvironment(this);
        FileUtile.SetAssetManager(getAssets());
        // Runs with the marker paths that onCreate stored; they are reassigned just below with the
        // same values.
        CheckNeedDeleteExtractorFlag();

        mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath()
                + "_Copy_XML_V1_";
        mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath()
                + "_extractor_2019_";

        File extractor = new File(mExtratorPath);

        try {
            // An existing extraction marker means no extraction is needed. If the check throws,
            // the method falls through and an extraction may start.
            if (extractor.exists()) {
                Log.d(TAG, "CheckNeedReExtractResources, already exists: " + mExtratorPath);
                return false;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (!FileUtile.IsFileExist(Z7RESOURCE_NAME)) {
            Log.d(TAG, "CheckNeedReExtractResources, don't exists: " + Z7RESOURCE_NAME);
            return false;
        }
        FLog.d(TAG, "CheckNeedReExtractResources, 2");

        // Sets the wait flags and loads the dex before the extraction begins, in the same order as
        // the extraction branch of onCreate.
        mNeedWaitSplashFinished = true;

        this.LoadDexFromAPK("CheckNeedReExtractResources");

        mNeedWaitExtrat = true;

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "Start unzip Resources.dat");
        }
        FLog.e(TAG, "CheckNeedReExtractResources Start unzip Resources.dat");

        mNeedExtratDataAndShowLoadingAnimation = true;
        mIsExtracting = true;
        mTargetPercent = 0;
        mIsPercentChecked = false;

        mNeedWaitPercentFinished = true;

        mCurrentUnZipCnt = 0;

        // Must come after the flag setup above: with the splash disabled, ShowSplashScreen reads
        // mNeedExtratDataAndShowLoadingAnimation at once to decide on the loading screen.
        ShowSplashScreen("CheckNeedReExtractResources");

        // ExtractProgressHandler gets this activity and the calling thread's Looper, which is the
        // main looper when this runs on the UI thread.
        ExtractProgressHandler extractor_handler = new ExtractProgressHandler(Looper.myLooper(), this);

        Z7Extractor.StartExtract(extractor_handler, Z7RESOURCE_NAME);

        return true;
    }

    /**
     * Decides at startup whether Unity can start at once, needs IL2CPP assets copied first, or
     * needs Resources.dat extracted, after registering this activity with the helper classes. Each
     * optional init step sits in its own try, so its failure is logged and startup goes on. An
     * UnsatisfiedLinkError escaping the main block takes the MONO path, and any other error shows
     * an error dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLog.i(TAG, "onCreate");
        DeviceInformation.Init(this.getApplicationContext(), this);

        try {
            // Registers the activity before DynamicSOLoader.GetLibFile and the copy helpers use it
            // below.
            DynamicSOLoader.getInstance().setActivity(this);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "onCreate, init DynamicSOLoader, Throwable: " + e.toString());
        }

        try {
            FLog.i(TAG, "onCreate lAUNCHlOG");
            // Reads version.xml from the APK assets; a missing asset throws, and the error is only
            // printed.
            SDKReportClient.Init(this.getSharedPreferences("LaunchLog", 0)
                    , this.getResources().getAssets().open("version/android/version.xml")
                    , mUnityLogTAG);
            FLog.i(TAG, "onCreate Enter Application");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "MobaGameMainActivityWithExtractor created");
        }

        // Default value until a branch below decides; each path either keeps it or sets it again.
        mNeedWaitSplashFinished = true;

        mNeedExtratDataAndShowLoadingAnimation = false;
        mIsExtracting = false;

        int il2cppVersion = 0;
        try {
            // Loads il2cpp first so that the native version query can run. A failure leaves the
            // version at 0 and is only logged.
            System.loadLibrary("il2cpp");
            il2cppVersion = DeviceEnvironment.NativeGetIL2CPPVersion();
        } catch (Throwable e) {
            FLog.e(TAG, "onCreate, LoadIL2CPP Error: " + e);
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "onCreate, DeviceEnvironment.NativeGetIL2CPPVersion: " + il2cppVersion);
        }

        try {
            mNeedWaitExtrat = false;
            mNeedWaitPercentFinished = false;
            ActivityInstanceManager.SetupEnvironment(this);
            FileUtile.SetAssetManager(getAssets());

            // The marker paths must be assigned before CheckNeedDeleteExtractorFlag and
            // CheckIsFileDeleteed, which read them.
            mExtratorPath = DeviceEnvironment.GetPersistentAssetsDataPath()
                    + "_extractor_2019_";

            mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath()
                    + "_Copy_XML_V1_";

            // Folders are created first, then stale markers are removed, so the decision below
            // sees the cleaned-up state.
            CreateAssetsFolders();
            CheckNeedDeleteExtractorFlag();
            CheckIsFileDeleteed();

            boolean bCanStartUnity = false;
            // Without Resources.dat, IL2CPP assets are copied instead of unpacked. Unity can start
            // at once only if both realversion.xml and the XML-copy marker are present, and, when
            // libResources.so holds an archive, its unpack finished (the extraction marker).
            if (!FileUtile.IsFileExist(Z7RESOURCE_NAME)) {
                FLog.e(TAG, "onCreate NOT EXIST " + Z7RESOURCE_NAME);

                String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();
                String realversionxml = rwPath + "version/android/realversion.xml";

                File f_realversion = new File(realversionxml);
                File f_extractor = new File(mExtratorPath_XML);

                // Example: realversion.xml and the XML marker exist and libResources.so is absent,
                // so Unity starts without copying. When libResources.so is present, the extraction
                // marker is needed as well.
                if (f_realversion.exists() && f_extractor.exists() && (new File(mExtratorPath).exists()
                        || DynamicSOLoader.GetLibFile(this, "libResources.so") == null)) {
                    bCanStartUnity = true;
                } else {
                    if (Utile.isDebug()) {
                        Log.e(TAG, "Don't have xml, copy");
                    }
                    File fileLib = DynamicSOLoader.GetLibFile(this,
                            "libResources.so");
                    // libResources.so is present: the copy and then the unpack run on a worker
                    // thread, with the splash and loading screen shown in the meantime. onCreate
                    // returns without loading the dex, and OnExtractorFinished loads it later.
                    if (fileLib != null) {
                        mNeedWaitSplashFinished = true;
                        mNeedWaitExtrat = true;
                        mNeedExtratDataAndShowLoadingAnimation = true;
                        mIsExtracting = true;
                        mTargetPercent = 0;
                        mIsPercentChecked = false;
                        // The flags are set before ShowSplashScreen, so a disabled splash goes
                        // straight to the loading screen.
                        mNeedWaitPercentFinished = true;
                        ShowSplashScreen("onCreate-libResources.so");

                        try {
                            (new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                    } catch (Throwable e) {

                                    }
                                    try {
                                        // Waits 500 ms before copying; an interrupt only ends the
                                        // wait early.
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                    }

                                    // On success, the wait flags are cleared and
                                    // SetExtractorFinished runs, which finds libResources.so again
                                    // and unpacks its embedded archive. On failure, the no-space
                                    // error is shown and the extraction stays flagged as running.
                                    if (CopyUnityIL2CPPAssets("onCreate-run")) {
                                        mNeedWaitExtrat = false;
                                        mNeedWaitSplashFinished = false;
                                        SetExtractorFinished();
                                    } else {
                                        ShowNoSpaceError();
                                    }
                                }
                            })).start();
                        } catch (Exception e) {
                            FLog.e(TAG, "onCreate, Exception22: " + e);
                        }

                        return;
                    }

                    // With no libResources.so, the copy runs on the calling thread, and then
                    // CopyUnityIL2CPPLibResources runs, timed for the log.
                    if (CopyUnityIL2CPPAssets("onCreate")) {
                        long copy_start_time = System.currentTimeMillis();
                        DynamicSOLoader.CopyUnityIL2CPPLibResources(this);
                        FLog.d(TAG, "onCreate, CopyUnityIL2CPPLibResources, elapsed time: "
                                + (System.currentTimeMillis() - copy_start_time) + " milliseconds");

                        bCanStartUnity = true;
                    } else {
                        // A failed copy still lets Unity start, after the no-space error has been
                        // shown.
                        ShowNoSpaceError();
                        bCanStartUnity = true;
                    }
                }
            } else {
                // With Resources.dat in the assets, only the extraction marker counts. If checking
                // it throws, shouldUnzip stays false and Unity starts.
                boolean shouldUnzip = false;
                File f = new File(mExtratorPath);
                try {
                    if (!f.exists()) {
                        shouldUnzip = true;
                    } else {
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Don't need unzip Resources, because already did!");
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "onCreate, Exception: " + e.toString());
                }

                if (shouldUnzip) {
                    bCanStartUnity = false;

                } else {
                    bCanStartUnity = true;
                }
            }

            // Start now: UnityData is copied to UnityData_NEW and the dex is loaded.
            if (bCanStartUnity) {
                mNeedWaitSplashFinished = false;

                RenameUnityData("onCreate-canStartUnity");
                this.LoadDexFromAPK("onCreate-canStartUnity");
            } else {
                // Extraction path: the same sequence as in CheckNeedReExtractResources, with
                // progress bound to this thread's looper.
                mNeedWaitSplashFinished = true;

                this.LoadDexFromAPK("onCreate-canNotStartUnity");

                mNeedWaitExtrat = true;
                FLog.e(TAG, "onCreate Start unzip Resources.dat2");

                mNeedExtratDataAndShowLoadingAnimation = true;
                mIsExtracting = true;
                mTargetPercent = 0;
                mIsPercentChecked = false;
                mNeedWaitPercentFinished = true;

                mCurrentUnZipCnt = 0;

                ShowSplashScreen("onCreate-canNotStartUnity");

                ExtractProgressHandler extractor_handler = new ExtractProgressHandler(
                        Looper.myLooper(), this);

                Z7Extractor.StartExtract(extractor_handler, Z7RESOURCE_NAME);
            }
        } catch (UnsatisfiedLinkError e) {

            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "This is MONO version");
            }

            // An UnsatisfiedLinkError escaping this block is treated as a MONO build: copying and
            // extraction are skipped and only the dex is loaded.
            FLog.e(TAG, "onCreate, UnsatisfiedLinkError: " + e);

            this.LoadDexFromAPK("onCreate-mono");
        } catch (Throwable e) {
            // Any other error ends startup with an error dialog that shows the error text.
            String strThowable = e.toString();
            FLog.e(TAG, "onCreate 2 Throwable: " + strThowable);
            this.ShowErrorDialog(strThowable);
        }
    }

    /**
     * Copies comlibs and UnityData through DynamicSOLoader, then realversion.xml from the assets,
     * and writes the one-byte XML-copy marker if it is absent. Returns false if either copy fails
     * or anything throws. A failed marker write is only logged and still returns true, so the next
     * launch copies again. Depending on the onCreate branch, it runs on the UI thread or on a
     * worker thread.
     */
    private boolean CopyUnityIL2CPPAssets(String info) {
        // A null info becomes empty, so the log lines do not print null.
        if (info == null) {
            info = "";
        }
        try {
            long time_start = System.currentTimeMillis();
            if (!DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(this, true)) {
                FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info
                        + ", Copy comlibs & UnityData failed");
                return false;
            } else {
                FLog.d(TAG, "CopyUnityIL2CPPAssets, info: " + info
                        + ", Copy comlibs & UnityData OK");
            }

            String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();

            if (!Utils.CopyAsset(getAssets(), "version/android/realversion.xml",
                    rwPath + "version/android", "realversion.xml")) {
                FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info
                        + ", Copy realversion failed");
                return false;
            }

            try {

                File f_extractor = new File(mExtratorPath_XML);
                if (!f_extractor.exists()) {
                    // The marker holds one byte; the code here only ever tests whether it exists.
                    f_extractor.createNewFile();

                    FileOutputStream fos_extractor = new FileOutputStream(f_extractor, true);
                    fos_extractor.write(1);
                    fos_extractor.flush();
                    fos_extractor.close();
                }
            } catch (Throwable e) {
                FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info
                        + ", Throwable 1: " + e);
            }

            FLog.d(TAG, "CopyUnityIL2CPPAssets, info: " + info
                    + ", elapsed time: "
                    + (System.currentTimeMillis() - time_start)
                    + " milliseconds");
            return true;
        } catch (Throwable e) {
            FLog.e(TAG, "CopyUnityIL2CPPAssets, info: " + info
                    + ", Throwable: " + e);
            return false;
        }
    }

    /**
     * Copies UnityData/ into UnityData_NEW/ with DirectoryUtil.CopyDirectory. Nothing happens if
     * UnityData/ is missing or is not a directory. Copy errors are logged apart from outer errors,
     * and the method never throws.
     */
    protected void RenameUnityData(String info) {
        try {
            String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            String unityDataDir_old = rwPath + "UnityData/";
            File unityDataFile_old = new File(unityDataDir_old);

            if (unityDataFile_old.exists() && unityDataFile_old.isDirectory()) {

                String unityDataDir = rwPath + "UnityData_NEW/";
                File unityDataFile_new = new File(unityDataDir);

                long start_time = System.currentTimeMillis();
                try {
                    long copy_start_time = System.currentTimeMillis();
                    DirectoryUtil.CopyDirectory(unityDataFile_old, unityDataFile_new);
                    FLog.d(TAG, "RenameUnityData: " + info + ", copy elapsed time: "
                            + (System.currentTimeMillis() - copy_start_time)
                            + " milliseconds, FROM " + unityDataDir_old + " TO "
                            + unityDataDir);

                } catch (Throwable e) {
                    FLog.e(TAG, "RenameUnityData: " + info
                            + ", CopyDirectory, Throwable: " + e);
                }

                Log.d(TAG, "RenameUnityData: " + info + ", elapsed time: "
                        + (System.currentTimeMillis() - start_time)
                        + " milliseconds");
            }
        } catch (Throwable e) {
            FLog.e(TAG, "RenameUnityData: " + info + ", Throwable: " + e);
        }
    }

    /**
     * Every extractor error is shown as the no-space error; the message itself only goes to the
     * log.
     */
    public void SetExtractorError(String extractorError) {
        FLog.e(TAG, "SetExtractorError: " + extractorError);
        ShowNoSpaceError();
    }

    /**
     * Sets the file total used as the divisor in SetExtractorProgress and restarts the count.
     */
    public void SetExtractTotalCount(int nTotalCnt) {
        mCurrentUnZipCnt = 0;
        mAllNeedUnzipCnt = nTotalCnt;
        FLog.d(TAG, "SetExtractTotalCount: " + mAllNeedUnzipCnt);
    }

    /**
     * Called once per extracted file; the argument is never read. Example: 37 of 200 files gives
     * (int)(3700 / 200.0) = 18. A total of 0 divides to infinity, which casts to Integer.MAX_VALUE
     * and is then capped like a full count.
     */
    public void SetExtractorProgress(String extractorProgress) {
        mCurrentUnZipCnt++;
        mTargetPercent = (int) (mCurrentUnZipCnt * 100.0f / mAllNeedUnzipCnt);
        // Capped at 99, so only OnExtractorFinished sets 100, and that is what lets the progress
        // tick finish.
        if (mTargetPercent >= 100) {
            mTargetPercent = 99;
            Log.d(TAG, "ExtractorProgress is 100");
            return;
        }

        // From half the files onward, the loading screen is shown if no tick loop is running yet
        // (mHandler null); ShowLoadAnimation also refuses to start a second loop itself.
        if (mTargetPercent >= 50) {
            if (mHandler == null) {
                ShowLoadAnimation("SetExtractorProgress-50");
            }
        }
    }

    /**
     * Second stage after Resources.dat extraction or the IL2CPP copy. If libResources.so exists,
     * its embedded archive is cut out and unpacked on a background thread, and OnExtractorFinished
     * runs afterwards; without the library, OnExtractorFinished runs at once. Does nothing unless
     * mIsExtracting is true.
     */
    public void SetExtractorFinished() {
        if (!mIsExtracting) {
            return;
        }

        FLog.d(TAG, "SetExtractorFinished");

        final File sourceFile = DynamicSOLoader.GetLibFile(this,
                "libResources.so");
        if (sourceFile != null) {
            try {
                (new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                        } catch (Throwable e) {

                        }

                        long startTime = System.currentTimeMillis();
                        // Writes the archive byte range to libresources.tmp; the path comes back
                        // even when cutting it out failed.
                        final String compressedFile = extractCompressedFile(sourceFile.getAbsolutePath());

                        String outPath = DeviceEnvironment
                                .GetPersistentAssetsDataPath();
                        FLog.d(TAG, "SetExtractorFinished, compressedFile: " + compressedFile
                                + ", outPath: " + outPath);
                        // Unpacks into the persistent assets path; onError or onSucceed decides
                        // what follows, and both delete the temp file first.
                        Z7Extractor.JavaExtractFile(compressedFile,
                                outPath, new IExtractCallback() {

                                    @Override
                                    public void onStart() {
                                        FLog.d(TAG,
                                                "ExtractFile onStart");
                                    }

                                    @Override
                                    public void onGetFileNum(int fileNum) {
                                        FLog.d(TAG,
                                                "ExtractFile onGetFileNum, fileNum: "
                                                        + fileNum);
                                    }

                                    @Override
                                    public void onProgress(String name,
                                                           long size) {
                                        FLog.d(TAG,
                                                "ExtractFile onProgress, fileName: "
                                                        + name
                                                        + ", size: "
                                                        + size);
                                    }

                                    // An error still ends in OnExtractorFinished. The markers
                                    // it writes on the UI thread are removed after it, so the
                                    // next start extracts again.
                                    @Override
                                    public void onError(int errorCode,
                                                        String message) {
                                        FLog.e(TAG,
                                                "ExtractFile onError: "
                                                        + errorCode
                                                        + ", message: "
                                                        + message);
                                        SetExtractorError(message);

                                        deleteTempFile(compressedFile);
                                        OnExtractorFinished();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                __DeleteExtractorFile__(null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSucceed() {
                                        FLog.d(TAG,
                                                "ExtractFile onSucceed, elapsed time: "
                                                        + (System
                                                        .currentTimeMillis() - startTime)
                                                        + " ms");
                                        // The temp copy is removed before the markers are written.
                                        deleteTempFile(compressedFile);
                                        OnExtractorFinished();
                                    }
                                });
                    }
                })).start();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "SetExtractorFinished, unzip 2, Throwable: " + e.toString());
                }
                FLog.e(TAG, "SetExtractorFinished, unzip 2, Throwable: " + e);
                // If the thread cannot be started, finishing goes ahead without the archive.
                OnExtractorFinished();
            }
        } else {
            OnExtractorFinished();
        }
    }

    /**
     * Completes an extraction on the UI thread. It clears the extraction flags, sets the target to
     * 100 so a running tick can finish, writes the extraction marker and onceflag.dat, copies
     * realversion.xml, posts a notification if the app is in the background, and loads the dex.
     * Write failures show the no-space error, but the remaining steps still run. Returns at once
     * unless mIsExtracting is true.
     */
    private void OnExtractorFinished() {
        if (!mIsExtracting) {
            return;
        }

        FLog.d(TAG, "OnExtractorFinished");

        final String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();
        try {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mIsPercentChecked = false;
                    mIsExtracting = false;
                    mNeedWaitExtrat = false;
                    mNeedExtratDataAndShowLoadingAnimation = false;
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "set mTargetPercent to 100");
                    }
                    // A target of 100 turns on the fast fill and the CheckNextLoadStep hand-off in
                    // the progress tick.
                    mTargetPercent = 100;

                    try {
                        // UnityData is copied before the marker is written, so a failure in this
                        // step leaves no marker and the extraction repeats.
                        MobaGameMainActivityWithExtractor.this.RenameUnityData("OnExtractorFinished");

                        try {
                            File f_extractor = new File(mExtratorPath);

                            // createNewFile does nothing if the marker already exists, and the
                            // append then adds one more byte.
                            f_extractor.createNewFile();

                            FileOutputStream fos_extractor = new FileOutputStream(f_extractor, true);
                            fos_extractor.write(1);
                            fos_extractor.flush();
                            fos_extractor.close();

                            Log.d(TAG, "OnExtractorFinished, write _extractor_");
                        } catch (Throwable e) {
                            FLog.e(TAG, "OnExtractorFinished, write _extractor_ Throwable: " + e);
                            ShowNoSpaceError();
                        }

                        try {
                            String onceflagdir = rwPath + "/onceflag.dat";

                            File f = new File(onceflagdir);
                            f.createNewFile();

                            FileOutputStream fos = new FileOutputStream(f, true);
                            fos.write(1);
                            fos.flush();
                            fos.close();

                            Log.d(TAG, "OnExtractorFinished, write onceflag");
                        } catch (Throwable e) {
                            FLog.e(TAG, "OnExtractorFinished, write onceflag Throwable: " + e);
                            ShowNoSpaceError();
                        }

                        FLog.d(TAG, "OnExtractorFinished, Copy realversion ...");
                        if (!Utils.CopyAsset(getAssets(), "version/android/realversion.xml",
                                rwPath + "version/android", "realversion.xml")) {
                            FLog.e(TAG, "OnExtractorFinished, Copy realversion failed");
                            ShowNoSpaceError();
                        }

                        FLog.d(TAG, "OnExtractorFinished, Extract Over");
                    } catch (Throwable e) {
                        FLog.e(TAG, "OnExtractorFinished, Throwable 1: " + e);
                        ShowNoSpaceError();
                    }

                    try {
                        // A local notification is posted only when the app is not in the
                        // foreground. Title and body come from the string resources app_name and
                        // resource_unpack_finished_push, with built-in English text used when the
                        // lookup throws.
                        if (!Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, MobaGameMainActivityWithExtractor.this.getPackageName())) {

                            String packageName = MobaGameMainActivityWithExtractor.this.getPackageName();
                            Context context = MobaGameMainActivityWithExtractor.this;
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "extractor finished, create background push notification");
                            }
                            PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);

                            HashMap<String, String> param = new HashMap<String, String>();
                            param.put("name", "99");
                            try {
                                int id = context.getResources().getIdentifier("app_name", "string", packageName);
                                param.put("title", context.getResources().getString(id));
                            } catch (Throwable t) {
                                param.put("title", "Mobile Legends: Bang Bang");
                            }
                            try {
                                int id = context.getResources().getIdentifier("resource_unpack_finished_push", "string", packageName);
                                param.put("body", context.getResources().getString(id));
                            } catch (Throwable t) {
                                param.put("body", "Resources extract completed. Log in the game now!>>>");
                            }
                            param.put("delay", "1");
                            param.put("repeat", "false");
                            param.put("priority", "2");
                            param.put("sound", "");
                            param.put("badge", "1");

                            PushNotifacationManager.AddPush(param);
                        }
                    } catch (Throwable e) {
                        FLog.e(TAG, "OnExtractorFinished Throwable at background push notification: " + e);
                    }
                    // The dex is loaded last, after the notification step, whatever failed before
                    // it.
                    MobaGameMainActivityWithExtractor.this.LoadDexFromAPK("OnExtractorFinished");
                }
            });
        } catch (Throwable e) {
            FLog.e(TAG, "OnExtractorFinished, Throwable: " + e);
            this.ShowErrorDialog(e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The end of the fade-in starts the fade-out. The end of the fade-out releases the splash wait
     * and then either shows the loading screen, while an extraction is waiting for one, or moves
     * to the next load step. Any other animation is ignored.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (mViewSlpash == null) {
            if (Utile.isDebug()) {
                Log.d(TAG, "onAnimationEnd, mViewSlpash is null");
            }
            return;
        }
        if (animation == mAnimationFadeIn) {
            mViewSlpash.startAnimation(mAnimationFadeOut);
        } else if (animation == mAnimationFadeOut) {
            mNeedWaitSplashFinished = false;

            if (true == mNeedExtratDataAndShowLoadingAnimation) {

                if (Utile.isDebug()) {
                    Log.d(TAG, "onAnimationEnd, Wait extract");
                }
                mViewSlpash.setVisibility(View.INVISIBLE);
                ShowLoadAnimation("onAnimationEnd");
                // Cleared after the loading screen is shown, so a later splash end moves on to the
                // next step instead.
                mNeedExtratDataAndShowLoadingAnimation = false;
            } else {

                if (Utile.isDebug()) {
                    Log.d(TAG, "onAnimationEnd, Go to next step");
                }
                CheckNextLoadStep("onAnimationEnd");
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * After delayTime ms, inflates R.anim.position_animation and runs it on the view with this id.
     * The Handler uses the calling thread's Looper, so the caller must be on a thread that has
     * one.
     */
    void PostDelayAnimation(final int id, int delayTime) {
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Animator animator = AnimatorInflater.loadAnimator(MobaGameMainActivityWithExtractor.this,
                        R.anim.position_animation);
                animator.setTarget((ImageView) MobaGameMainActivityWithExtractor.this.findViewById(id));
                animator.start();
            }
        };
        handler.postDelayed(r, delayTime);
    }

    /**
     * Applies pixel margins and requests a new layout; a view whose layout params are not
     * MarginLayoutParams is left unchanged.
     */
    public static void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        }
    }

    /**
     * Screen metrics filled by InitScreenWidth, which ShowLoadAnimation calls before the tick
     * reads them.
     */
    protected float mDensity = 0;
    protected int mWidthPixels = 0;
    protected int mHeightPixels = 0;
    protected int mScreenWidth = 0;

    /**
     * mScreenWidth is the width in dp: 1080 pixels at density 2.75 gives (int)(1080 / 2.75) = 392.
     * On failure the earlier values, 0 at first, stay in place.
     */
    protected void InitScreenWidth() {
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            Display disp = wm.getDefaultDisplay();
            disp.getMetrics(dm);
            mWidthPixels = dm.widthPixels;
            mHeightPixels = dm.heightPixels;
            mDensity = dm.density;
            mScreenWidth = (int) (mWidthPixels / mDensity);
        } catch (Throwable e) {
            Log.e(TAG, "InitScreenWidth, Throwable: " + e.toString());
        }
    }

    /**
     * With R.bool.show_splash false, it skips the animation and does at once what the fade-out end
     * would do. Otherwise it shows the splash layout and starts the fade-in, whose end
     * onAnimationEnd handles. Callers set mNeedExtratDataAndShowLoadingAnimation first, because
     * both paths read it.
     */
    void ShowSplashScreen(String info) {
        if (info == null) {
            info = "";
        }
        if (this.getResources().getBoolean(R.bool.show_splash) == false) {
            Log.d(TAG, "ShowSplashScreen, show_splash == false");
            mNeedWaitSplashFinished = false;

            if (true == mNeedExtratDataAndShowLoadingAnimation) {
                if (Utile.isDebug()) {
                    Log.d(TAG, "Wait extract, info: " + info);
                }
                ShowLoadAnimation("ShowSplashScreen-" + info);
                mNeedExtratDataAndShowLoadingAnimation = false;
            } else {
                if (Utile.isDebug()) {
                    Log.d(TAG, "Go to next step, info: " + info);
                }
                CheckNextLoadStep("ShowSplashScreen-" + info);
            }
            return;
        }
        Log.d(TAG, "ShowSplashScreen, info: " + info);
        try {
            setContentView(R.layout.splash_screen);
            mViewSlpash = findViewById(R.id.my_relative_layout_id);
            // Without the root view no animation runs, so onAnimationEnd never fires and the
            // splash wait stays as the caller set it.
            if (mViewSlpash == null) {
                Log.d(TAG, "mViewSlpash is nill");
                return;
            }
            mViewSlpash.setAlpha(1.0f);
            mAnimationFadeIn = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.fade_in);
            mAnimationFadeOut = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.fade_out);
            mViewSlpash.startAnimation(mAnimationFadeIn);
            mAnimationFadeIn.setAnimationListener(this);
            mAnimationFadeOut.setAnimationListener(this);
        } catch (Throwable e) {
            Log.e(TAG, "ShowSplashScreen, info: " + info + ", Throwable: " + e.toString());
        }
    }

    /**
     * Switches to the extraction layout and starts the progress tick every 100 ms. A non-null
     * mHandler means a loop is already running, and the call is ignored. Progress, target and the
     * checked flag restart from 0, so the bar starts empty until SetExtractorProgress or
     * OnExtractorFinished raises the target again.
     */
    void ShowLoadAnimation(String info) {
        if (mHandler != null) {
            Log.w(TAG, "ShowLoadAnimation, mHandler is not null");
            return;
        }
        if (info == null) {
            info = "";
        }
        Log.d(TAG, "ShowLoadAnimation, info: " + info);

        InitScreenWidth();
        try {
            setContentView(R.layout.extrat_screen);

            Animation fadeIn = AnimationUtils.loadAnimation(
                    getApplicationContext(), R.anim.fade_in);
            findViewById(R.id.extrator_parent).startAnimation(fadeIn);
            ImageView img = findViewById(R.id.progress_bar);
            // The cast needs the progress_bar image to hold a ClipDrawable; a failure is logged
            // and the setup goes on.
            mProgressBar = (ClipDrawable) img.getDrawable();
            mProgressBar.setLevel(0);
        } catch (Throwable e) {
            Log.e(TAG, "ShowLoadAnimation, info: " + info + ", Throwable 1: " + e.toString());
        }

        mCurrentProgress = 0;
        mIsPercentChecked = false;
        mTargetPercent = 0;

        try {
            mProgressBarLabel = findViewById(R.id.progress_number_label);
            // new Handler() binds to the calling thread's Looper, so the tick runs on whichever
            // thread called this method.
            mHandler = new Handler();

            mHandler.postDelayed(mRunnable, 100);

            if (mViewSlpash != null) {
                mViewSlpash.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable e) {
            Log.e(TAG, "ShowLoadAnimation, info: " + info + ", Throwable 2: " + e.toString());
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true for Back key events, both down and up, while mDisableBackButton is set, so
        // they never reach the activity; all other keys pass through.
        if (true == mDisableBackButton) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Reads the offset and size of the archive inside the library from the asset
     * Download/<folder>/libresources_metadata.json and copies that byte range to libresources.tmp
     * in the app files directory. It always returns that path, also when the metadata is missing
     * or the copy fails; failures are only logged. Example: offset 4096 and size 1048576 copy
     * bytes 4096 to 1052671.
     */
    public String extractCompressedFile(String libPath) {
        String outPath = getApplicationContext().getFilesDir() + "/libresources.tmp";

        String metaJson = AndroidUtile.ReadAssetsContent(this, "Download/" + DynamicSOLoader.getFolderName() + "/libresources_metadata.json");
        try {
            // Empty or missing metadata skips the copy entirely; the returned path then names a
            // file this call did not write.
            if (metaJson == null || metaJson.isEmpty()) {
                Utile.LogError(TAG, "extractCompressedFile, configJson empty");
                return outPath;
            }

            JSONObject json = new JSONObject(metaJson);

            // getLong throws a JSONException when a key is missing or not numeric, and the catch
            // below handles it.
            long offset = json.getLong("offset");
            long size = json.getLong("size");

            boolean result = extractFile(libPath, offset, size, outPath);
            if (!result) {
                Utile.LogError(TAG, "extractCompressedFile, extractFile failed");
            }
        } catch (Exception e) {
            Utile.LogError(TAG, "extractCompressedFile, Exception" + e.toString());
        }

        return outPath;
    }

    /**
     * Copies size bytes, starting at offset, from libPath to outputPath, which is created or
     * truncated. Returns false if the skip falls short or anything throws. Both streams are closed
     * through try-with-resources.
     */
    public boolean extractFile(String libPath, long offset, long size, String outputPath) {
        try {
            try (FileInputStream fis = new FileInputStream(libPath);
                 FileOutputStream fos = new FileOutputStream(outputPath)) {

                // FileInputStream.skip may skip fewer bytes than asked, and any shortfall is
                // treated as failure.
                long skipped = fis.skip(offset);
                if (skipped != offset) {
                    Utile.LogError(TAG, "extractFile, skip failed");
                    return false;
                }
                int bufferSize = 16 * 1024;
                byte[] buffer = new byte[bufferSize];

                long remaining = size;
                while (remaining > 0) {
                    // Reads at most 16 KiB per pass: a size of 40000 is copied as 16384, 16384 and
                    // 7232 bytes.
                    int read = fis.read(buffer, 0, (int) Math.min(remaining, bufferSize));
                    fos.write(buffer, 0, read);
                    remaining -= read;
                }

                fos.flush();
            }
            return true;
        } catch (Throwable e) {
            FLog.e(TAG, String.format("writeStream2Dat, Throwable: %s", e.toString()));
            return false;
        }
    }

    /**
     * Removes the temporary archive copy; a missing file is ignored, and errors are only logged.
     */
    public void deleteTempFile(String outputPath) {
        try {
            File file = new File(outputPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Utile.LogError(TAG, "deleteTempFile: Exception" + e.toString());
        }
    }
}
