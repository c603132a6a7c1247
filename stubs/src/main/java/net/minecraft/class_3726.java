package net.minecraft;

// Stand-in for Minecraft's ShapeContext.
public interface class_3726 {
    // absent
    static class_3726 method_16194() {
        return new class_3726() {
        };
    }
}
