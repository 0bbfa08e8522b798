package com.weltara.sdk.mufsdk;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int closelogview = 0x7f090171;
        public static int contentLayout = 0x7f090188;
        public static int deletefile = 0x7f090199;
        public static int bottomLayout = 0x7f090149;
        public static int topLayout = 0x7f09030f;
        public static int txtTitle = 0x7f09031d;
        public static int txtContent = 0x7f09031c;
    }

    public static final class layout {
        private layout() {
        }

        public static int layout_dialog = 0x7f0c00a7;
    }

    public static final class string {
        private string() {
        }

        public static int place_holder = 0x7f110193;
    }
}
