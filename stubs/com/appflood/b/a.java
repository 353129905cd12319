// Stand-in for the AppFlood ad SDK's download queue: runs queued downloads (b) on their own
// threads, at most two at a time. Field a holds the running ones; a request that ends leaves a.
package com.appflood.b;

import java.util.LinkedList;

public class a {
    public final LinkedList<b> a = new LinkedList<b>();
    private final LinkedList<b> waiting = new LinkedList<b>();

    /** Starts waiting downloads while fewer than two run. */
    public final void a() {
        synchronized (this) {
            while (a.size() < 2 && !waiting.isEmpty()) {
                b request = waiting.removeFirst();
                a.add(request);
                new Thread(request).start();
            }
        }
    }

    /** A download finished: frees its place and starts the next one. */
    public final void a(b request) {
        synchronized (this) {
            a.remove(request);
        }
        a();
    }

    /** Queues a download. */
    public final void b(b request) {
        synchronized (this) {
            if (!waiting.contains(request) && !a.contains(request)) {
                waiting.add(request);
            }
        }
        a();
    }

    /** Drops a download that has not started yet. */
    public final synchronized void c(b request) {
        waiting.remove(request);
    }
}
