// Stand-in for Fabric API's ItemVariant: an item with its NBT, without a count.
package net.fabricmc.fabric.api.transfer.v1.item;

import java.util.Objects;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;

public final class ItemVariant {
    private final class_1792 item;
    private final class_2487 nbt;

    private ItemVariant(class_1792 item, class_2487 nbt) {
        this.item = item;
        this.nbt = nbt == null ? null : nbt.method_10553();
    }

    public static ItemVariant of(class_1792 item) {
        return new ItemVariant(item, null);
    }

    public static ItemVariant of(class_1799 stack) {
        return new ItemVariant(stack.method_7909(), stack.method_7969());
    }

    public class_1792 getItem() {
        return this.item;
    }

    public boolean isBlank() {
        return this.item == null || this.item == class_1802.field_8162;
    }

    public class_1799 toStack(int count) {
        class_1799 stack = new class_1799(this.item, count);
        if (this.nbt != null)
            stack.method_7980(this.nbt.method_10553());
        return stack;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemVariant variant && variant.item == this.item && Objects.equals(variant.nbt, this.nbt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.item, this.nbt);
    }
}
