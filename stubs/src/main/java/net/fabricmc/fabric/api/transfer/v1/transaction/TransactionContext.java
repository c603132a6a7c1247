// Stand-in for Fabric API's TransactionContext: an open transaction that storages enlist their rollback in.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface TransactionContext {
    void addCloseCallback(Runnable rollback);

    // A nested transaction: closing it without commit rolls back only what was done inside it.
    Transaction openNested();
}
