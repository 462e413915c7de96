// Stand-in for the host platform's TXHandle: one transaction (or a handle joined to the caller's).
// close() commits unless rollback was marked; a rollback undoes the transaction's writes to the store.
package kd.bos.db.tx;

import host.Store;

public class TXHandle implements AutoCloseable {

    /** The handle that owns the transaction: this one, or the one it joined. */
    private final TXHandle owner;
    private final Object log;
    private boolean rollback;
    private boolean done;

    TXHandle(TXHandle joined) {
        owner = joined != null ? joined : this;
        log = joined != null ? null : Store.beginLog();
    }

    /** The transaction will be rolled back (also when this handle joined the caller's). */
    public void markRollback() {
        owner.rollback = true;
    }

    public void commit() {
        finish();
    }

    @Override
    public void close() {
        finish();
    }

    private void finish() {
        if (owner == this && !done) {
            done = true;
            Store.endLog(log, rollback);
            TX.closed(this);
        }
    }
}
