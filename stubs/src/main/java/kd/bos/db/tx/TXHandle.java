// Stand-in for the host platform's transaction handle: remembers a rollback mark; nothing is undone.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final String name;
    private boolean rollback;

    public TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return name;
    }
}
