package net.minecraft;

// Stand-in for Minecraft's DamageSources.
public class class_8109 {
    private static final class_1282 LAVA = new class_1282("lava", true);

    // lava
    public class_1282 method_48817() {
        return LAVA;
    }
}
