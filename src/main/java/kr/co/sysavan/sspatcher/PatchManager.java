/*
 * Runs an app-start update check and an event-popup system from one process-wide instance.
 * retryUpdate drives runState through a chain of states, each posted to the main-looper handler:
 * show progress, check the network, download and parse the version JSON, fetch the list file,
 * compute a file diff through caller-supplied handlers, download files through DownloadFilesTask,
 * and finish at StateEnd. StateEnd falls back to cached copies on disk, applies the
 * minimum-version notice and calls the complete listener. The parsed VersionConfig also carries
 * popup events; showPopupInGroup shows the first one whose canShow passes and records showings in
 * an SQLite table. init, initialize and setActivity must be called before retryUpdate.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.fendavio.colorbookiap.StringIdResources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchManager {
    private static PatchManager sInstance;

    private PatchManager() {
    }

    /**
     * Creates the single instance on first use; PopupEvent code reaches the shared database,
     * first-launch time and application through this accessor.
     */
    public static PatchManager getInstance() {
        if (sInstance == null) {
            sInstance = new PatchManager();
        }

        return sInstance;
    }

    /**
     * Chooses the progress dialog made in StateBegin: a horizontal bar that updateProgress fills
     * with file counts, or a spinner that shows only its message.
     */
    public enum ProgressStyle {
        ProgressBarType,
        SpinType
    }

    /**
     * Alert popups are built with AlertDialog in createPopupDialog; Image popups are shown as an
     * overlay view inside showPopupInGroup.
     */
    public enum DialogType {
        Alert,
        Image
    }

    /**
     * Steps of the update run, in the order runState passes through them; StateNone has no case
     * and falls to the default branch.
     */
    enum UpdateState {
        StateNone,
        StateBegin,				//	시작
        StateCheckAirplainMode,	//	비행기모드 확인
        StateCheckNetwork,		//	네트워크 확인
        StateDownloadVersion,	// 	version.json다운로드
        StateDownloadList,		//	list 다운로드
        StateDiffList,			//	list변경정보 얻기
        StateCheckFileAndDownload,  //	목록에 있는 file들을 다착하고 없거나 갱신필요하면 다운로드
        StateEnd				//  끝
    }

    public interface CompleteListener {
        void onComplete();
    }
    public interface FailureListener {
        void onFailure();
    }

    /**
     * Called with 0 and the file count when downloading starts, then once per finished entry, from
     * DownloadFilesTask and DownloadCallback.
     */
    public interface ProgressListener {
        void onProgress(int accomplished, int total);
    }

    public interface ResultListener {
        void onResult(boolean clicked);
    }

    /**
     * Gets a fresh CheckResult on each showPopupInGroup call and may take over the decision for
     * that call.
     */
    public interface ViewCheckListener {
        void checkView(CheckResult checkResult);
    }

    /**
     * Receives the latest and previous list data strings and fills the given FileDiffList;
     * StateDiffList uses it only when neither the ApplyHandler nor the DiffHandler branch is
     * taken.
     */
    public interface DiffProcessor {
        Boolean processDiff(String latestJson, String prevJson, FileDiffList fileDiffList);
    }

    /**
     * When a ViewCheckListener sets handled, showPopupInGroup returns result at once instead of
     * looking for a popup.
     */
    public static class CheckResult {
        public boolean handled = false;
        public boolean result = true;
    }

    /**
     * Takes precedence over DiffProcessor in StateDiffList; after it returns, the run does not
     * move on to the download state by itself.
     */
    public interface DiffHandler {
        boolean processDiff(String tempLatestJson, String tempPrevJson, FileDiffList list);
    }

    /**
     * Used in StateDiffList only when useApplyHandler is true; its return value is ignored, and no
     * further state is entered after it.
     */
    public interface ApplyHandler {
        boolean applyUpdate(String tempLatestJson, String tempPrevJson);
    }

    /**
     * Returns the URL unchanged when it already carries a referrer or does not start with the
     * market details prefix. Otherwise it appends an encoded referrer built by
     * MarketLauncher.ReferrerBuilder with medium evtpopup and this event's id. The separator is an
     * ampersand because the id query parameter is already present.
     */
    static String appendReferrer(Context context, String url, PopupEvent event) {
        if (url.contains("referrer=")) {
            return url;
        }

        if (!url.startsWith("market://details?id=")) {
            return url;
        }

        MarketLauncher.ReferrerBuilder referrerBuilder = new MarketLauncher.ReferrerBuilder();
        referrerBuilder.appInfo = MarketLauncher.ReferrerBuilder.getAppInfo(context);
        referrerBuilder.medium = "evtpopup";
        referrerBuilder.eventId = event.eventId;

        return url + "&referrer=" + Uri.encode(MarketLauncher.ReferrerBuilder.build(context, referrerBuilder));
    }

    /**
     * A copy of a configured event, chosen because a linked-popup id prefix was stored in
     * preferences; canShow treats it as linked.
     */
    private static class LinkedPopupEvent extends PopupEvent {

        LinkedPopupEvent(PopupEvent copyFrom) {
            super(copyFrom);
        }

        /**
         * Resets both preferences, so findLinkedPopup sees an empty prefix and returns null on its
         * next call.
         */
        static void clearLinkedPopup() {
            Application application = getInstance().application;
            PrefsUtil.putString(application, "sspatcher_linked_popup_event_id_prefix", "");
            PrefsUtil.putString(application, "sspatcher_linked_popup_expired_time", "0");
        }

        @Override
        public void exposeNow() {
            // Linked Popup 의 노출은 DB 에 저장하지 않습니다.
            recordExpose(false);
        }
    }

    /**
     * One popup from the version JSON: its date window, display conditions and expose rule, plus
     * the logic that decides showing and records each showing in the event table keyed by eventId.
     */
    public static class PopupEvent {
        public ExposeType exposeType;
        public String eventId;
        public String startDate;
        public String endDate;
        public String url;
        public Boolean urlInApp;
        public PopupDialogConfig dialog;
        public int showCount;
        public String checkScheme;
        public String installedCondition;
        public boolean runInstalledApp;
        public String paidCondition;

        PopupEvent() {
        }

        /**
         * Field-by-field copy used for linked popups; dialog is a reference, so both copies share
         * the same PopupDialogConfig.
         */
        PopupEvent(PopupEvent copyFrom) {
            this.eventId = copyFrom.eventId;
            this.startDate = copyFrom.startDate;
            this.endDate = copyFrom.endDate;
            this.url = copyFrom.url;
            this.exposeType = copyFrom.exposeType;
            this.showCount = copyFrom.showCount;
            this.urlInApp = copyFrom.urlInApp;
            this.dialog = copyFrom.dialog;
            this.checkScheme = copyFrom.checkScheme;
            this.installedCondition = copyFrom.installedCondition;
            this.paidCondition = copyFrom.paidCondition;
            this.runInstalledApp = copyFrom.runInstalledApp;
        }

        /**
         * True when a VIEW intent for the URL, limited to this app's package, resolves to at least
         * one activity of this package. Any exception, for example from a null context, is logged
         * and gives false.
         */
        private static boolean isPackageHandlingUrl(String url) {
            try {
                Context context = AppContextHolder.get();
                String packageName = context.getPackageName();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage(packageName);
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo resolveInfo : list) {
                    if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                AppLog.e(TAG, "", e);
            }
            return false;
        }

        /**
         * Writes one row per event id: a lookup decides between UPDATE and INSERT, and each
         * argument array follows its statement's placeholder order. _attime always gets the
         * current time in milliseconds, which canShow uses for its one-hour gap.
         */
        private void saveExposeRecord(String data) {
            long now = System.currentTimeMillis();
            String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventTable.getTableName());
            SQLiteDatabase db = PatchManager.getInstance().getDatabase(false);
            Cursor cursor = db.rawQuery(query, new String[] { eventId });
            boolean recordExists = cursor.getCount() != 0;

            cursor.close();

            query = recordExists
                    ? String.format(
                        Locale.US, 
                        "UPDATE %s SET _data = ?, _attime = ? WHERE _event_id=?", 
                        EventTable.getTableName())
                    : String.format(
                        Locale.US,
                        "INSERT INTO %s (_event_id, _data, _attime) VALUES (?, ?, ?)",
                        EventTable.getTableName());
            Object[] args = recordExists
                    ? new Object[] { data, String.valueOf(now), eventId }
                    : new Object[] { eventId, data, String.valueOf(now) };

            db.execSQL(query, args);
            db.close();
        }

        /**
         * Only UntilOk events are marked here; saving 1 makes canShow's UntilOk rule, which needs
         * 0, fail from then on.
         */
        public void onOkClicked() {
            if (exposeType == ExposeType.UntilOk) {
                saveExposeRecord("1");
            }

            WebLogger.getInstance().logEventWithTwoData("patcher_event", "event_id", eventId, "button", "ok");

            // canShow swaps url for checkScheme when the target app is installed and
            // runInstalledApp is set, so equality here tells that the tap opened that app rather
            // than the event URL.
            if (url.equalsIgnoreCase(checkScheme)) {
                WebLogger.getInstance().logEventWithTwoData("patcher_event_ok", "event_id", eventId, "type", "scheme");
            } else {
                WebLogger.getInstance().logEventWithTwoData("patcher_event_ok", "event_id", eventId, "type", "url");
            }
        }

        /**
         * Computes the next stored value for the expose type and saves it through
         * saveExposeRecord; with saveToDb false nothing is read or written.
         */
        void recordExpose(boolean saveToDb) {
            if (!saveToDb) {
                return;
            }

            String newDBValue = null;
            switch (exposeType) {
                case Times:
                    {
                        String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventTable.getTableName());
                        SQLiteDatabase db = PatchManager.getInstance().getDatabase(true);
                        Cursor cursor = db.rawQuery(query, new String[] { eventId });
                        if (cursor.getCount() != 0) {
                            cursor.moveToFirst();
                            newDBValue = cursor.getString(1);
                        }

                        cursor.close();
                        db.close();

                        // The first showing stores showCount - 1, and each later one decrements
                        // the stored count. With value 3 the stored counts go 2, 1, 0, so
                        // canShow's remainValue > 0 rule allows exactly three showings.
                        if (newDBValue == null) {
                            newDBValue = String.valueOf(showCount - 1);
                        } else {
                            long val = Long.parseLong(newDBValue);
                            val--;
                            newDBValue = String.valueOf(val);
                        }
                    }
                    break;
                case Period:
                    {
                        // Stores the moment showCount hours from now as a 14-digit local-time
                        // number. canShow keeps the event hidden until the current time passes
                        // that number, so value 24 allows at most one showing per 24 hours.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.HOUR_OF_DAY, showCount);
                        newDBValue = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH),
                                calendar.get(Calendar.HOUR_OF_DAY),
                                calendar.get(Calendar.MINUTE),
                                calendar.get(Calendar.SECOND)
                                );
                    }
                    break;
                // Stored as 0, which keeps the event eligible on later checks, after the one-hour
                // gap, until onOkClicked writes 1.
                case UntilOk:
                    newDBValue = "0";
                    break;
            }

            saveExposeRecord(newDBValue);
        }

        /**
         * Checks, in order: the scheme install condition, the paid condition, the date window, the
         * first-launch deferral and the stored exposure record. A linked popup returns right after
         * the date window. As a side effect, it may overwrite url with checkScheme.
         */
        public boolean canShow(long now, boolean linkedPopup) {
            Context context = AppContextHolder.get();

            // A failure while querying installed apps is logged, and the scheme condition then
            // counts as passed.
            if (!TextUtils.isEmpty(checkScheme) && context != null) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkScheme));
                    final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
                    boolean installed = !activities.isEmpty();
                    AppLog.d(TAG, "CheckUrlScheme : " + checkScheme + " -> installed : " + installed);

                    boolean installMatches = false;

                    if ("both".equalsIgnoreCase(this.installedCondition)) {
                        // both 면 무조건 노출대상
                        installMatches = true;
                    } else if  ("installed".equalsIgnoreCase(this.installedCondition)){
                        // installed(설치 조건) 이면서, installed(설치된 상태) 일 때만 노출
                        installMatches = installed;
                    } else {
                        // not 일 때는 installedCondition 변수를 not_installed(설치된 상태가 아님 / not(설치조건) 과 이름 중복) 으로 간주
                        installMatches = !installed;
                    }

                    if (!installMatches) {
                        return false;
                    }

                    // Only an installed app with runInstalledApp set changes where the OK tap
                    // goes; later code and onOkClicked read the replaced url.
                    if (installed) {
                        if (runInstalledApp) {
                            url = checkScheme;
                        }
                    }
                } catch (Exception e) {
                    AppLog.e(TAG, "CheckUrlScheme Exception", e);
                }
            }

            // Any paidCondition other than both must agree with the stored paid flag: paid
            // requires a paid user, and every other value requires an unpaid one.
            if (!TextUtils.isEmpty(paidCondition) && !"both".equalsIgnoreCase(paidCondition)) {
                if ("paid".equalsIgnoreCase(paidCondition) != PrefsUtil.isPaid(context)) {
                    return false;
                }
            }

            // Zero-padded yyyyMMddHHmmss fields with the largest unit first give a number that
            // orders the same way as time. startDate and endDate are parsed as the same kind of
            // number, and both bounds are inclusive because equal values pass.
            Calendar calendar = Calendar.getInstance();
            long today = Long.parseLong(String.format(Locale.US, "%04d%02d%02d%02d%02d%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND)
            ));

            if (today < Long.parseLong(startDate) || Long.parseLong(endDate) < today) {
                return false;
            }

            // A linked popup skips the first-launch deferral and every stored count or gap, so it
            // shows whenever its date window and conditions allow.
            if (linkedPopup) {
                return true;
            }

            // 첫 실행 처리 :
            // 6시간 경과 전에는 이 앱 패키지로 연결되지 않는 URL 의 노출을 뒤로 미룸.
            if (PatchManager.getInstance().isPopupSuppressed()) {
                long timeFromFirstLaunch = System.currentTimeMillis() - PatchManager.getInstance().getFirstLaunchTime();
                if (!TextUtils.isEmpty(url)) {
                    if (!isPackageHandlingUrl(url)) {    // 이 앱 패키지로 연결되는 URL 인지 확인.
                        // Six hours is 21,600,000 ms. If the first check was once skipped,
                        // initFirstLaunchTime backdates the launch by 24 hours, so this deferral
                        // never applies.
                        if (timeFromFirstLaunch < 6 * 3600 * 1000) {
                            return false;
                        }
                    }
                }
            }

            String query = String.format("SELECT _event_id, _data, _attime FROM %s WHERE _event_id=?", EventTable.getTableName());
            SQLiteDatabase db = PatchManager.getInstance().getDatabase(true);
            Cursor cursor = db.rawQuery(query, new String[] { eventId });
            String dbValue = null;
            String attime = null;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                dbValue = cursor.getString(1);
                attime = cursor.getString(2);
            }

            cursor.close();
            db.close();

            // A missing row leaves both strings null. parseLong(null) throws
            // NumberFormatException, which sets remainValue to 0 and leaves timeInDb at 0 before
            // the no-record shortcut below.
            long timeInDb = 0;
            long remainValue = 0;

            try {
                remainValue = Long.parseLong(dbValue);
                timeInDb = Long.parseLong(attime);
            } catch (NumberFormatException ignore) {
                remainValue = 0;
            }

            // No row means the event has never been shown or tapped, so it is allowed at once.
            if (dbValue == null && attime == null) {
                return true;
            }

            // At least one hour must pass after the last recorded showing or OK tap, whatever the
            // expose type.
            if (timeInDb + 3600 * 1000 >= now) {
                return false;
            }

            switch (exposeType) {
            case Period:
                // Period stores the end of its hidden window, so the event shows again only once
                // the current time is past that value.
                return today > remainValue;
            case Times:
                return remainValue > 0;
            case UntilOk:
                return remainValue == 0;
            }

            return false;
        }

        public void onCloseClicked() {
            WebLogger.getInstance().logEventWithTwoData("patcher_event", "event_id", eventId, "button", "close");
        }

        /**
         * Called after a popup is put on screen; LinkedPopupEvent overrides it so that its
         * showings leave the table unchanged.
         */
        public void exposeNow() {
            recordExpose(true);
        }
    }

    /**
     * How showings are limited: a number of times, a gap of some hours, or until the OK button is
     * tapped.
     */
    enum ExposeType {
        Times,
        Period,
        UntilOk
    }

    /**
     * Alert popups use the text fields. Image popups use localPath, imageUrl, checksum and the two
     * tap rectangles; a missing okRect means the image has no OK area.
     */
    public class PopupDialogConfig {
        public DialogType type;
        public String title;
        public String message;
        public String okButtonText;
        public String closeButtonText;
        public String localPath;
        public String imageUrl;
        public String checksum;
        public Rect okRect;
        public Rect closeRect;
    }

    /**
     * Parsed version JSON. Defaults of minVersion -1 and forceUpdate false let the version gate
     * pass when app_info omits them, and events stays null when the JSON has no event array.
     */
    public class VersionConfig {
        public String listUrl;
        public String listChecksum;
        public String listLocalPath;
        public double minVersion;
        public Boolean forceUpdate;
        public String notice;
        public ArrayList<PopupEvent> events;

        public VersionConfig() {
            listUrl = "";
            listChecksum = "";
            listLocalPath = "";
            minVersion = -1;
            forceUpdate = false;
            notice = "";
        }
    }

    /**
     * One file to fetch: its source URL, the checksum its local copy must hash to, and where it is
     * stored. deleteOld controls whether a mismatching copy is removed before downloading.
     */
    public class FileEntry {
        public String url;
        public String checksum;
        public String localPath;
        public Boolean deleteOld;

        public FileEntry() {
            url = "";
            checksum = "";
            localPath = "";
            deleteOld = true;
        }
    }

    /**
     * Output of the diff step and input to DownloadFilesTask. completedCount is advanced by both
     * DownloadFilesTask and DownloadCallback and compared with files.size() to detect the end.
     */
    public class FileDiffList {
        public int completedCount;
        public ArrayList<FileEntry> files;
        public ArrayList<String> deleteFiles;
        public HashSet<String> urlSet;

        public FileDiffList() {
            completedCount = 0;
            files = new ArrayList<>();
            deleteFiles = new ArrayList<>();
            urlSet = new HashSet<>();
        }

        /**
         * An empty localPath falls back to the URL. An entry whose url followed by localPath was
         * already added is ignored, so a file queued twice, for example by the diff and by a popup
         * image, is fetched once.
         */
        public void addFile(String url, String checksum, String localPath, Boolean deleteOld) {
            if (TextUtils.isEmpty(localPath)) {
                localPath = url;
            }

            String identifier = url + localPath;
            if (urlSet.contains(identifier)) {
                return;
            }

            urlSet.add(identifier);
            FileEntry file = new FileEntry();
            file.url = url;
            file.checksum = checksum;
            file.localPath = localPath;
            file.deleteOld = deleteOld;

            files.add(file);
        }
    }

    /**
     * Holds only the data string of a list JSON; it is empty when no list could be read.
     */
    public class ListData {
        public String data;

        public ListData() {
            data = "";
        }
    }

    /**
     * Builds a VersionConfig from version JSON, reading each field through LocalizedJson so that a
     * language-suffixed key overrides the plain one. An event is kept only when time zone,
     * language and country all match. Any JSONException makes the whole result null, including one
     * from a missing required key such as listdata, app_info or a kept event's dialog.
     */
    private VersionConfig parseVersionConfig(String json) {
        VersionConfig config = new VersionConfig();
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage().toLowerCase(Locale.US);
        String country = locale.getCountry().toUpperCase(Locale.US);

        // 옛 언어 코드를 현재 ISO 코드로 변환
        if ("iw".equals(lang)) {
            lang = "he";
        } else if ("in".equals(lang)) {
            lang = "id";
        }

        // The raw offset leaves out daylight saving time; a device on UTC+9 gives 32400, and that
        // number must appear in an event's timezone array for the event to qualify.
        int rawOffsetSeconds = TimeZone.getDefault().getRawOffset() / 1000;

        try {
            JSONObject root = new JSONObject(json);
            LocalizedJson localized = new LocalizedJson(root, lang);
            LocalizedJson listdata = localized.getObject("listdata");

            if (listdata != null) {
                config.listUrl = listdata.optString("url", "");
                config.listChecksum = listdata.optString("checksum", "");
                config.listLocalPath = listdata.optString("localpath", "");
            }

            LocalizedJson appInfo = localized.getObject("app_info");

            config.notice = appInfo.optString("notice", "");
            config.minVersion = appInfo.optDouble("version", -1);
            config.forceUpdate = appInfo.optInt("force_update", 0) == 1;

            JSONArray eventArray = localized.optJSONArray("event");
            config.events = null;

            if (eventArray != null) {
                config.events = new ArrayList<>();

                for (int i = 0; i < eventArray.length(); i++) {
                    LocalizedJson ev = new LocalizedJson(eventArray.getJSONObject(i), lang);

                    JSONArray timezones = ev.optJSONArray("timezone");
                    JSONArray languages = ev.optJSONArray("language");

                    // Each of the three checks adds one to checkCount when it passes. An absent
                    // timezone or language array passes its check, and only a count of 3 keeps the
                    // event.
                    boolean isOkay = true;
                    int checkCount = 0;

                    // 시간 체크 -------------------------------
                    isOkay = true;
                    if (timezones != null) {
                        isOkay = false;
                        for (int ti = 0; ti < timezones.length(); ti++) {
                            if (timezones.getInt(ti) == rawOffsetSeconds) {
                                isOkay = true;
                                break;
                            }
                        }
                    }

                    if (isOkay) {
                        checkCount++;
                    }

                    // 언어 체크 -------------------------------
                    isOkay = true;
                    if (languages != null) {
                        isOkay = false;
                        for (int li = 0; li < languages.length(); li++) {
                            // Matched against the normalized language, so an entry he also matches
                            // a device that reports iw.
                            if (languages.getString(li).compareToIgnoreCase(lang) == 0) {
                                isOkay = true;
                                break;
                            }
                        }
                    }

                    if (isOkay) {
                        checkCount++;
                    }

                    // 국가 체크 -------------------------------
                    if (isCountryAllowed(ev, country)) {
                        checkCount++;
                    }

                    // 전부 통과되면 리스트 선정 ---------------------
                    if (checkCount == 3) {
                        PopupEvent event = new PopupEvent();
                        event.eventId = ev.getString("event_id");
                        event.startDate = ev.getString("start_date");
                        event.endDate = ev.getString("end_date");
                        event.url = ev.optString("url", "");
                        event.urlInApp = ev.optBoolean("url_in_app", false);
                        // Defaults when there is no condition object: no scheme check, no switch
                        // to an installed app, and no paid restriction. The installed value
                        // matters only when a scheme is given.
                        event.checkScheme = null;
                        event.installedCondition = "not";
                        event.runInstalledApp = false;
                        event.paidCondition = "both";

                        LocalizedJson condition = ev.optObject("condition");

                        if (condition != null) {
                            event.checkScheme = condition.optString("check_scheme", null);
                            event.installedCondition = condition.optString("installed", "not");
                            event.runInstalledApp = condition.optBoolean("run_installed_app", false);
                            event.paidCondition = condition.optString("paid", "both");
                        }

                        LocalizedJson dialog = ev.getObject("dialog");
                        String dialogType = dialog.getString("type");
                        event.dialog = new PopupDialogConfig();

                        if (dialogType.compareToIgnoreCase("image") == 0) {
                            event.dialog.type = DialogType.Image;

                            LocalizedJson image = dialog.getObject("image");

                            event.dialog.localPath = image.getString("localpath");
                            event.dialog.checksum = image.getString("checksum");
                            event.dialog.imageUrl = image.getString("url");

                            // Rectangles arrive as [x, y, width, height] and become left, top,
                            // right, bottom; [10, 20, 100, 50] gives Rect(10, 20, 110, 70).
                            // ok_rect is optional, while close_rect is required for image popups.
                            JSONArray okRectJson = dialog.optJSONArray("ok_rect");
                            JSONArray closeRectJson = dialog.getJSONArray("close_rect");

                            if (okRectJson != null) {
                                event.dialog.okRect = new Rect(
                                    okRectJson.getInt(0),
                                    okRectJson.getInt(1),
                                    okRectJson.getInt(0) + okRectJson.getInt(2),
                                    okRectJson.getInt(1) + okRectJson.getInt(3)
                                );
                            }

                            event.dialog.closeRect = new Rect(
                                closeRectJson.getInt(0),
                                closeRectJson.getInt(1),
                                closeRectJson.getInt(0) + closeRectJson.getInt(2),
                                closeRectJson.getInt(1) + closeRectJson.getInt(3)
                            );
                        } else { // Alert
                            event.dialog.type = DialogType.Alert;
                            event.dialog.title = dialog.getString("title");
                            event.dialog.message = dialog.getString("message");
                            event.dialog.okButtonText = dialog.optString("ok_btn", "");
                            event.dialog.closeButtonText = dialog.getString("close_btn");
                        }

                        LocalizedJson expose = ev.getObject("expose");
                        String exposeType = expose.getString("type");

                        if (exposeType.compareToIgnoreCase("period") == 0) {
                            event.exposeType = ExposeType.Period;
                        } else if (exposeType.compareToIgnoreCase("times") == 0) {
                            event.exposeType = ExposeType.Times;
                        } else if (exposeType.compareToIgnoreCase("until_ok") == 0) {
                            event.exposeType = ExposeType.UntilOk;
                        }

                        // For period this is a number of hours, for times a count of showings; the
                        // until_ok rule never reads it.
                        event.showCount = expose.getInt("value");

                        config.events.add(event);
                    }
                }
            }
        } catch (JSONException e) {
            config = null;
        }

        return config;
    }

    /**
     * False when there is no connectivity service or no active network; otherwise the active
     * network's connected flag decides.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;

        NetworkInfo activeNetworkInfo = manager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) return false;

        return activeNetworkInfo.isConnected();
    }

    private static final String TAG = "sspatcher";

    /**
     * Preference key for the local path of the last accepted list file. StateDownloadList uses it
     * to find the previous list when the path changes between versions.
     */
    private static final String KEY_LATEST_LIST_DATA_FILE = "info_latest_list_data_file";

    private void saveLatestListFile(String path) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_LATEST_LIST_DATA_FILE, path);
        editor.apply();
    }

    private String getLatestListFile() {
        return getPrefs().getString(KEY_LATEST_LIST_DATA_FILE, "");
    }

    private Application application = null;
    private Activity activity = null;
    private String versionUrl = null;
    private String cmsId = null;
    private String storeId = null;
    private double currentVersion;
    /**
     * Every runState step and the pool shutdown are posted to this main-looper handler, so dialogs
     * and views are touched on the UI thread even when a download callback starts the step.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Filled in StateDownloadVersion or, as a fallback, from the cached version.json in StateEnd;
     * most popup and notice methods return early or fail while it is null.
     */
    private VersionConfig versionConfig = null;
    /**
     * prevListData and latestListData are the two list data strings handed to the diff handlers;
     * they may be the same object when the list did not change.
     */
    private ListData prevListData = null;
    private ListData latestListData = null;

    private CompleteListener completeListener = null;
    private DiffProcessor diffProcessor = null;
    private FailureListener failureListener = null;
    ProgressListener progressListener = null;
    private ViewCheckListener viewCheckListener = null;
    private ResultListener closeListener = null;

    private DiffHandler diffHandler = null;
    /**
     * Created anew by retryUpdate and read by DownloadFilesTask and DownloadCallback, like
     * progressListener and useThreadPool, which is why these fields are package-private.
     */
    FileDiffList diffList = null;
    /**
     * When false, any existing local list file is accepted without hashing it against
     * listChecksum.
     */
    private boolean checkFileHash = true;
    private boolean showProgress = true;
    private ProgressDialog progressDialog = null;
    private ProgressStyle progressStyle = ProgressStyle.ProgressBarType;
    boolean useThreadPool = true;

    private ApplyHandler applyHandler = null;
    private boolean useApplyHandler = false;

    /**
     * When true, StateEnd runs showUpdateNotice and calls the complete listener only if that
     * returns true.
     */
    private boolean checkBeforeStart = true;

    private EventTable dbHelper = null;
    /**
     * When true, StateEnd never shows the connection-failure dialog; without a version config it
     * then does nothing more.
     */
    private boolean suppressEndDialog = false;
    private static final String KEY_FIRST_LAUNCHED_TIME = "info_first_launched_time_millis";
    private static final String KEY_SKIPPED_FIRST_CHECK_FLAG = "flag_skipped_first_check_event";

    /**
     * Only the horizontal-bar style shows counts; the spinner keeps its message unchanged.
     */
    void updateProgress(int completedCount, int total) {
        if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
            progressDialog.setMessage(application.getString(StringIdResources.sspatcher_patcher_updating_now));
            progressDialog.setMax(total);
            progressDialog.setProgress(completedCount);
        }
    }

    /**
     * A restricted_country match always blocks. An allowed_country array, when present, must
     * contain the country, and an empty one blocks every country. Without a condition, or with
     * neither list, the event is allowed. Codes are uppercased before comparison, matching the
     * uppercased device country.
     */
    private boolean isCountryAllowed(LocalizedJson eventJson, String currentCountry) throws JSONException {
        LocalizedJson condition = eventJson.optObject("condition");

        if (condition != null) {
            JSONArray restrictList = condition.optJSONArray("restricted_country");

            if (restrictList != null && restrictList.length() != 0) {
                List<String> restrict = new ArrayList<>();

                for (int j = 0; j < restrictList.length(); j++) {
                    restrict.add(restrictList.getString(j).toUpperCase(Locale.US));
                }

                if (restrict.contains(currentCountry)) {
                    return false;
                }
            }

            JSONArray allowedList = condition.optJSONArray("allowed_country");

            if (allowedList != null) {
                if (allowedList.length() == 0) {
                    return false;
                }

                List<String> allowed = new ArrayList<>();

                for (int j = 0; j < allowedList.length(); j++) {
                    allowed.add(allowedList.getString(j).toUpperCase(Locale.US));
                }

                return allowed.contains(currentCountry);
            }
        }

        return true;
    }

    /**
     * All patcher preferences live in one private file named after TAG; this needs init to have
     * set application.
     */
    private SharedPreferences getPrefs() {
        return application.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * Milliseconds since the epoch of the first launch, loaded by initFirstLaunchTime on each
     * retryUpdate and read by canShow for the six-hour deferral.
     */
    private long firstLaunchMillis = 0;

    /**
     * Stores the first launch time once and reuses it afterwards. If the skipped-first-check flag
     * exists when no time is stored yet, the stored time is set 24 hours earlier, which is past
     * canShow's six-hour window.
     */
    private void initFirstLaunchTime() {
        long now = System.currentTimeMillis();

        SharedPreferences prefs = getPrefs();

        if (!prefs.contains(KEY_FIRST_LAUNCHED_TIME)) {
            firstLaunchMillis = now;

            // 첫 이벤트 체크를 건너뛴 적이 있으면 하루 전에 실행한 것으로 간주.
            if (prefs.contains(KEY_SKIPPED_FIRST_CHECK_FLAG)) {
                firstLaunchMillis -= 24 * 3600 * 1000L;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_FIRST_LAUNCHED_TIME, firstLaunchMillis);
            editor.apply();
        } else {
            this.firstLaunchMillis = prefs.getLong(KEY_FIRST_LAUNCHED_TIME, now);
        }
    }

    long getFirstLaunchTime() {
        return firstLaunchMillis;
    }

    public String readFileAsString(String filename) {
        return FileStorage.readFile(FileStorage.fileFor(filename));
    }

    /**
     * Uses the downloaded bytes when given, otherwise the stored list file at
     * versionConfig.listLocalPath. Bytes are decoded with the platform default charset before the
     * byte-order mark is removed.
     */
    public String readListDataText(byte[] listDataBytes) {
        String listDataText;

        if (listDataBytes != null) {
            listDataText = new String(listDataBytes);
        } else {
            listDataText = readFileAsString(versionConfig.listLocalPath);
        }

        // listDataText에 BOM이 들어 있으면 제거한다.
        if (!TextUtils.isEmpty(listDataText)) {
            if (listDataText.charAt(0) == '\uFEFF') {
                listDataText = listDataText.substring(1);
            }
        }

        return listDataText;
    }

    /**
     * Returns the first event, in configuration order, that canShow accepts, so the JSON order
     * sets priority. A pending linked popup replaces the whole list and is checked as linked,
     * which skips the first-launch deferral and the stored exposure limits.
     */
    public PopupEvent findPopupToShow(boolean linkedPopup) {
        long now = System.currentTimeMillis();
        ArrayList<PopupEvent> events = versionConfig.events;
        PopupEvent linkedEvent = findLinkedPopup(now);

        if (linkedEvent != null) {
            // 연결된 팝업이 있으면 그 팝업만 검사한다.
            events = new ArrayList<>(1);
            events.add(linkedEvent);
            linkedPopup = true;
        }

        for (int i = 0, size = events.size(); i < size; i++) {
            PopupEvent event = events.get(i);

            if (event.canShow(now, linkedPopup)) {
                return event;
            }
        }

        return null;
    }

    /**
     * Reads the linked-popup prefix and expiry from preferences. The first event whose id starts
     * with the prefix is copied, and the preferences are cleared at once, so a stored link is used
     * by one lookup only.
     */
    private PopupEvent findLinkedPopup(long now) {
        String eventPrefix = PrefsUtil.getString(application, "sspatcher_linked_popup_event_id_prefix", "").trim();
        if (TextUtils.isEmpty(eventPrefix)) {
            return null;
        }

        String expiredTimeStr = PrefsUtil.getString(application, "sspatcher_linked_popup_expired_time", "0").trim();
        // An expiry that fails to parse keeps Long.MAX_VALUE, so the link never expires.
        long expiredTime = Long.MAX_VALUE;
        try {
            expiredTime = Long.parseLong(expiredTimeStr);
        } catch (NumberFormatException ex) {
            AppLog.e(TAG, "", ex);
        }

        if (now > expiredTime) {
            // 만료되었으면 지워주기.
            LinkedPopupEvent.clearLinkedPopup();
            return null;
        }

        ArrayList<PopupEvent> events = versionConfig.events;

        for (int i = 0, size = events.size(); i < size; i++) {
            PopupEvent popupEvent = events.get(i);
            if (popupEvent == null || popupEvent.eventId == null || !popupEvent.eventId.startsWith(eventPrefix)) {
                continue;
            }

            LinkedPopupEvent linkedPopupEvent = new LinkedPopupEvent(popupEvent);

            LinkedPopupEvent.clearLinkedPopup();    // 새로운 객체 생성되었으니 캐싱용 SharedPreferences 지워 줍니다.
            return linkedPopupEvent;
        }

        return null;
    }

    /**
     * Returns null when the image file is missing or decoding throws; catching Throwable also
     * covers errors such as running out of memory. showPopupInGroup then shows nothing and records
     * no exposure.
     */
    public PopupImageView loadPopupImage(final PopupEvent event) {
        File popupImage = FileStorage.fileFor(event.dialog.localPath);
        if (!popupImage.exists()) {
            return null;
        }

        Bitmap bmp;

        try {
            bmp = BitmapFactory.decodeFile(popupImage.getAbsolutePath());
        } catch (Throwable th) {
            AppLog.e(TAG, "", th);
            return null;
        }

        return new PopupImageView(activity, bmp);
    }

    /**
     * Must run before start or retryUpdate: it sets the application used for preferences, strings
     * and package queries, and creates the event table helper.
     */
    public void init(Application application) {
        this.application = application;
        AppContextHolder.init(this.application);

        this.dbHelper = new EventTable(application);
    }

    /**
     * Moves the task to the back, finishes the stored activity and then kills the process, so
     * nothing after this call runs.
     */
    public void exitApp(Context context) {
        if (activity != null) {
            activity.moveTaskToBack(true);
            activity.finish();
            activity = null;
        }

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void setShowProgress(Boolean show) {
        this.showProgress = show;
    }

    /**
     * Same as initialize with no log server URL; it does not begin the update run, which
     * retryUpdate does.
     */
    public void start(String cmsId, String storeId) {
        initialize(cmsId, storeId, null);
    }

    /**
     * Stores the ids, sets up WebLogger, derives currentVersion from the app's versionName and
     * builds versionUrl from cmsId and the logger's variant, on the stage host in test mode and
     * the release host otherwise.
     */
    public void initialize(String cmsId, String storeId, String logServerUrl) {
        AppLog.d(TAG, String.format("CMSID:%s", cmsId));
        this.cmsId = cmsId;
        this.storeId = storeId;
        WebLogger.getInstance().init(this.application, this.cmsId, this.storeId, logServerUrl);

        String version = "0.0";
        try {
            PackageInfo info = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.w(TAG, e.getMessage());
        }

        try {
            this.currentVersion = Double.valueOf(version);
        } catch (NumberFormatException ignore) {
            this.currentVersion = 0;
        }

        // Names with several dots fail Double parsing, so the first dot is kept and later ones are
        // dropped, with commas treated as dots: 1.2.3 becomes 1.23.
        if (this.currentVersion == 0) {
            try {
                version = version.replace(",", ".");
                int firstIndex = version.indexOf(".");
                int secondIndex = version.lastIndexOf(".");

                if (firstIndex > 0 && secondIndex > 0 && firstIndex != secondIndex) {
                    version = version.substring(0, firstIndex) + "." + version.substring(firstIndex).replace(".", "");
                    this.currentVersion = Double.valueOf(version);
                }
            } catch (Exception ignore) {
            }
        }

        boolean stageServer = TestModeChecker.isTestMode(this.application);
        String variant = WebLogger.getInstance().resolveVariant("unknown");

        if (!stageServer) {
            this.versionUrl = String.format("https://files.patcher.example/app/version/%s_%s", this.cmsId, variant);
        } else {
            this.versionUrl = String.format("https://stage.patcher.example/version/%s_%s", this.cmsId, variant);
        }
    }

    public void setDiffProcessor(DiffProcessor processor) {
        this.diffProcessor = processor;
    }

    public void setCompleteListener(CompleteListener listener) {
        this.completeListener = listener;
    }

    /**
     * Each state posts its work to the main-looper handler and ends by calling runState with the
     * next state, so the chain advances one message at a time and can continue from download
     * callbacks.
     */
    public void runState(UpdateState state) {
        switch (state) {
        case StateBegin:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With showProgress off no dialog is created, and updateProgress and
                        // StateEnd skip it because progressDialog stays null.
                        if (showProgress) {
                            if (progressStyle == ProgressStyle.SpinType) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setMessage(application.getString(StringIdResources.sspatcher_check_update));
                            } else if (progressStyle == ProgressStyle.ProgressBarType) {
                                progressDialog = new ProgressDialog(activity);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                // Max 1 and progress 0 last until the diff step sets progress to 1
                                // and the download step resets max to the file count.
                                progressDialog.setMax(1);
                                progressDialog.setProgress(0);
                                progressDialog.setMessage(application.getString(StringIdResources.sspatcher_check_update));
                            }

                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();
                        }

                        runState(UpdateState.StateCheckAirplainMode);
                    }
                });
            }
            break;
        // Performs no check of its own and passes straight on to the network check.
        case StateCheckAirplainMode:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        runState(UpdateState.StateCheckNetwork);
                    }
                });
            }
            break;
        case StateCheckNetwork:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Without a network the run jumps to StateEnd, which can still succeed
                        // from the cached version.json.
                        if (!isNetworkAvailable()) {
                            runState(UpdateState.StateEnd);
                        } else {
                            runState(UpdateState.StateDownloadVersion);
                        }
                    }
                });
            }
            break;
        case StateDownloadVersion:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cached version.json is parsed so versionConfig holds it while the
                        // download runs; an empty cache notifies failureListener.
                        String versionJson = FileStorage.readFile(FileStorage.fileFor("version.json"));
                        VersionConfig tempVersionConfig = null;
                        if (!TextUtils.isEmpty(versionJson)) {
                            tempVersionConfig = parseVersionConfig(versionJson);
                        } else {
                            if (failureListener != null) {
                                failureListener.onFailure();
                            }
                        }

                        versionConfig = tempVersionConfig;

                        final FileDownloader downloader = new FileDownloader(versionUrl);
                        AppLog.d(TAG, String.format("StateDownLoadVersion:%s", versionUrl));
                        downloader.setListener(new FileDownloader.DownloadListener() {
                            @Override
                            public void onDownloaded(int status, Boolean bodyValid, Boolean bodyTruncated) {
                                // A truncated, invalid or non-200 response clears versionConfig,
                                // and StateEnd then rebuilds it from the cached version.json.
                                if (!bodyTruncated && bodyValid && status == 200) {
                                    if (bodyValid && status == 200) {
                                        String body = downloader.getBody();
                                        boolean success = false;

                                        VersionConfig downloadedConfig = parseVersionConfig(body);
                                        if (downloadedConfig != null) {
                                            success = true;
                                        }

                                        // A body that fails to parse ends the run with the cached
                                        // config kept; only a parsed body replaces versionConfig
                                        // and the cache on disk.
                                        if (!success) {
                                            runState(UpdateState.StateEnd);
                                        } else {
                                            versionConfig = downloadedConfig;

                                            FileStorage.writeFile(FileStorage.fileFor("version.json"), body);

                                            // Versions are compared as ints in thousandths: app
                                            // 2.0 against minVersion 1.5 gives 2000 >= 1500, so
                                            // the list is fetched. An older app skips the list and
                                            // goes to StateEnd, where showUpdateNotice deals with
                                            // it.
                                            if ((int)(currentVersion * 1000) >= (int) (downloadedConfig.minVersion* 1000)) {
                                                runState(UpdateState.StateDownloadList);
                                            } else {
                                                runState(UpdateState.StateEnd);
                                            }
                                        }
                                    }
                                } else {
                                    versionConfig = null;
                                    runState(UpdateState.StateEnd);
                                }
                            }
                        });

                        downloader.execute(ExecutorFactory.create(), new Long[0]);
                    }
                });
            }
            break;
        case StateDownloadList:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (versionConfig != null) {
                            boolean fileExist = false;
                            String listLocalPath = versionConfig.listLocalPath;
                            String listChecksum = versionConfig.listChecksum.trim().toLowerCase(Locale.US);

                            File target = FileStorage.fileFor(listLocalPath);

                            // The local list counts as present only if the file exists and, when
                            // checkFileHash is on, its hash equals listChecksum ignoring case.
                            if (target.exists()) {
                                if (!checkFileHash) {
                                    fileExist = true;
                                } else {
                                    fileExist = listChecksum.equalsIgnoreCase(FileStorage.getHash(target));
                                }
                            }

                            boolean validLocalFile = false;

                            ListData tempPrevListData = new ListData();

                            String tempPrevJson = null;

                            if (fileExist) {
                                tempPrevJson = readListDataText(null);
                                if (!TextUtils.isEmpty(tempPrevJson)) {
                                    try {
                                        JSONObject prevJson = new JSONObject(tempPrevJson);
                                        tempPrevListData.data = prevJson.optString("data", "");
                                        validLocalFile = true;
                                    } catch (JSONException ex) {
                                        AppLog.d(TAG, ex.toString());
                                    }
                                }
                            }

                            // prev and latest start as the same object, holding the local list
                            // data or an empty string.
                            prevListData = tempPrevListData;
                            latestListData = tempPrevListData;

                            if (fileExist && validLocalFile) {
                                String prevListFile = getLatestListFile();

                                // When the list path changed since the last accepted list, the
                                // older file becomes prevListData, so the diff runs from that
                                // version to the current one. If the older file cannot be read or
                                // parsed, prev stays equal to latest.
                                if (prevListFile.length() > 0 && !prevListFile.equalsIgnoreCase(versionConfig.listLocalPath)) {
                                    tempPrevListData = new ListData();
                                    tempPrevJson = readFileAsString(prevListFile);

                                    if (!TextUtils.isEmpty(tempPrevJson)) {
                                        try {
                                            JSONObject prevJson = new JSONObject(tempPrevJson);
                                            tempPrevListData.data = prevJson.optString("data", "");
                                            prevListData = tempPrevListData;
                                        } catch (JSONException ex) {
                                            AppLog.d(TAG, ex.toString());
                                        }
                                    }
                                }

                                // Remembering the current path makes it the previous list on a
                                // later run whose version JSON names a different path.
                                saveLatestListFile(versionConfig.listLocalPath);

                                runState(UpdateState.StateDiffList);
                            } else if (!TextUtils.isEmpty(versionConfig.listUrl)) {
                                // The local list is missing, has the wrong hash or does not parse,
                                // so it is fetched from listUrl with a retry count of 3.
                                final FileDownloader listDownloader = new FileDownloader(versionConfig.listUrl);
                                listDownloader.setRetryCount(3);

                                listDownloader.setListener(new FileDownloader.DownloadListener() {
                                    @Override
                                    public void onDownloaded(int status, Boolean bodyValid, Boolean bodyTruncated) {
                                        if (!bodyTruncated && bodyValid && status == 200) {
                                            if (bodyValid && status == 200) {
                                                boolean success = false;
                                                ListData tempLatestListData = new ListData();

                                                String body = readListDataText(listDownloader.getBytes());

                                                try {
                                                    JSONObject listJson = new JSONObject(body);
                                                    tempLatestListData.data = listJson.optString("data", "");
                                                    success = true;
                                                } catch (JSONException ex) {
                                                    AppLog.d(TAG, ex.toString());
                                                }

                                                if (!success) {
                                                    Log.d(TAG, "Update files are not found.");
                                                    runState(UpdateState.StateEnd);
                                                } else {
                                                    // An empty data field ends the run without saving
                                                    // anything, so the stored list and its path stay as
                                                    // they were.
                                                    if (!tempLatestListData.data.isEmpty()) {
                                                        saveLatestListFile(versionConfig.listLocalPath);
                                                        latestListData = tempLatestListData;
                                                        FileStorage.writeFile(FileStorage.fileFor(versionConfig.listLocalPath), body);
                                                        runState(UpdateState.StateDiffList);
                                                    } else {
                                                        runState(UpdateState.StateEnd);
                                                    }
                                                }
                                            }
                                        } else {
                                            runState(UpdateState.StateEnd);
                                        }
                                    }
                                });

                                listDownloader.execute(ExecutorFactory.create(), new Long[0]);
                            } else {
                                // With no list URL and no valid local list, the diff runs on empty
                                // list data.
                                runState(UpdateState.StateDiffList);
                            }
                        }
                    }
                });
            }
            break;
        case StateDiffList:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // diffList is reused by each pass through this step, so its counter and
                        // lists are cleared first; it is created by retryUpdate.
                        diffList.completedCount = 0;
                        diffList.files.clear();
                        diffList.deleteFiles.clear();

                        // Priority is applyHandler when useApplyHandler is set, then diffHandler,
                        // then diffProcessor. Only the last branch adds popup images and moves on
                        // to downloading.
                        if (useApplyHandler) {
                            if (applyHandler != null) {
                                if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
                                    progressDialog.setProgress(1);
                                }

                                applyHandler.applyUpdate(latestListData.data, prevListData.data);
                            }
                        } else if (diffHandler != null) {
                            if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
                                progressDialog.setProgress(1);
                            }

                            diffHandler.processDiff(latestListData.data, prevListData.data, diffList);
                        } else {
                            if (diffProcessor != null && latestListData != null && prevListData != null) {
                                AppLog.d(TAG, "mLatestListConfig != null && mPrevListConfig != null");

                                if (progressDialog != null && progressStyle == ProgressStyle.ProgressBarType) {
                                    progressDialog.setProgress(1);
                                }

                                diffProcessor.processDiff(latestListData.data, prevListData.data, diffList);
                            }

                            // Image popups with URL, path and checksum all set are queued with the
                            // patch files, so their images are on disk before showPopupInGroup
                            // loads them.
                            if (versionConfig != null && versionConfig.events != null) {
                                for (PopupEvent event : versionConfig.events) {
                                    if (event.dialog.type != DialogType.Image) {
                                        continue;
                                    }

                                    if (event.dialog.imageUrl == null || event.dialog.localPath == null || event.dialog.checksum == null) {
                                        continue;
                                    }

                                    diffList.addFile(event.dialog.imageUrl, event.dialog.checksum, event.dialog.localPath, true);
                                }
                            }

                            runState(UpdateState.StateCheckFileAndDownload);
                        }
                    }
                });
            }
            break;
        case StateCheckFileAndDownload:
            {
                // DownloadFilesTask itself runs on the main thread; its downloads are started on
                // the executor it chooses.
                handler.post(new DownloadFilesTask(this));
            }
            break;
        case StateEnd:
            {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fallbacks for runs that ended early: versionConfig is rebuilt from the
                        // cached version.json and latestListData from the stored list file.
                        if (versionConfig == null) {
                            String json = FileStorage.readFile(FileStorage.fileFor("version.json"));
                            if (!TextUtils.isEmpty(json)) {
                                versionConfig = parseVersionConfig(json);
                            }
                        }

                        if (versionConfig != null && latestListData == null) {
                            latestListData = new ListData();
                            String json = FileStorage.readFile(FileStorage.fileFor(versionConfig.listLocalPath));
                            if (!TextUtils.isEmpty(json))
                            {
                                try {
                                    JSONObject listJson = new JSONObject(json);
                                    latestListData.data = listJson.optString("data", "");
                                } catch (JSONException ex) {
                                    AppLog.d(TAG, ex.toString());
                                }
                            }
                        }

                        // The dialog may belong to an activity that is already gone, so a failing
                        // dismiss is logged, and the field is cleared either way.
                        if (progressDialog != null) {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {
                                AppLog.e(TAG, "", e);
                            }

                            progressDialog = null;
                        }

                        // Once versionConfig exists, the block above leaves latestListData
                        // non-null. The failure dialog therefore appears only when no version
                        // config came from the server or the cache and suppressEndDialog is false.
                        if (suppressEndDialog || (versionConfig != null && (TextUtils.isEmpty(versionConfig.listUrl) || latestListData != null))) {
                            if (versionConfig != null) {
                                final boolean paid = PrefsUtil.isPaid(application);
                                WebLogger.getInstance().logEventWithData("start_app", "pu", paid ? "y" : "n");

                                WebLogger.getInstance().sendUbidOnce();
                                WebLogger.getInstance().setBatchSize(1);

                                // With checkBeforeStart off the notice is skipped and the complete
                                // listener always runs.
                                boolean showNotice = checkBeforeStart ? showUpdateNotice(activity) : true;

                                if (completeListener != null && showNotice) {
                                    completeListener.onComplete();
                                }
                            }
                        } else {
                            // Retry restarts the whole run from retryUpdate; exit or cancel kills
                            // the process, so the app cannot go on without a version config.
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setMessage(StringIdResources.sspatcher_fatal_failed_to_connect_to_server);
                            builder.setTitle(StringIdResources.sspatcher_fatal_dlg_title);
                            builder.setPositiveButton(StringIdResources.sspatcher_dlg_retry,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        retryUpdate();
                                    }
                                }
                            );

                            builder.setNegativeButton(StringIdResources.sspatcher_dlg_exit,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        exitApp(activity);
                                    }
                                }
                            );

                            builder.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        exitApp(activity);
                                    }
                                }
                            );

                            WebLogger.getInstance().logEventWithData("patcher_error", "msg", "first_connection_failed");
                            builder.show();
                        }
                    }
                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Compares the app version with minVersion in thousandths. It returns false only when the
     * forced dialog is shown; the optional dialog and the no-dialog case return true, so the
     * caller may continue.
     */
    public boolean showUpdateNotice(final Activity currentActivity)  {
        if (versionConfig != null) {
            String appVersion = "0.0";

            try {
                PackageInfo info = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (Exception e) {
                // 버전 정보 찾기 실패 하더라도 계속 진행하므로 빈 catch.
            }

            // A versionName that fails Double parsing falls back to the value initialize derived,
            // for example 1.23 for 1.2.3.
            int intAppVersion;
            try {
                intAppVersion = (int) (Double.valueOf(appVersion) * 1000);
            } catch (NumberFormatException e) {
                // 점이 여러 개인 버전은 initialize 에서 변환한 값을 사용
                intAppVersion = (int) (currentVersion * 1000);
            }
            int intMinVersion = (int) (versionConfig.minVersion * 1000);

            // Forced when forceUpdate is set, or when a list URL exists but no list data was
            // loaded.
            if (intAppVersion < intMinVersion && (versionConfig.forceUpdate || (!TextUtils.isEmpty(versionConfig.listUrl) && latestListData == null))) {
                AlertDialog dialog = new AlertDialog.Builder(currentActivity).setTitle(StringIdResources.sspatcher_notice_dlg_title)
                        .setMessage(versionConfig.notice)
                        .setPositiveButton(StringIdResources.sspatcher_dlg_update,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    WebLogger.getInstance().logEventWithData("patcher_update", "button", "ok");
                                    openAppStore();
                                }
                            }
                        )
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                WebLogger.getInstance().logEventWithData("patcher_update", "button", "cancel");
                            }
                        })
                        .create();

                // Dismissal in any way, including after tapping update, kills the process through
                // exitApp.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        exitApp(currentActivity);
                    }
                });

                dialog.show();

                return false;
            } else if (intAppVersion < intMinVersion && !versionConfig.forceUpdate) {
                new AlertDialog.Builder(currentActivity).setTitle(StringIdResources.sspatcher_notice_dlg_title)
                        .setMessage(versionConfig.notice)
                        .setPositiveButton(StringIdResources.sspatcher_dlg_update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebLogger.getInstance().logEventWithData("patcher_update", "button", "ok");
                                openAppStore();
                            }
                        })
                        .setNegativeButton(StringIdResources.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WebLogger.getInstance().logEventWithData("patcher_update", "button", "cancel");
                            }
                        })
                        .setCancelable(true)
                        .show();
            }
        }

        return true;
   }

    private RelativeLayout popupLayout = null;

    public boolean showPopup(ViewGroup rootView) {
        return showPopupInGroup(rootView, false);
    }

    /**
     * Shows at most one popup and returns true when one was shown. A null group falls back to the
     * activity's decor root. Any earlier image overlay is removed first, and a ViewCheckListener
     * can answer for the whole call by setting handled.
     */
    public boolean showPopupInGroup(final ViewGroup viewGroup, boolean showLinkedPopups) {
        if (versionConfig == null) {
            return false;
        }

        if (versionConfig.events == null) {
            return false;
        }

        ViewGroup vg = viewGroup;

        if (viewGroup == null) {
            vg = (ViewGroup)activity.getWindow().getDecorView().getRootView();
        }

        removePopupLayout(vg);

        if (viewCheckListener != null) {
            try {
                CheckResult checkResult = new CheckResult();
                viewCheckListener.checkView(checkResult);

                if (checkResult.handled) {
                    return checkResult.result;
                }
            } catch (Throwable th) {
                // A listener that throws is logged, and normal popup selection continues.
                AppLog.e(TAG, "", th);
            }
        }

        PopupEvent event = findPopupToShow(showLinkedPopups);
        long now = System.currentTimeMillis();

        // canShow runs again here, with the linked flag also derived from the event's class; the
        // first run inside findPopupToShow may already have replaced url.
        if (event != null && event.canShow(now, showLinkedPopups || event instanceof LinkedPopupEvent)) {
            if (event.dialog.type == DialogType.Alert) {
                Dialog dialog = createPopupDialog(event);
                dialog.show();
            } else {
                final PopupEvent finalEvent = event;
                final ViewGroup popupParent = vg;
                final String url = event.url;

                PopupImageView imageView = loadPopupImage(event);
                if (imageView == null) {
                    return false;
                }

                // Each tap area is attached only if its rectangle was configured; an image without
                // ok_rect can only be closed.
                if (event.dialog.okRect != null) {
                    imageView.setClickArea(event.dialog.okRect, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalEvent.onOkClicked();
                            removePopupLayout(popupParent);

                            if (closeListener != null) {
                                closeListener.onResult(true);
                            }

                            // The referrer is added at tap time. FLAG_ACTIVITY_NEW_TASK is
                            // required because the activity is started from the application
                            // context rather than from an activity.
                            String okClickUrl = appendReferrer(application, url, finalEvent);

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(okClickUrl));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            application.startActivity(intent);
                        }
                    });
                }

                if (event.dialog.closeRect != null) {
                    imageView.setClickArea(event.dialog.closeRect, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalEvent.onCloseClicked();
                            removePopupLayout(popupParent);

                            if (closeListener != null) {
                                closeListener.onResult(false);
                            }
                        }
                    });
                }

                // The focused view is saved in the overlay's tag so removePopupLayout can give
                // focus back to it.
                View currentView = activity.getCurrentFocus();

                popupLayout = new RelativeLayout(activity);
                // A black backdrop with alpha 175 of 255 dims the screen behind the centered
                // image.
                popupLayout.setBackgroundColor(Color.argb(175, 0, 0, 0));
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                popupLayout.addView(imageView, layoutParams);

                vg.addView(popupLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The overlay takes focus so its key listener receives the back key.
                popupLayout.setFocusableInTouchMode(true);
                popupLayout.setFocusable(true);
                popupLayout.requestFocus();
                popupLayout.setTag(currentView);

                // Having a click listener makes the overlay clickable, so taps beside the image
                // are consumed here instead of reaching the views below.
                popupLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 팝업 바깥 클릭은 무시
                    }
                });

                popupLayout.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Back is consumed on both key down and key up so it never reaches the
                        // activity; the popup closes only on key up, and that counts as a close
                        // tap.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                finalEvent.onCloseClicked();

                                removePopupLayout(popupParent);

                                if (closeListener != null) {
                                    closeListener.onResult(false);
                                }
                            }

                            return true;
                        }

                        return false;
                    }
                });
            }

            // Exposure is recorded only after the popup is actually on screen; a failed image load
            // returns before this point.
            event.exposeNow();
            return true;
        }

        return false;
    }

    /**
     * Buttons are added only for non-empty texts. Cancelling with back or an outside touch is
     * logged and reported as a close, the same as the close button.
     */
    public Dialog createPopupDialog(final PopupEvent currentEvent) {
        final String url = currentEvent.url;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(currentEvent.dialog.message);
        builder.setTitle(currentEvent.dialog.title);

        if (!TextUtils.isEmpty(currentEvent.dialog.okButtonText)) {
            builder.setPositiveButton(currentEvent.dialog.okButtonText,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentEvent.onOkClicked();

                    if (closeListener != null) {
                        closeListener.onResult(true);
                    }

                    String okClickUrl = appendReferrer(application, url, currentEvent);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(okClickUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(intent);
                }
                });
        }

        if (!TextUtils.isEmpty(currentEvent.dialog.closeButtonText)) {
            builder.setNegativeButton(currentEvent.dialog.closeButtonText,
                new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLog.d(TAG, "close");

                    currentEvent.onCloseClicked();

                    if (closeListener != null) {
                        closeListener.onResult(false);
                    }
                }
            });
        }

        builder.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AppLog.d(TAG, "cancel");

                    currentEvent.onCloseClicked();

                    if (closeListener != null) {
                        closeListener.onResult(false);
                    }
                }
            }
        );

        return builder.create();
    }

    /**
     * Callers close the database they get; canShow, recordExpose and saveExposeRecord each close
     * theirs after use.
     */
    SQLiteDatabase getDatabase(boolean readable) {
        if (readable) {
            return dbHelper.getReadableDatabase();
        }

        return dbHelper.getWritableDatabase();
    }

    public final ListData getLatestListData()   { return latestListData; }
    public void setActivity(Activity activity)  { this.activity = activity; }

    /**
     * Gives focus back to the view saved in the tag, then detaches the overlay from its real
     * parent, falling back to the passed group. Clearing the field makes a later call do nothing.
     */
    public void removePopupLayout(ViewGroup viewGroup) {
        if (popupLayout != null) {
            Object focusedView = popupLayout.getTag();
            if (focusedView instanceof View) {
                try {
                    ((View)focusedView).requestFocus();
                } catch (Throwable th) {
                    Log.e(TAG, "", th);
                }
            }

            popupLayout.setVisibility(View.GONE);
            popupLayout.removeAllViews();

            ViewGroup parent = (ViewGroup)popupLayout.getParent();
            if (parent != null) {
                parent.removeView(popupLayout);
            } else {
                viewGroup.removeView(popupLayout);
            }

            popupLayout = null;
        }
    }

    public final VersionConfig getVersionConfig() { return versionConfig; }

    private boolean popupSuppressed = false;

    /**
     * When set, canShow holds back popups that open outside this app until six hours after the
     * first launch.
     */
    public void setPopupSuppressed(boolean suppressed) {
        popupSuppressed = suppressed;
    }

    public boolean isPopupSuppressed() {
        return popupSuppressed;
    }

    public boolean isNetworkAvailable() {
        return isNetworkConnected(this.application);
    }

    /**
     * A findMarket result of 0 means no market is known for cmsId; any failure to launch is logged
     * through WebLogger as an unsupported update method.
     */
    public void openAppStore() {
        String packageName = this.application.getPackageName();
        int marketType = MarketLauncher.findMarket(this.cmsId);
        boolean success = false;

        if (marketType != 0) {
            // 2~5 번 마켓은 패키지 이름으로, 나머지는 스토어 ID 로 연결
            if (marketType == 2 || marketType == 3 || marketType == 4 || marketType == 5) {
                success = MarketLauncher.launchMarket(this.application, marketType, packageName, true, false);
            } else {
                success = MarketLauncher.launchMarket(this.application, marketType, this.storeId, true, false);
            }
        } else {
            Log.e(TAG, "moveToAppStore findMarketFromCMSID return NONE");
        }

        if (!success) {
            WebLogger.getInstance().logEventWithData("patcher_error", "msg", "update_method_unsupported");
        }
    }

    /**
     * Entry point of the update run; it does nothing until init and initialize have set the
     * application and the version URL. A fresh FileDiffList is created for StateDiffList, and the
     * first-launch time is loaded before any popup check reads it.
     */
    public void retryUpdate()  {
        if (this.application == null) {
            AppLog.d(TAG, "application not set");
            return;
        }

        if (this.versionUrl == null) {
            AppLog.d(TAG, "url not set");
            return;
        }

        if (TestModeChecker.isTestMode(this.application)) {
            Toast.makeText(application, "TestMode Activated", Toast.LENGTH_SHORT).show();
        }

        this.diffList = new FileDiffList();
        initFirstLaunchTime();
        runState(UpdateState.StateBegin);
    }

    // 언어 옵션에 따른 JSON Loader
    class LocalizedJson {
        /**
         * Wraps a JSON object together with the device language. Every lookup tries name.lang
         * first, for example notice.he, and falls back to the plain name; child objects keep the
         * same language.
         */
        private JSONObject json;
        private String locale;

        public LocalizedJson(JSONObject json, String locale) {
            this.json = json;
            this.locale = locale;
        }

        public double optDouble(String name, double fallback) {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.optDouble(key, fallback);
            }

            return json.optDouble(name, fallback);
        }

        public int getInt(String name) throws JSONException {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.getInt(key);
            }

            return json.getInt(name);
        }

        public int optInt(String name, int fallback) {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.optInt(key, fallback);
            }

            return json.optInt(name, fallback);
        }

        public String optString(String name, String fallback) {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.optString(key, fallback);
            }

            return json.optString(name, fallback);
        }

        public boolean optBoolean(String name, boolean fallback) {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.optBoolean(key, fallback);
            }

            return json.optBoolean(name, fallback);
        }

        public JSONArray getJSONArray(String name) throws JSONException {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.getJSONArray(key);
            }

            return json.getJSONArray(name);
        }

        /**
         * Throws JSONException when neither key exists, which parseVersionConfig relies on to
         * reject JSON missing a required object.
         */
        public LocalizedJson getObject(String name) throws JSONException {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return new LocalizedJson(json.getJSONObject(key), this.locale);
            }

            return new LocalizedJson(json.getJSONObject(name), this.locale);
        }

        public String getString(String name) throws JSONException {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.getString(key);
            }

            return json.getString(name);
        }

        public JSONArray optJSONArray(String name) {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return json.optJSONArray(key);
            }

            return json.optJSONArray(name);
        }

        /**
         * Unlike getObject, this returns null when neither key is present; parseVersionConfig and
         * isCountryAllowed check for that null.
         */
        public LocalizedJson optObject(String name) {
            String key = String.format("%s.%s", name, locale);

            if (json.has(key)) {
                return new LocalizedJson(json.optJSONObject(key), this.locale);
            }

            if (json.has(name)) {
                return new LocalizedJson(json.optJSONObject(name), this.locale);
            }

            return null;
        }
    }
}
