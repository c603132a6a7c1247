/*
 * Column heights are stored relative to the chunk's bottom Y in a packed array; the ocean floor
 * predicate differs from Minecraft's, as noted below.
 */
package net.minecraft;

import java.util.function.Predicate;

// Stand-in for Minecraft's Heightmap: per column, one above the highest block that the type counts.
public class class_2902 {
    private final class_3508 storage;
    private final class_2791 chunk;
    private final class_2902.class_2903 type;

    public class_2902(class_2791 chunk, class_2902.class_2903 type) {
        this.chunk = chunk;
        this.type = type;
        this.storage = new class_3508(class_3532.method_15342(chunk.method_31605() + 1), 256);
    }

    // get
    public int method_12603(int x, int z) {
        return this.storage.method_15211((x & 15) + (z & 15) * 16) + this.chunk.method_31607();
    }

    private void set(int x, int z, int height) {
        this.storage.method_15210((x & 15) + (z & 15) * 16, height - this.chunk.method_31607());
    }

    // trackUpdate
    public boolean method_12597(int x, int y, int z, class_2680 state) {
        int top = method_12603(x, z);
        if (y <= top - 2)
            return false;
        if (this.type.blockPredicate.test(state)) {
            if (y >= top) {
                set(x, z, y + 1);
                return true;
            }
        } else if (top - 1 == y) {
            for (int scan = y - 1; scan >= this.chunk.method_31607(); scan--) {
                if (this.type.blockPredicate.test(this.chunk.method_8320(new class_2338(x, scan, z)))) {
                    set(x, z, scan + 1);
                    return true;
                }
            }
            set(x, z, this.chunk.method_31607());
            return true;
        }
        return false;
    }

    /** Recomputes every column from the chunk's blocks, from the top of its highest non-empty section down. */
    public void populate() {
        int top = this.chunk.method_31607();
        class_2826[] sections = this.chunk.method_12006();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].method_38292()) {
                top = this.chunk.method_31607() + (i + 1) * 16;
                break;
            }
        }
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int height = this.chunk.method_31607();
                for (int y = top - 1; y >= this.chunk.method_31607(); y--) {
                    if (this.type.blockPredicate.test(this.chunk.method_8320(new class_2338(x, y, z)))) {
                        height = y + 1;
                        break;
                    }
                }
                set(x, z, height);
            }
        }
    }

    // asLongArray
    public long[] method_12598() {
        return this.storage.method_15212();
    }

    /**
     * Unlike Minecraft's blocksMovement, any block holding a fluid, such as a waterlogged one,
     * fails here, so the ocean floor types skip it.
     */
    private static boolean blocksMovement(class_2680 state) {
        return !state.method_26215() && state.method_26227().method_15769() && state.method_26204().settings.collidable;
    }

    // Stand-in for Minecraft's Heightmap.Type.
    public enum class_2903 {
        field_13194(state -> !state.method_26215()), // WORLD_SURFACE_WG
        field_13202(state -> !state.method_26215()), // WORLD_SURFACE
        field_13195(class_2902::blocksMovement), // OCEAN_FLOOR_WG
        field_13200(class_2902::blocksMovement), // OCEAN_FLOOR
        field_13197(state -> blocksMovement(state) || !state.method_26227().method_15769()), // MOTION_BLOCKING
        field_13203(state -> (blocksMovement(state) || !state.method_26227().method_15769()) && !(state.method_26204() instanceof class_2397)); // MOTION_BLOCKING_NO_LEAVES

        final Predicate<class_2680> blockPredicate;

        class_2903(Predicate<class_2680> blockPredicate) {
            this.blockPredicate = blockPredicate;
        }
    }
}
