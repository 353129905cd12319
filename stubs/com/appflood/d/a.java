// Stand-in for the AppFlood ad SDK's stream helpers.
package com.appflood.d;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class a {
    /** The whole file, or null if it cannot be read. */
    public static byte[] a(File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            a(in);
        }
    }

    public static InputStream a(HttpURLConnection connection) throws IOException {
        return connection.getInputStream();
    }

    /** Closes quietly; null is allowed. */
    public static void a(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
