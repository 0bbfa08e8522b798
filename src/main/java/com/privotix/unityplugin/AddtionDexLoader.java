package com.privotix.unityplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.weltara.sdk.Utile;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

/**
 * Copies an apk from assets into the app data directory when it has changed, then makes its
 * classes visible through the app's class loader. It first tries merging dex element arrays and
 * falls back to inserting a parent loader.
 */
public class AddtionDexLoader {
    private static final String TAG = "MobaGame-AddtionDexLoader";

    private static final boolean mConfigUseNewMechanism = true;

    /**
     * All failures are caught and only logged in debug builds, so the caller never sees an
     * exception. A missing asset or a failed copy leaves class loading unchanged.
     */
    public static void Load(final Context context,
                            final String apkName) {
        if (Utile.isDebug()) {
            Thread thisThread = Thread.currentThread();
            long thisThreadId = thisThread.getId();

            Utile.LogDebug(TAG, "Load, context: " + context
                    + ", threadId: " + thisThreadId
                    + ", apkName: " + apkName);
        }

        try {
            Context applicationContext = context.getApplicationContext();
            ApplicationInfo applicationInfo = applicationContext.getApplicationInfo();

            // copyNewFile is the decision. The two compare flags say which fallback checks still
            // apply: md5 first, then file size, then app version.
            boolean copyNewFile = false;
            String outputApkVersion = "";
            String outputApkFileMD5 = "";
            String lastOutputApkFileMD5 = "";
            InputStream apkInputStream = null;
            InputStream md5InputStream = null;
            boolean compareFileSize = true;

            // 文件大小无法比较时，才去比较apk版本号
            boolean compareVersion = true;

            try {
                // This stream stays open through the decision and the copy, and is closed only
                // after both, below.
                apkInputStream = applicationContext.getAssets().open(apkName);
            } catch (Throwable throwable1) {
                // assets中没有apk文件，不加载
                return;
            }

            try {
                // versionName may be null. Later checks treat null and empty alike and skip the
                // version record.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                outputApkVersion = packageInfo.versionName;
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "Load, outputApkVersion: " + outputApkVersion);
                }
            } catch (Throwable throwable1) {
                outputApkVersion = "";
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, versionName Throwable: " + throwable1.toString());
                }
            }

            // 是否在配置文件中修改了apk文件
            // md5文件内容需要读取
            try {
                md5InputStream = applicationContext.getAssets().open(apkName + ".md5");
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(md5InputStream));

                    for (; ; ) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }

                        // 验证md5字符串的实际长度
                        if (line.length() == 32) {
                            // Every 32-character line overwrites the previous one, so the last
                            // such line wins. Lowercasing makes the comparison with the stored
                            // record case-insensitive.
                            outputApkFileMD5 = line.toLowerCase();
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "Load, outputApkFileMD5: " + outputApkFileMD5);
                            }
                        }
                    }
                } catch (Throwable throwable2) {
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "Load, read md5 file Throwable: " + throwable2.toString());
                    }
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Throwable throwable3) {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "Load, close md5 file BufferedReader Throwable: " + throwable3.toString());
                        }
                    }
                }
            } catch (Throwable throwable1) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, open md5 file Throwable: " + throwable1.toString());
                }
            }
            try {
                if (md5InputStream != null) {
                    md5InputStream.close();
                }
            } catch (Throwable throwable1) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, close md5 file Throwable: " + throwable1.toString());
                }
            }

            // The copy lives in the app's data directory under the asset's own name, so a second
            // call with the same apkName reuses it.
            File outputApkFile = new File(applicationInfo.dataDir, apkName);

            try {
                if (!outputApkFile.exists()) {
                    copyNewFile = true;
                    compareFileSize = false;
                    compareVersion = false;
                } else {
                    // The md5 counts only at exactly 32 characters. An empty value, from a missing
                    // file or one with no such line, falls back to the size comparison.
                    if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32) {
                        lastOutputApkFileMD5 = Utile.readFromFile(context, "lastOutputApkFileMD5");
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, lastOutputApkFileMD5: " + lastOutputApkFileMD5);
                        }

                        // 找到上次的记录之后，只按md5判断
                        if (lastOutputApkFileMD5 != null && !lastOutputApkFileMD5.isEmpty()) {
                            // Both sides are lowercased, so hashes stored in either case compare
                            // equal.
                            if (!lastOutputApkFileMD5.toLowerCase().contentEquals(outputApkFileMD5.toLowerCase())) {
                                // 与上次不同，直接复制
                                copyNewFile = true;
                                compareFileSize = false;
                                compareVersion = false;
                            } else {
                                // 与上次相同，无需复制
                                copyNewFile = false;
                                compareFileSize = false;
                                compareVersion = false;
                            }
                        } else {
                            // 找不到上次的记录，默认复制
                            // 改为比较文件大小
                            copyNewFile = true;
                        }
                    } else {
                        // md5文件不存在，或不规范，默认复制
                        // 改为比较文件大小
                        copyNewFile = true;
                    }
                }

                // compareFileSize
                if (compareFileSize) {
                    try {
                        long oldSize = outputApkFile.length();
                        // available() is taken as the asset's full length. That holds only while
                        // nothing has been read from the stream, which is why this comparison runs
                        // before the copy.
                        long newSize = apkInputStream.available();
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, apk file old size: " + oldSize + ", new size: " + newSize);
                        }
                        if (oldSize == newSize) {
                            copyNewFile = false;
                        }
                        // Reached only when both sizes were read. The version check below then
                        // runs only when this size read threw.
                        compareVersion = false;
                    } catch (Throwable throwable1) {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "Load, apk file available Throwable: " + throwable1.toString());
                        }
                    }
                }

                // compareVersion
                if (compareVersion) {
                    if (outputApkVersion != null
                            && !outputApkVersion.isEmpty()) {
                        String lastOutputApkVersion = Utile.readFromFile(context, "lastOutputApkVersion");
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, lastOutputApkVersion: " + lastOutputApkVersion);
                        }

                        if (lastOutputApkVersion != null
                                && !lastOutputApkVersion.isEmpty()
                                && lastOutputApkVersion.contentEquals(outputApkVersion)) {
                            // A stored version equal to the installed versionName keeps the
                            // existing file. An empty or missing record still leads to a copy.
                            copyNewFile = false;
                        }
                    }
                }
            } catch (Throwable throwable1) {
                // Any failure while deciding forces a fresh copy rather than risking a stale file.
                copyNewFile = true;
                compareFileSize = false;
                compareVersion = false;

                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, 1, exists outputApkFile Throwable: " + throwable1.toString());
                }
            }
            File optDir = new File(applicationInfo.dataDir, "opt");
            if (copyNewFile) {
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "Load, use outputApkFile, try to delete...");
                }

                // 删除已有的apk文件，重新复制
                try {
                    if (outputApkFile.exists()) {
                        if (!outputApkFile.delete()) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, can't delete outputApkFile");
                                Utile.toastMakeText(context, "Load, can't delete outputApkFile");
                            }
                        } else {
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "Load, delete outputApkFile");
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "Load, delete outputApkFile Throwable: " + throwable.toString());
                        Utile.toastMakeText(context, "Load, delete outputApkFile Throwable: " + throwable.toString());
                    }
                }

                if (apkInputStream != null) {
                    FileOutputStream apkFileOutputStream = null;
                    try {
                        // Rebuilt from the same path after the delete above, so the stream writes
                        // a new file.
                        outputApkFile = new File(applicationInfo.dataDir, apkName);
                        apkFileOutputStream = new FileOutputStream(outputApkFile);
                        long start = 0;
                        if (Utile.isDebug()) {
                            start = System.currentTimeMillis();
                            Utile.LogDebug(TAG, "Load, copy apk file beign time: " + start);
                        }

                        // 8 KB chunks. Only count bytes are written, because the last read may
                        // fill part of the buffer.
                        byte[] buffer = new byte[1024 * 8];
                        int count = 0;
                        while ((count = apkInputStream.read(buffer)) != -1) {
                            apkFileOutputStream.write(buffer, 0, count);
                        }
                        apkFileOutputStream.flush();

                        if (Utile.isDebug()) {
                            long end = System.currentTimeMillis();
                            long deltaTime = end - start;
                            Utile.LogDebug(TAG, "Load, copy apk file delta time: " + deltaTime  + " ms");
                        }

                        if (outputApkVersion != null
                                && !outputApkVersion.isEmpty()) {
                            // Both records are written only after the whole stream was copied. A
                            // copy that throws leaves the old records, so a differing md5 triggers
                            // another copy on the next launch.
                            Utile.writeToFile(context, "lastOutputApkVersion", outputApkVersion);
                        }

                        if (outputApkFileMD5 != null
                                && outputApkFileMD5.length() == 32) {
                            Utile.writeToFile(context, "lastOutputApkFileMD5", outputApkFileMD5);
                        }
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, outputApkVersion: " + outputApkVersion
                                    + ", outputApkFileMD5: " + outputApkFileMD5
                                    + ", outputApkFile: " + outputApkFile.getAbsolutePath());
                        }

                        try {
                            // The optimized output for the previous apk must not be reused with
                            // the new file. File.delete removes a directory only when it is empty;
                            // otherwise this branch reports the failure.
                            if (optDir.exists()) {
                                if (!optDir.delete()) {
                                    if (Utile.isDebug()) {
                                        Utile.LogError(TAG, "Load, can't delete opt dir");
                                        Utile.toastMakeText(context, "Load, can't delete opt dir");
                                    }
                                } else {
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug(TAG, "Load, delete opt dir");
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, delete opt dir Throwable: " + throwable.toString());
                                Utile.toastMakeText(context, "Load, delete opt dir Throwable: " + throwable.toString());
                            }
                        }
                    } catch (Throwable throwable1) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "Load, outputApkFile Throwable: " + throwable1.toString());
                            Utile.toastMakeText(context, "Load, outputApkFile Throwable: " + throwable1.toString());
                        }
                        // A partial copy is not loaded.
                        outputApkFile.delete();
                    } finally {
                        try {
                            if (apkFileOutputStream != null) {
                                apkFileOutputStream.close();
                            }
                        } catch (Throwable throwable) {
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "Load, close apkFileOutputStream Throwable: " + throwable.toString());
                            }
                        }
                    }
                }
            } else {
                // A file kept by size or version comparison gets its md5 recorded here, so later
                // launches decide by md5 alone. An existing record is left untouched.
                if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32) {
                    if (lastOutputApkFileMD5 == null || lastOutputApkFileMD5.isEmpty()) {
                        Utile.writeToFile(context, "lastOutputApkFileMD5", outputApkFileMD5);
                    }
                }
            }

            try {
                if (apkInputStream != null) {
                    apkInputStream.close();
                }
            } catch (Throwable throwable1) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, close apkInputStream Throwable: " + throwable1.toString());
                }
            }

            try {
                // If the copy never created the file, or failed and removed it, nothing is loaded
                // and the class loaders stay unchanged.
                if (!outputApkFile.exists()) {
                    return;
                }
                // From Android 14 a writable dex file is refused, so the copy is made read-only.
                outputApkFile.setReadOnly();

                try {
                    boolean useNewMechanism = canUseNewMechanism(context);
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "Load, useNewMechanism: " + useNewMechanism);
                    }

                    long start = System.currentTimeMillis();
                    try {
                        if (!optDir.exists()) {
                            optDir.mkdir();
                        }
                    } catch (Throwable throwable1) {
                        // If the opt directory cannot be made, the data directory itself serves as
                        // the optimized-output directory.
                        optDir = new File(applicationInfo.dataDir);
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "Load, mk opt dir Throwable: " + throwable1.toString());
                            Utile.toastMakeText(context, "Load, mk opt dir Throwable: " + throwable1.toString());
                        }
                    }

                    String nativeLibraryDir = applicationInfo.nativeLibraryDir;

                    ClassLoader pathClassLoader = applicationContext.getClassLoader();
                    if (Utile.isDebug()) {
                        Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
                        Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
                    }

                    DexClassLoader dexClassLoader = null;
                    boolean failForElements = false;
                    if (!useNewMechanism) {
                        failForElements = true;
                    } else {
                        // In the new mechanism the DexClassLoader delegates to the app loader, and
                        // its pathList is later replaced by the merged array.
                        dexClassLoader = new DexClassLoader(outputApkFile.getAbsolutePath(),
                                optDir.getAbsolutePath(),
                                nativeLibraryDir,
                                pathClassLoader);

                        try {
                            // 反射获取pathList
                            long mergeDexElementsStartTime = 0;
                            if (Utile.isDebug()) {
                                mergeDexElementsStartTime = System.currentTimeMillis();
                            }

                            Object pathClassLoaderPathList = getPathList(pathClassLoader);
                            if (pathClassLoaderPathList == null) {
                                failForElements = true;
                                // Each recorded error is written to storage and read back by
                                // canUseNewMechanism, so on the next launch the parent-insertion
                                // path is used instead. Nothing in this class clears the record.
                                setNewMechanismError(context, "pathClassLoaderPathList is null");
                            }
                            // If the pathList read above was null, getDexElements throws on
                            // getClass, and control goes to the catch below, which records the
                            // exception text as the error.
                            Object pathClassLoaderDexElements = getDexElements(pathClassLoaderPathList);
                            if (pathClassLoaderDexElements == null) {
                                failForElements = true;
                                setNewMechanismError(context, "pathClassLoaderDexElements is null");
                            }
                            Object dexClassLoaderPathList = getPathList(dexClassLoader);
                            if (dexClassLoaderPathList == null) {
                                failForElements = true;
                                setNewMechanismError(context, "dexClassLoaderPathList is null");
                            }
                            Object dexClassLoaderDexElements = getDexElements(dexClassLoaderPathList);
                            if (dexClassLoaderDexElements == null) {
                                failForElements = true;
                                setNewMechanismError(context, "dexClassLoaderDexElements is null");
                            }

                            if (pathClassLoaderDexElements != null
                                    && dexClassLoaderDexElements != null) {
                                // The added apk's elements go first, so the app's own loader finds
                                // a class from the added apk before a class of the same name in
                                // the app's dex files; DexPathList searches dexElements in array
                                // order.
                                Object combineDexElements1 = combineArray(dexClassLoaderDexElements, pathClassLoaderDexElements);
                                if (combineDexElements1 == null) {
                                    failForElements = true;
                                    setNewMechanismError(context, "combineArray pathClassLoaderDexElements is null");
                                } else {
                                    if (setField(pathClassLoaderPathList, pathClassLoaderPathList.getClass(), "dexElements", combineDexElements1)) {
                                    } else {
                                        failForElements = true;
                                        setNewMechanismError(context, "set combineArray pathClassLoaderDexElements false");
                                    }
                                }

                                // 以第二次合并的结果为准
                                Object combineDexElements2 = combineArray(pathClassLoaderDexElements, dexClassLoaderDexElements);
                                if (combineDexElements2 == null) {
                                    failForElements = true;
                                    setNewMechanismError(context, "combineArray dexClassLoaderDexElements is null");
                                } else {
                                    if (setField(dexClassLoaderPathList, dexClassLoaderPathList.getClass(), "dexElements", combineDexElements2)) {
                                        failForElements = false;
                                    } else {
                                        failForElements = true;
                                        setNewMechanismError(context, "set combineArray dexClassLoaderDexElements false");
                                    }
                                }

                                if (Utile.isDebug()) {
                                    long mergeDexElementsEndTime = System.currentTimeMillis();

                                    long mergeDexElementsDeltaTime = mergeDexElementsEndTime - mergeDexElementsStartTime;
                                    Utile.LogDebug(TAG, "Load, merge dexElements completed. deltaTime: " + mergeDexElementsDeltaTime + " milliseconds");
                                    Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
                                    Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
                                    Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + dexClassLoader.getParent().toString());
                                    Utile.LogDebug(TAG, "Load, dexClassLoader: " + dexClassLoader.toString());
                                }
                            }
                        } catch (Throwable throwable1) {
                            failForElements = true;
                            setNewMechanismError(context, throwable1.toString());

                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, merge dexElements Throwable: " + throwable1.toString());
                                Utile.toastMakeText(context, "Load, merge dexElements Throwable: " + throwable1.toString());
                            }
                        }
                    }

                    // 旧机制：把DexClassLoader插入为pathClassLoader的parent
                    if (failForElements) {
                        // The new loader is built on the app loader's original parent before the
                        // swap below. Building it on the app loader itself would make the two
                        // loaders each other's parent.
                        dexClassLoader = new DexClassLoader(outputApkFile.getAbsolutePath(),
                                optDir.getAbsolutePath(),
                                nativeLibraryDir,
                                pathClassLoader.getParent());

                        try {
                            Field parentField = ClassLoader.class.getDeclaredField("parent");
                            parentField.setAccessible(true);
                            // Parent delegation now asks the added apk before the app's own dex,
                            // so its classes win on duplicate names. If this reflection fails, the
                            // DexClassLoader is built but never reachable from the app loader.
                            parentField.set(pathClassLoader, dexClassLoader);
                        } catch (Throwable throwable1) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, set parent Throwable: " + throwable1.toString());
                                Utile.toastMakeText(context, "Load, set parent Throwable: " + throwable1.toString());
                            }
                        }
                    }

                    if (Utile.isDebug()) {
                        long end = System.currentTimeMillis();
                        long deltaTime = end - start;
                        Utile.LogDebug(TAG, "Load, load dex completed. deltaTime: " + deltaTime + " milliseconds");
                        Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
                        Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
                        Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + dexClassLoader.getParent().toString());
                        Utile.LogDebug(TAG, "Load, dexClassLoader: " + dexClassLoader.toString());
                    }
                } catch (Throwable throwable1) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "Load, ClassLoader Throwable: " + throwable1.toString());
                        Utile.toastMakeText(context, "Load, ClassLoader Throwable: " + throwable1.toString());
                    }
                }
            } catch (Throwable throwable1) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Load, 2, exists outputApkFile Throwable: " + throwable1.toString());
                    Utile.toastMakeText(context, "Load, 2, exists outputApkFile Throwable: " + throwable1.toString());
                }
            }
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Load, Throwable: " + throwable.toString());
                Utile.toastMakeText(context, "Load, Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * A null context yields a non-empty text, which canUseNewMechanism treats as an error.
     */
    public static String getNewMechanismError(final Context context) {
        String newMechanismError = null;
        if (context == null) {
            newMechanismError = "context == null";
        } else {
            newMechanismError = Utile.readFromFile(context, "NewMechanismError");
        }
        return newMechanismError;
    }

    private static void setNewMechanismError(final Context context,
                                             final String error) {
        if (context == null) {
            return;
        }

        Utile.writeToFile(context, "NewMechanismError", error);
    }

    /**
     * Any stored error text disables dex element merging on all later calls. Otherwise the
     * constant flag decides.
     */
    private static boolean canUseNewMechanism(final Context context) {
        if (context == null) {
            return false;
        }

        boolean useNewMechanism = true;
        String newMechanismError = getNewMechanismError(context);
        if (newMechanismError != null && !newMechanismError.isEmpty()) {
            useNewMechanism = false;
        } else {
            useNewMechanism = mConfigUseNewMechanism;
        }
        return useNewMechanism;
    }

    /**
     * pathList is declared on BaseDexClassLoader, and getDeclaredField does not search
     * superclasses, so the field is looked up on that class rather than on loader.getClass().
     * Returns null on any failure.
     */
    private static Object getPathList(ClassLoader loader) {
        Object obj = null;
        try {
            Class<?> baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
            obj = getField(loader, baseDexClassLoaderClass, "pathList");
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getPathList, Throwable: " + throwable.toString());
            }
        }
        return obj;
    }

    /**
     * Throws if the argument is null; callers rely on the surrounding catch.
     */
    private static Object getDexElements(Object dexPathList) {
        return getField(dexPathList, dexPathList.getClass(), "dexElements");
    }

    /**
     * Returns null both when the field is missing and when it holds null, so callers cannot tell
     * these apart.
     */
    private static Object getField(Object obj,
                                   Class<?> cl,
                                   String field) {
        Object ret = null;
        try {
            Field declaredField = cl.getDeclaredField(field);
            declaredField.setAccessible(true);
            ret = declaredField.get(obj);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getField, Throwable: " + throwable.toString());
            }
        }
        return ret;
    }

    /**
     * Returns false on any reflection failure; true means the field now holds the given array.
     */
    private static boolean setField(final Object pathListObj,
                                    final Class<?> pathListClass,
                                    final String field,
                                    final Object combineDexElements) {
        boolean result = true;
        try {
            Field declaredField = pathListClass.getDeclaredField(field);
            declaredField.setAccessible(true);

            declaredField.set(pathListObj, combineDexElements);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "setField, Throwable: " + throwable.toString());
            }
            result = false;
        }

        return result;
    }

    /**
     * Builds a new array, first then second; the component type comes from firstArray. For
     * example, lengths 2 and 3 give length 5, with secondArray starting at index 2. When one side
     * is null, the other array itself is returned, not a copy.
     */
    private static Object combineArray(final Object firstArray,
                                       final Object secondArray) {
        Object ret = null;
        if (firstArray == null
                && secondArray == null) {
            return null;
        } else if (firstArray == null) {
            return secondArray;
        } else if (secondArray == null) {
            return firstArray;
        }

        try {
            Class<?> componentType = firstArray.getClass().getComponentType();
            int firstArrayLength = Array.getLength(firstArray);
            int secondArrayLength = Array.getLength(secondArray);
            // A secondArray whose elements do not fit the first's component type makes arraycopy
            // throw, and null is returned.
            int sumLength = firstArrayLength + secondArrayLength;
            ret = Array.newInstance(componentType, sumLength);
            System.arraycopy(firstArray, 0, ret, 0, firstArrayLength);
            System.arraycopy(secondArray, 0, ret, firstArrayLength, secondArrayLength);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "combineArray, Throwable: " + throwable.toString());
            }
        }
        return ret;
    }
}
