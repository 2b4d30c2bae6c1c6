package com.google.android.gms.base;

public final class R {
    public static final class string {
        public static final int common_google_play_services_enable_button;
        public static final int common_google_play_services_enable_text;
        public static final int common_google_play_services_enable_title;
        public static final int common_google_play_services_install_button;
        public static final int common_google_play_services_install_text;
        public static final int common_google_play_services_install_title;
        public static final int common_google_play_services_notification_channel_name;
        public static final int common_google_play_services_notification_ticker;
        public static final int common_google_play_services_unsupported_text;
        public static final int common_google_play_services_update_button;
        public static final int common_google_play_services_update_text;
        public static final int common_google_play_services_update_title;
        public static final int common_google_play_services_updating_text;
        public static final int common_google_play_services_wear_update_text;
        public static final int common_open_on_phone;
        public static final int common_signin_button_text = 2131427381;
        public static final int common_signin_button_text_long = 2131427382;

        static {
            common_google_play_services_enable_button = 2131427365;
            common_google_play_services_enable_text = 2131427366;
            common_google_play_services_enable_title = 2131427367;
            common_google_play_services_install_button = 2131427368;
            common_google_play_services_install_text = 2131427369;
            common_google_play_services_install_title = 2131427370;
            common_google_play_services_notification_channel_name = 2131427371;
            common_google_play_services_notification_ticker = 2131427372;
            common_google_play_services_unsupported_text = 2131427374;
            common_google_play_services_update_button = 2131427375;
            common_google_play_services_update_text = 2131427376;
            common_google_play_services_update_title = 2131427377;
            common_google_play_services_updating_text = 2131427378;
            common_google_play_services_wear_update_text = 2131427379;
            common_open_on_phone = 2131427380;
        }
    }

    public static final class drawable {
        public static final int common_full_open_on_phone;
        public static final int common_google_signin_btn_icon_dark = 2131099739;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099740;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099741;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099742;
        public static final int common_google_signin_btn_icon_disabled = 2131099743;
        public static final int common_google_signin_btn_icon_light = 2131099744;
        public static final int common_google_signin_btn_icon_light_focused = 2131099745;
        public static final int common_google_signin_btn_icon_light_normal = 2131099746;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099747;
        public static final int common_google_signin_btn_text_dark = 2131099748;
        public static final int common_google_signin_btn_text_dark_focused = 2131099749;
        public static final int common_google_signin_btn_text_dark_normal = 2131099750;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099751;
        public static final int common_google_signin_btn_text_disabled = 2131099752;
        public static final int common_google_signin_btn_text_light = 2131099753;
        public static final int common_google_signin_btn_text_light_focused = 2131099754;
        public static final int common_google_signin_btn_text_light_normal = 2131099755;
        public static final int common_google_signin_btn_text_light_normal_background = 2131099756;
        public static final int googleg_disabled_color_18 = 2131099759;
        public static final int googleg_standard_color_18 = 2131099760;

        static {
            common_full_open_on_phone = 2131099738;
        }
    }
}
