/*
 * Turns a byte count into display text with 1024-based units. Counts below 1 KB are shown as whole
 * bytes, larger ones in KB, MB or GB with two decimals, and GB is the largest unit.
 */
package com.norvaren.downloader;

import java.util.Locale;

/**
 * 文件大小格式化工具
 *
 * <p>把字节数转换成 B、KB、MB、GB 之一，保留两位小数。
 */
final class NotificationByteSizeFormatter {

    private static final long KILOBYTE = 1024L;
    private static final long MEGABYTE = 1024L * 1024L;
    private static final long GIGABYTE = 1024L * 1024L * 1024L;

    private NotificationByteSizeFormatter() {
    }

    /**
     * 把字节数格式化成字符串。
     *
     * @param bytes 字节数
     * @return 格式化后的字符串
     */
    static String format(long bytes) {
        // Negative input is clamped, so -5 formats as "0 B".
        long safeBytes = Math.max(0L, bytes);
        if (safeBytes < KILOBYTE) {
            return safeBytes + " B";
        }
        // Example: 1536 bytes gives 1536/1024 = 1.5, shown as "1.50 KB".
        if (safeBytes < MEGABYTE) {
            return formatUnit(safeBytes, KILOBYTE, "KB");
        }
        if (safeBytes < GIGABYTE) {
            return formatUnit(safeBytes, MEGABYTE, "MB");
        }
        return formatUnit(safeBytes, GIGABYTE, "GB");
    }

    /**
     * 把字节数按指定单位缩放，保留两位小数并附上单位。
     */
    private static String formatUnit(long bytes, long unitBytes, String suffix) {
        // Locale.US forces a dot as the decimal separator. Rounding can reach the next unit's
        // value: 1048575 bytes gives "1024.00 KB".
        return String.format(Locale.US, "%.2f %s", (double) bytes / (double) unitBytes, suffix);
    }
}
