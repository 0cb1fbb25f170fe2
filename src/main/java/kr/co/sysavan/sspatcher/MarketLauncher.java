package kr.co.sysavan.sspatcher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

/**
 * Opens an app's page in the store a build is for. Market types are indexes into the tables
 * below: 1 tstore (by store product id), 2 googlemarket, 3 ozstore, 4 ssapps, 5 nstore (by package
 * name); 0 is none.
 */
public class MarketLauncher {
    private static final String[] STORE_NAMES = {
        null, "tstore", "googlemarket", "ozstore", "ssapps", "nstore"
    };
    private static final String[] APP_URLS = {
        null,
        "onestore://common/product/",
        "market://details?id=",
        "market://details?id=",
        "samsungapps://ProductDetail/",
        "market://details?id="
    };
    private static final String[] WEB_URLS = {
        null,
        "http://onestore.co.kr/userpoc/game/view?pid=",
        "https://play.google.com/store/apps/details?id=",
        "https://play.google.com/store/apps/details?id=",
        "https://galaxystore.samsung.com/detail/",
        "https://play.google.com/store/apps/details?id="
    };

    /**
     * The market type of the store name the cms id carries, or 0.
     */
    public static int findMarket(String cmsId) {
        String id = cmsId.toLowerCase(Locale.US);
        for (int type = 1; type < STORE_NAMES.length; type++) {
            if (id.contains(STORE_NAMES[type])) {
                return type;
            }
        }
        return 0;
    }

    /**
     * Opens the store app's page for id (product id or package name, by type); when no app
     * handles it and webFallback is set, the store's web page. Returns whether a page opened.
     */
    public static boolean launchMarket(Context context, int marketType, String id, boolean newTask, boolean webFallback) {
        if (open(context, APP_URLS[marketType] + id, newTask)) {
            return true;
        }
        return webFallback && open(context, WEB_URLS[marketType] + id, newTask);
    }

    private static boolean open(Context context, String url, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            AppLog.d("sspatcher", "no activity for " + url);
            return false;
        }
    }

    /**
     * The install referrer a store link carries: where it was shown and for which event.
     */
    public static class ReferrerBuilder {
        public String appInfo;
        public String medium;
        public String eventId;

        /**
         * The app the link is shown in: its package name.
         */
        public static String getAppInfo(Context context) {
            return context.getPackageName();
        }

        /**
         * The referrer as a URL query string: utm_source, utm_medium and utm_campaign.
         */
        public static String build(Context context, ReferrerBuilder builder) {
            return "utm_source=" + Uri.encode(builder.appInfo)
                    + "&utm_medium=" + Uri.encode(builder.medium)
                    + "&utm_campaign=" + Uri.encode(builder.eventId);
        }
    }
}
