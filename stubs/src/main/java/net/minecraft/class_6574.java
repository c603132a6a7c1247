package net.minecraft;

// Stand-in for Minecraft's RandomSplitter: derives a named random from a seed.
public interface class_6574 {
    // split
    class_5819 method_38995(String name);
}
