// Stand-in for the host platform: written from the project's calls.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/** Transactions over the store and H2: each handle can roll back to where it began. */
public class TX {
    static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    public static TXHandle required() {
        // Same as requiresNew here; the platform joins a transaction that is already open instead
        // of starting one.
        return begin();
    }

    public static TXHandle requiresNew() {
        return begin();
    }

    // ---- the stand-in's own ----

    public static boolean inTransaction() {
        return !OPEN.isEmpty();
    }

    private static synchronized TXHandle begin() {
        TXHandle h = new TXHandle();
        OPEN.push(h);
        return h;
    }
}
