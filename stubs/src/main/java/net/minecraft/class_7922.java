package net.minecraft;

// Stand-in for Minecraft's DefaultedRegistry: unknown ids give the default value.
public interface class_7922<T> extends class_2378<T> {
    // getDefaultId
    class_2960 method_10137();
}
