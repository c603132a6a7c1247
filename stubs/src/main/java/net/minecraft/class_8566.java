package net.minecraft;

import java.util.List;

// Stand-in for Minecraft's RecipeInputInventory: a crafting grid.
public interface class_8566 extends class_1263 {
    // getWidth
    int method_17398();

    // getHeight
    int method_17397();

    // getInputStacks
    List<class_1799> method_51305();
}
