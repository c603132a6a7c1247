package net.minecraft;

// Stand-in for Minecraft's RenderLayer.
public class class_1921 {
    /**
     * Only the translucent layer exists in this stub.
     */
    private static final class_1921 TRANSLUCENT = new class_1921("translucent");
    private final String name;

    private class_1921(String name) {
        this.name = name;
    }

    // getTranslucent
    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
