/*
 * Maps string resource names to integer ids. Fields are sorted by name in ASCII order, and their
 * ids rise strictly in that order, from 2131492864 for abc_action_bar_home_description to
 * 2131493003 for yes, with a few unused values between them. Most fields are compile-time
 * constants. 26 are blank finals whose ids the static block assigns once, when the class is
 * initialized, and these cannot be used where Java demands a constant expression.
 */
package com.fendavio.colorbookiap;

/**
 * Holds only static fields and no per-instance state, so callers read ids as
 * StringIdResources.name.
 */
public final class StringIdResources {
    /**
     * Compilers copy constant fields like this one into each class that reads them, so a changed
     * value here reaches those classes only after they are recompiled.
     */
    public static final int abc_action_bar_home_description = 2131492864;
    public static final int abc_action_bar_up_description = 2131492865;
    public static final int abc_action_menu_overflow_description = 2131492866;
    public static final int abc_action_mode_done = 2131492867;
    public static final int abc_activity_chooser_view_see_all = 2131492868;
    public static final int abc_activitychooserview_choose_application = 2131492869;
    public static final int abc_capital_off = 2131492870;
    public static final int abc_capital_on = 2131492871;
    public static final int abc_font_family_body_1_material = 2131492872;
    public static final int abc_font_family_body_2_material = 2131492873;
    public static final int abc_font_family_button_material = 2131492874;
    public static final int abc_font_family_caption_material = 2131492875;
    public static final int abc_font_family_display_1_material = 2131492876;
    public static final int abc_font_family_display_2_material = 2131492877;
    public static final int abc_font_family_display_3_material = 2131492878;
    public static final int abc_font_family_display_4_material = 2131492879;
    public static final int abc_font_family_headline_material = 2131492880;
    public static final int abc_font_family_menu_material = 2131492881;
    public static final int abc_font_family_subhead_material = 2131492882;
    public static final int abc_font_family_title_material = 2131492883;
    public static final int abc_menu_alt_shortcut_label = 2131492884;
    public static final int abc_menu_ctrl_shortcut_label = 2131492885;
    public static final int abc_menu_delete_shortcut_label = 2131492886;
    public static final int abc_menu_enter_shortcut_label = 2131492887;
    public static final int abc_menu_function_shortcut_label = 2131492888;
    public static final int abc_menu_meta_shortcut_label = 2131492889;
    public static final int abc_menu_shift_shortcut_label = 2131492890;
    public static final int abc_menu_space_shortcut_label = 2131492891;
    public static final int abc_menu_sym_shortcut_label = 2131492892;
    public static final int abc_prepend_shortcut_label = 2131492893;
    public static final int abc_search_hint = 2131492894;
    public static final int abc_searchview_description_clear = 2131492895;
    public static final int abc_searchview_description_query = 2131492896;
    public static final int abc_searchview_description_search = 2131492897;
    public static final int abc_searchview_description_submit = 2131492898;
    public static final int abc_searchview_description_voice = 2131492899;
    public static final int abc_shareactionprovider_share_with = 2131492900;
    public static final int abc_shareactionprovider_share_with_application = 2131492901;
    public static final int abc_toolbar_collapse_description = 2131492902;
    public static final int android_permission_ACCESS_NETWORK_STATE_IMAGE = 2131492903;
    public static final int android_permission_CAMERA_IMAGE = 2131492904;
    public static final int android_permission_INTERNET_IMAGE = 2131492905;
    public static final int android_permission_RECORD_AUDIO_IMAGE = 2131492906;
    public static final int android_permission_WRITE_EXTERNAL_STORAGE_IMAGE = 2131492907;
    /**
     * appStoreUrl1 to appStoreUrl3 get 2131492908 to 2131492910 in the static block. That fills
     * the gap between android_permission_WRITE_EXTERNAL_STORAGE_IMAGE at 2131492907 and
     * app_jump_message at 2131492911, so both kinds of field share one ascending sequence.
     */
    public static final int appStoreUrl1;
    public static final int appStoreUrl2;
    public static final int appStoreUrl3;
    /**
     * Sorts after appStoreUrl3 because 'S' (83) comes before '_' (95) in ASCII, which places
     * camel-case names ahead of underscored ones with the same prefix.
     */
    public static final int app_jump_message = 2131492911;
    /**
     * A blank final like app_name is read with a field load that first initializes this class.
     * Unlike the constant fields, it cannot be a switch case label or an annotation value.
     */
    public static final int app_name;
    public static final int bodlebook_jump_alert_title = 2131492913;
    public static final int bodlebook_jump_cancel = 2131492914;
    public static final int bodlebook_jump_ok = 2131492915;
    public static final int bodlebook_mainclass;
    public static final int bodlebook_pkgname;
    public static final int bodlebook_song_jump_alert = 2131492918;
    public static final int bodlebook_store;
    public static final int bodlebook_story_jump_alert = 2131492920;
    public static final int bundle_name;
    public static final int checkConnect = 2131492922;
    public static final int common_google_play_services_enable_button = 2131492923;
    public static final int common_google_play_services_enable_text = 2131492924;
    public static final int common_google_play_services_enable_title = 2131492925;
    public static final int common_google_play_services_install_button = 2131492926;
    public static final int common_google_play_services_install_text = 2131492927;
    public static final int common_google_play_services_install_title = 2131492928;
    public static final int common_google_play_services_notification_channel_name = 2131492929;
    public static final int common_google_play_services_notification_ticker = 2131492930;
    public static final int common_google_play_services_unknown_issue = 2131492931;
    public static final int common_google_play_services_unsupported_text = 2131492932;
    public static final int common_google_play_services_update_button = 2131492933;
    public static final int common_google_play_services_update_text = 2131492934;
    public static final int common_google_play_services_update_title = 2131492935;
    public static final int common_google_play_services_updating_text = 2131492936;
    public static final int common_google_play_services_wear_update_text = 2131492937;
    public static final int common_open_on_phone = 2131492938;
    public static final int common_signin_button_text = 2131492939;
    public static final int common_signin_button_text_long = 2131492940;
    /**
     * A field named confirm also exists among the view ids with the different value 2131230834, so
     * the class used to qualify the name decides which id is read.
     */
    public static final int confirm;
    public static final int connection_failed = 2131492942;
    /**
     * No field here takes 2131492943: connection_failed holds 2131492942, and facebookneedInstall
     * gets 2131492944 in the static block.
     */
    public static final int facebookneedInstall;
    public static final int facebookuploadfail;
    public static final int facebookuploadsuccess = 2131492946;
    /**
     * Ids jump from 2131492946 to 2131492954 here, so 2131492947 through 2131492953 belong to no
     * field in this class.
     */
    public static final int kakao_app_key = 2131492954;
    public static final int kakaoneedInstall;
    public static final int kakaouploadfail = 2131492956;
    public static final int kakaouploadsuccess = 2131492957;
    /**
     * localpush1 to localpush4 take the consecutive ids 2131492958 to 2131492961, all assigned in
     * the static block.
     */
    public static final int localpush1;
    public static final int localpush2;
    public static final int localpush3;
    public static final int localpush4;
    public static final int no;
    public static final int notSupport = 2131492963;
    /**
     * rationale_ask is 2131492965, which leaves 2131492964, after notSupport, unused by any field
     * here.
     */
    public static final int rationale_ask = 2131492965;
    public static final int rationale_ask_again = 2131492966;
    /**
     * s1 to s7 are consecutive, 2131492967 to 2131492973, so s1 + n - 1 gives sN for n from 1 to
     * 7. With n = 8 the same sum reaches saveFail's 2131492974.
     */
    public static final int s1 = 2131492967;
    public static final int s2 = 2131492968;
    public static final int s3 = 2131492969;
    public static final int s4 = 2131492970;
    public static final int s5 = 2131492971;
    public static final int s6 = 2131492972;
    public static final int s7 = 2131492973;
    public static final int saveFail;
    public static final int saveSuccess;
    public static final int search_menu_title = 2131492976;
    public static final int sspatcher_check_update = 2131492977;
    public static final int sspatcher_dlg_cancel = 2131492978;
    public static final int sspatcher_dlg_confirm = 2131492979;
    public static final int sspatcher_dlg_exit = 2131492980;
    public static final int sspatcher_dlg_retry = 2131492981;
    public static final int sspatcher_dlg_update = 2131492982;
    public static final int sspatcher_fatal_dlg_title = 2131492983;
    public static final int sspatcher_fatal_failed_to_connect_to_server = 2131492984;
    public static final int sspatcher_notice_dlg_title = 2131492985;
    public static final int sspatcher_patcher_updating_now = 2131492986;
    public static final int sspermission_allow_confirm = 2131492987;
    public static final int sspermission_allow_message;
    public static final int sspermission_denied_finish = 2131492989;
    public static final int sspermission_denied_go_setting = 2131492990;
    public static final int sspermission_denied_message = 2131492991;
    public static final int sspush_default_notification_channel_desc = 2131492992;
    public static final int sspush_default_notification_channel_id = 2131492993;
    public static final int sspush_default_notification_channel_name = 2131492994;
    public static final int status_bar_notification_info_overflow = 2131492995;
    public static final int terminate;
    public static final int title_settings_dialog = 2131492997;
    public static final int twitterTag;
    public static final int twitterneedInstall;
    public static final int twitteruploadfail;
    public static final int twitteruploadsuccess = 2131493001;
    public static final int waitforloading;
    /**
     * yes holds the highest id in this class, 2131493003, and gets it in the static block rather
     * than as a constant.
     */
    public static final int yes;

    static {
        // Each blank final must be assigned exactly once in this block, or the class does not
        // compile. The assignments run once, when the class is initialized, before any other class
        // can read these fields.
        appStoreUrl1 = 2131492908;
        appStoreUrl2 = 2131492909;
        appStoreUrl3 = 2131492910;
        app_name = 2131492912;
        bodlebook_mainclass = 2131492916;
        bodlebook_pkgname = 2131492917;
        bodlebook_store = 2131492919;
        bundle_name = 2131492921;
        confirm = 2131492941;
        facebookneedInstall = 2131492944;
        facebookuploadfail = 2131492945;
        kakaoneedInstall = 2131492955;
        localpush1 = 2131492958;
        localpush2 = 2131492959;
        localpush3 = 2131492960;
        localpush4 = 2131492961;
        no = 2131492962;
        saveFail = 2131492974;
        saveSuccess = 2131492975;
        sspermission_allow_message = 2131492988;
        terminate = 2131492996;
        twitterTag = 2131492998;
        twitterneedInstall = 2131492999;
        twitteruploadfail = 2131493000;
        waitforloading = 2131493002;
        yes = 2131493003;
    }
}
