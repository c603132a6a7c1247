package net.minecraft;

// Stand-in for Minecraft's FixedBiomeSource: one biome everywhere.
public class class_2088 extends class_1966 {
    private final class_6880<class_1959> biome;

    public class_2088(class_6880<class_1959> biome) {
        this.biome = biome;
    }

    @Override
    public class_6880<class_1959> getBiome(class_2338 pos) {
        return this.biome;
    }
}
