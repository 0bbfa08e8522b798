package com.dralanix.uniwebview;

public final class R {

    private R() {  }

    public static final class attr {
        private attr() {
        }

        public static int coordinatorLayoutStyle = 2130968945;
        public static int font = 2130969108;
        public static int fontProviderAuthority = 2130969110;
        public static int fontProviderCerts = 2130969111;
        public static int fontProviderFetchStrategy = 2130969113;
        public static int fontProviderFetchTimeout = 2130969114;
        public static int fontProviderPackage = 2130969115;
        public static int fontProviderQuery = 2130969116;
        public static int fontStyle = 2130969118;
        public static int fontVariationSettings = 2130969119;
        public static int fontWeight = 2130969120;
        public static int keylines = 2130969211;
        public static int layout_anchor = 2130969223;
        public static int layout_anchorGravity = 2130969224;
        public static int layout_behavior = 2130969225;
        public static int layout_dodgeInsetEdges = 2130969274;
        public static int layout_insetEdge = 2130969287;
        public static int layout_keyline = 2130969288;
        public static int statusBarBackground = 2130969574;
        public static int ttcIndex = 2130969760;
        public static int alpha = 2130968689;
    }

    public static final class color {
        private color() {
        }

        public static int browser_actions_title_color = 2131099704;
        public static int browser_actions_text_color = 2131099703;
        public static int browser_actions_divider_color = 2131099702;
        public static int browser_actions_bg_grey = 2131099701;
        public static int ripple_material_light = 2131100293;
        public static int secondary_text_default_material_light = 2131100295;
        public static int notification_action_color_filter = 2131100280;
        public static int notification_icon_bg_color = 2131100281;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_vertical_material = 2131165292;
        public static int compat_button_inset_horizontal_material = 2131165291;
        public static int compat_button_padding_vertical_material = 2131165294;
        public static int compat_button_padding_horizontal_material = 2131165293;
        public static int compat_control_corner_material = 2131165295;
        public static int compat_notification_large_icon_max_width = 2131165297;
        public static int compat_notification_large_icon_max_height = 2131165296;
        public static int notification_large_icon_width = 2131165762;
        public static int notification_subtext_size = 2131165769;
        public static int notification_small_icon_background_padding = 2131165767;
        public static int notification_small_icon_size_as_large = 2131165768;
        public static int notification_action_text_size = 2131165758;
        public static int notification_big_circle_margin = 2131165759;
        public static int notification_large_icon_height = 2131165761;
        public static int notification_main_column_padding_top = 2131165763;
        public static int notification_media_narrow_margin = 2131165764;
        public static int notification_right_icon_size = 2131165765;
        public static int notification_right_side_padding_top = 2131165766;
        public static int notification_top_pad_large_text = 2131165771;
        public static int notification_top_pad = 2131165770;
        public static int notification_action_icon_size = 2131165757;
        public static int notification_content_margin_start = 2131165760;
        public static int browser_actions_context_menu_max_width = 2131165269;
        public static int browser_actions_context_menu_min_padding = 2131165270;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_bg = 2131231019;
        public static int notification_bg_low = 2131231020;
        public static int notification_bg_low_normal = 2131231021;
        public static int notification_bg_low_pressed = 2131231022;
        public static int notification_bg_normal = 2131231023;
        public static int notification_bg_normal_pressed = 2131231024;
        public static int notification_icon_background = 2131231025;
        public static int notification_template_icon_bg = 2131231027;
        public static int notification_template_icon_low_bg = 2131231028;
        public static int notification_tile_bg = 2131231029;
        public static int notify_panel_notification_icon_bg = 2131231030;
        public static int notification_action_background = 2131231018;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 2131296315;
        public static int action_divider = 2131296318;
        public static int action_image = 2131296320;
        public static int action_text = 2131296326;
        public static int actions = 2131296327;
        public static int async = 2131296570;
        public static int blocking = 2131296582;
        public static int forever = 2131296740;
        public static int chronometer = 2131296619;
        public static int icon_group = 2131296762;
        public static int info = 2131296770;
        public static int italic = 2131296774;
        public static int line1 = 2131296785;
        public static int line3 = 2131296786;
        public static int normal = 2131296881;
        public static int notification_background = 2131296883;
        public static int notification_main_column = 2131296884;
        public static int notification_main_column_container = 2131296885;
        public static int right_icon = 2131296924;
        public static int right_side = 2131296925;
        public static int start = 2131296985;
        public static int tag_transition_group = 2131297007;
        public static int tag_unhandled_key_event_manager = 2131297008;
        public static int tag_unhandled_key_listeners = 2131297009;
        public static int text = 2131297015;
        public static int text2 = 2131297016;
        public static int time = 2131297031;
        public static int title = 2131297032;
        public static int bottom = 2131296584;
        public static int end = 2131296711;
        public static int left = 2131296781;
        public static int none = 2131296880;
        public static int right = 2131296922;
        public static int top = 2131297038;
        public static int icon = 2131296761;
        public static int browser_actions_header_text = 2131296591;
        public static int browser_actions_menu_items = 2131296594;
        public static int browser_actions_menu_view = 2131296595;
        public static int browser_actions_menu_item_text = 2131296593;
        public static int browser_actions_menu_item_icon = 2131296592;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131361846;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_action = 2131493083;
        public static int notification_action_tombstone = 2131493084;
        public static int notification_template_custom_big = 2131493091;
        public static int notification_template_icon_group = 2131493092;
        public static int notification_template_part_chronometer = 2131493096;
        public static int notification_template_part_time = 2131493097;
        public static int browser_actions_context_menu_page = 2131493001;
        public static int browser_actions_context_menu_row = 2131493002;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131820956;
        public static int LOADING = 2131820558;
        public static int INVALID_URL = 2131820557;
        public static int PASSWORD = 2131820562;
        public static int AUTH_REQUIRE_TITLE = 2131820544;
        public static int SAVE_IMAGE = 2131820563;
        public static int MICROPHONE = 2131820561;
        public static int CHOOSE_IMAGE = 2131820546;
        public static int CAMERA = 2131820545;
        public static int MEDIA_CAPTURE_PERMISSION_REQUEST = 2131820559;
        public static int MEDIA_CAPTURE_PERMISSION_REQUEST_TITLE = 2131820560;
        public static int EXTERNAL_WRITE_PERMISSION_LACK = 2131820551;
        public static int DOWNLOAD_DESCRIPTION = 2131820549;
        public static int DOWNLOAD_COMPLETED = 2131820548;
        public static int DOWNLOAD_STARTED = 2131820550;
        public static int USERNAME = 2131820565;
    }

    public static final class style {
        private style() {
        }

        public static int Widget_Compat_NotificationActionText = 2131886877;
        public static int Widget_Compat_NotificationActionContainer = 2131886876;
        public static int TextAppearance_Compat_Notification_Time = 2131886522;
        public static int TextAppearance_Compat_Notification_Title = 2131886524;
        public static int TextAppearance_Compat_Notification_Line2 = 2131886519;
        public static int TextAppearance_Compat_Notification = 2131886516;
        public static int TextAppearance_Compat_Notification_Info = 2131886517;
        public static int Widget_Support_CoordinatorLayout = 2131887150;
        public static int BaseUnityTheme = 2131886351;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_provider_paths = 2132017154;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ColorStateListItem = new int[]{16843173, 16843551, 16844359, 2130968689, 2130969212};
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_lStar = 4;

        public static int[] CoordinatorLayout = new int[]{2130969211, 2130969574};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = new int[]{16842931, 2130969223, 2130969224, 2130969225, 2130969274, 2130969287, 2130969288};
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        public static int[] FontFamily = new int[]{2130969110, 2130969111, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117};
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;

        public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969108, 2130969118, 2130969119, 2130969120, 2130969760};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;

        public static int[] GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_type = 2;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;

        public static int[] GradientColorItem = new int[]{16843173, 16844052};
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
