/*
 * Stub inventory that maps one 41-slot index onto separate main, armor and off-hand lists.
 */
package net.minecraft;

// Stand-in for Minecraft's PlayerInventory: 36 main slots (0-8 the hotbar), 4 armor slots and the off hand.
public class class_1661 implements class_1263, class_1275 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037); // main
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037); // armor
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037); // offHand
    public int field_7545; // selectedSlot
    public final class_1657 field_7546; // player

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    private class_2371<class_1799> listFor(int slot) {
        return slot < 36 ? this.field_7547 : slot < 40 ? this.field_7548 : this.field_7544;
    }

    private int indexFor(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    // getMainHandStack
    public class_1799 method_7391() {
        return this.field_7545 >= 0 && this.field_7545 < 9 ? this.field_7547.get(this.field_7545) : class_1799.field_8037;
    }

    // insertStack
    public boolean method_7394(class_1799 stack) {
        // Fills matching main stacks first, then empty main slots. Minecraft tries the selected
        // hotbar slot and the off hand first.
        if (stack.method_7960())
            return false;
        for (int slot = 0; slot < 36 && !stack.method_7960(); slot++) {
            class_1799 existing = this.field_7547.get(slot);
            if (!existing.method_7960() && class_1799.method_31577(existing, stack)) {
                int moved = Math.min(stack.method_7947(), existing.method_7914() - existing.method_7947());
                existing.method_7933(moved);
                stack.method_7934(moved);
            }
        }
        for (int slot = 0; slot < 36 && !stack.method_7960(); slot++) {
            if (this.field_7547.get(slot).method_7960()) {
                this.field_7547.set(slot, stack.method_7972());
                stack.method_7939(0);
            }
        }
        return stack.method_7960();
    }

    @Override
    public int method_5439() {
        return 41;
    }

    @Override
    public boolean method_5442() {
        for (int slot = 0; slot < method_5439(); slot++)
            if (!method_5438(slot).method_7960())
                return false;
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot < 0 || slot >= method_5439() ? class_1799.field_8037 : listFor(slot).get(indexFor(slot));
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_2371<class_1799> list = listFor(slot);
        return class_1262.method_5430(list, indexFor(slot), amount);
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_2371<class_1799> list = listFor(slot);
        return class_1262.method_5428(list, indexFor(slot));
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        listFor(slot).set(indexFor(slot), stack);
    }

    /**
     * Does nothing here. Minecraft counts each change.
     */
    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Checks only identity. Minecraft also rejects a removed player and one more than 8 blocks
        // away.
        return player == this.field_7546;
    }

    @Override
    public void method_5448() {
        this.field_7547.clear();
        this.field_7548.clear();
        this.field_7544.clear();
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43471("container.inventory");
    }
}
