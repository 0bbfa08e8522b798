package com.norvaren.downloader;

/**
 * mgrp-sdk 内部资源 R 类
 */
public final class R {
    private R() {
    }

    public static final class drawable {
        public static int mgrp_download_action_bg = 2131231005;
        public static int mgrp_download_progress_bar = 2131231006;

        private drawable() {
        }
    }

    public static final class id {
        public static int mgrp_download_action = 2131296822;
        public static int mgrp_download_desc = 2131296823;
        public static int mgrp_download_icon = 2131296824;
        public static int mgrp_download_progress = 2131296825;
        public static int mgrp_download_result = 2131296826;
        public static int mgrp_download_root = 2131296827;
        public static int mgrp_download_size = 2131296828;
        public static int mgrp_download_status = 2131296829;
        public static int mgrp_download_text = 2131296830;

        private id() {
        }
    }

    public static final class layout {
        public static int mgrp_download_notification = 2131493052;

        private layout() {
        }
    }

    public static final class string {
        public static int mgrp_notif_bg_in_progress = 2131820896;

        public static int mgrp_notif_channel_name = 2131820897;

        public static int mgrp_notif_completed = 2131820898;

        public static int mgrp_notif_downloading = 2131820899;

        public static int mgrp_notif_pause = 2131820900;

        public static int mgrp_notif_paused = 2131820901;

        public static int mgrp_notif_resume = 2131820902;

        private string() {
        }
    }

    public static final class style {
        public static int mgrp_notif_progress = 2131887176;
        public static int mgrp_notif_text = 2131887177;
        public static int mgrp_notif_title = 2131887178;

        private style() {
        }
    }
}
