/*
 * Reads and writes one index of its inventory and marks that inventory dirty on each write, as
 * Minecraft's slot does.
 */
package net.minecraft;

// Stand-in for Minecraft's Slot.
public class class_1735 {
    private final int index;
    public final class_1263 field_7871; // inventory
    public int field_7874; // id
    public final int field_7873; // x
    public final int field_7872; // y

    public class_1735(class_1263 inventory, int index, int x, int y) {
        this.field_7871 = inventory;
        this.index = index;
        this.field_7873 = x;
        this.field_7872 = y;
    }

    // getIndex
    public int method_34266() {
        return this.index;
    }

    // getStack
    public class_1799 method_7677() {
        return this.field_7871.method_5438(this.index);
    }

    // hasStack
    public boolean method_7681() {
        return !method_7677().method_7960();
    }

    // setStack
    public void method_48931(class_1799 stack) {
        this.field_7871.method_5447(this.index, stack);
        method_7668();
    }

    // markDirty
    public void method_7668() {
        this.field_7871.method_5431();
    }

    // canInsert
    public boolean method_7680(class_1799 stack) {
        return true;
    }

    // canTakeItems
    public boolean method_7674(class_1657 player) {
        return true;
    }

    // getMaxItemCount
    public int method_7675() {
        return this.field_7871.method_5444();
    }

    // getMaxItemCount
    public int method_7676(class_1799 stack) {
        return Math.min(method_7675(), stack.method_7914());
    }

    // onTakeItem
    public void method_7667(class_1657 player, class_1799 stack) {
        method_7668();
    }

    // onCrafted
    protected void method_7669(class_1799 stack) {
    }

    // onQuickTransfer
    public void method_7670(class_1799 newItem, class_1799 original) {
        int amount = original.method_7947() - newItem.method_7947();
        if (amount > 0)
            method_7669(original);
    }
}
