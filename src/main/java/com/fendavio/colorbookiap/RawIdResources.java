package com.fendavio.colorbookiap;

/**
 * Raw resource IDs (sounds and videos) run contiguously from 2131427328 to 2131427343 in name
 * order. Only option_haad and option_haad_ko are compile-time constants; the rest are blank finals
 * set in the static block.
 */
public final class RawIdResources {
    public static final int button;
    public static final int cover;
    public static final int draw;
    public static final int erase;
    public static final int intro_1080x1920;
    public static final int intro_1920x1080;
    public static final int intro_360x640;
    public static final int intro_640x360;
    public static final int newpage;
    public static final int option_haad = 2131427337;
    public static final int option_haad_ko = 2131427338;
    public static final int popup;
    public static final int popup_ja;
    public static final int popup_ko;
    public static final int redo;
    public static final int undo;

    static {
        button = 2131427328;
        cover = 2131427329;
        draw = 2131427330;
        erase = 2131427331;
        intro_1080x1920 = 2131427332;
        intro_1920x1080 = 2131427333;
        intro_360x640 = 2131427334;
        intro_640x360 = 2131427335;
        newpage = 2131427336;
        popup = 2131427339;
        popup_ja = 2131427340;
        popup_ko = 2131427341;
        redo = 2131427342;
        undo = 2131427343;
    }
}
