// Stand-in for Fabric API's Transaction: closing without commit runs the enlisted rollbacks, newest first.
package net.fabricmc.fabric.api.transfer.v1.transaction;

public interface Transaction extends AutoCloseable, TransactionContext {
    static Transaction openOuter() {
        return new TransactionImpl(null);
    }

    void commit();

    @Override
    void close();
}
