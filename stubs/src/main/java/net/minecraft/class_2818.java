package net.minecraft;

// Stand-in for Minecraft's WorldChunk: a chunk of a live world; its block entities are the world's.
public class class_2818 extends class_2791 {
    private final class_1937 world;

    public class_2818(class_1937 world, class_1923 pos) {
        super(pos, world);
        this.world = world;
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return new class_1923(pos).equals(this.pos) ? this.world.method_8321(pos) : null;
    }
}
