// Stand-in for Fabric API's TransferVariant: an immutable resource (an item or a fluid) with its NBT.
package net.fabricmc.fabric.api.transfer.v1.storage;

import net.minecraft.class_2487;

public interface TransferVariant<O> {
    boolean isBlank();

    O getObject();

    class_2487 getNbt();
}
