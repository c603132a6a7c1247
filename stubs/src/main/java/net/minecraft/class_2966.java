package net.minecraft;

// Stand-in for Minecraft's Bootstrap: fills the vanilla registries before any mod loads.
public final class class_2966 {
    private static boolean initialized;

    private class_2966() {
    }

    // initialize
    public static synchronized void method_12851() {
        if (initialized)
            return;
        initialized = true;
        if (class_3612.field_15906 == null || class_2246.field_10124 == null || class_1802.field_8162 == null)
            throw new IllegalStateException("The vanilla registries did not fill");
    }
}
