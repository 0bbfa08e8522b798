package com.norvaren.downloader;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/**
 * 统一的代理证据判定逻辑。
 *
 * <p>判据（按优先级）：
 * <ol>
 *   <li>已有权威判据 → 命中，身份沿用传入的字符串。</li>
 *   <li>{@code errorCode == 6}（Range 不受支持）且 {@code statusCode == 200} → 查系统代理兜底，
 *       找到非 DIRECT 代理即命中，身份取该代理的 {@code host:port}。</li>
 *   <li>其余情况 → 不命中。</li>
 * </ol>
 */
final class OkHttpProxyEvidence {

    /** Range 不受支持对应的错误码。*/
    private static final int ERR_RANGE_NOT_SUPPORTED = 6;

    /** Range 未生效时返回的 HTTP 状态码。*/
    private static final int HIJACK_STATUS = 200;

    private OkHttpProxyEvidence() {}

    /**
     * 判定结果：是否命中 proxy 嫌疑 + 可选 identity。
     *
     * <p>{@code inPath=true 且 identity 为空} 表示命中但未拿到身份；
     * {@code inPath=false} 时 identity 固定为空。
     */
    static final class Evidence {
        /** 是否满足"被 proxy 改写请求"的嫌疑规则（含兜底情形）。*/
        final boolean inPath;
        /** 身份字符串（形如 {@code "203.0.113.10:8080"} / {@code "proxy.example:3128"}）。
         * 空串 = 未拿到 identity。*/
        final String identity;

        Evidence(boolean inPath, String identity) {
            this.inPath = inPath;
            // Identity is never null; a null from the caller becomes "", meaning "no identity".
            this.identity = (identity == null) ? "" : identity;
        }

        static final Evidence NONE = new Evidence(false, "");
    }

    /**
     * 合并规则判定入口.
     *
     * @param primaryVerdict   已拿到的权威判据；为 true 直接沿用不再做任何兜底判定.
     * @param commProxyId      权威判据对应的身份字符串.
     * @param statusCode       HTTP 状态码.
     * @param errorCode        错误码，为 6 时走兜底 system proxy 判定.
     * @param url              请求 URL，用于查 system proxy；{@code null} 时兜底不命中.
     */
    static Evidence combine(boolean primaryVerdict, String commProxyId,
            int statusCode, int errorCode, String url) {
        if (primaryVerdict) {
            // A null commProxyId still gives inPath=true, with an empty identity.
            return new Evidence(true, commProxyId);
        }
        // 兜底：error_code=6 + statusCode==200 → 走 system proxy 兜底
        if (errorCode == ERR_RANGE_NOT_SUPPORTED && statusCode == HIJACK_STATUS) {
            Proxy systemProxy = firstNamedSystemProxy(url);
            if (systemProxy == null) return Evidence.NONE;
            // identityOf may still return "", giving a hit without an identity.
            return new Evidence(true, identityOf(systemProxy));
        }
        return Evidence.NONE;
    }

    /**
     * 由 {@link Proxy} 格式化成 {@code host:port} 形态。
     *
     * <ul>
     *   <li>{@code DIRECT} 或非 {@link InetSocketAddress} → {@code ""}</li>
     *   <li>IPv6 裸地址自动补 {@code []}</li>
     *   <li>非正端口 → {@code ""}</li>
     * </ul>
     */
    static String identityOf(Proxy proxy) {
        if (proxy == null || proxy.type() == Proxy.Type.DIRECT) return "";
        SocketAddress raw = proxy.address();
        if (!(raw instanceof InetSocketAddress)) return "";
        InetSocketAddress isa = (InetSocketAddress) raw;
        int port = isa.getPort();
        // An unset or zero port yields no identity, not "host:0".
        if (port <= 0) return "";
        String host;
        if (isa.isUnresolved()) {
            host = isa.getHostName();
        } else {
            InetAddress addr = isa.getAddress();
            host = (addr != null) ? addr.getHostAddress() : isa.getHostName();
        }
        if (host == null || host.isEmpty()) return "";
        // IPv6 裸地址加 [] 与 URI 语法一致，避免和端口分隔符混淆
        if (host.indexOf(':') >= 0) host = "[" + host + "]";
        return host + ":" + port;
    }

    /**
     * 取第一个非 DIRECT 的 system proxy；找不到返回 null.
     */
    static Proxy firstNamedSystemProxy(String url) {
        if (url == null) return null;
        try {
            ProxySelector ps = ProxySelector.getDefault();
            if (ps == null) return null;
            // A malformed URL makes URI.create throw; this is caught below and treated as no
            // proxy.
            List<Proxy> list = ps.select(URI.create(url));
            if (list == null) return null;
            for (Proxy p : list) {
                // Selector order is kept, and null entries are skipped; the first non-DIRECT entry
                // wins.
                if (p != null && p.type() != Proxy.Type.DIRECT) return p;
            }
        } catch (Exception ignored) {
            // URI 格式异常 / select 抛异常 → 当作无 proxy
        }
        return null;
    }
}
