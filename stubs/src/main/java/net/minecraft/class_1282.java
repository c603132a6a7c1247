package net.minecraft;

// Stand-in for Minecraft's DamageSource.
public class class_1282 {
    private final String name;
    private final boolean fire;

    public class_1282(String name, boolean fire) {
        this.name = name;
        this.fire = fire;
    }

    public boolean isFire() {
        return this.fire;
    }
}
