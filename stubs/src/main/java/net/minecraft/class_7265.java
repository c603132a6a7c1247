package net.minecraft;

// Stand-in for Minecraft's class_7265 (what an entity shares with other world objects: its world and removal).
public interface class_7265 {
    // isRemoved
    boolean method_31481();

    // getWorld
    class_1937 method_37908();
}
