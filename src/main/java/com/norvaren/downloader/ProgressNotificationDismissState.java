/*
 * Keeps one process-wide dismissed flag in a static AtomicBoolean, shared across threads without
 * locking. beginPresentation clears it, markDismissed sets it, and shouldRefresh returns its
 * inverse.
 */
package com.norvaren.downloader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通知是否已被用户或系统清除的标记
 *
 * <p>通知被滑走清除后置位为已清除，下一次构造通知前重置为显示状态。
 */
final class ProgressNotificationDismissState {

    /** 内部：原子标记，记录当前通知是否已被清除。 */
    private static final AtomicBoolean sDismissed = new AtomicBoolean(false);

    private ProgressNotificationDismissState() {
    }

    /**
     * 开始一次新的通知显示，把状态重置为未清除。
     */
    static void beginPresentation() {
        sDismissed.set(false);
    }

    /**
     * 标记当前通知已被清除。
     */
    static void markDismissed() {
        sDismissed.set(true);
    }

    /**
     * 下载进度刷新是否应该重新发起通知。
     */
    static boolean shouldRefresh() {
        // After markDismissed this stays false until the next beginPresentation call.
        return !sDismissed.get();
    }
}
