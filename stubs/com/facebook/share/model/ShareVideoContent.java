/* Stand-in for shared video content (com.facebook.share.model.ShareVideoContent). */
package com.facebook.share.model;

public final class ShareVideoContent extends ShareContent {
    private final ShareVideo mVideo;

    private ShareVideoContent(ShareVideo video) {
        mVideo = video;
    }

    public static final class Builder {
        private ShareVideo mVideo;

        public Builder setVideo(ShareVideo video) {
            mVideo = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(mVideo);
        }
    }
}
