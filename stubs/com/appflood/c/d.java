// Stand-in for the AppFlood ad SDK's shared state: the download queue (e) and the download
// cache (f_3), which keeps each URL's bytes in a file under the temporary directory.
package com.appflood.c;

import java.io.File;
import java.io.FileOutputStream;

import com.appflood.b.a;

public final class d {
    public static final a e = new a();
    public static final FileCache f_3 = new FileCache(new File(System.getProperty("java.io.tmpdir"), "appflood"));

    public static final class FileCache {
        private final File dir;

        FileCache(File dir) {
            this.dir = dir;
        }

        /** The cache file of url; it exists only once the url was stored. */
        public final File a(String url) {
            return new File(dir, Integer.toHexString(url.hashCode()));
        }

        public final void a(String url, byte[] data) {
            FileOutputStream out = null;
            try {
                dir.mkdirs();
                out = new FileOutputStream(a(url));
                out.write(data);
            } catch (Exception e) {
                com.appflood.d.f.a(e, "cache write failed");
            } finally {
                com.appflood.d.a.a(out);
            }
        }
    }
}
