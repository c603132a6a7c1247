package net.minecraft;

// Stand-in for Minecraft's Biome: what the data pack gives (its temperature).
public final class class_1959 {
    private final float temperature;

    public class_1959(float temperature) {
        this.temperature = temperature;
    }

    // getTemperature
    public float method_8712() {
        return this.temperature;
    }
}
