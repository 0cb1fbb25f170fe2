/*
 * Collects analytics events as JSON, stores them in SQLite and posts them in batches over HTTP.
 * The shared instance is set up by init, which also gathers device and locale fields. The logEvent
 * methods build JSON and call enqueueLog, which stages an INSERT in pendingLogs and calls
 * sendLogsToServer. That method flushes staged inserts into the database and, when online, idle
 * and holding at least batchSize rows, marks up to 50 of the oldest rows 'sending'. A background
 * task then posts them and deletes them on success or resets them to 'queueing'. Before init,
 * dbHelper is null, so staged entries wait in pendingLogs.
 */
package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.DisplayMetrics;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebLogger {
    private static WebLogger instance = null;
    /**
     * Static list of staged INSERT statements; a statement whose execution throws stays here for
     * the next flush.
     */
    private static List<String> pendingLogs = new ArrayList<>();

    private Application application = null;
    private String cmsId = "";
    private String appId = "";
    private String serverUrl = "http://weblog.example/q.php";
    /**
     * Minimum number of stored rows before a post; 0 turns sending off, and 1 posts as soon as any
     * row exists.
     */
    private int batchSize = 1;
    private String appVersion = "";
    private WebLogDbHelper dbHelper = null;
    private String udid = "";
    private String language = "";
    private String timezoneOffset = "";
    private String os = "";
    private String osVersion = "";
    private String device = "";
    private String model = "";
    private String variant = "";
    private String country = "";
    /**
     * When true, resolveVariant returns the caller's value instead of the configured variant.
     */
    private boolean loggingDisabled = false;

    /**
     * Copy of the device and locale fields, filled at the end of init; until then its fields are
     * null.
     */
    LogInfo logInfo = new LogInfo();
        public class LogInfo {

        public String appVersion;
        public String language;
        public String timezoneOffset;
        public String os;
        public String osVersion;
        public String country;
        public String device;
        public String model;
    }

    private Map<Object, String> postQueueSet = new WeakHashMap<Object, String>();
    private ThreadPoolExecutor executor = new NamedThreadPool("SSWebLog");
    private OkHttpClient httpClient = HttpClientFactory.getClient();

    /**
     * Returns "0.0" when the package lookup throws.
     */
    public static synchronized String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "0.0";
        }
    }

    /**
     * Uses xdpi for both sides, so 1600x2560 at 320 dpi gives 5 by 8 inches, about 9.43 diagonal,
     * and counts as a tablet, while 1080x1920 at 420 dpi gives about 5.24 and does not.
     */
    public static boolean isTablet(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        float xdpi = displayMetrics.xdpi;
        float widthInches = width / xdpi;
        float heightInches = height / xdpi;
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        return diagonalInches >= 6.9f;
    }

    /**
     * Local time as zero-padded year-month-day and 24-hour time, with Calendar's zero-based month
     * plus one; returns an empty string if formatting throws.
     */
    public static String currentTimestamp() {
        String currentTimestamp = "";
        try {
            Calendar calendar = Calendar.getInstance();
            currentTimestamp = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentTimestamp;
    }

    public static WebLogger getInstance() {
        if (instance == null) {
            instance = new WebLogger();
        }
        return instance;
    }

    /**
     * Opens and closes the database for each statement, collects the ones that throw, and leaves
     * only those in pendingLogs in their original order.
     */
    public synchronized void flushPending() {
        List<String> failed = new ArrayList<>();

        for (int i = 0 ; i < pendingLogs.size(); i++) {
            String insertSQL = pendingLogs.get(i);
            AppLog.debug("ssweblog", String.format("insert :%s", insertSQL));
            try {
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                database.execSQL(insertSQL);
                database.close();   
            } catch (SQLiteException e) {
                failed.add(insertSQL);
                AppLog.debug("ssweblog", String.format("addLog - SQLiteException : %s", e.getMessage()));
            } catch (Exception e) {
                failed.add(insertSQL);
                AppLog.debug("ssweblog", String.format("addLog - Exception : %s", e.getMessage()));
            }
        }
        pendingLogs.clear();
        pendingLogs.addAll(failed);
    }

    /**
     * Tries a send at once so the new threshold applies without waiting for the next event.
     */
    public synchronized void setBatchSize(int batch) {
        batchSize = batch;
        sendLogsToServer();
    }

    /**
     * Must run before anything is sent, because it creates dbHelper and calls UdidManager.getUdid,
     * which may read and write files.
     */
    public synchronized void init(Application app, String cmsId, String appId, String requestedVariant) {
        this.application = app;
        this.cmsId = cmsId;
        this.appId = appId;
        appVersion = getAppVersion(application);
        AppContextHolder.init(application);

        dbHelper = new WebLogDbHelper(app);
        udid = UdidManager.getUdid(app);

        Locale defaultLocale = Locale.getDefault();
        language = defaultLocale.getLanguage().toLowerCase(Locale.US);

        // Convert deprecated iso language code to current supported language code
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        }

        country = defaultLocale.getCountry().toLowerCase(Locale.US);
        // The raw offset in seconds ignores daylight saving, for example UTC+9 gives "32400".
        timezoneOffset = String.valueOf(TimeZone.getDefault().getRawOffset() / 1000);
        os = "android";
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        device = Build.DEVICE;
        model = Build.MODEL;

        // The variant field starts as "", so the first init never warns; a later init that derives
        // a different default from the screen size logs a warning.
        if (requestedVariant == null || requestedVariant.equals("")) {
            String defaultVariant = isTablet(app) ? "galtab" : "gals";
            if (variant != null && !variant.equals("") && !variant.equals(defaultVariant)) {
                AppLog.warn("ssweblog", String.format("Previous Variant is %s and new Variant is %s. Check it!", variant, defaultVariant));
            }
            variant = defaultVariant;
        } else {
            variant = requestedVariant;
        }

        logInfo.appVersion = appVersion;
        logInfo.language = language;
        logInfo.timezoneOffset = timezoneOffset;
        logInfo.os = os;
        logInfo.osVersion = osVersion;
        logInfo.country = country;
        logInfo.device = device;
        logInfo.model = model;
    }

    /**
     * On a JSONException the event is only logged and then dropped.
     */
    public void logEvent(String event) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event);
            jsonObject.put("time", currentTimestamp());
            enqueueLog(jsonObject.toString());
        } catch (JSONException e) {
            AppLog.debug("ssweblog", String.format("invalid json : event_id(%s)", event));
        }
    }

    public void logEventWithData(String event, String tag, Object value) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event);
            jsonObject.put("time", currentTimestamp());
            // A tag of "event" or "time" overwrites the value set just above.
            jsonObject.put(tag, value);
            enqueueLog(jsonObject.toString());
        } catch (JSONException e) {
            AppLog.debug("ssweblog", String.format("invalid json : event_id(%s)", event));
        }
    }

    public void logEventWithTwoData(String event, String tag0, Object value0, String tag1, Object value1) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("event", event);
            jsonObject.put("time", currentTimestamp());
            jsonObject.put(tag0, value0);
            jsonObject.put(tag1, value1);
            enqueueLog(jsonObject.toString());
        } catch (JSONException e) {
            AppLog.debug("ssweblog", String.format("invalid json : event_id(%s)", event));
        }
    }

    /**
     * True while a batch is marked or in flight; the background task or any early exit clears it,
     * so only one batch is posted at a time.
     */
    boolean sending = false;
    public synchronized void sendLogsToServer() {
        if(dbHelper == null) {
            return;
        }

        flushPending();

        boolean isOnNetwork = PatchManager.isNetworkConnected(application);
        // If sending is off, the device is offline or a batch is in flight, rows stay stored until
        // a later call.
        if(batchSize == 0 || !isOnNetwork || sending) {
            return;
        }
        sending = true;

        // Rows are selected whatever their _status, and the LIMIT caps a post at 50 rows and
        // dbCursor.getCount() at 50.
        String query = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", WebLogDbHelper.getTableName());

        try {
            SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
            Cursor dbCursor = readableDb.rawQuery(query, null);
            // For example, with batchSize 10 and 7 stored rows nothing is posted and sending is
            // reset.
            if (dbCursor.getCount() >= batchSize) {
                dbCursor.moveToFirst();

                try {
                    final JSONObject postData = new JSONObject();
                    postData.putOpt("id", udid);
                    postData.putOpt("cms_id", cmsId);
                    postData.putOpt("app_id", appId);
                    postData.putOpt("lang", language);
                    postData.putOpt("timezone", timezoneOffset);
                    postData.putOpt("os", os);
                    postData.putOpt("device", device);
                    postData.putOpt("model", model);
                    postData.putOpt("os_ver", osVersion);
                    postData.putOpt("app_ver", appVersion);
                    postData.putOpt("country", country);
                    postData.putOpt("variant", variant);

                    JSONArray logs = new JSONArray();

                    int firstId = 0;
                    int lastId = 0;

                    // Because rows come in ascending _rowid_, the range from the first to the last
                    // id covers exactly this batch.
                    for (int i = 0; i < dbCursor.getCount(); i++) {
                        String logJson = dbCursor.getString(1);
                        if (i == 0) {
                            firstId = dbCursor.getInt(0);
                        }
                        if (i == dbCursor.getCount() - 1) {
                            lastId = dbCursor.getInt(0);
                        }

                        // A stored value that is not valid JSON throws and reaches the catch
                        // below, which clears sending without marking any rows.
                        logs.put(new JSONObject(logJson));
                        dbCursor.moveToNext();
                    }
                    final int batchFirstId = firstId;
                    final int batchLastId = lastId;

                    postData.putOpt("log", logs);

                    // Rows are marked before the post, by the same id range that the background
                    // task later deletes or resets.
                    String updateSQL = String.format(Locale.US, "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d",
                            WebLogDbHelper.getTableName(), firstId, lastId);

                    SQLiteDatabase database = dbHelper.getWritableDatabase();
                    database.execSQL(updateSQL);
                    database.close();

                    // The network call runs on the executor. Its final update locks the shared
                    // instance, like the synchronized methods, so it cannot interleave with a
                    // flush or another send.
                    new TaskRunner.Task() {
                        @Override
                        protected void runInBackground() {

                            FormBody.Builder builder = new FormBody.Builder();
                            builder.add("data", postData.toString());
                            FormBody formBody = builder.build();

                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(serverUrl);
                            requestBuilder.post(formBody);
                            Request request = requestBuilder.build();
                            boolean success = false;
                            // A non-2xx response and any thrown error both count as failure.
                            try (Response response = httpClient.newCall(request).execute()) {
                                success = response.isSuccessful();
                            }catch(Throwable e) {
                                AppLog.debug("ssweblog", "", e);
                            }

                            // By default the batch goes back to 'queueing' for a retry by the next
                            // send; only a successful post deletes it.
                            String postSQL = String.format(Locale.US, "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d",
                                    WebLogDbHelper.getTableName(), batchFirstId, batchLastId);
                            if(success) {
                                postSQL = String.format(Locale.US, "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d",
                                        WebLogDbHelper.getTableName(), batchFirstId, batchLastId);
                            }

                            synchronized (WebLogger.getInstance()) {
                                SQLiteDatabase database = dbHelper.getWritableDatabase();
                                database.execSQL(postSQL);
                                database.close();
                                sending = false;
                            }
                        }
                    }.executeOn(executor);
                } catch (JSONException e) {
                    sending = false;
                }
            }
            else{
                sending = false;
            }
            // Both branches close the cursor and the database; the background task opens its own
            // connection.
            dbCursor.close();

            readableDb.close();

        } catch (SQLiteException e) {
            AppLog.debug("ssweblog", String.format("sqliteexception in sendLogToServer : %s", e.getMessage()));
            sending = false;
        }

    }

    public synchronized void enqueueLog(String logJson) {
        // Escape single quotes so the log text stays inside the SQL string literal
        String insertSQL = String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')", WebLogDbHelper.getTableName(), logJson.replace("'", "''"));
        // The statement is only staged here; sendLogsToServer flushes it into the database right
        // away once init has run.
        pendingLogs.add(insertSQL);

        sendLogsToServer();
    }

    /**
     * Returns the configured variant unless logging is disabled.
     */
    public synchronized String resolveVariant(String dummyVariant) {
        if (loggingDisabled) {
            return dummyVariant;
        }
        return variant;
    }

    /**
     * The flag is saved right after the event is queued, so "ubid" is logged once per app data,
     * even if that event never reaches the server; apply() writes the preference asynchronously.
     */
    public synchronized void sendUbidOnce() {
        SharedPreferences savedValues = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE);
        boolean sentUbid = savedValues.getBoolean("sent_ubid", false);
        if (!sentUbid) {
            logEvent("ubid");

            SharedPreferences.Editor editor = savedValues.edit();
            editor.putBoolean("sent_ubid", true);
            editor.apply();
        }
    }

    /**
     * The background task reads serverUrl when it posts, so a new URL also applies to batches
     * already marked but not yet sent.
     */
    public synchronized void setServerUrl(String url) {
        serverUrl = url;
    }
}
