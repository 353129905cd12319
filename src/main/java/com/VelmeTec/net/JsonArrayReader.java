/*
 * Wraps a JSONArray so that its elements can be read as JsonObjectReader instances.
 */
package com.VelmeTec.net;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonArrayReader {

    private JSONArray jsonArray;
    private String lastError;
    private int errorCount;

    protected JsonArrayReader(JSONArray json) {
        jsonArray = json;
        errorCount = 0;
        lastError = null;
    }

    public final int size() {
        return jsonArray.length();
    }

    public final JsonObjectReader getItem(int index) {
        JsonObjectReader result;

        try {
            // Throws when the index is out of range or the element is not an object; the caller
            // then gets null and the error count goes up.
            result = new JsonObjectReader(jsonArray.getJSONObject(index));
        } catch (JSONException ex) {
            errorCount++;
            result = null;
        }

        return result;
    }
}
