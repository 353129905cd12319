// Stand-in for the AppFlood ad SDK's JSON, text and log helpers.
package com.appflood.d;

import android.util.Log;

import org.json.JSONObject;

public final class f {
    private static final String TAG = "AppFlood";

    public static String a(JSONObject object, String key, String def) {
        return object != null && object.has(key) ? object.optString(key, def) : def;
    }

    /** The bytes as UTF-8 text, or def when there are none. */
    public static String a(byte[] data, String def) {
        try {
            return data != null ? new String(data, "UTF-8") : def;
        } catch (Exception e) {
            return def;
        }
    }

    public static void a(Throwable t, String message) {
        Log.e(TAG, message, t);
    }

    public static void b(Throwable t, String message) {
        Log.w(TAG, message, t);
    }

    public static void c(String message) {
        Log.d(TAG, message);
    }
}
