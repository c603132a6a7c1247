package net.minecraft;

// Stand-in for Minecraft's SimpleInventory.
public class class_1277 implements class_1263 {
    private final int size;
    public final class_2371<class_1799> field_5828; // heldStacks

    public class_1277(int size) {
        this.size = size;
        this.field_5828 = class_2371.method_10213(size, class_1799.field_8037);
    }

    public class_1277(class_1799... items) {
        this.size = items.length;
        this.field_5828 = class_2371.method_10213(items.length, class_1799.field_8037);
        for (int i = 0; i < items.length; i++)
            this.field_5828.set(i, items[i]);
    }

    @Override
    public int method_5439() {
        return this.size;
    }

    @Override
    public boolean method_5442() {
        return this.field_5828.stream().allMatch(class_1799::method_7960);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < this.size ? this.field_5828.get(slot) : class_1799.field_8037;
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = class_1262.method_5430(this.field_5828, slot, amount);
        if (!stack.method_7960())
            method_5431();
        return stack;
    }

    @Override
    public class_1799 method_5441(int slot) {
        return class_1262.method_5428(this.field_5828, slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        this.field_5828.set(slot, stack);
        if (!stack.method_7960() && stack.method_7947() > method_5444())
            stack.method_7939(method_5444());
        method_5431();
    }

    /**
     * Empty here, whereas Minecraft's SimpleInventory notifies each listener added to it.
     */
    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        return true;
    }

    @Override
    public void method_5448() {
        this.field_5828.clear();
        method_5431();
    }
}
