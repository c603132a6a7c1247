// Stand-in for Fabric API's Transaction: closing without commit runs the enlisted rollbacks, newest first.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Transaction implements AutoCloseable, TransactionContext {
    private final Deque<Runnable> rollbacks = new ArrayDeque<>();
    private boolean committed;

    private Transaction() {
    }

    public static Transaction openOuter() {
        return new Transaction();
    }

    @Override
    public void addCloseCallback(Runnable rollback) {
        this.rollbacks.push(rollback);
    }

    public void commit() {
        this.committed = true;
        this.rollbacks.clear();
    }

    public void abort() {
        while (!this.rollbacks.isEmpty())
            this.rollbacks.pop().run();
    }

    @Override
    public void close() {
        if (!this.committed)
            abort();
    }
}
