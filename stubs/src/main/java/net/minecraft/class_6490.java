package net.minecraft;

// Stand-in for Minecraft's PaletteStorage.
public interface class_6490 {
    // set
    void method_15210(int index, int value);

    // get
    int method_15211(int index);

    // getData
    long[] method_15212();
}
