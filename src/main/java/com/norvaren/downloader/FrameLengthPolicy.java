package com.norvaren.downloader;

/**
 * HTTP message-length arithmetic, kept free of Android dependencies.
 *
 * <p>Parses server-supplied framing headers defensively: malformed values yield
 * "no promise" instead of throwing.
 */
final class FrameLengthPolicy {

    private FrameLengthPolicy() {}

    enum Verdict {
        NO_PROMISE,  // no usable promise
        MATCH,       // exact size
        SHORTFALL,   // fewer bytes than promised
        OVERRUN,     // more bytes than promised
    }

    /**
     * The body-length promise a 200/206 response makes for the bytes that
     * actually arrive, or -1 when none. Conservative by design: HEAD responses
     * and any response with a Transfer-Encoding carry no promise.
     */
    static long parsePromisedBodyLength(int responseCode, String method,
            String contentLength, String transferEncoding, String contentRange) {
        // Other status codes never promise a body length here.
        if (responseCode != 200 && responseCode != 206) return -1;
        if (method != null && method.equalsIgnoreCase("HEAD")) return -1;
        // Any non-blank Transfer-Encoding overrides Content-Length framing.
        if (transferEncoding != null && !transferEncoding.trim().isEmpty()) return -1;
        if (contentLength != null) {
            // Surrounding spaces and tabs are trimmed. For example, " 1024\t" gives 1024, while
            // "1,024" or "+1024" is rejected.
            final Long strict = parseStrictDigits(trimOws(contentLength));
            if (strict != null) return strict;
            // For 200, a malformed Content-Length means no promise, with no fallback.
            if (responseCode != 206) return -1;
            // 206: a malformed Content-Length falls through to Content-Range.
        }
        // Content-Range counts only for 206.
        if (responseCode == 206 && contentRange != null) {
            final Long span = parseContentRangeSpan(contentRange);
            if (span != null) return span;
        }
        return -1;
    }

    /**
     * "bytes first-last/complete": the satisfied range's byte span, or null
     * when absent/unknown ('*'), non-numeric, too long, or span-inconsistent.
     */
    static Long parseContentRangeSpan(String value) {
        if (value == null) return null;
        final int space = value.indexOf(' ');
        if (space < 0) return null;
        // Searches from after the unit's space, so text before it is not scanned.
        final int dash = value.indexOf('-', space + 1);
        if (dash < 0) return null;
        final int slash = value.indexOf('/', dash + 1);
        final String first = value.substring(space + 1, dash);
        // Without a '/', everything after the dash is the last byte position.
        final String last = slash < 0
            ? value.substring(dash + 1)
            : value.substring(dash + 1, slash);
        final Long firstValue = parseStrictDigits(first);
        final Long lastValue = parseStrictDigits(last);
        if (firstValue == null || lastValue == null) return null;
        if (lastValue < firstValue) return null;
        return lastValue - firstValue + 1;
    }

    /**
     * ASCII digits '0'-'9' only - no sign, no whitespace, non-empty, at most 15
     * characters; null when the text does not qualify.
     */
    static Long parseStrictDigits(String text) {
        // At most 15 digits keeps the value below 10^15, well inside long, so parseLong cannot
        // overflow here. The catch is only a backstop.
        if (text == null || text.isEmpty() || text.length() > 15) return null;
        for (int index = 0; index < text.length(); index++) {
            final char ch = text.charAt(index);
            if (ch < '0' || ch > '9') return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Judge the bytes that actually flowed against the promised length. */
    static Verdict reconcile(long promisedBytes, long receivedBytes) {
        // Any negative promise, including the -1 "none" from parsePromisedBodyLength, means no
        // verdict on size.
        if (promisedBytes < 0) return Verdict.NO_PROMISE;
        if (receivedBytes == promisedBytes) return Verdict.MATCH;
        if (receivedBytes < promisedBytes) return Verdict.SHORTFALL;
        return Verdict.OVERRUN;
    }

    private static String trimOws(String value) {
        int begin = 0;
        int end = value.length();
        while (begin < end && (value.charAt(begin) == ' '
                || value.charAt(begin) == '\t')) {
            begin++;
        }
        while (end > begin && (value.charAt(end - 1) == ' '
                || value.charAt(end - 1) == '\t')) {
            end--;
        }
        return value.substring(begin, end);
    }
}
