/*
 * Robolectric tests for the app's reminders and push notifications. They launch the Intro activity
 * to schedule local reminders and alarms, and they fire those alarms through the alarm shadow.
 * They feed hand-built bundles to PushNotifier.handlePush and read the results back from the
 * notification shadow. ServerReplacement, started fresh for every test on a temporary folder,
 * records the subscription POST and serves the big-picture image. Android calls made on the main
 * thread only take effect when the main looper is idled, so most steps idle it before asserting.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.fendavio.colorbookiap.Intro;

import kr.co.sysavan.sspatcher.PrefsUtil;
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.UdidManager;

import okhttp3.mockwebserver.RecordedRequest;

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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import stubs.ServerReplacement;

/**
 * Reminders and push notifications (sspush): the local reminders Intro schedules and their alarms,
 * handlePush's rules and notifications, and the subscription PushManager.initialize sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReminderTest {
    /**
     * Used to build the expected reminder times 7 and 14 days ahead.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServerReplacement server;
    private Application app;
    private NotificationManager notifications;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = ServerReplacement.start(folder.getRoot());
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        alarms = app.getSystemService(AlarmManager.class);
        // The static flag keeps its value between tests in the same class loader, so it is cleared
        // here so handler registration runs again for each new Application.
        ReflectionHelpers.setStaticField(PushManager.class, "intentHandlerRegistered", false);
        PushPrefs.putIntIfChanged(app, "small_icon_res", 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void reminderFromIntroFiresAsNotificationOpeningTheApp() throws Exception {
        // Taken before Intro runs, so each expected reminder time is computed from a moment no
        // later than the one the scheduler saw.
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(Intro.class).setup();

        List<String> texts = Arrays.asList(app.getString(R.string.localpush1), app.getString(R.string.localpush2),
                app.getString(R.string.localpush3), app.getString(R.string.localpush4));
        List<LocalPushItem> pushes = SSLocalPush.getScheduledPushes(app);
        assertEquals(2, pushes.size());
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Worked example: i = 0 expects id 2001 at now plus 7 days set to 10:00, and i = 1 expects
        // id 2002 at now plus 14 days at 10:00.
        for (int i = 0; i < 2; i++) {
            JSONObject info = pushes.get(i).getInfo();
            assertEquals(2001 + i, info.getInt("id"));
            assertTrue(texts.contains(info.getString("message")));
            Calendar ten = Calendar.getInstance();
            ten.setTimeInMillis(now + (i + 1) * 7 * DAY_MS);
            ten.set(Calendar.HOUR_OF_DAY, 10);
            ten.set(Calendar.MINUTE, 0);
            // Seconds and milliseconds of the expected Calendar are left as they were, so the
            // comparison allows 30 minutes either way instead of demanding an exact match.
            assertTrue(Math.abs(info.getLong("time") - ten.getTimeInMillis()) <= 30 * 60 * 1000);
            // alarmAt throws unless some alarm triggers at exactly the stored time, so this ties
            // the saved item to a real alarm.
            assertEquals(info.getLong("time"), alarmAt(info.getLong("time")).getTriggerAtMs());
        }

        String text = pushes.get(0).getInfo().getString("message");
        // Sending the PendingIntent stands in for the alarm going off; the main looper must then
        // be idled for the receiver to post the notification.
        alarmAt(pushes.get(0).getInfo().getLong("time")).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf(notifications).getNotification(2001);
        assertNotNull(n);
        assertEquals("sspush_default", n.getChannelId());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Firing a reminder removes it from the scheduled list, leaving only the second one.
        assertEquals(1, SSLocalPush.getScheduledPushes(app).size());

        // Tapping the notification must start Intro with the reminder text in the push_msg extra.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intro.class.getName(), opened.getComponent().getClassName());
        assertEquals(text, opened.getStringExtra("push_msg"));
    }

    @Test
    public void cancelledReminderHasNoAlarmAndCancelIdRemovesANotification() throws Exception {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 1);
        SSLocalPush.scheduleLocalPush(app, 1, when, "first", "");
        SSLocalPush.scheduleLocalPush(app, 2, when, "second", "");
        // Cancelling id 1 must drop both its stored item and its alarm, so the single remaining
        // alarm belongs to id 2.
        SSLocalPush.cancelLocalPush(app, 1);

        List<LocalPushItem> pushes = SSLocalPush.getScheduledPushes(app);
        assertEquals(1, pushes.size());
        assertEquals(2, pushes.get(0).getInfo().getInt("id"));
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        scheduled.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals("second", shadowOf(notifications).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A push carrying push_cancel_id "2" removes the existing notification 2 and still posts
        // its own notification 3.
        push(3, "m3", "push_msg", "third", "push_cancel_id", "2");
        assertNull(shadowOf(notifications).getNotification(2));
        assertNotNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void repeatedMessageIdIsDropped() {
        push(10, "abc", "push_msg", "one");
        // Message ids are compared without regard to case, so "ABC" right after "abc" is dropped.
        // "abc" after "def" is shown again, so a repeat counts only against the id that came just
        // before it.
        push(11, "ABC", "push_msg", "again");
        push(12, "def", "push_msg", "other");
        push(13, "abc", "push_msg", "back");
        assertNotNull(shadowOf(notifications).getNotification(10));
        assertNull(shadowOf(notifications).getNotification(11));
        assertNotNull(shadowOf(notifications).getNotification(12));
        assertNotNull(shadowOf(notifications).getNotification(13));
    }

    @Test
    public void historyLimitCountsOtherAppsAndOwnLog() throws Exception {
        // The two other apps' logs hold "sale" twice, written with different cases, and "Event"
        // once.
        otherApp("com.other.one", "[\"sale\",\"Event\"]");
        otherApp("com.other.two", "[\"SALE\"]");

        // Worked count for the four pushes below: "sale" already appears in two other logs, which
        // meets the limit of 2, so push 20 is dropped. "event" appears once, so push 21 is shown
        // and counted in this app's own log. " EVENT " is trimmed and compared without case,
        // giving two matches, so push 22 is dropped. Push 23 has no limit and is shown.
        push(20, "h1", "push_msg", "sale", "push_history_key", "sale", "push_history_limit", "2");
        push(21, "h2", "push_msg", "event", "push_history_key", "event", "push_history_limit", "2");
        push(22, "h3", "push_msg", "event again", "push_history_key", " EVENT ", "push_history_limit", "2");
        push(23, "h4", "push_msg", "no limit", "push_history_key", "sale");

        assertNull(shadowOf(notifications).getNotification(20));
        assertNotNull(shadowOf(notifications).getNotification(21));
        assertNull(shadowOf(notifications).getNotification(22));
        assertNotNull(shadowOf(notifications).getNotification(23));
        // The app's own log ends up holding only lowercased keys.
        assertEquals("[\"sale\",\"event\"]", SSInterProcessDataProvider.getString(app, "sspush_history_log"));
    }

    @Test
    public void bigPictureIsDownloadedOnceAndCached() throws Exception {
        File served = new File(folder.getRoot(), "img/pic.png");
        served.getParentFile().mkdirs();
        // A 40 by 20 PNG is written under the server's root so the image URL below resolves to it.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", served);
        String url = "http://weblog.example/img/pic.png";

        push(30, "p1", "push_msg", "<b>Big</b> sale", "push_html", "true", "push_big_title", "Sale", "push_image_url", url);
        long end = System.currentTimeMillis() + 10000;
        // The picture is fetched off the main thread, so the loop idles the looper and polls for
        // up to 10 seconds until the notification appears.
        while (shadowOf(notifications).getNotification(30) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertPicture(shadowOf(notifications).getNotification(30));
        // The file is deleted before the second push, so notification 31 can only get its picture
        // from a copy kept after the first download.
        assertTrue(served.delete());

        push(31, "p2", "push_msg", "<b>Big</b> sale", "push_html", "true", "push_big_title", "Sale", "push_image_url", url);
        assertPicture(shadowOf(notifications).getNotification(31));
    }

    @Test
    public void introSubscribesWithStoredTokenAndKeepsLinkedPopup() throws Exception {
        // Seeds the push preferences with a stored device token and the id that becomes the first
        // path segment of the subscribe URL.
        app.getSharedPreferences("kr.co.sysavan.sspush", 0).edit()
                .putString(PushManager.DEVICE_TOKEN_KEY, "token-1").putString("appid_old_cmsid", "colorbook").commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("push_msg", "New book").putExtra("push_linked_popup_prefix", "spring_");
        Robolectric.buildActivity(Intro.class, launch).setup();

        // Intro starts the subscription without blocking, so the request is polled for up to 10
        // seconds.
        RecordedRequest post = subscription(10000);
        assertNotNull(post);
        assertEquals("POST /colorbook/subscribe/ HTTP/1.1", post.getRequestLine());
        assertEquals("api.example", post.getHeader("Host"));
        Map<String, String> form = new HashMap<>();
        // The body is cloned because reading the buffer directly would consume it. Each pair is
        // split at its first '=' only, and the value is URL-decoded.
        for (String pair : post.getBody().clone().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        assertEquals("subscribe", form.get("method"));
        assertEquals("token-1", form.get("devicetoken"));
        assertEquals(UdidManager.getUdid(app), form.get("deviceuid"));
        assertEquals(Locale.getDefault().getLanguage(), form.get("language"));
        assertEquals("1.0", form.get("appversion"));
        assertEquals(Build.MODEL, form.get("devicemodel"));
        assertEquals("active", form.get("status"));
        // The form must hold exactly 11 fields, though only seven are checked by value here.
        assertEquals(11, form.size());

        // The push_linked_popup_prefix extra from the launch intent is copied into the sspatcher
        // preferences.
        assertEquals("spring_", PrefsUtil.getString(app, "sspatcher_linked_popup_event_id_prefix", ""));
        assertEquals("Notices", notifications.getNotificationChannel("sspush_default").getName().toString());

        long end = System.currentTimeMillis() + 5000;
        // The dirty flag defaults to true, so a missing value counts as unsent. The loop waits up
        // to 5 seconds for the first subscription to clear it.
        while (PushPrefs.getBoolean(app, "dirty", true) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // With the same token already sent and nothing dirty, a second initialize must post no
        // subscription within 500 ms.
        PushManager.initialize(app, 0);
        assertNull(subscription(500));
    }

    @Test
    public void introSendsNothingWithoutToken() throws Exception {
        // Only the id is stored, with no device token, so Intro must not subscribe.
        app.getSharedPreferences("kr.co.sysavan.sspush", 0).edit().putString("appid_old_cmsid", "colorbook").commit();
        Robolectric.buildActivity(Intro.class).setup();
        assertNull(subscription(1000));
    }

    /**
     * The extras are read as key/value pairs, so an odd count runs past the end of the array.
     * Every message must parse, and the looper is idled so the notification is posted before the
     * caller asserts.
     */
    private void push(int id, String msgId, String... extras) {
        Bundle bundle = new Bundle();
        bundle.putString("push_id", msgId);
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        PushMessage msg = new PushMessage();
        assertTrue(msg.parse(app, bundle));
        PushNotifier.handlePush(app, msg, id, bundle, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the exact trigger time and fails the test when no alarm is scheduled then.
     */
    private ScheduledAlarm alarmAt(long time) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == time) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm at " + time);
    }

    /**
     * Each pass advances the main looper by 100 ms, then waits up to 10 ms for a recorded POST.
     * POSTs to other paths are taken off the queue and discarded. The method returns null when the
     * time runs out.
     */
    private RecordedRequest subscription(long limitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + limitMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecordedRequest post = server.posts.poll(10, TimeUnit.MILLISECONDS);
            if (post != null && post.getRequestLine().contains("/subscribe/")) {
                return post;
            }
        }
        return null;
    }

    /**
     * The summary must be the HTML message with its tags removed, and the big title must come from
     * push_big_title.
     */
    private void assertPicture(Notification n) {
        assertNotNull(n);
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        assertEquals(40, picture.getWidth());
        assertEquals(20, picture.getHeight());
        assertEquals("Big sale", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
    }

    /**
     * Installs a fake package whose content provider is found through an intent filter on
     * SSInterProcessDataProvider.ACTION. The provider instance is registered under the authority
     * built from the package name, so queries from this app reach it.
     */
    private void otherApp(String packageName, String log) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(pkg);
        ProviderInfo info = new ProviderInfo();
        info.packageName = packageName;
        info.name = OtherAppProvider.class.getName();
        info.authority = packageName + ".ssinterprocessdataprovider";
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(packageName, info.name),
                new IntentFilter(SSInterProcessDataProvider.ACTION));
        OtherAppProvider provider = new OtherAppProvider();
        provider.log = log;
        ShadowContentResolver.registerProviderInternal(info.authority, provider);
    }

    /** Another app of the maker, holding its own history log. */
    public static class OtherAppProvider extends SSInterProcessDataProvider {
        String log;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "value" });
            // Only the history-log key returns a row, holding the raw JSON text. Any other key
            // gets an empty cursor with just the "value" column.
            if ("sspush_history_log".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] { log });
            }
            return cursor;
        }
    }
}
