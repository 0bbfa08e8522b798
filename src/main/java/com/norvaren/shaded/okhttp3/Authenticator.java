package com.norvaren.shaded.okhttp3;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * 身份认证器
 *
 * <p>服务器返回 401 / 代理服务器返回 407 时，由本接口生成带认证信息的重试 {@link Request}，
 * 失败或拒绝则返回 {@code null}。
 */
public interface Authenticator {
    /**
     * 不做任何身份认证的占位实现。
     */
    Authenticator NONE = (route, response) -> null;

    /**
     * 根据响应返回带认证头的重试请求；不能认证时返回 {@code null}。
     */
    @Nullable Request authenticate(@Nullable Route route, Response response) throws IOException;
}
