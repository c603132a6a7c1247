// Stand-in for Fabric API's TransactionManagerImpl's transaction: keeps the enlisted rollbacks until commit or close.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayDeque;
import java.util.Deque;

final class TransactionImpl implements Transaction {
    private final Deque<Runnable> rollbacks = new ArrayDeque<>();
    private boolean committed;

    @Override
    public void addCloseCallback(Runnable rollback) {
        this.rollbacks.push(rollback);
    }

    @Override
    public void commit() {
        this.committed = true;
        this.rollbacks.clear();
    }

    @Override
    public void close() {
        while (!this.committed && !this.rollbacks.isEmpty())
            this.rollbacks.pop().run();
    }
}
