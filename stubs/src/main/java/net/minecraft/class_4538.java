package net.minecraft;

// Stand-in for Minecraft's WorldView.
public interface class_4538 extends class_1920 {
    // getBiome
    class_6880<class_1959> method_23753(class_2338 pos);

    // getRegistryManager
    class_5455 method_30349();

    // isChunkLoaded
    boolean method_8393(int chunkX, int chunkZ);

    // isClient
    boolean method_8608();

    // getSeaLevel
    int method_8615();

    // getTopY
    int method_8624(class_2902.class_2903 heightmap, int x, int z);
}
