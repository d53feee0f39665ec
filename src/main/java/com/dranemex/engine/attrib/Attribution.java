/*
 * Keeps install-level attribution data in the "mego_attrib" SharedPreferences: first-launch time
 * in seconds, a random install id, and a click_id with its source. onCreate records the first two
 * once, then tries to bind a click_id first from the channel payload read by ChannelReader, then
 * from the launch intent. onNewIntent applies only the intent step to later intents. A stored
 * click_id is not replaced by either path. getAttributionJson packs the four values into one JSON
 * string.
 */
package com.dranemex.engine.attrib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public final class Attribution {

    private static final String TAG = "Attribution";
    private static final String PREF = "mego_attrib";
    private static final String KEY_CLICK_ID = "click_id";
    private static final String KEY_SOURCE   = "click_src";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_FIRST_LAUNCH = "first_launch_ts";

    /** Intent extra / deeplink query key that will carry click_id. */
    public static final String EXTRA_CLICK_ID = "click_id";

    private Attribution() {}

    /**
     * Each accessor reopens the same private preferences file, so values written with apply are
     * seen by later reads in the same process.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Records first launch time and install id, then binds a click_id if none is stored yet. */
    public static void onCreate(Context context, Intent intent) {
        SharedPreferences sp = prefs(context);
        // 0 means never recorded. The stored value is in epoch seconds, e.g. 1700000000123 ms
        // becomes 1700000000.
        if (sp.getLong(KEY_FIRST_LAUNCH, 0L) == 0L) {
            sp.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis() / 1000L).apply();
        }
        // The id is generated once and then reused; clearing app data produces a new one.
        if (TextUtils.isEmpty(sp.getString(KEY_INSTALL_ID, null))) {
            sp.edit().putString(KEY_INSTALL_ID, UUID.randomUUID().toString()).apply();
        }
        // First priority: APK Signing Block
        if (TextUtils.isEmpty(getClickId(context))) {
            // The payload is parsed as JSON and only its click_id field is used. A missing field
            // or unparsable payload yields null, leaving the intent path a chance to bind.
            String fromApk = parseChannelClickId(context);
            if (!TextUtils.isEmpty(fromApk)) {
                save(context, fromApk, "channel");
            }
        }
        // Second priority: intent extra or deeplink query
        onNewIntent(context, intent);
    }

    /** Binds a click_id from the intent extra or data query when none is stored yet. */
    public static void onNewIntent(Context context, Intent intent) {
        if (intent == null) return;
        // Never override an earlier-bound click_id.
        if (!TextUtils.isEmpty(getClickId(context))) return;
        // Any failure while reading the intent is logged instead of thrown.
        try {
            String cid = intent.getStringExtra(EXTRA_CLICK_ID);
            // The extra takes precedence over a click_id query parameter on the intent's data URI.
            // If both are empty, nothing is stored.
            if (TextUtils.isEmpty(cid) && intent.getData() != null) {
                cid = intent.getData().getQueryParameter(EXTRA_CLICK_ID);
            }
            if (!TextUtils.isEmpty(cid)) save(context, cid, "intent");
        } catch (Throwable t) {
            Log.w(TAG, "read intent click_id failed: " + t);
        }
    }

    private static String parseChannelClickId(Context context) {
        String json = ChannelReader.read(context);
        if (TextUtils.isEmpty(json)) return null;
        try {
            // optString with a null fallback returns null when the key is absent.
            return new JSONObject(json).optString(EXTRA_CLICK_ID, null);
        } catch (Throwable t) {
            Log.w(TAG, "bad channel payload: " + t);
            return null;
        }
    }

    /**
     * Id and source are written in one edit so they are stored together; callers here pass
     * "channel" or "intent".
     */
    private static void save(Context c, String clickId, String src) {
        prefs(c).edit()
                .putString(KEY_CLICK_ID, clickId)
                .putString(KEY_SOURCE, src)
                .apply();
        Log.i(TAG, "click_id bound from " + src);
    }

    public static String getClickId(Context c)    { return prefs(c).getString(KEY_CLICK_ID, null); }
    public static String getClickSource(Context c){ return prefs(c).getString(KEY_SOURCE, null); }
    public static String getInstallId(Context c)  { return prefs(c).getString(KEY_INSTALL_ID, null); }
    public static long   getFirstLaunchTs(Context c){ return prefs(c).getLong(KEY_FIRST_LAUNCH, 0L); }

    /** Attribution data as a JSON string. */
    public static String getAttributionJson(Context c) {
        try {
            JSONObject j = new JSONObject();
            // Nulls become "" so every key is present. first_launch_ts is 0 when onCreate has not
            // run yet.
            j.put(KEY_CLICK_ID,    getClickId(c)    == null ? "" : getClickId(c));
            j.put(KEY_SOURCE,      getClickSource(c)== null ? "" : getClickSource(c));
            j.put(KEY_INSTALL_ID,  getInstallId(c)  == null ? "" : getInstallId(c));
            j.put(KEY_FIRST_LAUNCH, getFirstLaunchTs(c));
            return j.toString();
        } catch (Throwable t) {
            // Falls back to "{}" on any failure, so callers still get parseable JSON.
            return "{}";
        }
    }
}
