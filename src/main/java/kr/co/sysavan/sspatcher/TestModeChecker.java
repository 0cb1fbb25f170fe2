/*
 * Decides test mode only by whether a file with that name exists in the app's files directory; its
 * content is never read, and each call checks the disk again.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;

import java.io.File;

/**
 * Test mode points the patcher at the stage server. A tester turns it on by creating the empty
 * file "sspatcher_testmode" in the app's files directory; a normal install has no such file.
 */
class TestModeChecker {
    static boolean isTestMode(Application application) {
        return new File(application.getFilesDir(), "sspatcher_testmode").exists();
    }
}
