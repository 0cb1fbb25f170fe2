package kr.co.sysavan.sspatcher;

import android.content.Context;

/**
 * Keeps the application context for the patcher's static helpers (FileStorage, popup checks).
 */
class AppContextHolder {
    private static Context context;

    static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    static Context get() {
        return context;
    }
}
