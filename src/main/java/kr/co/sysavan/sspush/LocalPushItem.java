/*
 * An immutable record of one local push that round-trips through JSON. getInfo writes the four
 * fields under fixed keys and fromInfo reads the same keys back, so the two must change together.
 */
package kr.co.sysavan.sspush;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled local push: its id, when it fires (epoch milliseconds), its text and the extra
 * string handed back with it.
 */
public class LocalPushItem {
    final int id;
    final long time;
    final String message;
    final String extra;

    LocalPushItem(int id, long time, String message, String extra) {
        this.id = id;
        this.time = time;
        this.message = message;
        this.extra = extra;
    }

    static LocalPushItem fromInfo(JSONObject info) throws JSONException {
        // Every key is required; a missing key or a wrongly typed value throws JSONException to
        // the caller.
        return new LocalPushItem(info.getInt("id"), info.getLong("time"), info.getString("message"), info.getString("extra"));
    }

    public JSONObject getInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("id", id);
            info.put("time", time);
            info.put("message", message);
            info.put("extra", extra);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, which these fields cannot
            // give.
            throw new IllegalStateException(e);
        }
        return info;
    }
}
