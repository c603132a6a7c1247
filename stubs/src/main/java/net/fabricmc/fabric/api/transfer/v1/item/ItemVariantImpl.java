// Stand-in for Fabric API's ItemVariantImpl: an item with a copy of its NBT.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2487;

record ItemVariantImpl(class_1792 item, class_2487 nbt) implements ItemVariant {
    ItemVariantImpl {
        nbt = nbt == null ? null : nbt.method_10553();
    }

    @Override
    public boolean isBlank() {
        return this.item == null || this.item == class_1802.field_8162;
    }

    @Override
    public class_1792 getObject() {
        return this.item;
    }

    @Override
    public class_2487 getNbt() {
        return this.nbt;
    }
}
