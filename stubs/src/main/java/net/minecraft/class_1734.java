/*
 * Takes one from each grid stack and stores or returns remainders as Minecraft does, but runs no
 * craft hooks, since onCrafted stays empty.
 */
package net.minecraft;

// Stand-in for Minecraft's CraftingResultSlot: taking the result uses up one of each grid stack and leaves the recipe's remainders.
public class class_1734 extends class_1735 {
    private final class_8566 field_7870; // input
    private final class_1657 field_7868; // player

    public class_1734(class_1657 player, class_8566 input, class_1263 inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.field_7868 = player;
        this.field_7870 = input;
    }

    @Override
    public boolean method_7680(class_1799 stack) {
        return false;
    }

    @Override
    public void method_7667(class_1657 player, class_1799 stack) {
        method_7669(stack);
        class_1937 world = player.method_37908();
        class_2371<class_1799> remainders = world.method_8433().method_8128(class_3956.field_17545, this.field_7870, world);
        for (int i = 0; i < remainders.size(); i++) {
            class_1799 input = this.field_7870.method_5438(i);
            class_1799 remainder = remainders.get(i);
            if (!input.method_7960()) {
                this.field_7870.method_5434(i, 1);
                input = this.field_7870.method_5438(i);
            }
            if (remainder.method_7960())
                continue;
            if (input.method_7960()) {
                this.field_7870.method_5447(i, remainder);
            } else if (class_1799.method_31577(input, remainder)) {
                remainder.method_7933(input.method_7947());
                this.field_7870.method_5447(i, remainder);
            } else if (!this.field_7868.method_31548().method_7394(remainder)) {
                this.field_7868.method_7328(remainder, false);
            }
        }
    }
}
