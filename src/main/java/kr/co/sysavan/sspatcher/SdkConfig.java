/*
 * A compile-time switch read through isPatchAllowed; as a static final constant it cannot change
 * while the app runs.
 */
package kr.co.sysavan.sspatcher;

/**
 * Switches of the maker's libraries shared between the patcher and push.
 */
public class SdkConfig {
    /**
     * While true, push notifications are held back unless push runs in debug mode. Off in a
     * normal app, so notifications are posted.
     */
    private static final boolean PATCH_ALLOWED = false;

    public static boolean isPatchAllowed() {
        return PATCH_ALLOWED;
    }
}
