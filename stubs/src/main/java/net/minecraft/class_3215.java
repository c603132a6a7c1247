/*
 * Queues only a block entity resync.
 */
package net.minecraft;

// Stand-in for Minecraft's ServerChunkManager.
public class class_3215 {
    private final class_3218 world;

    class_3215(class_3218 world) {
        this.world = world;
    }

    // markForUpdate
    public void method_14128(class_2338 pos) {
        this.world.markForSync(pos);
    }
}
