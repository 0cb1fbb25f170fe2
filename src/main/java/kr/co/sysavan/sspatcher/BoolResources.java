package kr.co.sysavan.sspatcher;

/**
 * Bool resource IDs of the patcher, pinned in res/values/public.xml (force: false, under
 * Android M: true).
 */
public final class BoolResources {
    public static final int sspatcher_ssudid_use_external_force = 0x7f040000;
    public static final int sspatcher_ssudid_use_external_under_android_m = 0x7f040001;
}
