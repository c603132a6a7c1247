/*
 * Ignores the handler. Minecraft notifies it when grid slots change.
 */
package net.minecraft;

import java.util.List;

// Stand-in for Minecraft's CraftingInventory: a width x height grid of stacks.
public class class_1715 extends class_1277 implements class_8566 {
    private final int width;
    private final int height;

    public class_1715(class_1703 handler, int width, int height) {
        super(width * height);
        this.width = width;
        this.height = height;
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
        return List.copyOf(this.field_5828);
    }
}
