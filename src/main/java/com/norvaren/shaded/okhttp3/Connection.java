package com.norvaren.shaded.okhttp3;

import java.net.Socket;

import javax.annotation.Nullable;

/**
 * 请求实际发向服务器所用的连接
 */
public interface Connection {
    /** 建立该连接所用的路由。 */
    Route route();

    /** 该连接使用的 Socket；可用于检查 SSL session 等信息。 */
    Socket socket();

    /**
     * TLS 信息；非 TLS 连接时为 null。
     */
    @Nullable Handshake handshake();

    /**
     * 该连接使用的协议。
     */
    Protocol protocol();
}
