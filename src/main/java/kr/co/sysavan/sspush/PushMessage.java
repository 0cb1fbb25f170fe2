/*
 * Reads a push's string extras into public fields. parse must run before the fields mean anything,
 * since until then they hold empty defaults. Numbers and the html switch arrive as text and are
 * converted here.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * One push message as read from a push's extras. Every extra arrives as text; the message itself
 * is "push_msg".
 */
public class PushMessage {
    public String id = "";
    public String title = "";
    public String message = "";
    public String bigTitle = "";
    public String imageUrl = "";
    public boolean html = false;
    public String historyKey = "";
    public int historyLimit = 0;
    public int iconRes = 0;
    public int smallIconRes = 0;
    public String linkedPopupPrefix = "";
    public int cancelId = 0;

    /**
     * Fills the fields from the extras. The title defaults to the app's name, the icon to the
     * application icon and the small icon to the one given to PushManager.initialize. Returns
     * false when there is no message text.
     */
    public boolean parse(Context context, Bundle extras) {
        message = extras.getString("push_msg", "");
        if (TextUtils.isEmpty(message)) {
            return false;
        }

        id = extras.getString("push_id", "");
        // The default is used only when push_title is absent; a title that is present but empty
        // stays empty.
        title = extras.getString("push_title", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        bigTitle = extras.getString("push_big_title", "");
        imageUrl = extras.getString("push_image_url", "");
        // Only "true" in any case, or "1", turns html on; anything else, including a missing
        // extra, leaves it off.
        html = "true".equalsIgnoreCase(extras.getString("push_html")) || "1".equals(extras.getString("push_html"));
        historyKey = extras.getString("push_history_key", "");
        historyLimit = parseInt(extras.getString("push_history_limit"));
        linkedPopupPrefix = extras.getString("push_linked_popup_prefix", "");
        cancelId = parseInt(extras.getString("push_cancel_id"));
        iconRes = context.getApplicationInfo().icon;
        smallIconRes = PushPrefs.getInt(context, "small_icon_res", 0);
        return true;
    }

    private static int parseInt(String value) {
        try {
            // Null or non-numeric text, such as "abc" or a missing extra, gives 0; " 12 " gives 12
            // after trim.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
