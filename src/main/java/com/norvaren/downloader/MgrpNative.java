/*
 * Declares the JNI entry points into the native "mgrp" library and the integer codes for its
 * background download state. The static initializer loads the library once, when the class is
 * first initialized, and logs a failure instead of rethrowing it. Calling ensureLoaded is enough
 * to trigger that load. If loading failed, the native methods stay unlinked and calling them
 * throws UnsatisfiedLinkError.
 */
package com.norvaren.downloader;

import android.util.Log;

/**
 * JNI 绑定声明。
 *
 * <p>把所有 native 方法集中在一处声明，Java 侧签名和 native 库导出函数需一一对应。
 *
 * <p>加载顺序：类初始化时加载 {@code mgrp} 库；加载失败只记录警告日志，不让类加载本身抛出。
 */
public final class MgrpNative {

    /** native 后台下载状态码。 */
    static final int BACKGROUND_DOWNLOAD_UNKNOWN        = -1;
    static final int BACKGROUND_DOWNLOAD_IDLE           = 0;
    static final int BACKGROUND_DOWNLOAD_ACTIVE         = 1;
    static final int BACKGROUND_DOWNLOAD_SUCCEEDED      = 2;
    static final int BACKGROUND_DOWNLOAD_UNSUCCESSFUL   = 3;

    static {
        // 捕获所有加载失败并记录日志，保证 class 加载本身不抛。
        try {
            System.loadLibrary("mgrp");
        } catch (Throwable t) {
            // Catching Throwable also covers UnsatisfiedLinkError and SecurityException, so class
            // initialization does not fail with ExceptionInInitializerError.
            Log.w("MGRP", "MgrpNative: System.loadLibrary(mgrp) failed", t);
        }
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private MgrpNative() {}

    /** 显式触发一次加载，便于在 SDK 初始化入口主动检测 library 是否可用。 */
    static void ensureLoaded() {
        // No-op: 进入类初始化块即完成 load。
    }

    static native int nativeHasActiveDownloads();

    static native int nativePauseAll();

    static native int nativeResumeAll();

    static native int nativeResumeUnfinishedDownloads(String savePath);

    static native int nativeTakeBackgroundDownloadState();

    static native String nativeGetNotificationName();

    static native boolean nativeGetShowNotification();

    static native long[] nativeGetActiveProgress();
}
