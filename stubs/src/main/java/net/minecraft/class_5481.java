package net.minecraft;

// Stand-in for Minecraft's OrderedText: here it keeps the text it was made from.
@FunctionalInterface
public interface class_5481 {
    class_2561 text();
}
