package net.minecraft;

// Stand-in for Minecraft's ReadableContainer.
public interface class_7522<T> {
    // get
    T method_12321(int x, int y, int z);
}
