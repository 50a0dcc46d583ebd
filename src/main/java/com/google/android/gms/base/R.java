package com.google.android.gms.base;

/**
 * Holds integer resource IDs in nested classes. Each value must equal the ID the packaged
 * resources give that name, so changing a number here alone points the name at a different
 * resource.
 */
public final class R {

    /**
     * Every ID here lies between 2131492900 and 2131492917, with none repeated and 2131492908
     * unused. New entries must stay unique.
     */
    public static final class string {
        public static final int common_signin_button_text = 2131492916;
        public static final int common_google_play_services_updating_text = 2131492913;
        public static final int common_google_play_services_install_button = 2131492903;
        public static final int common_google_play_services_enable_text = 2131492901;
        public static final int common_google_play_services_update_text = 2131492911;
        public static final int common_google_play_services_wear_update_text = 2131492914;
        public static final int common_google_play_services_notification_ticker = 2131492907;
        public static final int common_google_play_services_install_title = 2131492905;
        public static final int common_google_play_services_notification_channel_name = 2131492906;
        public static final int common_google_play_services_unsupported_text = 2131492909;
        public static final int common_google_play_services_enable_button = 2131492900;
        public static final int common_open_on_phone = 2131492915;
        public static final int common_google_play_services_enable_title = 2131492902;
        public static final int common_google_play_services_install_text = 2131492904;
        public static final int common_signin_button_text_long = 2131492917;
        public static final int common_google_play_services_update_title = 2131492912;
        public static final int common_google_play_services_update_button = 2131492910;
    }

    /**
     * IDs here lie between 2131099743 and 2131099765, and 2131099762 and 2131099763 are unused.
     * Entries are not in numeric order, so look them up by name.
     */
    public static final class drawable {
        public static final int common_google_signin_btn_text_light_normal_background = 2131099761;
        public static final int googleg_disabled_color_18 = 2131099764;
        public static final int common_google_signin_btn_text_dark_focused = 2131099754;
        public static final int common_google_signin_btn_text_light_focused = 2131099759;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131099747;
        public static final int common_google_signin_btn_icon_light_focused = 2131099750;
        public static final int common_google_signin_btn_icon_light = 2131099749;
        public static final int common_google_signin_btn_icon_dark = 2131099744;
        public static final int common_google_signin_btn_text_light = 2131099758;
        public static final int common_google_signin_btn_text_disabled = 2131099757;
        public static final int common_google_signin_btn_text_light_normal = 2131099760;
        public static final int common_google_signin_btn_text_dark = 2131099753;
        public static final int googleg_standard_color_18 = 2131099765;
        public static final int common_google_signin_btn_text_dark_normal = 2131099755;
        public static final int common_full_open_on_phone = 2131099743;
        public static final int common_google_signin_btn_icon_dark_focused = 2131099745;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131099756;
        public static final int common_google_signin_btn_icon_dark_normal = 2131099746;
        public static final int common_google_signin_btn_icon_light_normal = 2131099751;
        public static final int common_google_signin_btn_icon_disabled = 2131099748;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131099752;
    }

}
