/*
 * Holds a fixed table of named int constants for drawable assets, with no methods and no state;
 * other code reads a field by name and passes its value on. Every field is public static final
 * with a literal initializer, so Java copies each value into every class that reads it, and
 * changing a number here has no effect on compiled callers until they are rebuilt. Values rise by
 * exactly one per field in declaration order, except for one skipped value just before intro. That
 * order follows string sorting of the names, not their numeric suffixes, so arithmetic on values
 * only works inside groups whose suffixes sort the same both ways.
 */
package com.fendavio.colorbookiap;

/**
 * Being final, the class cannot be extended. It declares no constructor, so Java supplies a
 * default public one, but an instance adds nothing because every member is static.
 */
public final class DrawableResources {
    /**
     * The abc_ fields run from 2131165184 to 2131165267, which is 84 consecutive values for 84
     * fields with no gap. Each value is written out literally rather than computed, so inserting
     * or removing a field here does not shift any other value.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131165184;
    public static final int abc_action_bar_item_background_material = 2131165185;
    public static final int abc_btn_borderless_material = 2131165186;
    public static final int abc_btn_check_material = 2131165187;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131165188;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131165189;
    public static final int abc_btn_colored_material = 2131165190;
    public static final int abc_btn_default_mtrl_shape = 2131165191;
    public static final int abc_btn_radio_material = 2131165192;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131165193;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131165194;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131165195;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131165196;
    public static final int abc_cab_background_internal_bg = 2131165197;
    public static final int abc_cab_background_top_material = 2131165198;
    public static final int abc_cab_background_top_mtrl_alpha = 2131165199;
    public static final int abc_control_background_material = 2131165200;
    public static final int abc_dialog_material_background = 2131165201;
    public static final int abc_edit_text_material = 2131165202;
    public static final int abc_ic_ab_back_material = 2131165203;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131165204;
    public static final int abc_ic_clear_material = 2131165205;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131165206;
    public static final int abc_ic_go_search_api_material = 2131165207;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131165208;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131165209;
    public static final int abc_ic_menu_overflow_material = 2131165210;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131165211;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131165212;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131165213;
    public static final int abc_ic_search_api_material = 2131165214;
    public static final int abc_ic_star_black_16dp = 2131165215;
    public static final int abc_ic_star_black_36dp = 2131165216;
    public static final int abc_ic_star_black_48dp = 2131165217;
    public static final int abc_ic_star_half_black_16dp = 2131165218;
    public static final int abc_ic_star_half_black_36dp = 2131165219;
    public static final int abc_ic_star_half_black_48dp = 2131165220;
    public static final int abc_ic_voice_search_api_material = 2131165221;
    public static final int abc_item_background_holo_dark = 2131165222;
    public static final int abc_item_background_holo_light = 2131165223;
    public static final int abc_list_divider_material = 2131165224;
    public static final int abc_list_divider_mtrl_alpha = 2131165225;
    public static final int abc_list_focused_holo = 2131165226;
    public static final int abc_list_longpressed_holo = 2131165227;
    public static final int abc_list_pressed_holo_dark = 2131165228;
    public static final int abc_list_pressed_holo_light = 2131165229;
    public static final int abc_list_selector_background_transition_holo_dark = 2131165230;
    public static final int abc_list_selector_background_transition_holo_light = 2131165231;
    public static final int abc_list_selector_disabled_holo_dark = 2131165232;
    public static final int abc_list_selector_disabled_holo_light = 2131165233;
    public static final int abc_list_selector_holo_dark = 2131165234;
    public static final int abc_list_selector_holo_light = 2131165235;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131165236;
    public static final int abc_popup_background_mtrl_mult = 2131165237;
    public static final int abc_ratingbar_indicator_material = 2131165238;
    public static final int abc_ratingbar_material = 2131165239;
    public static final int abc_ratingbar_small_material = 2131165240;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131165241;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131165242;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131165243;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131165244;
    public static final int abc_scrubber_track_mtrl_alpha = 2131165245;
    public static final int abc_seekbar_thumb_material = 2131165246;
    public static final int abc_seekbar_tick_mark_material = 2131165247;
    public static final int abc_seekbar_track_material = 2131165248;
    public static final int abc_spinner_mtrl_am_alpha = 2131165249;
    public static final int abc_spinner_textfield_background_material = 2131165250;
    public static final int abc_switch_thumb_material = 2131165251;
    public static final int abc_switch_track_mtrl_alpha = 2131165252;
    public static final int abc_tab_indicator_material = 2131165253;
    public static final int abc_tab_indicator_mtrl_alpha = 2131165254;
    public static final int abc_text_cursor_material = 2131165255;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131165256;
    public static final int abc_text_select_handle_left_mtrl_light = 2131165257;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131165258;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131165259;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131165260;
    public static final int abc_text_select_handle_right_mtrl_light = 2131165261;
    public static final int abc_textfield_activated_mtrl_alpha = 2131165262;
    public static final int abc_textfield_default_mtrl_alpha = 2131165263;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131165264;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131165265;
    public static final int abc_textfield_search_material = 2131165266;
    public static final int abc_vector_test = 2131165267;
    /**
     * The zero-padded suffixes keep string order equal to numeric order, so here, unlike crayon_
     * and the bg groups, afterNNNN equals after0001 + (NNNN - 1). For example, after0004 is
     * 2131165268 + 3 = 2131165271.
     */
    public static final int after0001 = 2131165268;
    public static final int after0002 = 2131165269;
    public static final int after0003 = 2131165270;
    public static final int after0004 = 2131165271;
    public static final int after0005 = 2131165272;
    public static final int after0006 = 2131165273;
    public static final int after0007 = 2131165274;
    public static final int after0008 = 2131165275;
    public static final int after0009 = 2131165276;
    public static final int after0010 = 2131165277;
    /**
     * Each beforeNNNN sits exactly 10 above the afterNNNN with the same suffix. For example,
     * before0001 is 2131165278 against after0001 at 2131165268, and before0007 is 2131165284
     * against after0007 at 2131165274.
     */
    public static final int before0001 = 2131165278;
    public static final int before0002 = 2131165279;
    public static final int before0003 = 2131165280;
    public static final int before0004 = 2131165281;
    public static final int before0005 = 2131165282;
    public static final int before0006 = 2131165283;
    public static final int before0007 = 2131165284;
    public static final int before0008 = 2131165285;
    public static final int before0009 = 2131165286;
    public static final int before0010 = 2131165287;
    public static final int bg_coloring = 2131165288;
    public static final int bg_coloring_top = 2131165289;
    public static final int bg_full = 2131165290;
    public static final int bg_white = 2131165291;
    public static final int bottom_bg = 2131165292;
    /**
     * btn_heart and btn_star each have three sibling fields with the suffixes _click, _nonclick
     * and _touch. The plain name holds its own value, as with btn_heart at 2131165294 and
     * btn_heart_click at 2131165295, so a comparison against one of the four never matches the
     * other three.
     */
    public static final int btn_back = 2131165293;
    public static final int btn_heart = 2131165294;
    public static final int btn_heart_click = 2131165295;
    public static final int btn_heart_nonclick = 2131165296;
    public static final int btn_heart_touch = 2131165297;
    public static final int btn_new = 2131165298;
    public static final int btn_popup_close = 2131165299;
    public static final int btn_recommend = 2131165300;
    public static final int btn_redo = 2131165301;
    public static final int btn_star = 2131165302;
    public static final int btn_star_click = 2131165303;
    public static final int btn_star_nonclick = 2131165304;
    public static final int btn_star_touch = 2131165305;
    public static final int btn_undo = 2131165306;
    public static final int btn_upload = 2131165307;
    /**
     * The icon and text sets below each hold nine fields with the same suffixes in the same order,
     * so every text field is its matching icon field plus 9. For example, the dark icon field is
     * 2131165309 and the dark text field is 2131165318, and the two disabled fields are 2131165313
     * and 2131165322.
     */
    public static final int common_full_open_on_phone = 2131165308;
    public static final int common_google_signin_btn_icon_dark = 2131165309;
    public static final int common_google_signin_btn_icon_dark_focused = 2131165310;
    public static final int common_google_signin_btn_icon_dark_normal = 2131165311;
    public static final int common_google_signin_btn_icon_dark_normal_background = 2131165312;
    public static final int common_google_signin_btn_icon_disabled = 2131165313;
    public static final int common_google_signin_btn_icon_light = 2131165314;
    public static final int common_google_signin_btn_icon_light_focused = 2131165315;
    public static final int common_google_signin_btn_icon_light_normal = 2131165316;
    public static final int common_google_signin_btn_icon_light_normal_background = 2131165317;
    public static final int common_google_signin_btn_text_dark = 2131165318;
    public static final int common_google_signin_btn_text_dark_focused = 2131165319;
    public static final int common_google_signin_btn_text_dark_normal = 2131165320;
    public static final int common_google_signin_btn_text_dark_normal_background = 2131165321;
    public static final int common_google_signin_btn_text_disabled = 2131165322;
    public static final int common_google_signin_btn_text_light = 2131165323;
    public static final int common_google_signin_btn_text_light_focused = 2131165324;
    public static final int common_google_signin_btn_text_light_normal = 2131165325;
    public static final int common_google_signin_btn_text_light_normal_background = 2131165326;
    /**
     * Field order sorts the suffixes as strings, so crayon_10 through crayon_13 sit between
     * crayon_1 and crayon_2. crayon_1 is 2131165327, crayon_10 is 2131165328 and crayon_2 is
     * 2131165332. As a result, crayon_1 + (n - 1) names the wrong field for every n from 2 to 13:
     * for n = 2 it yields crayon_10's value, and for n = 13 it yields crayon_9's. Code that picks
     * a crayon by number has to name each field or keep its own lookup.
     */
    public static final int crayon_1 = 2131165327;
    public static final int crayon_10 = 2131165328;
    public static final int crayon_11 = 2131165329;
    public static final int crayon_12 = 2131165330;
    public static final int crayon_13 = 2131165331;
    public static final int crayon_2 = 2131165332;
    public static final int crayon_3 = 2131165333;
    public static final int crayon_4 = 2131165334;
    public static final int crayon_5 = 2131165335;
    public static final int crayon_6 = 2131165336;
    public static final int crayon_7 = 2131165337;
    public static final int crayon_8 = 2131165338;
    public static final int crayon_9 = 2131165339;
    /**
     * eraser is 2131165340 and the next two fields take 2131165341 and 2131165342 in turn.
     */
    public static final int eraser = 2131165340;
    public static final int googleg_disabled_color_18 = 2131165341;
    public static final int googleg_standard_color_18 = 2131165342;
    /**
     * intro is 2131165344, two above the field just before it, and no field in the class holds
     * 2131165343. A loop over every integer from the lowest value to the highest would meet that
     * number and match no name here.
     */
    public static final int intro = 2131165344;
    public static final int intro_en = 2131165345;
    public static final int intro_pad = 2131165346;
    public static final int intro_pad_en = 2131165347;
    /**
     * The intro_still_ suffixes also sort as text, so 1080x1920 comes before 360x640. Each pair of
     * swapped sizes, 1080x1920 and 1920x1080 or 360x640 and 640x360, is two independent fields,
     * and nothing here links one size to its swapped twin.
     */
    public static final int intro_still_1080x1920 = 2131165348;
    public static final int intro_still_1920x1080 = 2131165349;
    public static final int intro_still_360x640 = 2131165350;
    public static final int intro_still_640x360 = 2131165351;
    public static final int main_bg = 2131165352;
    public static final int menu_bg = 2131165353;
    public static final int menu_bg_leaf = 2131165354;
    public static final int menu_frame = 2131165355;
    /**
     * new_after (2131165356) comes before new_before (2131165357) by string order, the reverse of
     * after0001 and before0001, where the before value is the higher one.
     */
    public static final int new_after = 2131165356;
    public static final int new_before = 2131165357;
    /**
     * The notification_bg_low_* fields sort between notification_bg_low and
     * notification_bg_normal. That keeps notification_bg and notification_bg_normal four values
     * apart, at 2131165359 and 2131165363.
     */
    public static final int notification_action_background = 2131165358;
    public static final int notification_bg = 2131165359;
    public static final int notification_bg_low = 2131165360;
    public static final int notification_bg_low_normal = 2131165361;
    public static final int notification_bg_low_pressed = 2131165362;
    public static final int notification_bg_normal = 2131165363;
    public static final int notification_bg_normal_pressed = 2131165364;
    public static final int notification_icon_background = 2131165365;
    public static final int notification_template_icon_bg = 2131165366;
    public static final int notification_template_icon_low_bg = 2131165367;
    public static final int notification_tile_bg = 2131165368;
    public static final int notify_panel_notification_icon_bg = 2131165369;
    /**
     * Every index from 0 to 20 has both a plain and a _full field, which is 42 fields from
     * 2131165370 to 2131165411. The _full field is the plain one plus 1 for every index except 1
     * and 2. String order puts pad_bg_1_full after pad_bg_19_full and pad_bg_2_full after
     * pad_bg_20_full, so pad_bg_1 is 2131165372 while pad_bg_1_full is 2131165393.
     */
    public static final int pad_bg_0 = 2131165370;
    public static final int pad_bg_0_full = 2131165371;
    public static final int pad_bg_1 = 2131165372;
    public static final int pad_bg_10 = 2131165373;
    public static final int pad_bg_10_full = 2131165374;
    public static final int pad_bg_11 = 2131165375;
    public static final int pad_bg_11_full = 2131165376;
    public static final int pad_bg_12 = 2131165377;
    public static final int pad_bg_12_full = 2131165378;
    public static final int pad_bg_13 = 2131165379;
    public static final int pad_bg_13_full = 2131165380;
    public static final int pad_bg_14 = 2131165381;
    public static final int pad_bg_14_full = 2131165382;
    public static final int pad_bg_15 = 2131165383;
    public static final int pad_bg_15_full = 2131165384;
    public static final int pad_bg_16 = 2131165385;
    public static final int pad_bg_16_full = 2131165386;
    public static final int pad_bg_17 = 2131165387;
    public static final int pad_bg_17_full = 2131165388;
    public static final int pad_bg_18 = 2131165389;
    public static final int pad_bg_18_full = 2131165390;
    public static final int pad_bg_19 = 2131165391;
    public static final int pad_bg_19_full = 2131165392;
    public static final int pad_bg_1_full = 2131165393;
    public static final int pad_bg_2 = 2131165394;
    public static final int pad_bg_20 = 2131165395;
    public static final int pad_bg_20_full = 2131165396;
    public static final int pad_bg_2_full = 2131165397;
    public static final int pad_bg_3 = 2131165398;
    public static final int pad_bg_3_full = 2131165399;
    public static final int pad_bg_4 = 2131165400;
    public static final int pad_bg_4_full = 2131165401;
    public static final int pad_bg_5 = 2131165402;
    public static final int pad_bg_5_full = 2131165403;
    public static final int pad_bg_6 = 2131165404;
    public static final int pad_bg_6_full = 2131165405;
    public static final int pad_bg_7 = 2131165406;
    public static final int pad_bg_7_full = 2131165407;
    public static final int pad_bg_8 = 2131165408;
    public static final int pad_bg_8_full = 2131165409;
    public static final int pad_bg_9 = 2131165410;
    public static final int pad_bg_9_full = 2131165411;
    public static final int penbrush = 2131165412;
    /**
     * phone_bg_ repeats pad_bg_'s 42 names in the same order, offset by penbrush's single value
     * between the groups. Each phone_bg_ field is therefore the same-named pad_bg_ field plus 43:
     * phone_bg_0 is 2131165370 + 43 = 2131165413, and phone_bg_9_full is 2131165411 + 43 =
     * 2131165454. The index 1 and 2 exceptions for _full carry over unchanged.
     */
    public static final int phone_bg_0 = 2131165413;
    public static final int phone_bg_0_full = 2131165414;
    public static final int phone_bg_1 = 2131165415;
    public static final int phone_bg_10 = 2131165416;
    public static final int phone_bg_10_full = 2131165417;
    public static final int phone_bg_11 = 2131165418;
    public static final int phone_bg_11_full = 2131165419;
    public static final int phone_bg_12 = 2131165420;
    public static final int phone_bg_12_full = 2131165421;
    public static final int phone_bg_13 = 2131165422;
    public static final int phone_bg_13_full = 2131165423;
    public static final int phone_bg_14 = 2131165424;
    public static final int phone_bg_14_full = 2131165425;
    public static final int phone_bg_15 = 2131165426;
    public static final int phone_bg_15_full = 2131165427;
    public static final int phone_bg_16 = 2131165428;
    public static final int phone_bg_16_full = 2131165429;
    public static final int phone_bg_17 = 2131165430;
    public static final int phone_bg_17_full = 2131165431;
    public static final int phone_bg_18 = 2131165432;
    public static final int phone_bg_18_full = 2131165433;
    public static final int phone_bg_19 = 2131165434;
    public static final int phone_bg_19_full = 2131165435;
    public static final int phone_bg_1_full = 2131165436;
    public static final int phone_bg_2 = 2131165437;
    public static final int phone_bg_20 = 2131165438;
    public static final int phone_bg_20_full = 2131165439;
    public static final int phone_bg_2_full = 2131165440;
    public static final int phone_bg_3 = 2131165441;
    public static final int phone_bg_3_full = 2131165442;
    public static final int phone_bg_4 = 2131165443;
    public static final int phone_bg_4_full = 2131165444;
    public static final int phone_bg_5 = 2131165445;
    public static final int phone_bg_5_full = 2131165446;
    public static final int phone_bg_6 = 2131165447;
    public static final int phone_bg_6_full = 2131165448;
    public static final int phone_bg_7 = 2131165449;
    public static final int phone_bg_7_full = 2131165450;
    public static final int phone_bg_8 = 2131165451;
    public static final int phone_bg_8_full = 2131165452;
    public static final int phone_bg_9 = 2131165453;
    public static final int phone_bg_9_full = 2131165454;
    /**
     * popup_btn_close and popup_btn_close_over are the consecutive values 2131165456 and
     * 2131165457. They are distinct from btn_popup_close (2131165299) and upload_popup_close
     * (2131165484), so none of these close entries can stand in for another by value.
     */
    public static final int popup_bg = 2131165455;
    public static final int popup_btn_close = 2131165456;
    public static final int popup_btn_close_over = 2131165457;
    public static final int popup_down = 2131165458;
    public static final int popup_play = 2131165459;
    public static final int popup_tv = 2131165460;
    public static final int ssmoreapp_back = 2131165461;
    public static final int ssmoreapp_close = 2131165462;
    public static final int ssmoreapp_top = 2131165463;
    public static final int ssmoreapp_top_moreapp = 2131165464;
    public static final int ssmovieplayer_test_launcher = 2131165465;
    /**
     * The sspermission_ fields take eleven consecutive values from 2131165466 to 2131165476. Their
     * order comes from string sorting of the suffixes, so the _optional_ and _required_ fields are
     * not grouped by kind.
     */
    public static final int sspermission_btn_confirm = 2131165466;
    public static final int sspermission_camera = 2131165467;
    public static final int sspermission_internet = 2131165468;
    public static final int sspermission_network_state = 2131165469;
    public static final int sspermission_notice = 2131165470;
    public static final int sspermission_optional_desc = 2131165471;
    public static final int sspermission_optional_title = 2131165472;
    public static final int sspermission_record = 2131165473;
    public static final int sspermission_required_title = 2131165474;
    public static final int sspermission_title = 2131165475;
    public static final int sspermission_write_external = 2131165476;
    public static final int sspush_noti_icon = 2131165477;
    public static final int title_coloring = 2131165478;
    public static final int title_pong = 2131165479;
    /**
     * tooltip_frame_dark and tooltip_frame_light differ by 1 (2131165480 and 2131165481), so a
     * caller choosing between them by theme must name each field.
     */
    public static final int tooltip_frame_dark = 2131165480;
    public static final int tooltip_frame_light = 2131165481;
    /**
     * The upload_popup_ fields close the table, and upload_popup_twitter's 2131165488 is the
     * highest value in the class. The lowest is abc_ab_share_pack_mtrl_alpha at 2131165184, so all
     * values lie in a 305-value range holding 304 fields, the missing one being 2131165343.
     */
    public static final int upload_popup_bg = 2131165482;
    public static final int upload_popup_bg_addkakaotalk = 2131165483;
    public static final int upload_popup_close = 2131165484;
    public static final int upload_popup_facebook = 2131165485;
    public static final int upload_popup_kakaotalk = 2131165486;
    public static final int upload_popup_photo = 2131165487;
    public static final int upload_popup_twitter = 2131165488;
}
