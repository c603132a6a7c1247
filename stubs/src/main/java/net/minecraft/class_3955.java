package net.minecraft;

// Stand-in for Minecraft's CraftingRecipe: the crafting-grid forms of matches/craft/getRemainder and the erased ones, each defaulting to the other.
public interface class_3955 extends class_1860 {
    // matches
    default boolean method_8115(class_8566 inventory, class_1937 world) {
        return method_8115((class_1263) inventory, world);
    }

    @Override
    default boolean method_8115(class_1263 inventory, class_1937 world) {
        return method_8115((class_8566) inventory, world);
    }

    // craft
    default class_1799 method_8116(class_8566 inventory, class_5455 registryManager) {
        return method_8116((class_1263) inventory, registryManager);
    }

    @Override
    default class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
        return method_8116((class_8566) inventory, registryManager);
    }

    // getRemainder
    default class_2371<class_1799> method_8111(class_8566 inventory) {
        return class_1860.super.method_8111(inventory);
    }

    @Override
    default class_2371<class_1799> method_8111(class_1263 inventory) {
        return method_8111((class_8566) inventory);
    }

    @Override
    default class_3956<?> method_17716() {
        return class_3956.field_17545;
    }

    // getCategory
    class_7710 method_45441();
}
