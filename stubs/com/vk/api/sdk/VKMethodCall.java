/* Stand-in for a call of a VK API method (com.vk.api.sdk.VKMethodCall): name, arguments and version. */
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VKMethodCall {
    final String method;
    final String version;
    final Map<String, String> args;

    private VKMethodCall(Builder builder) {
        method = builder.mMethod;
        version = builder.mVersion;
        args = new LinkedHashMap<>(builder.mArgs);
    }

    public static final class Builder {
        private String mMethod;
        private String mVersion;
        private final Map<String, String> mArgs = new LinkedHashMap<>();

        public Builder method(String method) {
            mMethod = method;
            return this;
        }

        public Builder args(String key, Object value) {
            mArgs.put(key, String.valueOf(value));
            return this;
        }

        public Builder version(String version) {
            mVersion = version;
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(this);
        }
    }
}
