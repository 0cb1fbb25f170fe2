/*
 * Robolectric tests that open MoreAppsDialog on a bare activity and drive its WebView client
 * directly. show opens the dialog and returns its page. follow feeds the page a link that carries
 * an app id and returns the link of the last activity started. install registers a fake activity
 * for a URL scheme so that intent resolution can find it. One test changes the default locale, and
 * it is restored after each test.
 */
package app.moreapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The more-apps dialog: its page's language, and the page's links handed to the store of its mode.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsDialogTest {
    private static final String LINK = "fendavio-dummy://api?action=open&appid=42";
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private final Locale locale = Locale.getDefault();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void thePageUrlCarriesTheLanguage() {
        Locale.setDefault(Locale.JAPAN);
        // The language parameter is appended after ? or & as the URL needs, and a URL that already
        // names a language keeps its own.
        assertEquals("http://apps.example/p?language=ja", shadowOf(show(3, "http://apps.example/p")).getLastLoadedUrl());
        assertEquals("http://apps.example/p?a=1&language=ja", shadowOf(show(3, "http://apps.example/p?a=1")).getLastLoadedUrl());
        assertEquals("http://apps.example/p?language=ko", shadowOf(show(3, "http://apps.example/p?language=ko")).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheStoreAppOrElseItsWebPage() throws Exception {
        // Makes startActivity fail when no installed activity resolves the intent, so a missing
        // store app shows up in the result.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With only a browser for http, each mode falls back to its store's web page.
        install("com.example.browser", "http");
        assertEquals("http://m.tstore.co.kr/userpoc/mp.jsp?pid=42", follow(1));
        assertEquals("http://adp.uplus.co.kr:8002/web/appraisal/appraisal_main.dn?pid=42", follow(2));
        assertEquals("http://market.android.com/details?id=42", follow(3));

        // Once the store apps handle their own schemes, each mode opens the store app's link
        // instead.
        install("com.example.tstore", "tstore");
        install("com.example.ozstore", "ozstore");
        install("com.example.market", "market");
        assertEquals("tstore://PRODUCT_VIEW/42/0", follow(1));
        assertEquals("ozstore://STORE/PID=42", follow(2));
        assertEquals("market://details?id=42", follow(3));
    }

    @Test
    public void linksWithoutAnAppIdStayInThePage() {
        String[] links = { "http://apps.example/detail?appid=42", "fendavio-dummy://api?action=open",
                "fendavio-dummy://api?appid=42", "fendavio-dummy://api?action=close&appid=42" };
        for (int mode = 1; mode <= 3; mode++) {
            WebView page = show(mode, "http://apps.example/p");
            for (String link : links) {
                // Returning false leaves the load to the page itself, so these links are not
                // handed to a store.
                assertFalse(link, shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
            }
            // The dialog stays open after such links, unlike in follow, where it closes.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Mode 7 is outside 1 to 3: even a full link is not handed on, no toast appears and
        // nothing is started.
        WebView page = show(7, "http://apps.example/p");
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, LINK));
        idle(1000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private WebView show(int mode, String url) {
        new MoreAppsDialog(activity, null).show(mode, url, Configuration.ORIENTATION_PORTRAIT);
        return ShadowDialog.getLatestDialog().findViewById(ViewIds.wv_main);
    }

    private String follow(int mode) {
        WebView page = show(mode, "http://apps.example/p");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, LINK));
        assertFalse(dialog.isShowing());
        // The dialog closes and shows a toast first; started activities are read only after the
        // main looper advances 500 ms, so a delayed start is included.
        assertEquals(activity.getString(StringIds.app_jump_message), ShadowToast.getTextOfLatestToast());
        idle(500);
        Intent last = null;
        // All started intents are drained and the last one is kept, so the result is the final
        // link the dialog opened.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last.getDataString();
    }

    private void install(String packageName, String scheme) throws Exception {
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".View");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
