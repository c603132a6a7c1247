package net.minecraft;

import java.util.List;

// Stand-in for Minecraft's CraftingInventory: a width x height grid of stacks.
public class class_1715 implements class_8566 {
    private final class_2371<class_1799> stacks;
    private final int width;
    private final int height;

    public class_1715(class_1703 handler, int width, int height) {
        this.stacks = class_2371.method_10213(width * height, class_1799.field_8037);
        this.width = width;
        this.height = height;
    }

    @Override
    public int method_5439() {
        return this.stacks.size();
    }

    @Override
    public boolean method_5442() {
        return this.stacks.stream().allMatch(class_1799::method_7960);
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < method_5439() ? this.stacks.get(slot) : class_1799.field_8037;
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        return class_1262.method_5430(this.stacks, slot, amount);
    }

    @Override
    public class_1799 method_5441(int slot) {
        return class_1262.method_5428(this.stacks, slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        this.stacks.set(slot, stack);
    }

    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        return true;
    }

    @Override
    public void method_5448() {
        this.stacks.clear();
    }

    @Override
    public int method_17398() {
        return this.width;
    }

    @Override
    public int method_17397() {
        return this.height;
    }

    @Override
    public List<class_1799> method_51305() {
        return List.copyOf(this.stacks);
    }
}
