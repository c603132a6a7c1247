package net.minecraft;

// Stand-in for Minecraft's TooltipComponent: one tooltip line.
public interface class_5684 {
    class_5481 text();

    // of
    static class_5684 method_32662(class_5481 text) {
        return () -> text;
    }
}
