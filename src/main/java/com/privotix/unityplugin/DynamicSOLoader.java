/*
 * Prepares and loads native libraries and game data for a Unity IL2CPP app by copying files
 * between the APK assets, the installed native library folder, a persistent writable data path and
 * a private app "libs" directory. The static side tracks a chosen CPU architecture, which selects
 * the per-architecture folder in asset and download paths. CopySOToApplib or LoadSO pick a library
 * source, preferring the writable download folder over the APK, and copy it into the private
 * directory, where LoadSO then loads and deletes it. A marker file keeps the bulk asset extraction
 * from running more than once. A lazily created instance caches the private directory for
 * name-to-path conversion.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.SystemClock;
import android.util.Log;

import com.weltara.sdk.Utile;
import com.weltara.sdk.flog.FLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class DynamicSOLoader {
    private static final String TAG = "MobaGame-DynamicSOLoader";

    /**
     * Kept separate from the integer codes that callers pass in; SetCPUArchitecture and
     * GetCPUArchitecture convert between the two as 1 = x86, 2 = armv7, 3 = arm64 and 0 = unknown.
     */
    private enum CPUArchitecture { ARCH_UNKNOWN, ARCH_X86, ARCH_ARMV7, ARCH_ARMV64 }
    /**
     * Starts as ARCH_UNKNOWN, so SetCPUArchitecture must run before any path built through
     * GetPrefixFolderNameByPlatform, or those paths lose their architecture folder.
     */
    private static CPUArchitecture mStaticCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;

    /**
     * 输出 /proc/self/maps 中 liblogic、libil2cpp、global-metadata 相关的映射（最多32条）。
     * reason 用来标记本次快照的触发时机。
     */
    public static void TraceLoadedMappings(String reason) {
        // Matching lines are collected first so the whole snapshot goes out as a single log entry,
        // with one line per mapping after the header fields.
        StringBuilder sb = new StringBuilder(1024);
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            int matched = 0;
            while ((line = reader.readLine()) != null) {
                if (line.contains("liblogic")
                        || line.contains("libil2cpp")
                        || line.contains("global-metadata")) {
                    sb.append('\n').append(line);
                    matched++;
                    // The cap of 32 matches bounds the size of the log message, so later mappings
                    // of the same libraries are left out.
                    if (matched >= 32) {
                        break;
                    }
                }
            }
            FLog.d(TAG, "RuntimeMappings reason=" + reason
                    + " elapsedMs=" + SystemClock.elapsedRealtime()
                    + " pid=" + android.os.Process.myPid()
                    + " matches=" + matched
                    + sb);
        } catch (IOException | SecurityException e) {
            // 这里只记录错误
            FLog.e(TAG, "RuntimeMappings failed reason=" + reason + " error=" + e);
        }
    }

    public static boolean SetCPUArchitecture(int architectureGroup) {
        // An unrecognised code is logged and leaves the previously stored architecture unchanged;
        // for example, calling with 5 after calling with 3 keeps arm64 and returns false.
        if (architectureGroup==1) {
            if (Utile.isDebug())  Utile.LogDebug(TAG, "Setup cpu architecture: x86");
            mStaticCPUArchitecture = CPUArchitecture.ARCH_X86;
            return true;
        } else if (architectureGroup==2) {
            if (Utile.isDebug())  Utile.LogDebug(TAG, "Setup cpu architecture: armv7");
            mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
            return true;
        } else if (architectureGroup==3) {
            if (Utile.isDebug())  Utile.LogDebug(TAG, "Setup cpu architecture: armv64");
            mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
            return true;
        } else {
            if (Utile.isDebug())  Utile.LogError(TAG, "Setup wrong architecture :" + architectureGroup);
        }
        return false;
    }

    /**
     * Inverse of SetCPUArchitecture, so after SetCPUArchitecture(2) this returns 2, and it returns
     * 0 while nothing valid has been set.
     */
    public static int GetCPUArchitecture() {
        if (mStaticCPUArchitecture==CPUArchitecture.ARCH_X86) {
            return 1;
         } else if (mStaticCPUArchitecture==CPUArchitecture.ARCH_ARMV7) {
            return 2;
        } else if (mStaticCPUArchitecture==CPUArchitecture.ARCH_ARMV64) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Set by CopySOToApplib, CopySOToReadWrite and LoadSO; GetApplibDirectory reads it outside its
     * try block, so one of those entry points must have run first or the getDir call throws.
     */
    private static Activity mCurrentActivity;
    /**
     * Progress code for the last library copy: 0 at start, 1 when the download folder was chosen,
     * 10 when the APK was chosen, 100 when neither had the file, 2 on entering the download-folder
     * copy and 3 once the file copy itself starts, which overwrites 2.
     */
    public static int m_iCopySoToApplibErrorCode = 0;
    /**
     * Any exception during the check is logged and reported as "not found", so callers cannot tell
     * an error apart from a missing file.
     */
    private static boolean IsFileExists(String path) {
        try {
            File file = new File(path);
            boolean exist = file.exists();
            if (!exist) {
                if(Utile.isDebug())  Utile.LogError("Check File Failed: "+path);
            } else {
                if(Utile.isDebug())  Utile.LogDebug("File IS OK "+path);
            }
            return exist;
        } catch (Throwable e) {
            if (Utile.isDebug())  Utile.LogError(TAG, "7:" + e.toString());
        }
        return false;
    }

    /**
     * 迁移到可读写目录（m_sPersistentDataPath）的文件，使用MD5优化复制
     * m_sPersistentDataPath中的文件持久化存在，所以记录源文件的MD5，复制前比较差异
     * @param fromFilePath 要复制的文件路径
     * @param toFilePath 复制到的文件路径
     * @return true，表示拷贝成功
     */
    public static boolean CopySdcardFile(String fromFilePath, String toFilePath) {
        // Both this method and the MD5 copy set the code to 3 before copying, so it ends at 3
        // whatever path is taken.
        m_iCopySoToApplibErrorCode = 3;
        boolean result = false;

        // 尝试使用MD5优化的复制方法，失败则暂时fallback回老的方法。
        result = CopySdcardFileWithMD5(fromFilePath, toFilePath);
        // The fallback runs whenever the MD5 copy returns false, which includes a copy that
        // finished but left source and destination with different lengths; in that case the file
        // is copied again in full.
        if (result == false) {
            try {
                long startTime = System.currentTimeMillis();
                DirectoryUtil.CopyFile(new File(fromFilePath), new File(toFilePath));
                // On the fallback path success means only that DirectoryUtil.CopyFile threw
                // nothing; no length check is made here.
                result = true;
                if (Utile.isDebug())  FLog.d(TAG, "CopySdcardFile, elapsed time: " + (System.currentTimeMillis() - startTime) + " milliseconds, " + fromFilePath + " TO " + toFilePath);
            } catch (Throwable e) {
                FLog.e(TAG, "CopySdcardFile " + fromFilePath + " -> " + toFilePath + " err:" + e);
            }
        }
        return result;
    }

    /**
     * 迁移到可读写目录（m_sPersistentDataPath）的文件，使用MD5优化复制
     * m_sPersistentDataPath中的文件持久化存在，所以记录源文件的MD5，复制前比较差异
     * @param fromFilePath 要复制的文件路径
     * @param toFilePath 复制到的文件路径
     * @return true，表示拷贝成功
     */
    public static boolean CopySdcardFileWithMD5(String fromFilePath, String toFilePath) {
        // The MD5 record is stored through Utile.writeToFile under a key built from the MD5 of the
        // destination path plus "_lastCopyFileMD5", so each destination has its own record of the
        // source it last received.
        m_iCopySoToApplibErrorCode = 3;
        boolean result = false;
        try {
            // 计算源文件MD5，存储在可读写目录，与复制的文件进行比较
            long startTime = System.currentTimeMillis();
            // The copy is skipped only when every check passes: the destination exists, the stored
            // record is 32 characters long, the source hash is non-empty and the two hashes are
            // equal ignoring case; any other outcome leaves bNeedCopy true.
            boolean bNeedCopy = true;
            byte[] buffer = null;
            try {
                if (new File(toFilePath).exists()) {
                    String lastCopyFileMD5 = Utile.readFromFile(null, Utile.MD5(toFilePath) + "_lastCopyFileMD5");
                    if (Utile.isDebug())  FLog.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + (System.currentTimeMillis() - startTime) + " milliseconds, lastCopyFileMD5: " + lastCopyFileMD5 + ", " + toFilePath);
                    if (lastCopyFileMD5 != null && lastCopyFileMD5.length() == 32) {
                        bNeedCopy = true; // 默认复制
                        startTime = System.currentTimeMillis(); // 重新开始计时
                        // The 1,024,000-byte buffer is allocated only when hashing is needed and
                        // is then reused for the copy, so one large buffer serves both steps.
                        buffer = new byte[1024000];
                        String fromFileMD5 = Utile.FileMD5(fromFilePath, buffer);
                        if (fromFileMD5 != null && !fromFileMD5.isEmpty()) { // 计算MD5
                            fromFileMD5 = fromFileMD5.toLowerCase();
                            lastCopyFileMD5 = lastCopyFileMD5.toLowerCase();
                            // contentEquals on the lower-cased hashes gives a case-insensitive
                            // compare, so a record stored in upper case still matches.
                            bNeedCopy = !fromFileMD5.contentEquals(lastCopyFileMD5);
                            FLog.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + (System.currentTimeMillis() - startTime) + " milliseconds, fromFileMD5: " + fromFileMD5 + ", " + fromFilePath);
                        }
                    }
                } else {
                    bNeedCopy = true; // 不需要再一次获取目标文件MD5,因为已经是要拷贝文件了..
                }
            } catch (Throwable e) {
                // MD5比较失败时仍然继续复制
                FLog.e(TAG, "CopySdcardFileWithMD51 " + fromFilePath + " -> " + toFilePath + " err:" + e);
            }
            // 文件改变，进行复制
            startTime = System.currentTimeMillis(); // 重新开始计时
            // If the copy was skipped, the code goes straight to the length check, so an unchanged
            // source still returns true when both files have the same size.
            if (bNeedCopy) {
                FileInputStream input = new FileInputStream(fromFilePath);
                FileOutputStream output = new FileOutputStream(toFilePath);
                int count;
                if (buffer==null) buffer = new byte[1024000];
                MessageDigest digest = null;
                long md5SpentTime = 0;
                // The digest is computed on the same chunks that are written, so the stored record
                // describes the bytes sent to the destination without a second pass over the file.
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    // The digest is created on the first chunk only, so an empty source writes an
                    // empty destination and leaves the old MD5 record in place.
                    if (digest == null) {
                        digest=MessageDigest.getInstance("MD5");
                    }
                    try {
                        if (digest != null) {
                            long md5Start = System.currentTimeMillis();
                            digest.update(buffer, 0, count);
                            md5SpentTime += System.currentTimeMillis() - md5Start;
                        }
                    } catch (Throwable e) {
                    }
                }
                try { output.flush(); } catch (Throwable e) {}
                try { output.close(); } catch (Throwable e) {}
                try { input.close(); } catch (Throwable e) {}
                // The new record is written only after the streams are closed, and a failure there
                // is ignored, so the copy result does not depend on whether the record was saved.
                if (digest != null) {
                    try {
                        // 调用digest.digest()中包含digest.reset()，调用后内部所有东西重置
                        String md5 = Utile.toHexString(digest.digest()).toLowerCase();
                        Utile.writeToFile(null, Utile.MD5(toFilePath) + "_lastCopyFileMD5", md5);
                        FLog.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + md5SpentTime + " milliseconds, md5: " + md5 + ", " + toFilePath);
                    } catch (Throwable e) { }
                }
            }
            // Success means only that source and destination have the same length, for example
            // 4,194,304 bytes each; matching content is not checked here.
            if (new File(fromFilePath).length()==new File(toFilePath).length())  result = true;
            FLog.d(TAG, "CopySdcardFileWithMD5, elapsed time: " + (System.currentTimeMillis() - startTime) + " milliseconds, result: " + result +", FROM " + fromFilePath + " TO " + toFilePath);
            return result;
        } catch (Throwable e) {
            if (Utile.isDebug())  Utile.LogError(TAG, "6:"+e.toString());
            FLog.e(TAG, "CopySdcardFileWithMD52 src" + fromFilePath + " dst:" + toFilePath + " ex:" + e);
        }
        return result;
    }

    /**
     * Uses the architecture reported by DeviceEnvironment rather than the stored one, and falls
     * back to "armeabi-v7a" for any unknown value instead of returning an empty name.
     */
    public static String getFolderName() {
        int architecture = DeviceEnvironment.NativeGetCPUArchitecture();
        if (architecture == 1) {
            return "x86";
        } else if (architecture == 2) {
            return "armeabi-v7a";
        } else if (architecture == 3) {
            return "arm64-v8a";
        }
        return "armeabi-v7a";
    }

    /**
     * Returns the folder with slashes on both sides so it can be placed between "comlibs" and a
     * file name; for an unknown architecture it returns "", and GetAPKSOPath("liblogic") then
     * becomes "comlibsliblogic.bytes".
     */
    private static String GetPrefixFolderNameByPlatform() {
        if (mStaticCPUArchitecture==CPUArchitecture.ARCH_X86) {
            return "/x86/";
        } else if (mStaticCPUArchitecture==CPUArchitecture.ARCH_ARMV7) {
            return "/armeabi-v7a/";
        } else if (mStaticCPUArchitecture==CPUArchitecture.ARCH_ARMV64) {
            return "/arm64-v8a/";
        } else {
            Log.e(TAG, "GetPrefixFolderNameByPlatform, unkown cpu architecture");
            return "";
        }
    }

    /**
     * Looks only in the app's installed native library directory and returns null when the file is
     * missing or any lookup fails; each null case logs its own reason.
     */
    public static File GetLibFile(Context context, String filename) {
        try {
            ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
            if (null != applicationInfo) {
                String nativeLibraryDir = applicationInfo.nativeLibraryDir;
                if (null != nativeLibraryDir && !nativeLibraryDir.isEmpty()) {
                    File libFile = new File(nativeLibraryDir, filename);
                    if (libFile.exists()) {
                        return libFile;
                    } else {
                        FLog.e(TAG, "GetLibFile, " + filename + " is not exists in path: " + libFile.getAbsolutePath());
                    }
                } else {
                    FLog.e(TAG, "GetLibFile, nativeLibraryDir is null or empty");
                }
            } else {
                FLog.e(TAG, "GetLibFile, applicationInfo is null");
            }
        } catch (Throwable t) {
            if (Utile.isDebug())  Utile.LogWarn(TAG, "GetLibFile, Throwable: " + t.toString());
            FLog.e(TAG, "GetLibFile, filename:" + filename + " Throwable: " + t.toString());
        }
        return null;
    }

    /**
     * Returns the path with a leading slash so it can be appended directly after "comlibs"; on
     * arm64 the result under the persistent path is "comlibs/arm64-v8a/liblogic.bytes".
     */
    public static String GetLogicFileSubPath() {
        try {
            int architecture = DeviceEnvironment.NativeGetCPUArchitecture();
            if (architecture == 1) {
                return "/x86/liblogic.bytes";
            } else if (architecture == 2) {
                return "/armeabi-v7a/liblogic.bytes";
            } else if (architecture == 3) {
                return "/arm64-v8a/liblogic.bytes";
            } else {
                Log.e(TAG, "GetLogicFileSubPath, unkown cpu architecture");
                return "";
            }
        } catch (Throwable t) {
            Log.e(TAG, "GetLogicFileSubPath, Throwable: " + t.toString());
            return "";
        }
    }

    /**
     * Same architecture source as GetLogicFileSubPath; the result is a bare file name that is
     * placed under UnityData/Managed/.
     */
    public static String GetSymbolMapFileName() {
        try {
            int architecture = DeviceEnvironment.NativeGetCPUArchitecture();
            if (architecture == 1) {
                return "SymbolMap-x86";
            } else if (architecture == 2) {
                return "SymbolMap-ARMv7";
            } else if (architecture == 3) {
                return "SymbolMap-ARM64";
            } else {
                Log.e(TAG, "GetSymbolMapFileName, unkown cpu architecture");
                return "";
            }
        } catch (Throwable t) {
            Log.e(TAG, "GetSymbolMapFileName, Throwable: " + t.toString());
            return "";
        }
    }

    /**
     * Copies installed libraries back into the persistent data layout: liblogic.so becomes
     * comlibs/{arch}/liblogic.bytes and libsymbolmap.so becomes
     * UnityData/Managed/SymbolMap-{arch}. The two copies are independent, so a failure in one
     * still lets the other run.
     */
    public static void CopyUnityIL2CPPLibResources(Context context) {
        try {
            String persistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
            File liblogicFile = GetLibFile(context, "liblogic.so");
            if (null == liblogicFile) {
                FLog.e(TAG, "CopyUnityIL2CPPLibResources, liblogic.so is null, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
            } else {
                try {
                    String toFilePath = persistentAssetsDataPath + "comlibs" + GetLogicFileSubPath();
                    Log.d(TAG, "CopyUnityIL2CPPLibResources, from liblogic to filePath: " + toFilePath);
                    // 使用私有方法进行复制，出错fallback为老的复制方法
                    if (false == CopyFile(liblogicFile, new File(toFilePath))) {
                        DirectoryUtil.CopyFile(liblogicFile, new File(toFilePath));
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "CopyUnityIL2CPPLibResources, liblogic Throwable: " + t.toString());
                }
            }

            // A missing symbol map is logged only as a warning, while a missing liblogic.so is
            // logged as an error.
            File libsymbolmapFile = GetLibFile(context, "libsymbolmap.so");
            if (null == libsymbolmapFile) {
                Log.w(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap.so is null, check if your build is APK(assets/UnityData/Managed/SymbolMap-{arch}) or AAB(libs/{arch}/libsymbolmap.so) without Resources.dat");
            } else {
                try {
                    String toFilePath = persistentAssetsDataPath + "UnityData/Managed/" + GetSymbolMapFileName();
                    Log.d(TAG, "CopyUnityIL2CPPLibResources, from libsymbolmap to filePath: " + toFilePath);
                    // 使用私有方法进行复制，出错fallback为老的复制方法
                    if (false == CopyFile(libsymbolmapFile, new File(toFilePath))) {
                        DirectoryUtil.CopyFile(libsymbolmapFile, new File(toFilePath));
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap Throwable: " + t.toString());
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "CopyUnityIL2CPPLibResources, Throwable: " + t.toString());
        }
    }

    /**
     * Makes up to 10 full copy attempts and stops at the first one whose written byte count equals
     * the source channel size. The counter is decremented in the loop test, so the first attempt
     * logs remainingCount 9 and the last logs 0.
     */
    public static boolean CopyFile(File fromFilePath, File toFilePath) {
        boolean result = false;
        final int MAX_REMAINING_COUNT = 10;
        for (int remainingCount = MAX_REMAINING_COUNT; remainingCount-- > 0; ) {
            InputStream fromInputStream = null;
            OutputStream toOutputStream = null;
            long toSize = 0, fromSize = 0;
            try {
                fromInputStream = new FileInputStream(fromFilePath);
                // Each attempt reopens the output stream, which truncates whatever a failed
                // earlier attempt left behind.
                toOutputStream = new FileOutputStream(toFilePath);

                byte[] buffer = new byte[16384];
                int bytesRead;
                while ((bytesRead = fromInputStream.read(buffer)) != -1) {
                    toOutputStream.write(buffer, 0, bytesRead);
                    toSize += bytesRead;
                }
                toOutputStream.flush();
                // Success is set before the size check; if reading the channel size throws, result
                // stays true and the attempt counts as successful.
                result = true; // 初始化结果表示成功，出异常后变为false
                try {
                    final long availableSize = ((FileInputStream) fromInputStream).getChannel().size();
                    if (toSize != availableSize) {
                        result = false;
                        Log.e(TAG, "CopyFile, toSize: " + toSize + ", not match fromSize: " + availableSize + ", remainingCount: " + remainingCount);
                    } else {
                        Log.d(TAG, "CopyFile, toSize: " + toSize + ", fromSize: " + availableSize + ", remainingCount: " + remainingCount);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "CopyFile, available Throwable: " + t.toString());
                }
            } catch (Throwable t) {
                result = false;
                if (Utile.isDebug())  Utile.LogError(TAG, "CopyFile, Throwable: " + t.toString());
            }

            // Streams are closed after every attempt, successful or not, before deciding whether
            // to retry.
            if (null != toOutputStream) {
                try {
                    toOutputStream.close();
                } catch (Throwable t) {
                    if (Utile.isDebug())  Utile.LogError(TAG, "CopyFile, close Throwable: " + t.toString());
                }
            }
            if (null != fromInputStream) {
                try {
                    fromInputStream.close();
                } catch (Throwable t) {
                    if (Utile.isDebug())  Utile.LogError(TAG, "CopyFile, close Throwable: " + t.toString());
                }
            }
            if (true == result) {
                break;
            }
        }

        return result;
    }

    /**
     * 检查是否已解压IL2CPP相关的文件（UnityData，comlibs，lua，Document，init等）
     * @return true，表示本次进行了解压，false表示无动作（包括UnityData解压失败）
     */
    public static boolean CheckIfCopyUnityIL2CPPAssets(Activity activity, boolean forceCopy) {
        // A marker file under the persistent path records a completed extraction; with forceCopy
        // the marker is deleted first so extraction always runs.
        try {
            final String markerPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_IL2CPP_";
            if (true == forceCopy) {
                try {
                    File markerFile = new File(markerPath);
                    if (markerFile.exists()) {
                        markerFile.delete();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "CheckIfCopyUnityIL2CPPAssets, delete Throwable:" + t.toString());
                }
            }
            // Returns true only when an extraction pass ran to the end, and false when the marker
            // already existed or UnityData failed.
            if (!new File(markerPath).exists() || true == forceCopy) {
                // copy需要的资源到持久化数据目录
                if (!CopyAllAssets(activity, "UnityData")) {
                    Log.e(TAG, "Copy UnityData failed, check if your build contains Resources.dat");
                    return false;
                }
                if (!CopyAllAssets(activity, "comlibs")) {
                    // comlibs复制失败只给出警告，不影响后续流程
                    Log.w(TAG, "Copy comlibs failed, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
                }

                // Failures of these single asset copies are only logged; the marker is still
                // written afterwards, so they are not retried on later calls.
                if(!Utils.CopyAsset(activity.getAssets(), "lua/logic.unity3d",   DeviceEnvironment.GetPersistentAssetsDataPath() + "lua", "logic.unity3d")) {
                    Log.e(TAG, "Copy lua/logic.unity3d failed");
                }
                if(!Utils.CopyAsset(activity.getAssets(), "Document/Document.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "Document", "Document.unity3d")) {
                    Log.e(TAG, "Copy Document/Document.unity3d failed");
                }
                if(!Utils.CopyAsset(activity.getAssets(), "init.unity3d",   DeviceEnvironment.GetPersistentAssetsDataPath(), "init.unity3d")) {
                    Log.e(TAG, "Copy init.unity3d failed");
                }
                if(!Utils.CopyAsset(activity.getAssets(), "BytesData/Bytes.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "BytesData", "Bytes.unity3d")) {
                    Log.e(TAG, "Copy BytesData/Bytes.unity3d failed");
                }

                // 标识持久化数据目录已解压，下次跳过解压
                try {
                    // The marker's existence is what matters; it is opened in append mode and gets
                    // one byte of value 1 on each forced pass.
                    File file = new File(markerPath);
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                    fileOutputStream.write(1);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (Throwable t) {
                    Log.e(TAG, "CopyUnityIL2CPPAssets, write, Throwable:" + t.toString());
                }

                // 执行过复制后返回true
                return true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "CopyUnityIL2CPPAssets, Throwable:" + t.toString());
        }
        return false;
    }

    /**
     * Treats a path with no listed children as a file and copies it with up to 10 attempts;
     * otherwise it creates the destination folder and recurses into each entry. For example,
     * "UnityData" with entries "a" and "b" copies "UnityData/a" and "UnityData/b" and returns
     * false at the first entry that fails.
     */
    private static boolean CopyAllAssets(Activity activity, String target) {
        boolean ret = true;
        AssetManager assetManager = activity.getAssets();
        try {
            String[] fileNames = assetManager.list(target);
            if (fileNames.length == 0) {
                boolean copied = false;
                for (int i = 0; i < 10; i++) {
                    copied = CopySingleFile(activity, target);
                    if (copied) {
                        break;
                    }
                }
                if (!copied) {
                    return false;
                }
            } else {
                String destFolder=DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + target;
                File folder=new File(destFolder);
                // Only one folder level is created per call; deeper folders are created as the
                // recursion reaches them.
                if(!folder.exists())  folder.mkdir();
                for(int i=0;i < fileNames.length;i++) {
                    boolean isCopySuccess = CopyAllAssets(activity, target + "/" + fileNames[i]);
                    if (!isCopySuccess) {
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "CopyAllAssets, IOException: " + e.toString());
            return false;
        }
        return ret;
    }

    /**
     * Deletes any existing destination, then streams the asset and compares the bytes written with
     * the in.available() value read when the asset was opened. On a mismatch the partial file is
     * deleted and false is returned, which lets CopyAllAssets retry.
     */
    private static boolean CopySingleFile(Activity activity, String target) {
        boolean result = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = activity.getAssets().open(target);
            if (in == null) { return false; }
            int len=in.available();
            String toFile = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + target;
            try {
                File file = new File(toFile);
                if(file.exists()) file.delete();
            } catch (Throwable t3) {
                Log.e(TAG, "CopySingleFile, delete Throwable1: " + t3.toString());
            }
            out = new FileOutputStream(toFile);
            int byteCount;
            // 512,000-byte buffer; fileLen is an int, so the size check assumes assets smaller
            // than 2 GB.
            byte[] buffer = new byte[512000];
            int fileLen = 0;
            while ((byteCount = in.read(buffer)) != -1) {
                out.write(buffer,0,byteCount);
                fileLen += byteCount;
            }
            // The streams are set to null after closing so the cleanup after the catch block does
            // not close them a second time.
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
            if (fileLen != len) {
                Log.e(TAG, "CopySingleFile, !!Size not match!!" + fileLen + " : " + len + ", file: " + target);
                // 大小不一致，删除不完整的文件
                try {
                    File file = new File(toFile);
                    if(file.exists()) file.delete();
                } catch (Throwable t4) {
                    Log.e(TAG, "CopySingleFile, delete Throwable2: " + t4.toString());
                }
            } else {
                result = true;
                if(Utile.isDebug())  Log.d(TAG, "CopySingleFile, size: " + fileLen + " : " + len + ", file: " + target);
            }
        } catch(Throwable t) {
            if (target == null) { target = ""; }
            Log.e(TAG, "CopySingleFile, target: " + target + ", Throwable: " + t.toString());
        }
        if (null != in) { try { in.close(); } catch (Throwable t2) { Log.e(TAG, "CopySingleFile, close, Throwable: " + t2.toString()); } }
        if (null != out) { try { out.close(); } catch (Throwable t2) { Log.e(TAG, "CopySingleFile, close, Throwable: " + t2.toString()); } }
        return result;
    }

    /**
     * Relative path of a packaged library, e.g. "liblogic" on armv7 gives
     * "comlibs/armeabi-v7a/liblogic.bytes".
     */
    private static String GetAPKSOPath(String soName) {
        return "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }

    /**
     * The same relative layout as GetAPKSOPath, placed under the persistent data path, so a
     * downloaded library takes the place of the packaged one.
     */
    private static String GetDynamicDownloadFolderPath(String soName) {
        return DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs" + GetPrefixFolderNameByPlatform() + soName + ".bytes";
    }

    /**
     * Exceptions, including those thrown while building the path, are logged and treated as "not
     * present", which sends callers on to the APK source.
     */
    private static boolean HasSOInDynamicDownloadFolder(String soName) {
        try {
            String path = GetDynamicDownloadFolderPath(soName);
            if (Utile.isDebug())  Utile.LogDebug(TAG, "check:" + path);
            boolean found = IsFileExists(path);
            if (!found)
                FLog.e(TAG, "HasSOInDynamicDownloadFolder Can't find so:" + path);
            return found;
        } catch (Throwable e) {
            FLog.e(TAG, "HasSOInDynamicDownloadFolder soname:" + soName + " EX:" + e);
            return false;
        }
    }

    /**
     * The error code 2 set here is overwritten with 3 as soon as CopySdcardFile starts.
     */
    private static boolean CopyDynamicDownloadFolderSO2Applib(String soName) {
        try {
            m_iCopySoToApplibErrorCode = 2;
            if (Utile.isDebug())  Utile.LogDebug("Copy " + soName+ " Start");
            String fromPath = GetDynamicDownloadFolderPath(soName);
            String toPath = GetApplibPath(soName);
            if (Utile.isDebug())  Utile.LogDebug(fromPath+" TO1 "+toPath);
            return CopySdcardFile(fromPath, toPath);
        } catch (Throwable throwable) {
            FLog.e(TAG, "CopyDynamicDownloadFolderSO2Applib soname:" + soName + " ex:" + throwable);
        }
        return false;
    }

    /**
     * The check goes through FileUtile with the relative path from GetAPKSOPath.
     */
    private static boolean HasSOInAPK(String soName){
        String path = GetAPKSOPath(soName);
        if (Utile.isDebug())  Utile.LogDebug(TAG, "check apk:"+path);
        return FileUtile.IsFileExist(path);
    }

    /**
     * Reads the whole source into memory and writes it in one call to fullpath; both the app
     * library path and the persistent download path use this helper.
     */
    private static boolean CopyAPKSO2ApplibWithPath(String soName, String fullpath){
        try {
            String frompath = GetAPKSOPath(soName);
            byte[] data = FileUtile.ReadFile(frompath);
            FileOutputStream fout = new FileOutputStream(fullpath);
            fout.write(data);
            fout.flush();
            fout.close();
            return true;
        } catch (Throwable throwable) {
            FLog.e(TAG, "CopyAPKSO2ApplibWithPath soName:" + soName + " fullpath:"+fullpath+" ex:" + throwable);
        }
        return false;
    }

    /**
     * Puts the packaged library at the download-folder path, where HasSOInDynamicDownloadFolder
     * will find it ahead of the APK on later loads.
     */
    private static boolean CopyAPKSO2ReadWrite(String soName) {
        try {
            return CopyAPKSO2ApplibWithPath(soName, GetDynamicDownloadFolderPath(soName));
        } catch (Throwable throwable) {
            FLog.e(TAG, "CopyAPKSO2ReadWrite soName:" + soName + "  ex:" + throwable);
        }
        return false;
    }

    private static boolean CopyAPKSO2Applib(String soName) {
        try {
            return CopyAPKSO2ApplibWithPath(soName, GetApplibPath(soName));
        } catch (Throwable throwable) {
            FLog.e(TAG, "CopyAPKSO2Applib soName:" + soName + " ex:" + throwable);
        }
        return false;
    }

    /**
     * System.load requires an absolute path, which GetApplibPath provides; any error, including a
     * failed link, is logged and returns false.
     */
    private static boolean LoadSOInApplib(String soName) {
        try {
            String path=GetApplibPath(soName);
            if (!IsFileExists(path)) {
                FLog.e(TAG, "LoadSOInApplib Can't find so at path "+path);
                return false;
            }
            System.load(path);
            return true;
        } catch (Throwable throwable) {
            FLog.e(TAG, "LoadSOInApplib soName:" + soName + "ex:" + throwable);
        }
        return false;
    }

    /**
     * Called right after loading, so the copy does not stay in the private directory; the library
     * already loaded by System.load stays in the process.
     */
    private static void DeleteApplib(String soName) {
        try {
            String path = GetApplibPath(soName);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable throwable) {
            FLog.e(TAG, "DeleteApplib soName:" + soName + " ex:" + throwable);
        }
    }

    /**
     * Android's getDir returns the private "app_libs" style directory; if the "libs" directory is
     * missing and cannot be created, "lib" is tried, and when both fail the "libs" path is
     * returned anyway. The result has no trailing slash, which GetApplibPath adds.
     */
    public static String GetApplibDirectory() {
        String libsPath = mCurrentActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
        try {
            File dir = new File(libsPath);
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    // Try lib as well
                    String libPath = mCurrentActivity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
                    dir = new File(libPath);
                    if (!dir.exists()) {
                        if (!dir.mkdir())
                            return libsPath;
                    }
                    return libPath;
                }
            }
        } catch (Exception ex) {

        }
        return libsPath;
    }

    /**
     * For example, soName "liblogic" gives "<applib dir>/liblogic.so", so callers pass names
     * without an extension.
     */
    public static String GetApplibPath(String soName) {
        String dir = GetApplibDirectory();
        return dir + "/" + soName + ".so";
    }

    // 优先从动态下载目录，其次从apk内，把so库拷贝到程序目录
    public static boolean CopySOToApplib(String soName, Activity activity) {
        // The error code is reset first so it reflects only this call.
        m_iCopySoToApplibErrorCode = 0;
        try {
            mCurrentActivity = activity;
            // The download folder is checked before the APK, so a downloaded library always wins
            // over the packaged one.
            if(HasSOInDynamicDownloadFolder(soName)) {// 1. 动态下载目录
                m_iCopySoToApplibErrorCode = 1;
                if (Utile.isDebug())  Utile.LogDebug("MobaGame-DynamicSOLoader", "dynamic load .so from RW folder");
                return CopyDynamicDownloadFolderSO2Applib(soName);
            } else if(HasSOInAPK(soName)) {// 2.如果apk中有
                m_iCopySoToApplibErrorCode = 10;
                if (Utile.isDebug())  Utile.LogDebug("MobaGame-DynamicSOLoader", "dynamic load .so from APK folder");
                return CopyAPKSO2Applib(soName);
            }
            // Reached only when neither source has the library; an exception thrown before this
            // leaves the code at its last value.
            m_iCopySoToApplibErrorCode = 100;
        } catch (Throwable throwable) {
            FLog.e(TAG, "CopySOToApplib CopySOToApplib EX:" + throwable);
        }
        FLog.e(TAG, "CopySOToApplib Can't find SO " + soName);
        return false;
    }

    // 拷贝APK内动态库存储于可读写目录
    public static boolean CopySOToReadWrite(String soName, Activity activity) {
        try {
            mCurrentActivity = activity;
            if (!HasSOInAPK(soName)) {// 1.如果apk中没有
                Log.e(TAG, "Don't has SO " + soName);
                return false;
            } else {
                return CopyAPKSO2ReadWrite(soName);
            }
        } catch (Throwable throwable) {
            FLog.e(TAG, "CopySOToReadWrite osName:" + soName + " ex:" + throwable);
        }
        FLog.e(TAG, "CopySOToReadWrite Can't find SO " + soName);
        return false;
    }

    // 先拷贝到程序目录再加载，加载后删除拷贝的文件
    public static void LoadSO(String soName, Activity activity){
        try {
            mCurrentActivity = activity;
            if(HasSOInDynamicDownloadFolder(soName)){ // 1. 动态下载目录
                if (Utile.isDebug())  Utile.LogDebug(TAG, "dynamic load .so from RW folder");
                CopyDynamicDownloadFolderSO2Applib(soName);
            } else if(HasSOInAPK(soName)) { // 2.如果apk中有
                if (Utile.isDebug())  Utile.LogDebug(TAG, "dynamic load .so from APK folder");
                CopyAPKSO2Applib(soName);
            } else {
                if (Utile.isDebug())  Utile.LogError(TAG, "Can't find SO " + soName);
                return;
            }
            LoadSOInApplib(soName);
            DeleteApplib(soName);
        } catch (Throwable throwable) {
            FLog.e(TAG, "LoadSO: " + soName + " soName:" + throwable);
        }
    }

    /////////////////////////////////////////////////////////////////////////

    private Activity mActivity = null;
    /**
     * Cache for getApplibDirectory; once it is non-empty it is returned without checking the
     * directory again.
     */
    private String mApplibDir = "";

    /**
     * Must be called before getApplibDirectory, which reads mActivity; without it the call fails
     * inside its try block and a bare "/" is cached.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Strips the "comlibs/{arch}/" prefix and a ".so" or ".bytes" suffix, e.g.
     * "comlibs/arm64-v8a/liblogic.bytes" gives "liblogic". The prefix uses the stored
     * architecture, so a path for another architecture keeps its folder. replace acts on every
     * occurrence, not just the end.
     */
    public String trimSOName(String fromPath) {
        String soName = "";
        try {
            if (fromPath.startsWith("comlibs")) {
                fromPath = fromPath.replace("comlibs" + GetPrefixFolderNameByPlatform(), "");
            }
            if (fromPath.endsWith(".so")) {
                fromPath = fromPath.replace(".so", "");
            } else if (fromPath.endsWith(".bytes")) {
                fromPath = fromPath.replace(".bytes", "");
            }
        } catch (Throwable t) {
            Log.e(TAG, "trimSOName, Throwable: " + t.toString());
        }
        if (null != fromPath) {
            soName = fromPath;
        }
        return soName;
    }

    /**
     * getApplibDirectory ends with "/", so for "comlibs/x86/libfoo.bytes" this yields
     * "<dir>/libfoo.so".
     */
    public String getApplibFilePath(String from) {
        String sFilePath = "";
        try {
            sFilePath = getApplibDirectory() + trimSOName(from) +".so";
        } catch (Throwable t) {
            Log.e(TAG, "getApplibFilePath, Throwable: " + t.toString());
        }
        if (null != sFilePath) {
            return sFilePath;
        }
        return "";
    }

    public String getApplibDirectory() {
        // The cached value is returned on every call after the first, so a later change of
        // activity does not change the directory.
        if (null != mApplibDir && !mApplibDir.isEmpty()) {
            return mApplibDir;
        }
        String dirPath = "";
        try {
            dirPath = mActivity.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
            File dir = new File(dirPath);
            if (!dir.exists()) {
                if (!dir.mkdir()) {
                    // Try lib as well
                    dirPath = mActivity.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath();
                    dir = new File(dirPath);
                    if (!dir.exists()) {
                        if (!dir.mkdir()) {
                            Log.e(TAG, "getApplibDirectory, can not get dir");
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "getApplibDirectory, Throwable: " + t.toString());
        }
        // A trailing slash is added even when no directory path was obtained, so a failed lookup
        // is cached as "/".
        if (!dirPath.endsWith("/")) {
            dirPath += "/";
        }
        if(Utile.isDebug()) Log.d(TAG, "getApplibDirectory: " + dirPath);
        mApplibDir = dirPath;
        return dirPath;
    }

    private static DynamicSOLoader mInstance = null;
    /**
     * Double-checked locking creates one instance lazily; the second null check inside the lock
     * keeps two threads racing past the first check from each creating an instance.
     */
    public static DynamicSOLoader getInstance() {
        if (null == mInstance) {
            synchronized (DynamicSOLoader.class) {
                if (null == mInstance) {
                    mInstance = new DynamicSOLoader();
                }
            }
        }
        return mInstance;
    }
}
