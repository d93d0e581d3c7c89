// Stand-in for the host platform: written from the project's calls.
package kd.bos.db.tx;

import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot = Store.snapshot();
    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        try {
            savepoint = Store.connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Restores the store and rolls H2 back to where this handle began (again at close). */
    public void markRollback() {
        rollback = true;
        rollbackNow();
    }

    @Override
    public void close() {
        synchronized (TX.class) {
            if (rollback) {
                rollbackNow();
            }
            TX.OPEN.remove(this);
            // The commit waits until no handle is open, so a requiresNew handle does not commit on
            // its own, unlike on the platform.
            if (TX.OPEN.isEmpty()) {
                try {
                    Store.connection().commit();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void rollbackNow() {
        Store.restore(snapshot);
        try {
            Store.connection().rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
