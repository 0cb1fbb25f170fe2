/*
 * Registers or updates this device with the push server by posting a form of device and locale
 * fields to a per-app subscribe URL. sendToServer reads the token and app id from PushPrefs,
 * builds the fields with buildParams, and configures a new PushSubscriber with a callback. It
 * schedules the subscriber through a 100 ms debounce on PushConfig.handler, and doInBackground
 * then performs the blocking POST on PushConfig.executor and reports to the callback.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.HashMap;

import kr.co.sysavan.sspatcher.AppLog;
import kr.co.sysavan.sspatcher.HttpClientFactory;
import kr.co.sysavan.sspatcher.LoadTask;

class PushSubscriber extends LoadTask<Long, Long, Long> {
    static final String TAG = PushConfig.TAG;

    /**
     * Shared across calls and guarded by the synchronized sendToServer; it holds the scheduled
     * start so that a newer call can cancel it.
     */
    private static Runnable pendingRunnable = null;

    private HashMap<String, String> params = null;
    private String url = "";
    private ResponseCallback callback = null;

    public interface ResponseCallback {
        void onResult(boolean succeeded, Response response);
    }

    /**
     * Every field except method, devicetoken and status comes from PushPrefs, which yields an
     * empty string for missing keys. status is active or uninstalled according to
     * PushConfig.isAppActive.
     */
    static HashMap<String, String> buildParams(Context context, String method, String deviceToken) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("method", method);
        params.put("language", PushPrefs.getString(context, "langugage"));
        params.put("country", PushPrefs.getString(context, "country"));
        params.put("timezone", PushPrefs.getString(context, "timezone"));
        params.put("devicetoken", deviceToken);
        params.put("deviceuid", PushPrefs.getString(context, "device_uid"));
        params.put("appversion", PushPrefs.getString(context, "app_version"));
        params.put("devicename", PushPrefs.getString(context, "device_name"));
        params.put("devicemodel", PushPrefs.getString(context, "device_model"));
        params.put("deviceversion", PushPrefs.getString(context, "device_version"));
        params.put("status", PushConfig.isAppActive(context) ? "active" : "uninstalled");

        return params;
    }

    /**
     * deviceTokenKey names the PushPrefs key that holds the token. Nothing is sent when the token
     * or the app id is empty.
     */
    public static synchronized void sendToServer(final Context context, final String method, final String deviceTokenKey) {
        final String deviceToken = PushPrefs.getString(context, deviceTokenKey);
        final String appId = PushPrefs.getString(context, "appid_old_cmsid");
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(appId)) {
            AppLog.d(TAG, "sendToSSPushServer : deviceToken or appid is empty");
            return;
        }

        HashMap<String, String> params = buildParams(context, method, deviceToken);

        final String url = "https://api.example/" + appId + "/subscribe/";
        final PushSubscriber subscriber = new PushSubscriber();
        subscriber.configure(url, params, new ResponseCallback() {
            @Override
            public void onResult(boolean succeeded, Response response) {
                // On success the dirty flag is cleared. When the app is no longer active, the
                // stored token is erased, so later calls return early at the empty-token check.
                if (succeeded) {
                    AppLog.d(TAG, "sendToSSPushServer request success");
                    PushPrefs.putBooleanIfChanged(context, "dirty", false);
                    if (!PushConfig.isAppActive(context)) {
                        PushPrefs.putStringIfChanged(context, deviceTokenKey, "");
                    }
                } else {
                    if (response != null) {
                        AppLog.d(TAG, "sendToSSPushServer request error: errorCode = " + response.code());
                    }
                }

            }
        });

        // Cancelling the previous runnable before posting means calls within 100 ms of each other
        // start only the last subscriber. For example, calls at 0 and 50 ms yield one request near
        // 150 ms.
        PushConfig.handler.removeCallbacks(pendingRunnable);
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                subscriber.executeOnExecutor(PushConfig.executor);
            }
        };
        PushConfig.handler.postDelayed(pendingRunnable, 100);
    }

    @Override
    protected Long doInBackground(Long... params) {
        // A subscriber that was never configured returns without sending a request; the result is
        // null in every case.
        if (this.params == null) {
            return null;
        }

        Response response;
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (String key : this.params.keySet()) {
                formBuilder.add(key, this.params.get(key));
            }

            OkHttpClient client = HttpClientFactory.create();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.post(formBuilder.build());
            Request request = requestBuilder.build();

            response = client.newCall(request).execute();
            // The callback runs on the executor thread and must finish with response before it is
            // closed on the next line. If the callback throws, the catch below calls it again with
            // false and null.
            callback.onResult(response.isSuccessful(), response);
            response.close();
        } catch (Exception e) {
            AppLog.e(TAG, "", e);
            try {
                callback.onResult(false, null);
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Must be called before execution, since doInBackground reads these fields.
     */
    public void configure(String url, HashMap<String, String> params, ResponseCallback callback) {
        this.params = params;
        this.url = url;
        this.callback = callback;
    }
}
