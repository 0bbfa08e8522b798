package com.norvaren.shaded.okhttp3;

import java.util.Collections;
import java.util.List;

/**
 * Cookie 存储策略
 *
 * <p>{@link #NO_COOKIES} 为从不保存任何 Cookie 的实现。
 */
public interface CookieJar {
    /**
     * 永不保存任何 Cookie 的 {@link CookieJar} 实现。
     */
    CookieJar NO_COOKIES = new CookieJar() {
        // Every response cookie is dropped, so the "later load returns saved cookies" contract
        // holds trivially: nothing is ever saved.
        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        }

        @Override public List<Cookie> loadForRequest(HttpUrl url) {
            // This is the shared immutable empty list; a caller that tries to add to it gets
            // UnsupportedOperationException, and no request ever carries a cookie from this jar.
            return Collections.emptyList();
        }
    };

    /**
     * 保存 {@code url} 的 {@code cookies}. Generally speaking, it's considered <b>BAD PRACTICE</b>
     * for this method to throw an exception.
     *
     * <p>Once that {@code saveFromResponse} is called, a subsequent call to {@link #loadForRequest
     * loadForRequest} to the same {@code url} should return the saved {@code cookies} until they
     * expire.
     */
    void saveFromResponse(HttpUrl url, List<Cookie> cookies);

    /**
     * Returns the cookies for {@code url} to include on an HTTP request. Any cookies expired before
     * this method is called must be excluded from the returned cookies list.
     *
     * <p>This will be called on all requests from the application and all redirects. Thus, if the
     * application makes a request to {@code url} after a prior call to {@link #saveFromResponse}
     * for that URL, that saved Cookie should be included. It is up to implementations to store
     * those cookies.
     *
     * <p>In some situations cookies should be excluded from an HTTP request. For example, an
     * application may not have permission to read the data within a given {@code url}, so it
     * shouldn't be sent to prevent an information leak. Or an application may need one set of
     * cookies for requests to its own service and a different set of cookies for requests to a
     * third-party service.
     *
     * <p>It is up to implementations to record the {@code url} each cookie is associated with so
     * that cookies are only sent to requests they're meant for. At minimum this is a host-only URL,
     * but this class has no API for setting cookies other than via HTTP responses, so {@link
     * Cookie#domain} will be set and it should also be recorded.
     */
    List<Cookie> loadForRequest(HttpUrl url);
}
