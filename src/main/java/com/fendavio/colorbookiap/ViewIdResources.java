/*
 * Maps view resource names to integer ids, from 2131230726 for accessibility_action_clickable_span
 * up to 2131230991 for wv_main. Fields are sorted by name in ASCII order, and their ids rise
 * strictly in that order, with gaps where no field takes a value. Most fields are compile-time
 * constants that compilers copy into each class reading them. 46 are blank finals assigned by the
 * static block, which runs once when the class is initialized. Only constant variables count as
 * constant expressions, so a switch over these ids can use the constant fields as case labels but
 * not the blank finals.
 */
package com.fendavio.colorbookiap;

/**
 * Holds only static fields and no per-instance state, so ids are read as ViewIdResources.name.
 */
public final class ViewIdResources {
    public static final int accessibility_action_clickable_span = 2131230726;
    /**
     * The 32 fields accessibility_custom_action_0 to _31 occupy 2131230727 to 2131230758, sorted
     * as text rather than as numbers: _1 is 2131230728, _10 is 2131230729 and _2 is 2131230739. A
     * number n therefore maps to its field only through an explicit list, not by adding n to the
     * _0 id.
     */
    public static final int accessibility_custom_action_0 = 2131230727;
    public static final int accessibility_custom_action_1 = 2131230728;
    public static final int accessibility_custom_action_10 = 2131230729;
    public static final int accessibility_custom_action_11 = 2131230730;
    public static final int accessibility_custom_action_12 = 2131230731;
    public static final int accessibility_custom_action_13 = 2131230732;
    public static final int accessibility_custom_action_14 = 2131230733;
    public static final int accessibility_custom_action_15 = 2131230734;
    public static final int accessibility_custom_action_16 = 2131230735;
    public static final int accessibility_custom_action_17 = 2131230736;
    public static final int accessibility_custom_action_18 = 2131230737;
    public static final int accessibility_custom_action_19 = 2131230738;
    public static final int accessibility_custom_action_2 = 2131230739;
    public static final int accessibility_custom_action_20 = 2131230740;
    public static final int accessibility_custom_action_21 = 2131230741;
    public static final int accessibility_custom_action_22 = 2131230742;
    public static final int accessibility_custom_action_23 = 2131230743;
    public static final int accessibility_custom_action_24 = 2131230744;
    public static final int accessibility_custom_action_25 = 2131230745;
    public static final int accessibility_custom_action_26 = 2131230746;
    public static final int accessibility_custom_action_27 = 2131230747;
    public static final int accessibility_custom_action_28 = 2131230748;
    public static final int accessibility_custom_action_29 = 2131230749;
    public static final int accessibility_custom_action_3 = 2131230750;
    public static final int accessibility_custom_action_30 = 2131230751;
    public static final int accessibility_custom_action_31 = 2131230752;
    public static final int accessibility_custom_action_4 = 2131230753;
    public static final int accessibility_custom_action_5 = 2131230754;
    public static final int accessibility_custom_action_6 = 2131230755;
    public static final int accessibility_custom_action_7 = 2131230756;
    public static final int accessibility_custom_action_8 = 2131230757;
    public static final int accessibility_custom_action_9 = 2131230758;
    /**
     * action0 takes 2131230759, the next id after the accessibility fields end at 2131230758.
     */
    public static final int action0 = 2131230759;
    public static final int action_bar = 2131230760;
    public static final int action_bar_activity_content = 2131230761;
    public static final int action_bar_container = 2131230762;
    public static final int action_bar_root = 2131230763;
    public static final int action_bar_spinner = 2131230764;
    public static final int action_bar_subtitle = 2131230765;
    public static final int action_bar_title = 2131230766;
    public static final int action_container = 2131230767;
    public static final int action_context_bar = 2131230768;
    public static final int action_divider = 2131230769;
    public static final int action_image = 2131230770;
    public static final int action_menu_divider = 2131230771;
    public static final int action_menu_presenter = 2131230772;
    public static final int action_mode_bar = 2131230773;
    public static final int action_mode_bar_stub = 2131230774;
    public static final int action_mode_close_button = 2131230775;
    public static final int action_text = 2131230776;
    public static final int actions = 2131230777;
    public static final int activity_chooser_view_content = 2131230778;
    public static final int add = 2131230779;
    public static final int adjust_height = 2131230780;
    public static final int adjust_width = 2131230781;
    public static final int alertTitle = 2131230782;
    /**
     * async jumps to 2131230785 from alertTitle at 2131230782, so 2131230783 and 2131230784 belong
     * to no field here. 2131230787 is skipped again before blocking.
     */
    public static final int async = 2131230785;
    public static final int auto = 2131230786;
    public static final int blocking = 2131230788;
    public static final int bottom = 2131230789;
    public static final int browser_actions_header_text = 2131230790;
    public static final int browser_actions_menu_item_icon = 2131230791;
    public static final int browser_actions_menu_item_text = 2131230792;
    public static final int browser_actions_menu_items = 2131230793;
    public static final int browser_actions_menu_view = 2131230794;
    /**
     * btn_back starts a run of 27 blank finals, btn_back through btn_upload_twitter, that hold the
     * consecutive ids 2131230795 to 2131230821, all set in the static block.
     */
    public static final int btn_back;
    /**
     * Crayon ids follow text order: btn_crayon_1 is 2131230796, btn_crayon_10 to btn_crayon_13 are
     * 2131230797 to 2131230800, and btn_crayon_2 is 2131230801. So crayon n is not btn_crayon_1 +
     * n - 1, since btn_crayon_2 is btn_crayon_1 + 5.
     */
    public static final int btn_crayon_1;
    public static final int btn_crayon_10;
    public static final int btn_crayon_11;
    public static final int btn_crayon_12;
    public static final int btn_crayon_13;
    public static final int btn_crayon_2;
    public static final int btn_crayon_3;
    public static final int btn_crayon_4;
    public static final int btn_crayon_5;
    public static final int btn_crayon_6;
    public static final int btn_crayon_7;
    public static final int btn_crayon_8;
    public static final int btn_crayon_9;
    public static final int btn_eraser;
    public static final int btn_heart;
    public static final int btn_new;
    public static final int btn_recommend;
    public static final int btn_redo;
    public static final int btn_star;
    public static final int btn_undo;
    public static final int btn_upload;
    public static final int btn_upload_close;
    public static final int btn_upload_facebook;
    public static final int btn_upload_kakao;
    public static final int btn_upload_photo;
    public static final int btn_upload_twitter;
    /**
     * buttonPanel, at 2131230822, is the first constant after the run of blank finals and directly
     * follows btn_upload_twitter.
     */
    public static final int buttonPanel = 2131230822;
    public static final int cancel_action = 2131230823;
    /**
     * center_vertical is 2131230826, which leaves 2131230824 and 2131230825, after cancel_action,
     * unused by any field here.
     */
    public static final int center_vertical = 2131230826;
    public static final int checkbox = 2131230827;
    public static final int chronometer = 2131230828;
    /**
     * colorbook is a constant at 2131230832, while colorbooklist, one higher at 2131230833, is a
     * blank final. 2131230829 to 2131230831 sit unused before them.
     */
    public static final int colorbook = 2131230832;
    public static final int colorbooklist;
    /**
     * confirm here is the constant 2131230834, while StringIdResources.confirm is the blank final
     * 2131492941. The two are distinct ids and not interchangeable.
     */
    public static final int confirm = 2131230834;
    public static final int content = 2131230835;
    public static final int contentPanel = 2131230836;
    public static final int custom = 2131230837;
    public static final int customPanel = 2131230838;
    public static final int dark = 2131230839;
    public static final int decor_content_parent = 2131230840;
    public static final int default_activity_button = 2131230841;
    public static final int dialog_button = 2131230842;
    public static final int edit_query = 2131230844;
    public static final int end = 2131230845;
    public static final int end_padder = 2131230846;
    public static final int expand_activities_button = 2131230847;
    public static final int expanded_menu = 2131230848;
    /**
     * forever is 2131230852, which leaves 2131230849 to 2131230851, after expanded_menu, unused by
     * any field here.
     */
    public static final int forever = 2131230852;
    /**
     * frame_cpc (2131230853) is a blank final but its neighbour frame_cpm (2131230854) is a
     * constant, so only frame_cpm may appear as a switch case label.
     */
    public static final int frame_cpc;
    public static final int frame_cpm = 2131230854;
    public static final int group_divider = 2131230855;
    public static final int home = 2131230856;
    public static final int icon = 2131230858;
    public static final int icon_group = 2131230859;
    public static final int icon_only = 2131230860;
    public static final int image = 2131230862;
    public static final int imgItem = 2131230863;
    public static final int info = 2131230864;
    public static final int italic = 2131230865;
    /**
     * item gets 2131230866 in the static block, between the constants italic at 2131230865 and
     * item_touch_helper_previous_elevation at 2131230867.
     */
    public static final int item;
    public static final int item_touch_helper_previous_elevation = 2131230867;
    /**
     * ivNotice, ivOptionDesc and ivTitle sort before iv_back because upper-case letters precede
     * '_' in ASCII, which is why iv_back comes after them at 2131230871.
     */
    public static final int ivNotice = 2131230868;
    public static final int ivOptionDesc = 2131230869;
    public static final int ivTitle = 2131230870;
    public static final int iv_back = 2131230871;
    public static final int iv_close = 2131230872;
    public static final int layout_canvas;
    public static final int layout_scrollmenu = 2131230874;
    public static final int left = 2131230875;
    public static final int light = 2131230876;
    public static final int line1 = 2131230877;
    public static final int line3 = 2131230878;
    public static final int listMode = 2131230879;
    public static final int list_bg = 2131230880;
    public static final int list_deco = 2131230881;
    /**
     * list_frame and list_main are blank finals at 2131230882 and 2131230884. They alternate with
     * the constants list_deco, list_item and list_title around them.
     */
    public static final int list_frame;
    public static final int list_item = 2131230883;
    public static final int list_main;
    public static final int list_title = 2131230885;
    public static final int listmain = 2131230886;
    public static final int main_bg = 2131230887;
    public static final int main_layout;
    public static final int main_title_coloring = 2131230889;
    public static final int main_title_pong;
    public static final int match_parent = 2131230891;
    public static final int media_actions = 2131230892;
    public static final int menu_layout = 2131230893;
    public static final int menu_top = 2131230894;
    public static final int menu_top_bg = 2131230895;
    public static final int message = 2131230896;
    /**
     * multiply is 2131230898 and none is 2131230900, which leaves 2131230897 after message, and
     * 2131230899, unused.
     */
    public static final int multiply = 2131230898;
    public static final int none = 2131230900;
    public static final int normal = 2131230901;
    public static final int notification_background = 2131230902;
    public static final int notification_main_column = 2131230903;
    public static final int notification_main_column_container = 2131230904;
    public static final int parentPanel = 2131230905;
    public static final int pb_spin = 2131230906;
    public static final int permisison_main = 2131230907;
    /**
     * playground, popup_close, popup_dialog, popup_download, popup_play and popup_view are blank
     * finals from 2131230908 to 2131230914. The exception in that range is popup_surface, a
     * constant at 2131230913 between popup_play and popup_view.
     */
    public static final int playground;
    public static final int popup_close;
    public static final int popup_dialog;
    public static final int popup_download;
    public static final int popup_play;
    public static final int popup_surface = 2131230913;
    public static final int popup_view;
    public static final int progress_circular = 2131230915;
    public static final int progress_horizontal = 2131230916;
    public static final int radio = 2131230917;
    public static final int recommend;
    public static final int recyclerview = 2131230919;
    public static final int right = 2131230920;
    public static final int right_icon = 2131230921;
    public static final int right_side = 2131230922;
    public static final int rl_main = 2131230923;
    public static final int rl_navigate = 2131230924;
    public static final int rl_root;
    public static final int rootView = 2131230926;
    public static final int root_layout;
    public static final int screen = 2131230928;
    public static final int scrollIndicatorDown = 2131230929;
    public static final int scrollIndicatorUp = 2131230930;
    public static final int scrollView = 2131230931;
    public static final int search_badge = 2131230932;
    public static final int search_bar = 2131230933;
    public static final int search_button = 2131230934;
    public static final int search_close_btn = 2131230935;
    public static final int search_edit_frame = 2131230936;
    public static final int search_go_btn = 2131230937;
    public static final int search_mag_icon = 2131230938;
    public static final int search_plate = 2131230939;
    public static final int search_src_text = 2131230940;
    public static final int search_voice_btn = 2131230941;
    public static final int select_dialog_listview = 2131230942;
    public static final int shortcut = 2131230943;
    /**
     * spacer is 2131230947, which leaves 2131230944 to 2131230946, after shortcut, unused by any
     * field here.
     */
    public static final int spacer = 2131230947;
    public static final int split_action_bar = 2131230948;
    public static final int src_atop = 2131230949;
    public static final int src_in = 2131230950;
    public static final int src_over = 2131230951;
    public static final int ssmovieplayer_btn_next = 2131230952;
    public static final int ssmovieplayer_btn_pause = 2131230953;
    public static final int ssmovieplayer_btn_play = 2131230954;
    public static final int ssmovieplayer_btn_prev = 2131230955;
    public static final int ssmovieplayer_seekbar = 2131230956;
    public static final int ssmovieplayer_sv_holder = 2131230957;
    public static final int standard = 2131230958;
    public static final int start = 2131230959;
    public static final int status_bar_latest_event_content = 2131230960;
    public static final int submenuarrow = 2131230961;
    public static final int submit_area = 2131230962;
    public static final int tabMode = 2131230963;
    public static final int tag_accessibility_actions = 2131230964;
    public static final int tag_accessibility_clickable_spans = 2131230965;
    public static final int tag_accessibility_heading = 2131230966;
    public static final int tag_accessibility_pane_title = 2131230967;
    public static final int tag_screen_reader_focusable = 2131230968;
    public static final int tag_transition_group = 2131230969;
    public static final int tag_unhandled_key_event_manager = 2131230970;
    public static final int tag_unhandled_key_listeners = 2131230971;
    public static final int text = 2131230972;
    public static final int text2 = 2131230973;
    public static final int textSpacerNoButtons = 2131230974;
    public static final int textSpacerNoTitle = 2131230975;
    public static final int time = 2131230976;
    public static final int title = 2131230977;
    public static final int titleDividerNoCustom = 2131230978;
    public static final int title_template = 2131230979;
    public static final int top = 2131230980;
    public static final int topPanel = 2131230981;
    public static final int uniform = 2131230982;
    public static final int up = 2131230983;
    /**
     * upload_popup is 2131230984 and version is 2131230986, both from the static block, so
     * 2131230985 has no field here.
     */
    public static final int upload_popup;
    public static final int version;
    public static final int webView = 2131230987;
    public static final int wide = 2131230988;
    /**
     * wrap_content is 2131230990, which leaves 2131230989, after wide, unused by any field here.
     */
    public static final int wrap_content = 2131230990;
    /**
     * wv_main holds the highest id in this class, 2131230991.
     */
    public static final int wv_main = 2131230991;

    static {
        // Each of the 46 blank finals must be assigned exactly once here, or the class does not
        // compile. The assignments follow declaration order, so their values rise as the
        // declarations do.
        btn_back = 2131230795;
        // btn_crayon_1 to btn_crayon_13 get 2131230796 to 2131230808 in text order, so
        // btn_crayon_10 (2131230797) is assigned before btn_crayon_2 (2131230801).
        btn_crayon_1 = 2131230796;
        btn_crayon_10 = 2131230797;
        btn_crayon_11 = 2131230798;
        btn_crayon_12 = 2131230799;
        btn_crayon_13 = 2131230800;
        btn_crayon_2 = 2131230801;
        btn_crayon_3 = 2131230802;
        btn_crayon_4 = 2131230803;
        btn_crayon_5 = 2131230804;
        btn_crayon_6 = 2131230805;
        btn_crayon_7 = 2131230806;
        btn_crayon_8 = 2131230807;
        btn_crayon_9 = 2131230808;
        btn_eraser = 2131230809;
        btn_heart = 2131230810;
        btn_new = 2131230811;
        btn_recommend = 2131230812;
        btn_redo = 2131230813;
        btn_star = 2131230814;
        btn_undo = 2131230815;
        btn_upload = 2131230816;
        btn_upload_close = 2131230817;
        btn_upload_facebook = 2131230818;
        btn_upload_kakao = 2131230819;
        btn_upload_photo = 2131230820;
        btn_upload_twitter = 2131230821;
        colorbooklist = 2131230833;
        // frame_cpc is assigned here at 2131230853, one below the constant frame_cpm. Reading it
        // from another class triggers this block if the class is not yet initialized.
        frame_cpc = 2131230853;
        item = 2131230866;
        layout_canvas = 2131230873;
        list_frame = 2131230882;
        list_main = 2131230884;
        main_layout = 2131230888;
        main_title_pong = 2131230890;
        playground = 2131230908;
        // The popup fields get 2131230909 to 2131230914 here, except 2131230913, which
        // popup_surface holds as a constant and which this block skips.
        popup_close = 2131230909;
        popup_dialog = 2131230910;
        popup_download = 2131230911;
        popup_play = 2131230912;
        popup_view = 2131230914;
        recommend = 2131230918;
        rl_root = 2131230925;
        root_layout = 2131230927;
        upload_popup = 2131230984;
        // version, at 2131230986, is the last and highest id this block assigns.
        version = 2131230986;
    }
}
