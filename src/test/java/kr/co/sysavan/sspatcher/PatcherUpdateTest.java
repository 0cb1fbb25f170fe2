/*
 * Tests the update check that launching ColorBookList starts. Each test writes the version file,
 * list file and images into a temporary folder served by ServerReplacement, launches the screen,
 * and then polls the main looper until the expected state or dialog appears. Popup rules are
 * checked through PatchManager's events, with clock effects simulated by rewriting the event
 * table. The web log is checked by counting weblog rows. setUp and tearDown reset AppConfig, media
 * info, the default locale and time zone, and the server.
 */
package kr.co.sysavan.sspatcher;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fendavio.colorbookiap.AppConfig;
import com.fendavio.colorbookiap.ColorBookList;
import com.fendavio.colorbookiap.ViewIdResources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;

import stubs.ServerReplacement;

/**
 * The update check as ColorBookList drives it, against the server replacement: version file,
 * list and popup files, the update and failure dialogs, event popups and the web log.
 */
@RunWith(RobolectricTestRunner.class)
public class PatcherUpdateTest {
    /**
     * URLs under this base are answered from the temporary folder's app/ directory: FILES +
     * "list/colorbook.json" is served from app/list/colorbook.json.
     */
    private static final String FILES = "https://files.patcher.example/app/";
    /**
     * An end date far ahead in the yyyyMMddHHmmss form, so events stay open unless a test changes
     * it.
     */
    private static final String LATER = "20991231235959";
    /**
     * Moves every event's _attime back by 7200000 ms, i.e. 2 hours, as though two hours had passed
     * since each was shown.
     */
    private static final String HOURS_PASS = "UPDATE event SET _attime = _attime - 7200000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServerReplacement server;
    private Application app;
    private Locale locale;
    private TimeZone zone;
    /**
     * Fixed once per test, so canShow and the timestamps written to the event table all measure
     * from the same moment.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        server = ServerReplacement.start(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        WebLogger.getInstance().setServerUrl("http://weblog.example/q.php");
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        AppConfig.ready = false;
        AppConfig.defaultsLoaded = false;
        AppConfig.pushMessage = null;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Locale and time-zone defaults are JVM-wide, so the values saved in setUp are restored
        // even after a failing test.
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
        server.shutdown();
    }

    @Test
    public void updateStoresFilesAndHandsListToListScreen() throws Exception {
        File png = servePng();
        // The checksum is computed from the PNG actually served, so the download is accepted and
        // kept.
        serveUpdate("{'version': 1.0, 'force_update': 0}", imageEvent("ev_image", "popup.png", FileStorage.getHash(png)));
        launchedLongAgo();

        ColorBookList list = launch();
        waitFor(() -> AppConfig.ready);

        assertEquals(FileStorage.getHash(png), FileStorage.getHash(FileStorage.fileFor("popup.png")));
        assertTrue(FileStorage.fileFor("list.json").isFile());
        // The jump URL and the ad entry with status true come from the served list data.
        assertEquals("market://details?id=com.example.jump", AppConfig.storeUrl);
        assertEquals(Arrays.asList("en"), AppConfig.adLanguages);
        assertEquals(View.VISIBLE, list.findViewById(ViewIdResources.playground).getVisibility());

        View popup = popupImage(list);
        waitFor(() -> popup.getWidth() > 0);
        // The quarter-width point is expected to hit ok_rect [0, 0, 100, 100], the left half of
        // the 200-pixel-wide image, and to open the event's URL with a referrer.
        tap(popup, popup.getWidth() / 4f, popup.getHeight() / 2f);
        assertEquals("market://details?id=com.example.game&referrer=utm_source%3Dcom.fendavio.colorbookiap"
                + "%26utm_medium%3Devtpopup%26utm_campaign%3Dev_image", shadowOf(app).getNextStartedActivity().getDataString());
        // After the tap, the popup is detached from its parent.
        assertNull(popup.getParent());
    }

    @Test
    public void olderAppGetsForcedUpdateOrNotice() throws Exception {
        // A version above the app's own with force_update 1 must offer no cancel button; accepting
        // opens the store, finishes the screen and kills the process.
        serveUpdate("{'version': 2.0, 'force_update': 1, 'notice': 'Please update'}", "");
        ColorBookList forced = launch();
        AlertDialog update = shownDialog("Please update");
        assertEquals(View.GONE, update.getButton(BUTTON_NEGATIVE).getVisibility());
        click(update, BUTTON_POSITIVE);
        assertEquals("market://details?id=com.fendavio.colorbookiap", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(forced.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(AppConfig.ready);

        // The same version without force_update is expected to still mark the app ready and to
        // allow cancelling with nothing started.
        serveUpdate("{'version': 2.0, 'force_update': 0, 'notice': 'Please update'}", "");
        ColorBookList noticed = launch();
        AlertDialog notice = shownDialog("Please update");
        waitFor(() -> AppConfig.ready);
        assertEquals("Cancel", notice.getButton(BUTTON_NEGATIVE).getText().toString());
        click(notice, BUTTON_NEGATIVE);
        assertFalse(noticed.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unreachableServerOffersRetryAndExit() throws Exception {
        // The server is stopped before launch, so the version request cannot connect.
        serveUpdate("{'version': 1.0}", "");
        server.shutdown();
        ColorBookList first = launch();
        AlertDialog failed = shownDialog("Could not connect to the server.");
        assertEquals("Error", shadowOf(failed).getTitle().toString());
        click(failed, BUTTON_NEGATIVE);
        assertTrue(first.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ColorBookList second = launch();
        AlertDialog again = shownDialog("Could not connect to the server.");
        // The server is restarted before the retry is pressed, so the second attempt succeeds.
        server = ServerReplacement.start(folder.getRoot());
        click(again, BUTTON_POSITIVE);
        waitFor(() -> AppConfig.ready);
        assertFalse(second.isFinishing());
    }

    @Test
    public void missingVersionFileOffersRetry() throws Exception {
        // No version file has been served yet, and that is expected to produce the same
        // connection-failure message.
        ColorBookList list = launch();
        AlertDialog failed = shownDialog("Could not connect to the server.");
        serveUpdate("{'version': 1.0}", "");
        click(failed, BUTTON_POSITIVE);
        waitFor(() -> AppConfig.ready);
        ViewGroup covers = list.findViewById(ViewIdResources.colorbooklist);
        waitFor(() -> covers.getChildCount() > 0);
    }

    @Test
    public void fileWithWrongChecksumIsDeleted() throws Exception {
        servePng();
        // Both checksums are wrong. The downloaded popup.png and the pre-existing gone.png are
        // both expected to be deleted, and no popup shown.
        String wrong = "0123456789abcdef0123456789abcdef";
        serveUpdate("{'version': 1.0}", imageEvent("ev_bad", "popup.png", wrong) + "," + imageEvent("ev_gone", "gone.png", wrong));
        File stale = FileStorage.fileFor("gone.png");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[] { 1, 2, 3 });
        launchedLongAgo();

        ColorBookList list = launch();
        waitFor(() -> AppConfig.ready);

        assertFalse(FileStorage.fileFor("popup.png").exists());
        assertFalse(stale.exists());
        assertNull(popupImage(list));
    }

    @Test
    public void popupExposeTypesAndConditions() throws Exception {
        String scheme = ", 'condition': {'check_scheme': 'examplegame://open', 'installed': ";
        // ev_over has its end date swapped for one long past, and ev_installed and
        // ev_not_installed share the scheme check, differing only in the installed value.
        serveUpdate("{'version': 1.0}", String.join(",", alert("ev_times", "times", ""),
                alert("ev_until", "until_ok", ""), alert("ev_period", "period", ""),
                alert("ev_installed", "times", scheme + "'installed', 'run_installed_app': true}"),
                alert("ev_not_installed", "times", scheme + "'not'}"),
                alert("ev_paid", "times", ", 'condition': {'paid': 'paid'}"),
                alert("ev_over", "times", "").replace(LATER, "20010101000000")));
        launchedLongAgo();
        ColorBookList list = launch();
        waitFor(() -> AppConfig.ready);
        ViewGroup main = list.findViewById(ViewIdResources.list_main);

        // Right after being shown and closed, the times event may not show again.
        click(shownDialog("ev_times"), BUTTON_NEGATIVE);
        assertFalse(canShow("ev_times"));
        // A push's linked popup shows even while the ordinary rules hold it back.
        PrefsUtil.putString(app, "sspatcher_linked_popup_event_id_prefix", "ev_times");
        PrefsUtil.putString(app, "sspatcher_linked_popup_expired_time", String.valueOf(now + 3600000));
        assertTrue(PatchManager.getInstance().showPopup(main));
        click(shownDialog("ev_times"), BUTTON_NEGATIVE);
        // Two hours later the event may show again; after that showing and another two hours it
        // may not.
        eventTable(HOURS_PASS);
        assertTrue(canShow("ev_times"));
        assertTrue(PatchManager.getInstance().showPopup(main));
        click(shownDialog("ev_times"), BUTTON_NEGATIVE);
        eventTable(HOURS_PASS);
        assertFalse(canShow("ev_times"));

        assertTrue(PatchManager.getInstance().showPopup(main));
        // An until_ok event stays showable while it has not been confirmed, and stops once its
        // positive button is pressed.
        AlertDialog until = shownDialog("ev_until");
        eventTable(HOURS_PASS);
        assertTrue(canShow("ev_until"));
        click(until, BUTTON_POSITIVE);
        eventTable(HOURS_PASS);
        assertFalse(canShow("ev_until"));

        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The inserted row's stamp is one day ahead and its time two hours ago, which keeps the
        // period event back; moving the stamp to a day ago frees it.
        eventTable("INSERT INTO event VALUES ('ev_period', ?, ?)", stamp.format(new Date(now + 86400000L)), now - 7200000);
        assertFalse(canShow("ev_period"));
        eventTable("UPDATE event SET _data = ? WHERE _event_id = 'ev_period'", stamp.format(new Date(now - 86400000L)));
        assertTrue(canShow("ev_period"));
        // Shown at 23:30, a period of 2 hours ends past midnight, not earlier that day.
        TimeZone.setDefault(new SimpleTimeZone((int) ((23.5 * 3600000 - now % 86400000 + 86400000 * 1.5) % 86400000 - 43200000), "late"));
        event("ev_period").exposeNow();
        eventTable(HOURS_PASS);
        // Shown at 23:30 and checked two hours later, at 01:30 the next day, the period has not
        // yet ended.
        assertFalse(canShow("ev_period"));
        TimeZone.setDefault(zone);

        assertFalse(canShow("ev_installed"));
        assertTrue(canShow("ev_not_installed"));
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.example.game";
        game.activityInfo.name = "com.example.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://open")), game);
        assertTrue(canShow("ev_installed"));
        assertEquals("examplegame://open", event("ev_installed").url);
        assertFalse(canShow("ev_not_installed"));

        assertFalse(canShow("ev_paid"));
        // The paid condition follows the sspatcher_paid flag in the sspatcher prefs.
        app.getSharedPreferences("sspatcher", 0).edit().putBoolean("sspatcher_paid", true).commit();
        assertTrue(canShow("ev_paid"));
        // ev_over's end date has passed, so it cannot show.
        assertFalse(canShow("ev_over"));
    }

    @Test
    public void localizedKeysAndEventFilters() throws Exception {
        Locale.setDefault(new Locale("ko", "KR"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // 32400 seconds is a 9-hour offset, the same as Asia/Seoul; the ko keys are expected to
        // replace the plain notice and dialog.
        serveUpdate("{'version': 2.0, 'notice': 'Please update', 'notice.ko': 'ko notice'}", String.join(",",
                alert("ev_zone", "times", ", 'timezone': [32400], 'dialog.ko': {'type': 'alert', 'title': 'ko title', 'message': 'Hi', 'close_btn': 'Close'}"),
                alert("ev_other_zone", "times", ", 'timezone': [0]"),
                alert("ev_other_language", "times", ", 'language': ['fr']"),
                alert("ev_language", "times", ", 'language': ['KO']"),
                alert("ev_restricted", "times", ", 'condition': {'restricted_country': ['kr']}"),
                alert("ev_elsewhere", "times", ", 'condition': {'allowed_country': ['US']}"),
                alert("ev_allowed", "times", ", 'condition': {'allowed_country': ['kr']}")));

        launch();
        waitFor(() -> AppConfig.ready);

        shownDialog("ko title");
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && "ko notice".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        // The expected list keeps the matching zone, "KO" against the Korean locale, and the
        // allowed country kr, and drops zone 0, French, restricted kr and allowed US.
        assertEquals(Arrays.asList("ev_zone", "ev_language", "ev_allowed"), PatchManager.getInstance().getVersionConfig()
                .events.stream().map(event -> event.eventId).collect(Collectors.toList()));
    }

    @Test
    public void logRowsDeletedOnlyAfterSuccessfulPost() throws Exception {
        serveUpdate("{'version': 1.0}", "");
        launch();
        // Waits until the app is ready and nothing is left in the sending state from the launch.
        waitFor(() -> AppConfig.ready && logRows("sending") == 0);

        server.shutdown();
        WebLogger.getInstance().logEvent("offline_event");
        waitFor(() -> logRows("sending") == 0);
        // With the server down, the event stays in the table and every row is in the queueing
        // state.
        assertTrue(logRows("queueing") > 0);
        assertEquals(logRows(null), logRows("queueing"));

        server = ServerReplacement.start(folder.getRoot());
        WebLogger.getInstance().logEvent("online_event");
        // After the restart, one post carries both the queued and the new event, and every row is
        // deleted.
        waitFor(() -> logRows(null) == 0);
        // take() blocks until the server has recorded a POST.
        RecordedRequest post = server.posts.take();
        assertEquals("POST http://collector.example/q.php HTTP/1.1", post.getRequestLine());
        // The body is "data=" followed by URL-encoded JSON, whose "log" array holds the events.
        String log = new JSONObject(URLDecoder.decode(post.getBody().readUtf8().substring("data=".length()), "UTF-8")).getJSONArray("log").toString();
        assertTrue(log.contains("\"offline_event\"") && log.contains("\"online_event\""));

        WebLogger.getInstance().setServerUrl("http://collector.example/missing.php");
        WebLogger.getInstance().logEvent("rejected_event");
        waitFor(() -> logRows("sending") == 0);
        // A post that reaches the server but is answered for a missing path keeps its row queued.
        assertEquals(1, logRows("queueing"));
        assertTrue(server.posts.take().getRequestLine().contains("missing.php"));
    }

    private long logRows(String status) {
        SQLiteDatabase db = new WebLogDbHelper(app).getReadableDatabase();
        // A null status counts every row; otherwise the status is quoted straight into the WHERE
        // clause.
        long rows = DatabaseUtils.queryNumEntries(db, "weblog", status == null ? null : "_status = '" + status + "'");
        db.close();
        return rows;
    }

    private void eventTable(String sql, Object... args) {
        SQLiteDatabase db = new EventTable(app).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    private static ColorBookList launch() {
        return Robolectric.buildActivity(ColorBookList.class).setup().get();
    }

    private boolean canShow(String id) {
        // Asks at the test's fixed now, with false as the second argument.
        return event(id).canShow(now, false);
    }

    private static PatchManager.PopupEvent event(String id) {
        return PatchManager.getInstance().getVersionConfig().events.stream().filter(e -> e.eventId.equals(id)).findFirst().get();
    }

    private void launchedLongAgo() {
        // Records the first launch as 7 hours (7 × 3600000 ms) before now.
        app.getSharedPreferences("sspatcher", 0).edit().putLong("info_first_launched_time_millis", now - 7 * 3600000L).commit();
    }

    private static String alert(String id, String expose, String extra) {
        // Written with single quotes for readability; serveUpdate turns them into double quotes,
        // so ids and texts must not contain quotes.
        return "{'event_id': '" + id + "', 'start_date': '20000101000000', 'end_date': '" + LATER + "', 'url': '', 'expose': {'type': '"
                + expose + "', 'value': 2}, 'dialog': {'type': 'alert', 'title': '" + id + "', 'message': 'Hi', 'ok_btn': 'Go', 'close_btn': 'Close'}" + extra + "}";
    }

    private static String imageEvent(String id, String name, String checksum) {
        return "{'event_id': '" + id + "', 'start_date': '20000101000000', 'end_date': '" + LATER + "', 'url': 'market://details?id=com.example.game', "
                + "'expose': {'type': 'times', 'value': 2}, 'dialog': {'type': 'image', 'image': {'url': '" + FILES + "img/" + name + "', 'checksum': '"
                + checksum + "', 'localpath': '" + name + "'}, 'ok_rect': [0, 0, 100, 100], 'close_rect': [100, 0, 100, 100]}}";
    }

    private void serveUpdate(String appInfo, String events) throws Exception {
        JSONObject data = new JSONObject().put("isVisibleJump", true).put("jump_url", "market://details?id=com.example.jump")
                .put("jump_package", "com.example.jump").put("jump_class", "com.example.jump.Main")
                .put("ad", new JSONArray().put(new JSONObject().put("lang", "en").put("status", true)));
        File list = serve("app/list/colorbook.json", new JSONObject().put("data", data.toString()).toString().getBytes(StandardCharsets.UTF_8));
        // The list's checksum is the hash of the bytes just written, so the list is accepted.
        serve("app/version/colorbook_googlemarket_gals", ("{'app_info': " + appInfo + ", 'listdata': {'url': '" + FILES
                + "list/colorbook.json', 'checksum': '" + FileStorage.getHash(list) + "', 'localpath': 'list.json'}, 'event': ["
                + events + "]}").replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private File servePng() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", out);
        return serve("app/img/popup.png", out.toByteArray());
    }

    private File serve(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static View popupImage(ColorBookList list) {
        ViewGroup main = list.findViewById(ViewIdResources.list_main);
        // The popup is looked for as the first child of list_main's last child, and counts only
        // when it is a PopupImageView.
        View last = main.getChildAt(main.getChildCount() - 1);
        View image = last instanceof ViewGroup ? ((ViewGroup) last).getChildAt(0) : null;
        return image instanceof PopupImageView ? image : null;
    }

    private static AlertDialog shownDialog(String text) throws InterruptedException {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog matches when the text equals either its message or its title.
            return dialog != null && dialog.isShowing() && (text.equals(String.valueOf(shadowOf(dialog).getMessage()))
                    || text.equals(String.valueOf(shadowOf(dialog).getTitle())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling lets the work posted by the click run before the test checks its results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point, 50 ms apart, make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // 30 s of real time, with 20 ms of looper time and a 10 ms sleep per pass, so
            // background threads can progress.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
