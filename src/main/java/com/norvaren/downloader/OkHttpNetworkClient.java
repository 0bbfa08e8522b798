/*
 * Runs HTTP requests through one lazily built, shared OkHttp client and reports every outcome to a
 * native peer through static JNI callbacks keyed by a native handle. start() derives a per-request
 * client, tags the Request with this instance and enqueues it. Its callback filters error
 * statuses, streams the body in chunks of at most mBufCapacity bytes and checks the received count
 * against the promised length. A per-call event listener reports phase timings and connection
 * identity, tracks the connection in use and feeds failed addresses into a per-host registry that
 * the custom DNS uses to move them to the end of the list. cancel() zeroes the handle under the
 * same lock every callback takes, and fetchSync/fetchSyncEx run blocking requests on the same
 * shared client.
 */
package com.norvaren.downloader;

import android.util.Log;

import com.norvaren.shaded.okhttp3.Call;
import com.norvaren.shaded.okhttp3.Callback;
import com.norvaren.shaded.okhttp3.Connection;
import com.norvaren.shaded.okhttp3.ConnectionPool;
import com.norvaren.shaded.okhttp3.Dispatcher;
import com.norvaren.shaded.okhttp3.Dns;
import com.norvaren.shaded.okhttp3.EventListener;
import com.norvaren.shaded.okhttp3.Handshake;
import com.norvaren.shaded.okhttp3.OkHttpClient;
import com.norvaren.shaded.okhttp3.Protocol;
import com.norvaren.shaded.okhttp3.Request;
import com.norvaren.shaded.okhttp3.Response;
import com.norvaren.shaded.okhttp3.ResponseBody;
import com.norvaren.shaded.okhttp3.internal.http2.Http2Connection;
import com.norvaren.shaded.okhttp3.internal.http2.Settings;
import com.norvaren.shaded.okio.BufferedSource;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * 基于 OkHttp 的异步 HTTP 客户端。
 *
 * 通过 JNI 回调向 native 层上报结果：
 *   - nativeOnHeaders / nativeOnData / nativeOnDataDirect / nativeOnComplete / nativeOnError
 *   - nativeOnTimingEvent / nativeOnRemoteIp / nativeOnConnInfo
 *
 * 回调由 OkHttp 的线程池驱动。
 *
 * 环境变量 {@code MGRP_SS_DIAG_FORCE_HTTP1}（"1" 或 "true"）在构建共享客户端时强制使用 HTTP/1.1。
 */
public class OkHttpNetworkClient {

    /**
     * Log tag used by the frame-length overrun warning and the reflection failures logged further
     * down.
     */
    private static final String TAG = "MGRP";

    // ── 默认读缓冲区容量 ──
    private static final int BUF_CAPACITY = 65536;

    // 每线程一个复用的 DirectByteBuffer
    private static final ThreadLocal<ByteBuffer> sDirectBuffer = new ThreadLocal<>();

    // ── 共享 OkHttpClient 单例（复用线程池+连接池）──
    // 延迟初始化，首次 getSharedClient 时创建。
    private static volatile OkHttpClient sSharedClient;
    // 构建共享客户端前从环境变量确定。
    private static volatile boolean sForceHttp1;

    // 测试钩子。
    static volatile EventListener.Factory sTestEventListenerFactory;
    /**
     * When non-null, cancel() and fetchSync() throw this exception after they have done their real
     * work; setTestJniCallFault resets the hit counter before installing it, and passing null
     * disables it.
     */
    static volatile RuntimeException sTestJniCallFault;
    /**
     * Counts how many times maybeThrowTestJniCallFault actually threw; read back through
     * testJniCallFaultHits().
     */
    static final AtomicInteger sTestJniCallFaultHits = new AtomicInteger();

    /**
     * Accepts exactly "1" or any casing of "true", so "TRUE" gives true and "yes" gives false. An
     * unset variable, or any Throwable from getenv, yields false and leaves HTTP/2 negotiation
     * enabled.
     */
    private static boolean resolveForceHttp1FromEnv() {
        try {
            String value = System.getenv("MGRP_SS_DIAG_FORCE_HTTP1");
            return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
        } catch (Throwable t) {
            return false;
        }
    }

    // 双重检查的延迟初始化
    private static OkHttpClient getSharedClient() {
        // The volatile field is read once into a local, so the common path costs a single volatile
        // read. The second read inside the lock stops two threads that both saw null from building
        // two clients.
        OkHttpClient client = sSharedClient;
        if (client == null) {
            synchronized (OkHttpNetworkClient.class) {
                client = sSharedClient;
                if (client == null) {
                    // The flag is refreshed right before each build, so sForceHttp1 always matches
                    // the client it configured; the environment is read once per build, not once
                    // per request.
                    sForceHttp1 = resolveForceHttp1FromEnv();
                    client = buildSharedClient(sForceHttp1);
                    sSharedClient = client;
                }
            }
        }
        return client;
    }

    /**
     * The counter is reset before the fault is published, so hits counted afterwards belong to
     * this fault only.
     */
    static void setTestJniCallFault(RuntimeException fault) {
        sTestJniCallFaultHits.set(0);
        sTestJniCallFault = fault;
    }

    static int testJniCallFaultHits() {
        return sTestJniCallFaultHits.get();
    }

    /**
     * With a fault installed it throws on every call and counts each throw; with none installed it
     * returns without effect.
     */
    private static void maybeThrowTestJniCallFault() {
        RuntimeException fault = sTestJniCallFault;
        if (fault == null) return;
        sTestJniCallFaultHits.incrementAndGet();
        throw fault;
    }

    // 切换测试监听工厂后重建共享客户端。
    static void setTestEventListenerFactory(EventListener.Factory factory) {
        // Unlike getSharedClient, this rebuilds unconditionally. Calls already running keep the
        // client they started with, and every later start() or fetchSync picks up the new listener
        // factory.
        synchronized (OkHttpNetworkClient.class) {
            sTestEventListenerFactory = factory;
            sForceHttp1 = resolveForceHttp1FromEnv();
            sSharedClient = buildSharedClient(sForceHttp1);
        }
    }

    // 默认 Dispatcher 的 maxRequests=64 / maxRequestsPerHost=5，这里都提升到 128。
    private static Dispatcher buildDispatcher() {
        // Raising the per-host limit to the global one lets up to 128 calls to a single host run
        // at once instead of queueing after the fifth.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(128);
        dispatcher.setMaxRequestsPerHost(128);
        return dispatcher;
    }

    private static OkHttpClient buildSharedClient(boolean forceHttp1) {
        // 始终使用 MgrpEventListener 上报阶段计时与连接信息；存在测试监听时与之组合。
        EventListener.Factory testFactory = sTestEventListenerFactory;
        // With a test factory installed, each call gets a fresh MgrpEventListener paired with the
        // test listener. The combined listener forwards each event to the primary first; without a
        // test factory the plain per-call factory is used.
        EventListener.Factory eventListenerFactory = testFactory == null
                ? MgrpEventListener.FACTORY
                : call -> new CombinedEventListener(new MgrpEventListener(), testFactory.create(call));
        // retryOnConnectionFailure(false) turns off OkHttp's automatic recovery after a connection
        // failure, so the failure reaches onFailure and the listener's connectFailed. Redirects
        // are followed, so the final URL reported to native code can differ from the requested
        // one.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(true)
                .retryOnConnectionFailure(false)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .dispatcher(buildDispatcher())
                // 最多保留 16 个空闲连接，空闲 5 分钟后回收。
                .connectionPool(new ConnectionPool(16, 5, TimeUnit.MINUTES))
                // 系统 DNS 之上保持候选顺序，把近期连接失败地址推到尾部。
                .dns(new FailureAwareDns())
                .eventListenerFactory(eventListenerFactory);
        // Listing only HTTP/1.1 stops ALPN from negotiating h2 for this client and for every
        // client derived from it with newBuilder().
        if (forceHttp1) builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        return builder.build();
    }

    // ── 状态机 ──
    private static final int STATE_IDLE = 0;
    /**
     * start() moves IDLE to RUNNING once, any terminal outcome moves RUNNING to DONE, and cancel()
     * sets CANCELLED from any state. Because start() proceeds only from IDLE, an instance serves a
     * single request, and a cancelled or finished instance ignores later start() calls.
     */
    private static final int STATE_RUNNING = 1;
    private static final int STATE_CANCELLED = 2;
    private static final int STATE_DONE = 3;

    // ── 错误码（经 nativeOnError 上报）──
    private static final int ERR_NONE = 0;
    /**
     * These values are passed unchanged to nativeOnError. classifyException and mapException
     * return them for transport failures, and onResponse chooses the status-specific ones.
     */
    private static final int ERR_NETWORK_UNAVAILABLE = 1;
    private static final int ERR_CONNECTION_TIMEOUT = 2;
    private static final int ERR_READ_TIMEOUT = 3;
    private static final int ERR_HTTPS_CERTIFICATE_ERROR = 4;
    private static final int ERR_CANNOT_RESOLVE_HOSTNAME = 5;
    private static final int ERR_RANGE_NOT_SUPPORTED = 6;
    private static final int ERR_UNKNOWN = 7;
    private static final int ERR_UNAUTHORIZED = 8;
    private static final int ERR_FORBIDDEN = 9;
    private static final int ERR_NOT_FOUND = 10;
    private static final int ERR_PROXY_ERROR = 11;
    private static final int ERR_CONNECTION_ABORTED = 12;

    // ── 计时事件编号（经 nativeOnTimingEvent 上报）──
    private static final int EVENT_DNS_MS = 0;
    /**
     * Passed as eventId to nativeOnTimingEvent with a nanosecond duration. TCP spans connectStart
     * to connectEnd, TLS spans secureConnectStart to secureConnectEnd, and TTFB and TOTAL are both
     * measured from callStart.
     */
    private static final int EVENT_TCP_MS = 1;
    private static final int EVENT_TLS_MS = 2;
    private static final int EVENT_TTFB_MS = 3;
    private static final int EVENT_TOTAL_MS = 4;
    // 建连耗时（dnsStart → connectEnd；未发生 DNS 时从 connectStart 起算）。
    private static final int EVENT_CONNECT_MS = 5;

    // ── 实例字段 ──
    private volatile long mNativePtr;
    /**
     * Clamped in the constructor. It is also the chunk size, so each data callback carries at most
     * this many bytes.
     */
    private final int mBufCapacity;
    /**
     * Shared between the caller's thread (start, cancel) and OkHttp threads. DONE is only set by
     * compare-and-set from RUNNING, so it never overwrites CANCELLED; cancel() sets CANCELLED
     * unconditionally.
     */
    private final AtomicInteger mState = new AtomicInteger(STATE_IDLE);
    // 由 cancel() 在 mNativeLock 下读取。
    private volatile Call mCall;
    // 当前连接的路由是否经过代理；由 connectStart 写入，onFailure/onResponse 读取。
    private volatile boolean mUsingProxy = false;
    // 当前连接实际选中的 Proxy 身份，用于代理证据。
    private volatile String mProxyIdentity = "";
    // 请求目标 URL，传给 OkHttpProxyEvidence.combine。
    private String mRequestUrl = null;
    // 当前持有的连接，connectionReleased 时清空。
    private volatile Connection mConnection;
    // 最近一次获取的连接；onFailure 时用于退役 HTTP/1.x 连接。
    private volatile Connection mLastConnection;
    // mNativePtr 在此锁下清零；每次回调前在锁内重新检查是否为 0。
    private final Object mNativeLock = new Object();
    // start() 中检测请求是否带 Range；带 Range 却收到 200 时按
    // ERR_RANGE_NOT_SUPPORTED 上报，而不是把整个文件当作所请求的区间。
    private boolean mHasRangeHeader = false;

    /**
     * Polled by both read loops; while it is true, the loop sleeps in 10 ms steps and the response
     * stays open.
     */
    private volatile boolean mPauseRead = false;  // 为 true 时读取循环暂停

    // ── 构造与 JNI 回调 ────────────────────────────────────────
    /** 创建客户端并绑定到指定 native handle；bufCapacity 超出 [16384, 1048576] 时使用 BUF_CAPACITY。 */
    public OkHttpNetworkClient(long nativePtr, int bufCapacity) {
        // A handle of 0 means detached: every invokeNative* method checks for 0 under mNativeLock
        // and skips the native call.
        mNativePtr = nativePtr;
        // Example: 8192 and 2000000 both become 65536, while 32768 is kept as given.
        mBufCapacity = (bufCapacity < 16384 || bufCapacity > 1048576) ? BUF_CAPACITY : bufCapacity;
    }

    /** 获取线程本地 DirectByteBuffer（复用）；分配失败时返回 null。 */
    private static ByteBuffer acquireDirectBuffer(int capacity) {
        // The buffer belongs to the worker thread, not the request, so it is reused across
        // requests on that thread; it is only replaced when a larger capacity is asked for.
        // clear() plus limit(capacity) exposes only the requested size, e.g. a cached 1 MiB buffer
        // used with capacity 65536 offers 65536 bytes.
        ByteBuffer buf = sDirectBuffer.get();
        if (buf == null || buf.capacity() < capacity) {
            try {
                buf = ByteBuffer.allocateDirect(capacity);
                sDirectBuffer.set(buf);
            } catch (OutOfMemoryError e) {
                // Returning null sends onResponse to the heap byte[] path instead of failing the
                // download.
                return null;
            }
        }
        ((Buffer) buf).clear();
        ((Buffer) buf).limit(capacity);
        return buf;
    }

    /** 暂停读取 */
    public void pauseRead() { mPauseRead = true; }

    /** 恢复读取 */
    public void resumeRead() { mPauseRead = false; }

    // ── JNI 回调（在 OkHttp 线程池中调用）──

    private void invokeNativeHeaders(int statusCode, String[] keys, String[] values, String finalUrl) {
        // The lock is held across the native call, so cancel() cannot zero the handle while a
        // callback is using it; cancel() waits for any callback already inside this block.
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnHeaders(mNativePtr, statusCode, keys, values, finalUrl);
        }
    }

    /** 字节版 onData 回调——DirectByteBuffer 不可用时的降级路径使用。 */
    private void invokeNativeData(byte[] data, int length) {
        // The same array is refilled after this returns, and only its first length bytes belong to
        // this chunk.
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnData(mNativePtr, data, length);
        }
    }

    /** 直接 ByteBuffer 版 onData 回调。 */
    private void invokeNativeDataDirect(ByteBuffer buffer, int length) {
        // The reads advance the buffer's position; the chunk is the length bytes starting at index
        // 0, whatever the position is now.
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnDataDirect(mNativePtr, buffer, length);
        }
    }

    private void invokeNativeComplete() {
        // Sent after the frame-length check passes, or right away when the response has no body.
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnComplete(mNativePtr);
        }
    }

    // 无错误信息的错误上报，附带代理证据。
    private void invokeNativeError(int errorCode, int httpStatus) {
        // Proxy evidence is computed outside the lock, from the proxy fields set by connectStart
        // and the request URL saved by start().
        OkHttpProxyEvidence.Evidence evidence = proxyEvidence(httpStatus, errorCode);
        invokeNativeError(errorCode, httpStatus, "", evidence.inPath, evidence.identity);
    }
    // 带错误信息的错误上报，附带代理证据。
    private void invokeNativeError(int errorCode, int httpStatus, String errorMsg) {
        // Used by the malformed-URL, transport-failure and frame-length-shortfall paths, where
        // errorMsg carries a diagnostic string.
        OkHttpProxyEvidence.Evidence evidence = proxyEvidence(httpStatus, errorCode);
        invokeNativeError(errorCode, httpStatus, errorMsg, evidence.inPath, evidence.identity);
    }

    private void invokeNativeError(
            int errorCode,
            int httpStatus,
            String errorMsg,
            boolean proxyCorrelatedRedirectInPath,
            String proxyIdentity) {
        // The evidence arguments are not recomputed here, so they reflect the proxy state at the
        // moment the error was classified.
        synchronized (mNativeLock) {
            if (mNativePtr != 0) {
                nativeOnError(mNativePtr, errorCode, httpStatus, errorMsg,
                        proxyCorrelatedRedirectInPath, proxyIdentity);
            }
        }
    }

    /**
     * mUsingProxy stays false when no connectStart ran for this instance, e.g. a failure before
     * any connect or a call served by a pooled connection.
     */
    private OkHttpProxyEvidence.Evidence proxyEvidence(int httpStatus, int errorCode) {
        return OkHttpProxyEvidence.combine(
                mUsingProxy,
                mProxyIdentity,
                httpStatus,
                errorCode,
                mRequestUrl);
    }

    private void invokeNativeTimingEvent(int eventId, long durationNs) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnTimingEvent(mNativePtr, eventId, durationNs);
        }
    }

    /**
     * Called from connectEnd with the address of the socket that just connected.
     */
    private void invokeNativeRemoteIp(String ip) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnRemoteIp(mNativePtr, ip);
        }
    }

    /**
     * connId is the connection's identity hash, so consecutive calls reporting the same id are
     * most likely sharing one pooled connection; protoCode comes from protoCodeOf.
     */
    private void invokeNativeConnInfo(int connId, boolean reused, int protoCode, String remoteIp) {
        synchronized (mNativeLock) {
            if (mNativePtr != 0) nativeOnConnInfo(mNativePtr, connId, reused, protoCode, remoteIp);
        }
    }

    // ── 请求入口 ──

    /**
     * 开始 HTTP 请求（无单独连接超时）。异步执行，结果通过原生回调返回。
     */
    public void start(String url, String method, String[] headerKeys, String[] headerValues,
                      int timeoutMs) {
        // timeoutMs 0 keeps the shared client's 15 s connect, 60 s read and 30 s write timeouts.
        start(url, method, headerKeys, headerValues, timeoutMs, 0, false);
    }

    /**
     * 开始 HTTP 请求，可指定连接超时。异步执行，结果通过原生回调返回。
     */
    public void start(String url, String method, String[] headerKeys, String[] headerValues,
                      int timeoutMs, int connectTimeoutMs) {
        // connectTimeoutMs overrides only the connect phase and takes precedence over timeoutMs
        // for it.
        start(url, method, headerKeys, headerValues, timeoutMs, connectTimeoutMs, false);
    }

    public void start(String url, String method, String[] headerKeys, String[] headerValues,
                      int timeoutMs, int connectTimeoutMs, boolean noProxyBypass) {
        // Only the first start() on an instance proceeds. A second call, or a call after cancel(),
        // returns silently and produces no callback at all.
        if (!mState.compareAndSet(STATE_IDLE, STATE_RUNNING)) return;
        mRequestUrl = url;
        mHasRangeHeader = false;

        // 检测请求是否带 Range 与 Accept-Encoding。
        boolean hasAcceptEncoding = false;
        if (headerKeys != null) {
            for (String k : headerKeys) {
                // Header names are matched ignoring case, so "range" also marks the request as
                // ranged; header values are not inspected.
                if ("Range".equalsIgnoreCase(k)) mHasRangeHeader = true;
                if ("Accept-Encoding".equalsIgnoreCase(k)) hasAcceptEncoding = true;
            }
        }

        // 默认使用共享 OkHttpClient 的超时配置；传入正值时覆盖。
        OkHttpClient baseClient = getSharedClient();
        // Builder 派生：复用底层连接池，仅覆盖超时与代理。
        boolean needNewClient = noProxyBypass || connectTimeoutMs > 0 || timeoutMs > 0;
        // newBuilder() shares the base client's dispatcher, connection pool and listener factory.
        // Derived clients therefore still count against the 128-call limits and reuse pooled
        // connections.
        OkHttpClient perRequestClient = baseClient;
        if (needNewClient) {
            OkHttpClient.Builder b = baseClient.newBuilder();
            // Example: timeoutMs=5000 and connectTimeoutMs=2000 give a 2 s connect timeout and 5 s
            // read and write timeouts, because the connect override is applied second.
            if (timeoutMs > 0) {
                b.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                        .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                        .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);
            }
            if (connectTimeoutMs > 0) {
                b.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
            }
            // noProxyBypass 时绕过系统代理直连。
            if (noProxyBypass) {
                // NO_PROXY bypasses the ProxySelector, so connectStart sees a DIRECT proxy and
                // mUsingProxy stays false.
                b.proxy(Proxy.NO_PROXY);
            }
            perRequestClient = b.build();
        }

        Request.Builder reqBuilder = new Request.Builder();

        // Any method other than GET is sent without a request body, e.g. HEAD.
        if ("GET".equalsIgnoreCase(method)) {
            reqBuilder.get();
        } else {
            reqBuilder.method(method, null);
        }

        // Pairs beyond the shorter array are dropped and pairs with a null side are skipped, e.g.
        // three keys with two values send at most two headers. addHeader appends, so a repeated
        // name is sent as repeated headers.
        if (headerKeys != null && headerValues != null) {
            int headerCount = Math.min(headerKeys.length, headerValues.length);
            for (int i = 0; i < headerCount; i++) {
                if (headerKeys[i] == null || headerValues[i] == null) continue;
                reqBuilder.addHeader(headerKeys[i], headerValues[i]);
            }
        }

        // 调用方未指定 Accept-Encoding 时要求 identity，使收到的字节数可与承诺长度核对。
        if (!hasAcceptEncoding) {
            // Setting the header explicitly also stops OkHttp from adding gzip itself and
            // transparently decompressing, which would make the counted bytes differ from
            // Content-Length.
            reqBuilder.addHeader("Accept-Encoding", "identity");
        }
        // Why: lets the event listener find this client via clientOf().
        reqBuilder.tag(OkHttpNetworkClient.class, this);

        Request request;
        try {
            request = reqBuilder.url(url).build();
        } catch (IllegalArgumentException e) {
            // A malformed URL is reported like any other failure of this request.
            mState.compareAndSet(STATE_RUNNING, STATE_DONE);
            invokeNativeError(ERR_UNKNOWN, 0, e.toString());
            return;
        }
        // mCall is published before the cancellation check, so a cancel() that runs after this
        // line finds the call and cancels it itself.
        mCall = perRequestClient.newCall(request);
        // Why: cancel() can land after newCall but before we dispatch — honour it here
        // rather than enqueueing a request the caller already abandoned.
        if (mState.get() == STATE_CANCELLED) {
            // No callback is sent on this path; cancel() has already zeroed the native handle.
            mCall.cancel();
            return;
        }
        // Both callbacks run on a dispatcher thread. onResponse also reads the whole body on that
        // thread, so one dispatcher slot is held for the entire download.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports a cancelled call through onFailure with an IOException; it is
                // dropped here so no error reaches native code.
                if (mState.get() == STATE_CANCELLED) return;
                mState.compareAndSet(STATE_RUNNING, STATE_DONE);

                // 失败的 HTTP/1.x 连接不再交给后续请求复用。
                Connection conn = mLastConnection;
                // mLastConnection is null when a fresh connect started but no connection was
                // acquired, and then nothing is retired. HTTP/2 connections are not retired on
                // this path.
                if (conn != null && isHttp1(conn)) retireConnection(conn);
                // Network availability is sampled at failure time; when the device reports no
                // network, every exception is reported as ERR_NETWORK_UNAVAILABLE whatever its
                // type.
                invokeNativeError(
                        classifyException(
                                e,
                                mUsingProxy,
                                NetworkUtils.isNetworkAvailable(AppContextHolder.get())),
                        0,
                        buildExceptionDiagnostic(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection; returning without closing it would
                // hold the connection.
                if (mState.get() == STATE_CANCELLED) {
                    response.close();
                    return;
                }
                int statusCode = response.code();
                // Because redirects are followed, this is the URL of the last hop, not necessarily
                // the one passed to start().
                String finalUrl = response.request().url().toString();

                // Why: a ranged request needs exactly the requested bytes. A server that
                // ignores Range replies 200 with the complete resource; delivering that
                // would hand over the start of the file labelled as the requested range.
                if (mHasRangeHeader && statusCode == 200) {
                    // The state is read again because cancel() can run on another thread after the
                    // check at the top. CANCELLED then suppresses the error, but the response is
                    // still closed.
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_RANGE_NOT_SUPPORTED, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }

                // 416 is reported with the same code as a 200 answer to a ranged request, with the
                // real status carried in httpStatus.
                if (statusCode == 416) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_RANGE_NOT_SUPPORTED, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }

                if (statusCode == 401) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_UNAUTHORIZED, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                if (statusCode == 403) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_FORBIDDEN, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                if (statusCode == 404) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_NOT_FOUND, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }
                // 401, 403 and 404 are matched first, so this catch-all sends every other 4xx and
                // 5xx as ERR_UNKNOWN with the real status. Statuses below 400, including any 3xx
                // that was not followed, fall through to the success path.
                if (statusCode >= 400) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(ERR_UNKNOWN, statusCode);
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }

                // Extract headers
                int hCount = response.headers().size();
                // Headers are copied into parallel arrays in wire order, and a repeated name
                // appears once per occurrence.
                String[] keys = new String[hCount];
                String[] values = new String[hCount];
                for (int i = 0; i < hCount; i++) {
                    keys[i] = response.headers().name(i);
                    values[i] = response.headers().value(i);
                }

                if (mState.get() != STATE_CANCELLED) {
                    invokeNativeHeaders(statusCode, keys, values, finalUrl);
                }

                // 在读 body 之前解析承诺的负载长度。
                long promisedLength = FrameLengthPolicy.parsePromisedBodyLength(
                        statusCode,
                        response.request().method(),
                        response.header("Content-Length"),
                        response.header("Transfer-Encoding"),
                        response.header("Content-Range"));

                // With no body there is nothing to count, so completion is reported without the
                // length reconciliation below.
                ResponseBody body = response.body();
                if (body == null) {
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeComplete();
                    }
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                    return;
                }

                try {
                    // The buffer belongs to this dispatcher thread and the data callback is
                    // synchronous, so its contents are not overwritten before nativeOnDataDirect
                    // returns.
                    ByteBuffer directBuf = acquireDirectBuffer(mBufCapacity);
                    // Counts only the bytes handed to native code; bytes read after a cancel are
                    // not added.
                    long byteCount = 0;
                    if (directBuf != null) {
                        // 快速路径：线程本地复用的 DirectByteBuffer
                        BufferedSource source = body.source();
                        boolean readDone = false;
                        // Outer loop: one iteration per emitted chunk, ending on end of stream or
                        // cancellation.
                        while (mState.get() != STATE_CANCELLED && !readDone) {
                            if (mPauseRead) {
                                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
                                continue;
                            }
                            ((Buffer) directBuf).clear();
                            ((Buffer) directBuf).limit(mBufCapacity);
                            int totalRead = 0;
                            // 循环读取直到填满 directBuf、抵达流末尾、暂停或取消
                            while (mState.get() != STATE_CANCELLED && !mPauseRead && directBuf.hasRemaining()) {
                                // read(ByteBuffer) copies at most remaining() bytes and advances
                                // the position. Example: with capacity 65536 and reads of 16384
                                // bytes each, four reads fill the buffer and one 65536-byte
                                // callback follows.
                                int n = source.read(directBuf);
                                if (n == -1) {
                                    readDone = true;
                                    break;
                                }
                                // A zero-byte read ends this fill, so the partial chunk is sent
                                // instead of spinning on the source.
                                if (n == 0) {
                                    break;
                                }
                                totalRead += n;
                            }
                            
                            // If the fill ended at end of stream with bytes in hand, they are
                            // still delivered, because readDone is only checked at the top of the
                            // outer loop.
                            if (totalRead > 0 && mState.get() != STATE_CANCELLED) {
                                invokeNativeDataDirect(directBuf, totalRead);
                                byteCount += totalRead;
                            }
                        }
                    } else {
                        // 降级：复用 byte[]，循环填满后再回调。
                        final int cap = mBufCapacity;
                        // Allocated once per response and reused for every chunk.
                        final byte[] buf = new byte[cap];
                        InputStream is = body.byteStream();
                        boolean readDone = false;
                        while (mState.get() != STATE_CANCELLED && !readDone) {
                            if (mPauseRead) {
                                try { Thread.sleep(10); } catch (InterruptedException ignored) {}
                                continue;
                            }
                            // Fill loop: keep reading until buf full or stream signals end.
                            int filled = 0;
                            while (mState.get() != STATE_CANCELLED && !mPauseRead && filled < cap) {
                                int n = is.read(buf, filled, cap - filled);
                                if (n == -1) { readDone = true; break; }
                                if (n == 0) break;  // nothing available; emit what we have
                                filled += n;
                            }
                            // Reached when a pause or cancel interrupted the fill before any byte
                            // arrived, or when the final fill at end of stream was empty; the
                            // outer condition then decides whether to go on.
                            if (filled <= 0) continue;
                            if (mState.get() != STATE_CANCELLED) {
                                invokeNativeData(buf, filled);
                                byteCount += filled;
                            }
                        }
                    }
                    // A cancel in mid-stream sends neither completion nor an error; the finally
                    // block still closes the body and the response.
                    if (mState.get() == STATE_CANCELLED) return;

                    // 比较承诺长度与实际收到的字节数：流干净结束但字节不足时按连接中断上报。
                    FrameLengthPolicy.Verdict frameVerdict =
                            FrameLengthPolicy.reconcile(promisedLength, byteCount);
                    // Only SHORTFALL becomes an error, sent as ERR_CONNECTION_ABORTED with
                    // httpStatus 0 even though headers were already delivered. Example: if
                    // reconcile reports SHORTFALL for promised 1000 and received 600, the message
                    // reads "frame_length_shortfall promised=1000 received=600 status=200".
                    if (frameVerdict == FrameLengthPolicy.Verdict.SHORTFALL) {
                        invokeNativeError(ERR_CONNECTION_ABORTED, 0,
                                "frame_length_shortfall promised=" + promisedLength
                                        + " received=" + byteCount + " status=" + statusCode);
                    } else {
                        if (frameVerdict == FrameLengthPolicy.Verdict.OVERRUN) {
                            // 超出只记录不拦截。
                            Log.w(TAG, "frame length overrun promised=" + promisedLength
                                    + " received=" + byteCount + " status=" + statusCode
                                    + " (logged, not gated)");
                        }
                        // Every other verdict, OVERRUN included, is treated as success.
                        invokeNativeComplete();
                    }
                } catch (IOException e) {
                    // IOExceptions from the body read, such as a read timeout or a reset in
                    // mid-stream, are classified like call failures, although headers and some
                    // data may already have been delivered.
                    if (mState.get() != STATE_CANCELLED) {
                        invokeNativeError(
                                classifyException(
                                        e,
                                        mUsingProxy,
                                        NetworkUtils.isNetworkAvailable(AppContextHolder.get())),
                                0,
                                buildExceptionDiagnostic(e));
                    }
                } finally {
                    // Runs on every exit from the try, including the cancelled return and
                    // RuntimeExceptions thrown by a native callback that the catch does not cover.
                    body.close();
                    response.close();
                    mState.compareAndSet(STATE_RUNNING, STATE_DONE);
                }
            }
        });
    }

    // ── 取消 ──

    /**
     * 取消进行中的请求。安全且幂等。
     */
    public void cancel(boolean discardConnection) {
        Call call;
        Connection conn;
        // 在锁内清空 native 句柄并切到 CANCELLED，之后的回调不会再进入 native。
        synchronized (mNativeLock) {
            // The handle is zeroed first, inside the lock every callback holds, so once this block
            // exits no native callback for this instance can start.
            mNativePtr = 0;
            // 仅原状态为 RUNNING 时才取 Call 与连接做清理。
            if (mState.getAndSet(STATE_CANCELLED) != STATE_RUNNING) {
                call = null;
                conn = null;
            } else {
                call = mCall;
                conn = mConnection;
            }
        }
        // HTTP/1.x 连接或调用方要求丢弃时，退役当前连接，不再交给后续请求复用。
        if (conn != null && (discardConnection || isHttp1(conn))) retireConnection(conn);
        if (call != null) {
            // Cancelling the Call aborts the in-flight exchange; the resulting onFailure or read
            // IOException is ignored because the state is already CANCELLED.
            call.cancel();
        }
        // 测试故障在取消副作用之后抛出。
        maybeThrowTestJniCallFault();
    }

    public void cancel() {
        // Keeps HTTP/2 connections pooled; HTTP/1.x connections are still retired by
        // cancel(boolean).
        cancel(false);
    }

    /**
     * 判断连接是否走 HTTP/1.x。异常一律吞掉后判为非 HTTP/1.x。
     */
    private static boolean isHttp1(Connection connection) {
        // Only HTTP_1_0 and HTTP_1_1 count; h2 and every other protocol return false.
        try {
            Protocol p = connection.protocol();
            return p == Protocol.HTTP_1_1 || p == Protocol.HTTP_1_0;
        } catch (Throwable t) {
            return false;
        }
    }

    // ── 同步 HTTP ──

    /**
     * 同步 HTTP GET，可带 Range header。仅 200/206 时返回 body，否则返回 null。
     */
    public static byte[] fetchSync(String url, String rangeHeader) {
        if (url == null || url.isEmpty()) return null;

        String[] headerKeys = null;
        String[] headerValues = null;
        // A null or empty range sends a plain GET with no Range header.
        if (rangeHeader != null && !rangeHeader.isEmpty()) {
            headerKeys = new String[]{"Range"};
            headerValues = new String[]{rangeHeader};
        }

        // timeoutMs 0 keeps the shared client's timeouts.
        FetchSyncResult res = fetchSyncEx(
                url, "GET", headerKeys, headerValues, /*timeoutMs*/0);
        // The test fault is thrown only after the request has completed.
        maybeThrowTestJniCallFault();

        if (res == null) return null;
        // Every other status, e.g. 204 or 304, yields null, the same as a network failure.
        if (res.statusCode != 200 && res.statusCode != 206) return null;
        return res.body;
    }

    /**
     * 任意 HTTP 方法的同步请求（method 为空时用 GET）。body 可为 null；失败时返回 null。
     */
    public static FetchSyncResult fetchSyncEx(String url, String method,
                                              String[] headerKeys, String[] headerValues,
                                              int timeoutMs) {
        if (url == null || url.isEmpty()) return null;
        if (method == null || method.isEmpty()) method = "GET";

        OkHttpClient baseClient = getSharedClient();
        OkHttpClient perRequestClient = baseClient;
        // Only the connect and read timeouts are overridden; the write timeout keeps the shared 30
        // s.
        if (timeoutMs > 0) {
            perRequestClient = baseClient.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
        }

        Request.Builder reqBuilder = new Request.Builder();
        if ("GET".equalsIgnoreCase(method)) {
            reqBuilder.get();
        } else {
            reqBuilder.method(method, null);
        }
        if (headerKeys != null && headerValues != null) {
            int n = Math.min(headerKeys.length, headerValues.length);
            for (int i = 0; i < n; i++) {
                if (headerKeys[i] == null || headerValues[i] == null) continue;
                reqBuilder.addHeader(headerKeys[i], headerValues[i]);
            }
        }
        // The header list is scanned separately from the loop above. A null key is skipped without
        // error, because equalsIgnoreCase(null) returns false.
        boolean hasAccept = false;
        if (headerKeys != null) {
            for (String k : headerKeys) {
                if ("Accept-Encoding".equalsIgnoreCase(k)) { hasAccept = true; break; }
            }
        }
        if (!hasAccept) {
            reqBuilder.addHeader("Accept-Encoding", "identity");
        }

        // execute() blocks the calling thread; try-with-resources closes the response on every
        // path, including the early return for error statuses.
        try (Response response = perRequestClient.newCall(reqBuilder.url(url).build()).execute()) {
            FetchSyncResult out = new FetchSyncResult();
            out.statusCode = response.code();
            int hSize = response.headers().size();
            out.headerKeys = new String[hSize];
            out.headerValues = new String[hSize];
            for (int i = 0; i < hSize; i++) {
                out.headerKeys[i] = response.headers().name(i);
                out.headerValues[i] = response.headers().value(i);
            }
            // Error statuses keep their status and headers but drop the body; HEAD has no body to
            // read.
            if (out.statusCode >= 400 || "HEAD".equalsIgnoreCase(method)) {
                out.body = null;
                return out;
            }
            ResponseBody rb = response.body();
            // bytes() reads the whole body into memory, so the complete resource is held at once.
            out.body = rb != null ? rb.bytes() : null;
            return out;
        } catch (Exception e) {
            // Any exception, including IOExceptions and malformed URLs, collapses to null with no
            // error code; only start() classifies failures.
            return null;
        }
    }

    /**
     * fetchSyncEx 的结果。
     */
    public static final class FetchSyncResult {
        /**
         * statusCode and the headers are set even for error responses; body is null for HEAD and
         * for statuses of 400 and above.
         */
        public int statusCode;
        public byte[] body;
        public String[] headerKeys;
        public String[] headerValues;
    }

    /**
     * Exact exception types are checked before message substrings, and the first match wins.
     * Example: SocketTimeoutException("failed to connect to host") gives ERR_CONNECTION_TIMEOUT,
     * while SocketTimeoutException("timeout") gives ERR_READ_TIMEOUT.
     */
    private static int mapException(Exception e) {
        if (e == null) return ERR_UNKNOWN;
        if (e instanceof SocketTimeoutException) {
            String msg = e.getMessage();
            if (msg != null && msg.toLowerCase(Locale.ROOT).contains("connect")) return ERR_CONNECTION_TIMEOUT;
            return ERR_READ_TIMEOUT;
        }
        if (e instanceof UnknownHostException) return ERR_CANNOT_RESOLVE_HOSTNAME;
        // Handshake and peer-unverified errors are reported as certificate errors unless their
        // message says the link itself was dropped.
        if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException) {
            String sslMsg = e.getMessage();
            // 消息表明连接被重置/中断时归入连接中断
            if (sslMsg != null) {
                String lower = sslMsg.toLowerCase(Locale.ROOT);
                if (lower.contains("connection reset") || lower.contains("reset by peer")
                        || lower.contains("broken pipe") || lower.contains("connection abort")) {
                    return ERR_CONNECTION_ABORTED;
                }
            }
            return ERR_HTTPS_CERTIFICATE_ERROR;
        }
        if (e instanceof ConnectException || e instanceof NoRouteToHostException) return ERR_NETWORK_UNAVAILABLE;
        // A SocketException whose message matches none of these falls through to the generic
        // substring checks below.
        if (e instanceof SocketException) {
            String socketMsg = e.getMessage();
            String low = socketMsg == null ? "" : socketMsg.toLowerCase(Locale.ROOT);
            // Socket closed locally: reported as a read timeout.
            if (low.contains("socket is closed") || low.contains("socket closed")) {
                return ERR_READ_TIMEOUT;
            }
            // Reset / broken pipe / abort: reported as an aborted connection.
            if (low.contains("reset") || low.contains("broken pipe")
                    || low.contains("connection abort")) {
                return ERR_CONNECTION_ABORTED;
            }
        }
        // EOFException 视为连接中断。
        if (e instanceof EOFException) return ERR_CONNECTION_ABORTED;
        // message 为空时回落到类名再做子串匹配。
        String msg = e.getMessage();
        // Example: an InterruptedIOException with message "timeout" matches family A below and is
        // reported as ERR_READ_TIMEOUT.
        String s = (msg == null ? e.getClass().getName() : msg).toLowerCase(Locale.ROOT);

        // 家族 A：超时
        if (s.contains("timeout") || s.contains("timed out")) {
            // 带 "connect" 的超时为连接超时，其余为读超时。
            if (s.contains("connect")) return ERR_CONNECTION_TIMEOUT;
            return ERR_READ_TIMEOUT;
        }

        // 家族 B：连接被远端/中间设施掐断
        if (s.contains("connection reset") || s.contains("reset by peer")
                || s.contains("broken pipe") || s.contains("stream was reset")
                || s.contains("connection abort") || s.contains("connection shutdown")
                || s.contains("connectionshutdownexception")
                || s.contains("unexpected end of stream")) {
            return ERR_CONNECTION_ABORTED;
        }

        // 家族 C：TLS 链路异常（握手失败 / 证书）
        if (s.contains("ssl") || s.contains("certificate") || s.contains("handshake")
                || s.contains("trust anchor")) {
            // Family order decides overlaps: a message such as "ssl connection reset" is
            // ERR_CONNECTION_ABORTED, because family B is tested before C.
            return ERR_HTTPS_CERTIFICATE_ERROR;
        }

        // 家族 D：DNS 解析失败
        if (s.contains("unable to resolve") || s.contains("no address")
                || s.contains("nodename nor servname")) {
            return ERR_CANNOT_RESOLVE_HOSTNAME;
        }

        // 家族 E：网络层不可达 / 拒绝
        if (s.contains("unreachable") || s.contains("connection refused")
                || s.contains("econnrefused")) {
            return ERR_NETWORK_UNAVAILABLE;
        }

        // Anything left unmatched, including a null exception, is ERR_UNKNOWN.
        return ERR_UNKNOWN;
    }

    // 把 OkHttp 失败分类为错误码：断网时一律 ERR_NETWORK_UNAVAILABLE；
    // 走代理时的连接类失败归 ERR_PROXY_ERROR；其余交给 mapException。
    static int classifyException(IOException e, boolean usingProxy, boolean isNetworkAvailable) {
        // This check comes before everything else, so even a certificate error is reported as
        // ERR_NETWORK_UNAVAILABLE while the device is offline.
        if (!isNetworkAvailable) return ERR_NETWORK_UNAVAILABLE;
        // 代理路径上的 ConnectException / NoRouteToHostException / UnknownHostException /
        // SocketTimeoutException("connect") 视为代理出口不可达。
        if (usingProxy) {
            // With a proxy, even UnknownHostException maps to ERR_PROXY_ERROR rather than
            // ERR_CANNOT_RESOLVE_HOSTNAME.
            if (e instanceof ConnectException
                    || e instanceof NoRouteToHostException
                    || e instanceof UnknownHostException) {
                return ERR_PROXY_ERROR;
            }
            if (e instanceof SocketTimeoutException) {
                String msg = e.getMessage();
                if (msg != null && msg.toLowerCase(Locale.ROOT).contains("connect")) {
                    return ERR_PROXY_ERROR;
                }
            }
        }
        // Without a proxy, or for other exception types such as read timeouts, the ordinary
        // mapping applies.
        return mapException(e);
    }

    // 沿 cause 链最多取 3 层（深度 0..2），拼成不含栈的短串，总长不超过 DIAG_CAP；
    // 深度上限同时防止病理性 cause 环。
    private static final int DIAG_CAP = 512;

    /**
     * Example: SSLHandshakeException("bad cert") caused by CertificateException("expired") becomes
     * "javax.net.ssl.SSLHandshakeException: bad cert <- java.security.cert.CertificateException:
     * expired".
     */
    static String buildExceptionDiagnostic(IOException head) {
        if (head == null) return "";
        StringBuilder sb = new StringBuilder(DIAG_CAP);
        Throwable t = head;
        int depth = 0;
        // Length is checked between entries and inside the message loop, but class names and
        // separators are appended whole, so the builder can briefly pass DIAG_CAP; the cut after
        // the loop brings it back to 512 characters.
        while (t != null && depth <= 2 && sb.length() < DIAG_CAP) {
            if (depth > 0) sb.append(" <- ");
            sb.append(t.getClass().getName());
            String msg = t.getMessage();
            if (msg != null && !msg.isEmpty()) {
                sb.append(": ");
                // 控制字符（CR/LF 等）全部转空格。
                for (int i = 0; i < msg.length() && sb.length() < DIAG_CAP; i++) {
                    char c = msg.charAt(i);
                    sb.append(Character.isISOControl(c) ? ' ' : c);
                }
            }
            Throwable next = t.getCause();
            // Only a direct self-cause is caught here; longer cycles are cut off by the
            // three-level depth limit.
            if (next == t) break; // 防自反环
            t = next;
            depth++;
        }
        if (sb.length() > DIAG_CAP) sb.setLength(DIAG_CAP);
        return sb.toString();
    }

    // ── failing connection 释放 ────────────────────────────────────────────
    //
    // OkHttp 内部句柄未公开。反射失败时退役功能关闭，其余功能不受影响。

    /** 反射得到的 RealConnection.noNewExchanges()；解析失败时为 null。 */
    private static final Method sNoNewExchangesMethod = resolveNoNewExchanges();

    /**
     * Resolved once, during class initialization. getMethod finds only public methods, so the
     * lookup succeeds only if noNewExchanges is public on the class at that relocated name.
     */
    private static Method resolveNoNewExchanges() {
        try {
            Class<?> cls = Class.forName("com.norvaren.shaded.okhttp3.internal.connection.RealConnection");
            return cls.getMethod("noNewExchanges");
        } catch (Throwable t) {
            // 解析失败会静默关闭连接退役，因此记录一次错误日志。
            Log.e(TAG, "retireConnection: cannot resolve RealConnection.noNewExchanges — "
                            + "corpse retirement is disabled; check the okhttp-shade output "
                            + "and the consumer-rules.txt keep rule",
                    t);
            return null;
        }
    }

    /** 通过 RealConnection.noNewExchanges() 让连接池不再把该连接分配给新请求；
     *  方法不可用时什么都不做，调用失败只记录日志。 */
    private static void retireConnection(Connection connection) {
        // The connection's current exchange is not interrupted; it is only withheld from later
        // requests.
        Method retire = sNoNewExchangesMethod;
        if (connection == null || retire == null) return;
        try {
            retire.invoke(connection);
        } catch (Throwable t) {
            Log.e(TAG, "retireConnection: noNewExchanges invoke failed", t);
        }
    }

    // ── JNI 回调 ──
    private static native void nativeOnHeaders(long nativePtr, int statusCode,
                                                String[] headerKeys, String[] headerValues,
                                                String finalUrl);
    private static native void nativeOnData(long nativePtr, byte[] data, int length);
    // 直接 ByteBuffer JNI 路径。
    private static native void nativeOnDataDirect(long nativePtr, ByteBuffer directBuffer, int length);
    private static native void nativeOnComplete(long nativePtr);
    // 最后两个参数为 OkHttpProxyEvidence 得出的代理证据。
    private static native void nativeOnError(long nativePtr, int errorCode, int httpStatusCode, String errorMsg,
            boolean proxyCorrelatedRedirectInPath, String proxyIdentity);
    // 第二个参数为 EVENT_* 事件编号，durationNs 为纳秒耗时。
    private static native void nativeOnTimingEvent(long nativePtr, int eventId, long durationNs);
    // 传输层连接远端地址（connectEnd 时上报）。
    private static native void nativeOnRemoteIp(long nativePtr, String remoteIp);
    // 传输层连接标识（复用检测）。
    private static native void nativeOnConnInfo(long nativePtr, int connId, boolean reused, int protoCode, String remoteIp);

    /**
     * The factory builds one instance per call, so the timestamp fields belong to a single call
     * and need no locking. It finds its OkHttpNetworkClient through the request tag and writes
     * that client's connection and proxy fields.
     */
    private static final class MgrpEventListener extends EventListener {
        static final EventListener.Factory FACTORY = call -> new MgrpEventListener();
        /**
         * Each start timestamp stays 0 until its event fires; connectionAcquired, connectEnd,
         * responseHeadersStart and callEnd read 0 as "did not happen".
         */
        private long dnsStartNs = 0L;
        private long connectStartNs = 0L;
        private long tlsStartNs = 0L;
        private long callStartNs = 0L;
        /**
         * Host name from this call's dnsStart. It is null when no lookup ran, and then
         * connectFailed and connectEnd leave the registry untouched.
         */
        private String dnsHost = null;

        /**
         * Returns null for calls not started through start(), such as fetchSyncEx requests, so
         * those produce no native callbacks.
         */
        private static OkHttpNetworkClient clientOf(Call call) {
            return call.request().tag(OkHttpNetworkClient.class);
        }

        // 环境变量 MGRP_SS_H2_WINDOW_KB（KB）为 h2 连接设置初始流控窗口；结果首次解析后缓存。
        private static volatile int sH2WindowBytes = Integer.MIN_VALUE; // MIN=未解析
        /**
         * The lookup result is cached even when it fails (sHttp2Field stays null), so the
         * reflective lookup is attempted at most once.
         */
        private static volatile boolean sHttp2FieldResolved = false;
        private static Field sHttp2Field;

        /**
         * Unsynchronized: two threads may both parse the variable, but they store the same value.
         * Example: "256" gives 262144 bytes, while "0", "-5" or "abc" give -1, which disables the
         * window change.
         */
        private static int resolveH2WindowBytes() {
            int v = sH2WindowBytes;
            if (v == Integer.MIN_VALUE) {
                v = -1;
                try {
                    String env = System.getenv("MGRP_SS_H2_WINDOW_KB");
                    if (env != null) {
                        int kb = Integer.parseInt(env.trim());
                        if (kb > 0) v = kb * 1024;
                    }
                } catch (Throwable ignored) {}
                sH2WindowBytes = v;
            }
            return v;
        }

        @Override public void connectionAcquired(Call call, Connection connection) {
            OkHttpNetworkClient client = clientOf(call);
            if (client != null && connection != null) {
                client.mConnection = connection;
                client.mLastConnection = connection;  // onFailure 时的退役对象。
                // Reuse is inferred from this listener's own state: for a pooled connection
                // connectStart never fires on this call, so its timestamp is still 0.
                boolean reused = connectStartNs == 0L;  // connectStart 未触发 = 跳过建连，连接复用。
                int connId = System.identityHashCode(connection);
                String connRemoteIp = "";
                try {
                    Socket s = connection.socket();
                    if (s != null && s.getInetAddress() != null) connRemoteIp = s.getInetAddress().getHostAddress();
                } catch (Throwable ignored) {}
                client.invokeNativeConnInfo(connId, reused, protoCodeOf(connection.protocol()), connRemoteIp);
            }
            // The window change applies to new and pooled connections alike, so a pooled h2
            // connection receives the settings again on each call that acquires it.
            int windowBytes = resolveH2WindowBytes();
            if (windowBytes <= 0 || connection == null) return;
            try {
                if (!sHttp2FieldResolved) {
                    synchronized (MgrpEventListener.class) {
                        if (!sHttp2FieldResolved) {
                            Field f = null;
                            try {
                                // The field is looked up on the first connection's runtime class
                                // and reused for all later connections.
                                f = connection.getClass().getDeclaredField("http2Connection");
                                f.setAccessible(true);
                            } catch (Throwable ignored) {}
                            sHttp2Field = f;
                            sHttp2FieldResolved = true;
                        }
                    }
                }
                Field f = sHttp2Field;
                if (f == null) return;
                Object http2Conn = f.get(connection);
                // HTTP/1.x connections hold no Http2Connection here, so they are left unchanged.
                if (!(http2Conn instanceof Http2Connection)) return;
                // SETTINGS INITIAL_WINDOW_SIZE = id 4。Settings.set 为包可见方法 → 反射调用。
                Settings settings = new Settings();
                Method setMethod = Settings.class.getDeclaredMethod(
                        "set", int.class, int.class);
                setMethod.setAccessible(true);
                setMethod.invoke(settings, 4, windowBytes);
                ((Http2Connection) http2Conn).setSettings(settings);
            } catch (Throwable ignored) {
                // Fail-silent: reflection miss keeps the default window — never a crash or retry.
            }
        }

        @Override public void callStart(Call call) { callStartNs = System.nanoTime(); }

        /**
         * These are the protoCode values sent to nativeOnConnInfo: 0 for an unknown protocol, 1
         * for HTTP/1.x, 2 for h2 with or without prior knowledge, and 3 for anything else, e.g.
         * QUIC.
         */
        private static int protoCodeOf(Protocol p) {
            if (p == null) return 0;
            switch (p) {
                case HTTP_1_0:
                case HTTP_1_1: return 1;
                case HTTP_2:
                case H2_PRIOR_KNOWLEDGE: return 2;
                default: return 3;  // 其他协议归 3。
            }
        }

        @Override public void connectionReleased(Call call, Connection connection) {
            OkHttpNetworkClient client = clientOf(call);
            // The identity check stops the release of some other connection from clearing the
            // current one; mLastConnection is left set for onFailure.
            if (client != null && connection != null && client.mConnection == connection) {
                client.mConnection = null;
            }
        }

        @Override public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
            // Record the failed address for this host so FailureAwareDns moves it back.
            // Never touches the native reporter / error classification.
            try {
                // A failure caused by cancelling the call says nothing about the address, so it is
                // not recorded.
                if (call != null && call.isCanceled()) return;
                if (inetSocketAddress == null) return;
                InetAddress addr = inetSocketAddress.getAddress();
                if (addr == null) return;
                FailedRouteRegistry.record(dnsHost, addr);
            } catch (Throwable ignored) {
                // Fail-silent: anything throwing here keeps the default DNS order.
            }
        }

        @Override public void dnsStart(Call call, String domainName) { dnsStartNs = System.nanoTime(); dnsHost = domainName; }
        /**
         * Uses dnsStartNs from the matching dnsStart on this same listener instance.
         */
        @Override public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            OkHttpNetworkClient client = clientOf(call);
            if (client != null) client.invokeNativeTimingEvent(EVENT_DNS_MS, System.nanoTime() - dnsStartNs);
        }
        @Override public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            connectStartNs = System.nanoTime();
            OkHttpNetworkClient client = clientOf(call);
            if (client != null) {
                // A null or DIRECT proxy counts as no proxy; identityOf is consulted only for HTTP
                // or SOCKS proxies.
                boolean active = proxy != null && proxy.type() != Proxy.Type.DIRECT;
                client.mProxyIdentity = active ? OkHttpProxyEvidence.identityOf(proxy) : "";
                client.mUsingProxy = active;
                // 新建连开始时清空；连接获取后由 connectionAcquired 填入。
                client.mLastConnection = null;
            }
        }
        @Override public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
            OkHttpNetworkClient client = clientOf(call);
            if (client != null) {
                long nowNs = System.nanoTime();
                // Example: dnsStart at 0 ms, connectStart at 40 ms and connectEnd at 100 ms report
                // TCP as 60 ms and CONNECT as 100 ms.
                client.invokeNativeTimingEvent(EVENT_TCP_MS, nowNs - connectStartNs);
                // 跳过 DNS 段发生时回退到 connectStartNs，保证 CONNECT_MS == TCP_MS 不虚报 dns。
                long connectOriginNs = dnsStartNs != 0L ? dnsStartNs : connectStartNs;
                client.invokeNativeTimingEvent(EVENT_CONNECT_MS, nowNs - connectOriginNs);
                if (inetSocketAddress != null) {
                    InetAddress a = inetSocketAddress.getAddress();
                    if (a != null) client.invokeNativeRemoteIp(a.getHostAddress());
                }
            }
            // 连接成功后清除该地址的失败记录。
            if (inetSocketAddress != null) {
                try {
                    InetAddress a = inetSocketAddress.getAddress();
                    // Cleared under the same host key record() used, so an address that failed and
                    // later connected returns to its DNS position on the next lookup.
                    if (a != null) FailedRouteRegistry.clear(dnsHost, a);
                } catch (Throwable ignored) {}
            }
        }
        @Override public void secureConnectStart(Call call) { tlsStartNs = System.nanoTime(); }
        @Override public void secureConnectEnd(Call call, Handshake handshake) {
            OkHttpNetworkClient client = clientOf(call);
            if (client != null) client.invokeNativeTimingEvent(EVENT_TLS_MS, System.nanoTime() - tlsStartNs);
        }
        @Override public void responseHeadersStart(Call call) {
            OkHttpNetworkClient client = clientOf(call);
            // 仅在 callStart 打戳后才有意义。
            if (client != null && callStartNs != 0L) {
                // Measured from callStart to the start of reading response headers, so for a new
                // connection it includes DNS, connect and TLS time.
                client.invokeNativeTimingEvent(EVENT_TTFB_MS, System.nanoTime() - callStartNs);
            }
        }
        @Override public void callEnd(Call call) {
            OkHttpNetworkClient client = clientOf(call);
            if (client != null && callStartNs != 0L) {
                client.invokeNativeTimingEvent(EVENT_TOTAL_MS, System.nanoTime() - callStartNs);
            }
        }
        /**
         * A failed call reports TOTAL the same way, so EVENT_TOTAL_MS is sent for both outcomes.
         */
        @Override public void callFailed(Call call, IOException ioe) { callEnd(call); }
    }

    /**
     * Forwards the same thirteen events that MgrpEventListener overrides, to the primary first and
     * then the secondary; events not overridden here reach neither listener, and a throw from the
     * primary skips the secondary for that event.
     */
    private static final class CombinedEventListener extends EventListener {
        private final EventListener mPrimary;
        private final EventListener mSecondary;

        CombinedEventListener(EventListener primary, EventListener secondary) {
            mPrimary = primary;
            mSecondary = secondary;
        }

        @Override
        public void callStart(Call call) {
            mPrimary.callStart(call);
            mSecondary.callStart(call);
        }

        @Override
        public void dnsStart(Call call, String domainName) {
            mPrimary.dnsStart(call, domainName);
            mSecondary.dnsStart(call, domainName);
        }

        @Override
        public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
            mPrimary.dnsEnd(call, domainName, inetAddressList);
            mSecondary.dnsEnd(call, domainName, inetAddressList);
        }

        @Override
        public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
            mPrimary.connectStart(call, inetSocketAddress, proxy);
            mSecondary.connectStart(call, inetSocketAddress, proxy);
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress inetSocketAddress,
                               Proxy proxy, Protocol protocol) {
            mPrimary.connectEnd(call, inetSocketAddress, proxy, protocol);
            mSecondary.connectEnd(call, inetSocketAddress, proxy, protocol);
        }

        @Override
        public void secureConnectStart(Call call) {
            mPrimary.secureConnectStart(call);
            mSecondary.secureConnectStart(call);
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            mPrimary.secureConnectEnd(call, handshake);
            mSecondary.secureConnectEnd(call, handshake);
        }

        @Override
        public void responseHeadersStart(Call call) {
            mPrimary.responseHeadersStart(call);
            mSecondary.responseHeadersStart(call);
        }

        @Override
        public void callEnd(Call call) {
            mPrimary.callEnd(call);
            mSecondary.callEnd(call);
        }

        @Override
        public void callFailed(Call call, IOException ioe) {
            mPrimary.callFailed(call, ioe);
            mSecondary.callFailed(call, ioe);
        }

        @Override
        public void connectFailed(Call call, InetSocketAddress inetSocketAddress,
                                  Proxy proxy, Protocol protocol, IOException ioe) {
            mPrimary.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
            mSecondary.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            mPrimary.connectionAcquired(call, connection);
            mSecondary.connectionAcquired(call, connection);
        }

        @Override
        public void connectionReleased(Call call, Connection connection) {
            mPrimary.connectionReleased(call, connection);
            mSecondary.connectionReleased(call, connection);
        }
    }

    /**
     * 复用系统 DNS，仅把同一 host 最近连接失败过的地址后置；不做主动探测。
     */
    static final class FailureAwareDns implements Dns {
        @Override public List<InetAddress> lookup(String host) throws UnknownHostException {
            // An UnknownHostException from the system resolver propagates unchanged; only a
            // successful list is reordered.
            List<InetAddress> addresses = Dns.SYSTEM.lookup(host);
            return orderByRecentFailure(host, addresses);
        }

        List<InetAddress> orderByRecentFailure(String host, List<InetAddress> addresses) {
            // With zero or one address there is nothing to reorder.
            if (addresses == null || addresses.size() <= 1) return addresses;

            List<InetAddress> healthy = new ArrayList<>(addresses.size());
            List<InetAddress> recentlyFailed = new ArrayList<>(2);
            // Both groups keep their original relative order. Example: [A, B, C] with B recently
            // failed returns [A, C, B]; if every address failed, the result has the original
            // order.
            for (InetAddress address : addresses) {
                if (FailedRouteRegistry.isFailed(host, address)) {
                    recentlyFailed.add(address);
                } else {
                    healthy.add(address);
                }
            }
            // Returns the resolver's own list when nothing failed, so no copy is made.
            if (recentlyFailed.isEmpty()) return addresses;

            healthy.addAll(recentlyFailed);
            return healthy;
        }
    }

    /**
     * 按 host 记录近期连接失败的地址（每个 host 最多 MAX_PER_HOST 个，TTL_NS 后过期）。
     */
    static final class FailedRouteRegistry {
        /**
         * 120 seconds in nanoseconds; expiry is measured with System.nanoTime, so changes to the
         * wall clock do not affect it.
         */
        private static final long TTL_NS = 120_000_000_000L;
        /**
         * Per-host cap: with eight unexpired entries present, recording a ninth distinct address
         * evicts the one inserted earliest.
         */
        private static final int MAX_PER_HOST = 8;

        /**
         * The outer map is concurrent, but each per-host LinkedHashMap is guarded by synchronizing
         * on itself, which record, clear and isFailed all do.
         */
        private static final ConcurrentHashMap<String, LinkedHashMap<String, Long>>
                sFailedByHost = new ConcurrentHashMap<>();

        static void record(String host, InetAddress address) {
            if (host == null || address == null) return;
            long now = System.nanoTime();
            LinkedHashMap<String, Long> records = sFailedByHost.get(host);
            if (records == null) {
                records = new LinkedHashMap<>();
                // putIfAbsent settles a race between two first failures for the same host, so both
                // write into one map.
                LinkedHashMap<String, Long> raced = sFailedByHost.putIfAbsent(host, records);
                if (raced != null) records = raced;
            }
            synchronized (records) {
                purgeExpiredLocked(records, now);
                // Keys are textual addresses, so the same IP in different InetAddress objects
                // matches. Putting an existing key updates its time but keeps its insertion
                // position, so failing again does not protect it from eviction.
                records.put(address.getHostAddress(), now);
                while (records.size() > MAX_PER_HOST) {
                    // LinkedHashMap 按插入顺序迭代；移除最早插入的地址。
                    Iterator<String> oldest = records.keySet().iterator();
                    if (!oldest.hasNext()) break;
                    oldest.next();
                    oldest.remove();
                }
            }
        }

        /**
         * Removes only the address; the host's map stays in sFailedByHost even when it becomes
         * empty.
         */
        static void clear(String host, InetAddress address) {
            if (host == null || address == null) return;
            LinkedHashMap<String, Long> records = sFailedByHost.get(host);
            if (records == null) return;
            synchronized (records) {
                records.remove(address.getHostAddress());
            }
        }

        /**
         * Expired entries are purged on every query, so an address recorded 121 s ago counts as
         * healthy again.
         */
        static boolean isFailed(String host, InetAddress address) {
            if (host == null || address == null) return false;
            LinkedHashMap<String, Long> records = sFailedByHost.get(host);
            if (records == null) return false;
            synchronized (records) {
                purgeExpiredLocked(records, System.nanoTime());
                return records.containsKey(address.getHostAddress());
            }
        }

        private static void purgeExpiredLocked(LinkedHashMap<String, Long> records, long now) {
            Iterator<Map.Entry<String, Long>> it = records.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                // Scans the whole per-host map, which holds at most MAX_PER_HOST entries after
                // each record().
                if (now - entry.getValue() > TTL_NS) it.remove();
            }
        }
    }
}
