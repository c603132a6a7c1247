package net.minecraft;

// Stand-in for Minecraft's ItemColorProvider.
@FunctionalInterface
public interface class_326 {
    // getColor
    int getColor(class_1799 stack, int tintIndex);
}
