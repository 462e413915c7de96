// Stand-in for the host platform's TX: required() joins the open transaction or starts one;
// requiresNew() always starts one of its own (committed independently of the outer one).
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public final class TX {

    private static final Deque<TXHandle> OPEN = new ArrayDeque<>();

    private TX() {
    }

    public static synchronized TXHandle required() {
        return OPEN.isEmpty() ? begin() : new TXHandle(OPEN.peek());
    }

    public static synchronized TXHandle requiresNew(String name) {
        return begin();
    }

    private static TXHandle begin() {
        TXHandle handle = new TXHandle(null);
        OPEN.push(handle);
        return handle;
    }

    static synchronized void closed(TXHandle handle) {
        OPEN.remove(handle);
    }
}
