package net.minecraft;

// Stand-in for Minecraft's HeightLimitView.
public interface class_5539 {
    // getHeight
    int method_31605();

    // getBottomY
    int method_31607();

    // getTopY
    default int method_31600() {
        return method_31607() + method_31605();
    }
}
