package net.minecraft;

// Stand-in for Minecraft's ChunkRegion (the stand-in's generation steps work on the server world directly).
public class class_3233 {
    private final class_3218 world;

    public class_3233(class_3218 world) {
        this.world = world;
    }

    // toServerWorld
    public class_3218 method_8410() {
        return this.world;
    }
}
