// Stand-in for Fabric API's TransactionManagerImpl's transaction: keeps the enlisted rollbacks until commit or close.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayDeque;
import java.util.Deque;

final class TransactionImpl implements Transaction {
    private final Deque<Runnable> rollbacks = new ArrayDeque<>();
    private final TransactionImpl parent;
    private boolean committed;

    TransactionImpl(TransactionImpl parent) {
        this.parent = parent;
    }

    @Override
    public void addCloseCallback(Runnable rollback) {
        this.rollbacks.push(rollback);
    }

    @Override
    public Transaction openNested() {
        return new TransactionImpl(this);
    }

    @Override
    public void commit() {
        this.committed = true;
        // A nested commit hands its rollbacks to the parent, oldest first.
        if (this.parent != null)
            this.rollbacks.descendingIterator().forEachRemaining(this.parent::addCloseCallback);
        this.rollbacks.clear();
    }

    @Override
    public void close() {
        while (!this.committed && !this.rollbacks.isEmpty())
            this.rollbacks.pop().run();
    }
}
