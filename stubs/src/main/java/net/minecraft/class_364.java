package net.minecraft;

// Stand-in for Minecraft's Element: something that takes mouse and key input.
public interface class_364 {
    // mouseClicked
    default boolean method_25402(double mouseX, double mouseY, int button) {
        return false;
    }

    // mouseReleased
    default boolean method_25406(double mouseX, double mouseY, int button) {
        return false;
    }

    // mouseDragged
    default boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    // mouseScrolled
    default boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }

    // keyPressed
    default boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    // charTyped
    default boolean method_25400(char chr, int modifiers) {
        return false;
    }

    // isFocused
    default boolean method_25370() {
        // Defaults to false, and setFocused ignores its argument. The game's interface leaves both
        // abstract for each element to implement.
        return false;
    }

    // setFocused
    default void method_25365(boolean focused) {
    }
}
