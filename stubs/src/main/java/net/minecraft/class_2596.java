package net.minecraft;

// Stand-in for Minecraft's Packet.
public interface class_2596<T extends class_2547> {
    // write
    void method_11052(class_2540 buf);
}
