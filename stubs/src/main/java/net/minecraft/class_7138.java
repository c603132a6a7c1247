package net.minecraft;

// Stand-in for Minecraft's NoiseConfig: the world seed's random derivers.
public class class_7138 {
    private final long seed;

    public class_7138(long seed) {
        this.seed = seed;
    }

    // getOrCreateRandomDeriver
    public class_6574 method_41560(class_2960 id) {
        long base = this.seed ^ (long) id.toString().hashCode() * 0x9E3779B97F4A7C15L;
        return name -> class_5819.method_43049(base ^ (long) name.hashCode() * 0xC2B2AE3D27D4EB4FL);
    }
}
