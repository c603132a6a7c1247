package net.minecraft;

// Stand-in for Minecraft's Nameable.
public interface class_1275 {
    // getName
    class_2561 method_5477();

    // getDisplayName
    default class_2561 method_5476() {
        return method_5477();
    }
}
