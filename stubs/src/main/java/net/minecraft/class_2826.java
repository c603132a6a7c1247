/*
 * Unlike Minecraft, this stub never counts random-ticking blocks, so that count stays zero through
 * calculateCounts and setBlockState.
 */
package net.minecraft;

// Stand-in for Minecraft's ChunkSection: 16x16x16 block states and their biomes.
public class class_2826 {
    private short nonEmptyBlockCount;
    private short randomTickableBlockCount;
    private short nonEmptyFluidCount;
    private final class_2841<class_2680> blockStateContainer;
    private final class_7522<class_6880<class_1959>> biomeContainer;

    public class_2826(class_2841<class_2680> blockStateContainer, class_7522<class_6880<class_1959>> biomeContainer) {
        this.blockStateContainer = blockStateContainer;
        this.biomeContainer = biomeContainer;
        method_12253();
    }

    public class_2826(class_2378<class_1959> biomeRegistry) {
        // The biome registry is ignored and every biome position reads null, where Minecraft fills
        // the section with plains.
        this(new class_2841<>(class_2248.field_10651, class_2246.field_10124.method_9564(), class_2841.class_6563.field_34569), (x, y, z) -> null);
    }

    // getBlockState
    public class_2680 method_12254(int x, int y, int z) {
        return this.blockStateContainer.method_12321(x, y, z);
    }

    // setBlockState
    public class_2680 method_12256(int x, int y, int z, class_2680 state) {
        class_2680 old = this.blockStateContainer.method_16678(x, y, z, state);
        if (!old.method_26215())
            this.nonEmptyBlockCount--;
        if (!state.method_26215())
            this.nonEmptyBlockCount++;
        if (!old.method_26227().method_15769())
            this.nonEmptyFluidCount--;
        if (!state.method_26227().method_15769())
            this.nonEmptyFluidCount++;
        return old;
    }

    // isEmpty
    public boolean method_38292() {
        return this.nonEmptyBlockCount == 0;
    }

    // calculateCounts
    public void method_12253() {
        short blocks = 0;
        short fluids = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    class_2680 state = this.blockStateContainer.method_12321(x, y, z);
                    if (!state.method_26215())
                        blocks++;
                    if (!state.method_26227().method_15769())
                        fluids++;
                }
            }
        }
        this.nonEmptyBlockCount = blocks;
        this.randomTickableBlockCount = 0;
        this.nonEmptyFluidCount = fluids;
    }

    // getBlockStateContainer
    public class_2841<class_2680> method_12265() {
        return this.blockStateContainer;
    }

    // getBiomeContainer
    public class_7522<class_6880<class_1959>> method_38294() {
        return this.biomeContainer;
    }
}
