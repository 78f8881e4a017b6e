// Stand-in for the host platform's transaction handle: a rollback mark puts the store back as it was at the start.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private final Object snapshot;
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        this.snapshot = outer == null ? Store.snapshot() : null;
    }

    public void markRollback() {
        rollback = true;
        if (outer != null) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (outer == null) {
            if (rollback) {
                Store.restore(snapshot);
            }
            TX.ended(this);
        }
    }
}
