package net.minecraft;

// Stand-in for Minecraft's Recipe, with its erased signatures (the mod's recipes declare those bridges themselves).
public interface class_1860 {
    // matches
    boolean method_8115(class_1263 inventory, class_1937 world);

    // craft
    class_1799 method_8116(class_1263 inventory, class_5455 registryManager);

    // fits
    boolean method_8113(int width, int height);

    // getOutput
    class_1799 method_8110(class_5455 registryManager);

    // getRemainder
    default class_2371<class_1799> method_8111(class_1263 inventory) {
        class_2371<class_1799> remainders = class_2371.method_10213(inventory.method_5439(), class_1799.field_8037);
        for (int i = 0; i < remainders.size(); i++) {
            class_1792 item = inventory.method_5438(i).method_7909();
            if (item.method_7857())
                remainders.set(i, new class_1799(item.method_7858()));
        }
        return remainders;
    }

    // getId
    class_2960 method_8114();

    // getSerializer
    class_1865<?> method_8119();

    // getType
    class_3956<?> method_17716();
}
