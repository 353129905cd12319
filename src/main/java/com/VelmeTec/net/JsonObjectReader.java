/*
 * Reads typed values from a JSONObject without throwing. Each getter returns the value for a key,
 * or a default of null, false or 0 when the key is missing or its value cannot be converted, and
 * counts each such miss. Callers read several fields, then check hasErrors once.
 */
package com.VelmeTec.net;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonObjectReader {

    private JSONObject jsonObject;
    private String lastError;
    private int errorCount;

    public JsonObjectReader(JSONObject json) {
        jsonObject = json;
        errorCount = 0;
        lastError = null;
    }

    public final String getString(String key) {
        String result;

        try {
            result = jsonObject.getString(key);
        } catch (JSONException ex) {
            errorCount++;
            result = null;
        }

        return result;
    }

    public final void clear() {
        jsonObject = null;
        // errorCount is left as it is, so hasErrors still reports misses counted before clear.
        lastError = null;
    }

    public final boolean getBoolean(String key) {
        boolean result;

        try {
            result = jsonObject.getBoolean(key);
        } catch (JSONException ex) {
            errorCount++;
            result = false;
        }

        return result;
    }

    public final long getLong(String key) {
        long result;

        try {
            result = jsonObject.getLong(key);
        } catch (JSONException ex) {
            errorCount++;
            // A stored 0 and a missing key both return 0; only hasErrors tells them apart.
            result = 0;
        }

        return result;
    }

    public final int getInt(String key) {
        int result;

        try {
            result = jsonObject.getInt(key);
        } catch (JSONException ex) {
            errorCount++;
            result = 0;
        }

        return result;
    }

    public final JsonArrayReader getArray(String tag) {
        JsonArrayReader result;

        try {
            result = new JsonArrayReader(jsonObject.getJSONArray(tag));
        } catch (JSONException ex) {
            errorCount++;
            result = null;
        }

        return result;
    }

    public final boolean hasErrors() {
        // The count only grows, so one miss anywhere since construction makes this true.
        return errorCount > 0;
    }
}
