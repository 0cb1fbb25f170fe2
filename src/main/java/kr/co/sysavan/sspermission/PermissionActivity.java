/*
 * Callers start with checkPermissions and learn the outcome through onPermissionResult, which here
 * only logs. checkPermissions collects the requested permissions that are dangerous and not yet
 * granted, and asks the system for them. onRequestPermissionsResult turns the answers into
 * SUCCESS_ALL or FAILED, and FAILED also opens a dialog. Choosing settings there sets
 * returningFromSettings, so the next onResume runs checkPermissions again; this repeats until the
 * user grants everything or quits.
 */
package kr.co.sysavan.sspermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.provider.Settings;

import com.fendavio.colorbookiap.StringIdResources;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.sspatcher.AppLog;

/**
 * An activity that asks for the dangerous permissions its app's manifest requests and reports
 * the outcome through onPermissionResult. On denial it offers the app's settings page or quitting.
 */
public class PermissionActivity extends Activity {
    private static final String TAG = "SSPermission";
    /**
     * Lets onRequestPermissionsResult ignore answers to requests made with any other code.
     */
    private static final int REQUEST_CODE = 0x5350;

    /**
     * Every requested permission counts as required, so a check ends in SUCCESS_ALL or FAILED;
     * SUCCESS_REQUIRED stands for required ones granted with optional ones denied.
     */
    public enum PermissionResult {
        SUCCESS_ALL,
        SUCCESS_REQUIRED,
        FAILED
    }

    /**
     * Set only when the settings page is opened from the denial dialog, so an ordinary resume does
     * not ask again.
     */
    private boolean returningFromSettings = false;

    /**
     * Asks for the dangerous manifest permissions not granted yet. With none left the result is
     * SUCCESS_ALL at once.
     */
    public void checkPermissions() {
        List<String> missing = getMissingPermissions();
        if (missing.isEmpty()) {
            onPermissionResult(PermissionResult.SUCCESS_ALL);
        } else {
            // Only the missing permissions are asked for; those already granted are not shown to
            // the user again.
            requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
        }
    }

    /**
     * Called with the outcome of checkPermissions. FAILED is followed by the denial dialog.
     */
    public void onPermissionResult(PermissionResult result) {
        AppLog.d(TAG, "onPermissionResult " + result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE) {
            return;
        }

        // An interrupted request has no results; it counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            onPermissionResult(PermissionResult.SUCCESS_ALL);
        } else {
            onPermissionResult(PermissionResult.FAILED);
            showDeniedDialog();
        }
    }

    /**
     * Coming back from the settings page checks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returningFromSettings) {
            // Cleared before checking, so the check runs once per return; it is set again only if
            // settings is chosen again.
            returningFromSettings = false;
            checkPermissions();
        }
    }

    private List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions == null) {
                return missing;
            }
            for (String permission : info.requestedPermissions) {
                try {
                    PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                    // Masking keeps only the base protection level, so a dangerous permission that
                    // also carries extra flags still counts as dangerous.
                    int protection = permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                    if (protection == PermissionInfo.PROTECTION_DANGEROUS
                            && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A permission unknown to this system cannot be asked for.
                    AppLog.w(TAG, "unknown permission " + permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only this app's own package is looked up; if that lookup fails the list stays empty
            // and checkPermissions reports SUCCESS_ALL.
            AppLog.e(TAG, "", e);
        }
        return missing;
    }

    private void showDeniedDialog() {
        // The dialog is not cancelable, so the user must pick settings or quitting; back cannot
        // dismiss it and leave the activity without permissions.
        new AlertDialog.Builder(this)
                .setMessage(StringIdResources.sspermission_denied_message)
                .setCancelable(false)
                .setPositiveButton(StringIdResources.sspermission_denied_go_setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving, so that onResume knows to check again when the user
                        // comes back.
                        returningFromSettings = true;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(StringIdResources.sspermission_denied_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
