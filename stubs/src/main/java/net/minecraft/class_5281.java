package net.minecraft;

// Stand-in for Minecraft's StructureWorldAccess.
public interface class_5281 extends class_5425 {
    // getSeed
    long method_8412();
}
