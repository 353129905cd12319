// Stand-in for the AppFlood ad SDK's URL builder.
package com.appflood.d;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public final class g {
    /** null for a malformed url. */
    public static URL a(String url) {
        try {
            return new URL(url);
        } catch (Exception e) {
            return null;
        }
    }

    /** url with the parameters appended as a URL-encoded query. */
    public static URL b(String url, Map<String, Object> params) {
        StringBuilder query = new StringBuilder(url);
        char separator = url.indexOf('?') == -1 ? '?' : '&';
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (Exception e) {
            return null;
        }
        return a(query.toString());
    }
}
