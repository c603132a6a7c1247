/*
 * Abstract chunk generator that holds only its biome source; every generation and query step is
 * left to subclasses.
 */
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

// Stand-in for Minecraft's ChunkGenerator.
public abstract class class_2794 {
    protected final class_1966 field_12761; // biomeSource

    public class_2794(class_1966 biomeSource) {
        this.field_12761 = biomeSource;
    }

    /**
     * The generation settings getter is ignored here, where Minecraft keeps it for feature
     * placement.
     */
    public class_2794(class_1966 biomeSource, Function<class_6880<class_1959>, Object> generationSettingsGetter) {
        this(biomeSource);
    }

    // getBiomeSource
    public class_1966 method_12098() {
        return this.field_12761;
    }

    // getCodec
    protected abstract Codec<? extends class_2794> method_28506();

    // populateNoise
    public abstract CompletableFuture<class_2791> method_12088(Executor executor, class_6748 blender, class_7138 noiseConfig, class_5138 structureAccessor, class_2791 chunk);

    // buildSurface
    public abstract void method_12110(class_3233 region, class_5138 structures, class_7138 noiseConfig, class_2791 chunk);

    // carve
    public abstract void method_12108(class_3233 region, long seed, class_7138 noiseConfig, class_4543 biomeAccess, class_5138 structureAccessor, class_2791 chunk, class_2893.class_2894 carverStep);

    // populateEntities
    public abstract void method_12107(class_3233 region);

    // getWorldHeight
    public abstract int method_12104();

    // getSeaLevel
    public abstract int method_16398();

    // getMinimumY
    public abstract int method_33730();

    // getHeight
    public abstract int method_16397(int x, int z, class_2902.class_2903 heightmap, class_5539 world, class_7138 noiseConfig);

    // getColumnSample
    public abstract class_4966 method_26261(int x, int z, class_5539 world, class_7138 noiseConfig);

    // getDebugHudText
    public abstract void method_40450(List<String> text, class_7138 noiseConfig, class_2338 pos);
}
