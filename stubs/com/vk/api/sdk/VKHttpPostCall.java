/* Stand-in for a VK file upload (com.vk.api.sdk.VKHttpPostCall): an upload address and the file to send. */
package com.vk.api.sdk;

import android.net.Uri;

public final class VKHttpPostCall {
    final String url;
    final String name;
    final Uri file;

    private VKHttpPostCall(Builder builder) {
        url = builder.mUrl;
        name = builder.mName;
        file = builder.mFile;
    }

    public static final class Builder {
        private String mUrl;
        private String mName;
        private Uri mFile;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        /**
         * The file name is dropped here, whereas VK sends it as the name of the uploaded file.
         */
        public Builder args(String name, Uri file, String fileName) {
            mName = name;
            mFile = file;
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(this);
        }
    }
}
