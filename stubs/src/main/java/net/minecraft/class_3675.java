package net.minecraft;

import java.util.HashSet;
import java.util.Set;

// Stand-in for Minecraft's InputUtil: the keys the host holds down.
public class class_3675 {
    /** GLFW key codes currently held. */
    public static final Set<Integer> PRESSED_KEYS = new HashSet<>();

    // isKeyPressed
    public static boolean method_15987(long handle, int code) {
        return PRESSED_KEYS.contains(code);
    }
}
