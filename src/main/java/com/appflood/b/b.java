/*
 * Downloads the bytes at a URL on whatever thread runs it, and reports the result to an optional
 * callback of the nested interface a. run opens the connection and applies the timeouts. It reads
 * the body into f_3 and calls a(true); a non-200 code or a failure goes to a(int) instead, which
 * notifies the callback and removes the request from the shared queue d.e under that queue's lock.
 * When a_4 is set, a successful body is also stored through d.f_3 under the URL string, and d()
 * can later load those bytes back from that file.
 */
package com.appflood.b;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.appflood.c.d;
import com.appflood.d.f;
import com.appflood.d.g;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public final class b implements Runnable {
    /**
     * Response body, or bytes loaded by d(); null until one of them succeeds.
     */
    private byte[] f_3;
    private a c = null;
    private int d_3 = -1;
    private int e = -1;
    /**
     * Set only by the caching constructors; it enables storing the body after a success and the
     * longer default read timeout.
     */
    protected boolean a_4 = false;
    private URL b;

    public b(String url) {
        b = g.a(url);
    }

    /**
     * The value of cacheMarker is never read; choosing this overload is what turns caching on.
     */
    public b(String url, byte cacheMarker) {
        b = g.a(url);
        a_4 = true;
    }

    public b(String url, Map<String, Object> params) {
        b = g.b(url, params);
    }

    /**
     * Takes the "url" entry of the object and goes through the caching constructor.
     */
    public b(JSONObject object) {
        this(f.a(object, "url", null), (byte) 0);
    }

    /**
     * Failure codes are the HTTP status for a non-200 reply, -2 when reading the body failed, and
     * -1 for any other exception in run. The callback hears first, then the request leaves queue.a
     * under the lock, and queue.a() runs after the lock is released.
     */
    private void a(int code) {
        if (c != null) {
            c.a(code);
        }
        com.appflood.b.a queue = d.e;
        synchronized (queue) {
            try {
                f.c("connection failed " + code + " " + b.toString());
                queue.a.remove(this);
            } catch (Throwable ignored) {
            }
        }
        queue.a();
    }

    /**
     * Returns this so the call can be chained with e() or f().
     */
    public final b a(a callback) {
        this.c = callback;
        return this;
    }

    public final URL a() {
        return b;
    }

    public final void a(View view, boolean z) {
        a(view, z, false);
    }

    /**
     * Replaces any callback already set and ignores failure codes. The bitmap is applied only when
     * z is true and the view is an ImageView, and view.post puts setImageBitmap on the view's UI
     * thread. z1 only adds a log line for bytes that do not decode.
     */
    public final void a(final View view, final boolean z, final boolean z1) {
        c = new a() {
            @Override
            public void a(int code) {
            }

            @Override
            public void a(b request) {
                final Bitmap bitmap = request.c();
                if (bitmap == null) {
                    if (z1) {
                        f.c("broken image loaded : " + request.a().toString());
                    }
                    return;
                }
                if (z && view instanceof ImageView) {
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) view).setImageBitmap(bitmap);
                        }
                    });
                }
            }
        };
        d.e.b(this);
    }

    /**
     * Order matters: the bytes are cached first, then the callback runs, and only a success is
     * handed to d.e.a.
     */
    protected final void a(boolean success) {
        if (success && a_4 && f_3 != null) {
            d.f_3.a(b.toString(), f_3);
        }
        if (c != null) {
            c.a(this);
        }
        if (success) {
            d.e.a(this);
        }
    }

    public final String b() {
        return f.a(f_3, "");
    }

    /**
     * Returns null both when f_3 is null and when the bytes do not decode, because
     * decodeByteArray's exception is caught.
     */
    public final Bitmap c() {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeByteArray(f_3, 0, f_3.length);
        } catch (Throwable t) {
            f.b(t, "broken image");
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns false and leaves f_3 unchanged when no cache file exists for this URL.
     */
    public final boolean d() {
        File file = d.f_3.a(b.toString());
        if (!file.exists()) {
            return false;
        }
        f_3 = com.appflood.d.a.a(file);
        return true;
    }

    public final void e() {
        d.e.c(this);
    }

    public final void f() {
        d.e.b(this);
    }

    @Override
    public final void run() {
        ByteArrayOutputStream output = null;
        byte[] buffer = new byte[1024];
        try {
            HttpURLConnection connection = (HttpURLConnection) b.openConnection();
            // Connect timeout is d_3 milliseconds when positive, otherwise 45000.
            connection.setConnectTimeout(d_3 > 0 ? d_3 : 45000);
            // Read timeout: e if positive, else 60000 ms, or 180000 ms for a caching request; for
            // example e = -1 with a_4 true gives 180000.
            if (this.e > 0) {
                connection.setReadTimeout(this.e);
            } else if (!a_4) {
                connection.setReadTimeout(60000);
            } else {
                connection.setReadTimeout(180000);
            }
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                a(responseCode);
                return;
            }

            InputStream input = null;
            boolean received;
            try {
                input = com.appflood.d.a.a(connection);
                // An unknown length (-1) starts the buffer at 1024 bytes; it grows as needed
                // either way.
                output = new ByteArrayOutputStream(connection.getContentLength() == -1 ? 1024
                        : connection.getContentLength());
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                received = true;
            } catch (Throwable t) {
                f.a(t, "failed to get data from  " + b);
                received = false;
            } finally {
                // Both streams are closed on every path; closing a ByteArrayOutputStream has no
                // effect, so toByteArray still works below.
                com.appflood.d.a.a(input);
                com.appflood.d.a.a(output);
            }

            if (received) {
                f_3 = output.toByteArray();
                a(true);
            } else {
                a(-2);
            }
        } catch (Throwable t) {
            // Also catches exceptions thrown from a(true) and its callback, which then end in
            // a(-1).
            a(-1);
        }
    }

    // Notified with a status code when the download fails, or with the request once it has finished.
    public interface a {
        void a(int code);

        void a(b request);
    }
}
