/*
 * Keeps the stored list and the alarms in step. scheduleLocalPush replaces any entry with the same
 * id, saves the list and sets an RTC_WAKEUP alarm; cancelLocalPush cancels the alarm and drops the
 * entry; the receiver calls remove when an alarm fires. Every list edit reads, changes and writes
 * back the whole JSON array, and the public methods are synchronized on the class so that
 * concurrent edits do not overwrite each other.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import kr.co.sysavan.sspatcher.AppLog;

/**
 * Local reminders: one AlarmManager alarm per push, delivered to LocalPushReceiver, and the list of
 * scheduled pushes kept as JSON in PushPrefs under "local_pushes".
 */
public class SSLocalPush {
    static final String TAG = PushConfig.TAG;

    /**
     * Schedules (or replaces) the push with this id to fire at when.
     */
    public static synchronized void scheduleLocalPush(Context context, int id, Calendar when, String message, String extra) {
        LocalPushItem item = new LocalPushItem(id, when.getTimeInMillis(), message, extra);
        List<LocalPushItem> items = getScheduledPushes(context);
        // Dropping the older entry first keeps one entry per id, so rescheduling id 5 leaves a
        // single item with the new time.
        removeItem(items, id);
        items.add(item);
        saveItems(context, items);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent equals any earlier one for this id, so setting the alarm replaces that
        // alarm instead of adding a second.
        alarmManager.set(AlarmManager.RTC_WAKEUP, item.time, alarmIntent(context, item));
    }

    public static synchronized void cancelLocalPush(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Only the id must match: PendingIntents compare by request code and intent target, not by
        // extras, so empty fields still find the scheduled alarm.
        alarmManager.cancel(alarmIntent(context, new LocalPushItem(id, 0, "", "")));
        remove(context, id);
    }

    /**
     * The pushes still waiting to fire, in the order they were scheduled.
     */
    public static synchronized List<LocalPushItem> getScheduledPushes(Context context) {
        List<LocalPushItem> items = new ArrayList<LocalPushItem>();
        String json = PushPrefs.getString(context, "local_pushes");
        if (TextUtils.isEmpty(json)) {
            return items;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                items.add(LocalPushItem.fromInfo(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            // A corrupt entry stops the read there; items parsed before it are still returned.
            AppLog.e(TAG, "", e);
        }
        return items;
    }

    /**
     * Drops the push with this id from the stored list; called when it fires or is cancelled.
     */
    static synchronized void remove(Context context, int id) {
        List<LocalPushItem> items = getScheduledPushes(context);
        removeItem(items, id);
        saveItems(context, items);
    }

    private static void removeItem(List<LocalPushItem> items, int id) {
        // Walks backwards so that removing an item does not shift indexes still to be visited;
        // every match is removed, not just the first.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).id == id) {
                items.remove(i);
            }
        }
    }

    private static void saveItems(Context context, List<LocalPushItem> items) {
        JSONArray array = new JSONArray();
        for (LocalPushItem item : items) {
            array.put(item.getInfo());
        }
        // The whole list is written as one string; an empty list is stored as [].
        PushPrefs.putStringIfChanged(context, "local_pushes", array.toString());
    }

    /**
     * The request code is the push id, so each push has its own alarm; the extras are replaced
     * when the same id is scheduled again.
     */
    private static PendingIntent alarmIntent(Context context, LocalPushItem item) {
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.putExtra("local_push_id", item.id);
        intent.putExtra("local_push_time", item.time);
        intent.putExtra("push_msg", item.message);
        intent.putExtra("push_extra", item.extra);
        // A PendingIntent created on Android 12 or later must declare whether it is mutable;
        // FLAG_IMMUTABLE keeps the alarm's intent from being altered.
        return PendingIntent.getBroadcast(context, item.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
