// Stand-in for Fabric API's ItemVariant: an item with its NBT, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1935;

public interface ItemVariant extends TransferVariant<class_1792> {
    static ItemVariant of(class_1935 item) {
        return new ItemVariantImpl(item.method_8389(), null);
    }

    static ItemVariant of(class_1799 stack) {
        return new ItemVariantImpl(stack.method_7909(), stack.method_7969());
    }

    default class_1799 toStack(int count) {
        class_1799 stack = new class_1799(getObject(), count);
        if (getNbt() != null)
            stack.method_7980(getNbt().method_10553());
        return stack;
    }
}
