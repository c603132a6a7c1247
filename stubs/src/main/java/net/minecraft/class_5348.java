package net.minecraft;

// Stand-in for Minecraft's StringVisitable: text that can be read as one plain string.
public interface class_5348 {
    String getString();
}
