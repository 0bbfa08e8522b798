/*
 * Works out the active network's transport type and internet capability through
 * ConnectivityManager, reads the device-wide received-byte total from TrafficStats, and pushes
 * both to native code. registerNetworkChangeListener does the one-time setup under the class lock.
 * It reports the initial type, registers a callback whose events call dispatchNetworkType, and
 * starts a daemon thread that re-dispatches the type and reports the byte total every second.
 * dispatchNetworkType is also class-synchronized and compares against the shared sLastNetworkType,
 * so native code only hears about changes. Native link errors are swallowed throughout.
 */
package com.norvaren.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.TrafficStats;

import java.util.concurrent.ThreadFactory;

/**
 * 网络类型/流量统计工具
 *
 * <p>提供当前网络类型检测、网络是否可用判断、累计流量读取,以及把网络变化事件
 * 回推给 JNI 层的能力。
 */
public class NetworkUtils {

    /** 网络类型：无网络 */
    public static final int NETWORK_TYPE_NONE = 0;
    /** 网络类型：Wi-Fi */
    public static final int NETWORK_TYPE_WIFI = 1;
    /** 网络类型：移动网络 */
    public static final int NETWORK_TYPE_MOBILE = 2;
    /** 网络类型：其他（VPN/Ethernet/蓝牙等） */
    public static final int NETWORK_TYPE_OTHER = 3;
    /** 网络类型：未知 */
    public static final int NETWORK_TYPE_UNKNOWN = -1;

    private NetworkUtils() {
    }

    // Native methods: upcalls into the native engine.

    /** 通知 native 侧当前网络类型已变化。 */
    private static native void nativeOnNetworkTypeChanged(int type);
    /**
     * 定时把本机累计收到的总字节数告知 native 侧。
     *
     * <p>该累计值来自 {@link android.net.TrafficStats#getTotalRxBytes()}（含 TCP/UDP，
     * 未必精确到单次下载任务，但可作观测用）。
     */
    private static native void nativeOnTotalRxBytesUpdate(long totalRxBytes);

    // Internal guards: register network callback only once.

    /** 内部：网络回调是否已注册，保证只注册一次。 */
    private static boolean sNetworkCallbackRegistered = false;
    /** 内部：总流量监控线程是否已启动，保证只启动一次。 */
    private static boolean sRxMonitorStarted = false;
    /** 内部：上次上报给 native 的网络类型缓存，避免重复上报。 */
    private static volatile int sLastNetworkType = NETWORK_TYPE_UNKNOWN;

    /**
     * 获取当前网络类型。
     *
     * @param context 上下文
     * @return 网络类型(NETWORK_TYPE_NONE/WIFI/MOBILE/OTHER/UNKNOWN)
     */
    public static int getNetworkType(Context context) {
        // A null context gives UNKNOWN, not NONE: the state could not be determined, which differs
        // from being offline.
        if (context == null) return NETWORK_TYPE_UNKNOWN;
        try {
            // Android API 23+ 不再推荐使用 activeNetworkInfo，
            // 改用 NetworkCapabilities 检查，兼容 TV/Wi-Fi/Ethernet/蓝牙 等 transports
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return NETWORK_TYPE_UNKNOWN;
            // getActiveNetwork() -> Nullable Network; getNetworkCapabilities(Network)
            // 可能抛 SecurityException (缺少权限) 或 DeadObjectException，须兜底。
            android.net.Network activeNetwork = cm.getActiveNetwork();
            // No active network means disconnected, so NONE. A failed query yields UNKNOWN
            // instead.
            if (activeNetwork == null) return NETWORK_TYPE_NONE;
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) return NETWORK_TYPE_UNKNOWN;
            // Wi-Fi is tested before cellular, so a network that reports both transports is
            // classified as WIFI.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return NETWORK_TYPE_WIFI;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return NETWORK_TYPE_MOBILE;
            } else {
                // TRANSPORT_ETHERNET / TRANSPORT_BLUETOOTH / TRANSPORT_VPN
                return NETWORK_TYPE_OTHER;
            }
        } catch (Exception e) {
            // Any exception from the system service, such as a missing permission, maps to UNKNOWN
            // rather than propagating.
            return NETWORK_TYPE_UNKNOWN;
        }
    }

    /**
     * 判断当前网络是否可用。
     *
     * @param context 上下文
     * @return 网络可用返回 true，否则返回 false
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // API 23+ 替代 cm.getActiveNetworkInfo()。
            // cm.getActiveNetwork() 在缺少权限或系统错误时可能抛异常，捕获兜底。
            android.net.Network net = cm.getActiveNetwork();
            if (net == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            // Only NET_CAPABILITY_INTERNET is checked, not whether the network has been validated.
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            // 网络系统服务异常 / DeadObject / IllegalStateException — 都按"不可用"处理
            return false;
        }
    }

    /**
     * 读取本机累计收到的总字节数。
     *
     * @return 字节数,读取不到时返回 0
     */
    public static long getTotalRxBytes() {
        try {
            long total = TrafficStats.getTotalRxBytes();
            // The UNSUPPORTED sentinel is mapped to 0 so it is not passed on as a byte count.
            if (total == TrafficStats.UNSUPPORTED) return 0;
            return total;
        } catch (Throwable e) {
            // Throwable is caught so a failing platform call reads as 0 instead of ending the
            // monitor loop.
            return 0;
        }
    }

    /**
     * 系统 SDK 调用入口：注册网络类型回调 + 总流量监控线程。
     *
     * <p>幂等：多次调用只会注册一次。
     *
     * @param context 上下文
     */
    public static void registerNetworkChangeListener(Context context) {
        // The public overload supplies a factory that creates plain threads. The name and daemon
        // flag are applied afterwards by the overload it calls.
        registerNetworkChangeListener(context, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                return new Thread(runnable);
            }
        });
    }

    /**
     * 注册网络类型回调和总流量监控线程。必须幂等；注册失败时不要置位已注册标志，
     * 以便恢复后下一次调用能真正重试。
     *
     * @param context 上下文
     * @param threadFactory 创建监控线程的工厂
     */
    static synchronized void registerNetworkChangeListener(Context context,
                                                           ThreadFactory threadFactory) {
        // 首次注册时先上报一次当前网络类型。
        if (!sNetworkCallbackRegistered && !sRxMonitorStarted) {
            // The initial report runs only while both flags are false, on the first call or after
            // both setup steps failed. Seeding sLastNetworkType here stops dispatchNetworkType
            // from sending the same type again.
            sLastNetworkType = getNetworkType(context);
            try {
                // A link failure is ignored so the rest of the setup still runs.
                nativeOnNetworkTypeChanged(sLastNetworkType);
            } catch (UnsatisfiedLinkError ignored) {}
        }

        if (!sNetworkCallbackRegistered) {
            try {
                ConnectivityManager cm = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // If no ConnectivityManager is available, the flag stays false and a later call
                // retries registration.
                if (cm != null) {
                    cm.registerNetworkCallback(
                            new NetworkRequest.Builder().build(),
                            new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(android.net.Network network) {
                                    // Each callback recomputes the active network's type instead
                                    // of using the network argument. An event that leaves the
                                    // active type unchanged therefore sends nothing.
                                    dispatchNetworkType(context);
                                }

                                @Override
                                public void onLost(android.net.Network network) {
                                    dispatchNetworkType(context);
                                }

                                @Override
                                public void onCapabilitiesChanged(android.net.Network network,
                                        NetworkCapabilities caps) {
                                    dispatchNetworkType(context);
                                }
                            }
                    );
                    // The flag is set only after registration returns. An exception skips this
                    // line and leaves the next call free to retry.
                    sNetworkCallbackRegistered = true;
                }
            } catch (Exception ignored) {
            }
        }

        if (sRxMonitorStarted) {
            return;
        }
        try {
            // The lambda captures context, which stays referenced for the thread's lifetime.
            Thread thread = threadFactory.newThread(() -> monitorRxBytes(context));
            thread.setName("mgrp-rx-monitor");
            // Daemon, so this endless polling thread does not keep the process from exiting.
            thread.setDaemon(true);
            thread.start();
            // Set only after start succeeds. If thread creation throws, a later call tries again.
            sRxMonitorStarted = true;
        } catch (OutOfMemoryError | RuntimeException ignored) {
        }
    }

    private static void monitorRxBytes(Context context) {
        // The loop ends only on interruption; other failures in an iteration are swallowed and
        // polling continues.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Polling also re-checks the type, which covers changes the callback missed or a
                // callback that was never registered.
                dispatchNetworkType(context);
                nativeOnTotalRxBytesUpdate(getTotalRxBytes());
            } catch (Throwable ignored) {
            }
            try {
                // A one-second interval gives about 60 byte-total reports per minute.
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, then leaves the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private static synchronized void dispatchNetworkType(Context context) {
        // Example: if the cache holds WIFI and WIFI is read, nothing is sent. If MOBILE is read,
        // the cache becomes MOBILE and native code receives 2.
        int currentNetworkType = getNetworkType(context);
        if (currentNetworkType != sLastNetworkType) {
            // The cache is updated before the native call, so a link failure still counts as
            // reported and is not retried.
            sLastNetworkType = currentNetworkType;
            try {
                nativeOnNetworkTypeChanged(currentNetworkType);
            } catch (UnsatisfiedLinkError ignored) {}
        }
    }
}
