package net.minecraft;

import com.mojang.serialization.Codec;
import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's BiomeSource.
public abstract class class_1966 {
    public static final Codec<class_1966> field_24713 = input -> { // CODEC
        String type = input.getAsJsonObject().get("type").getAsString();
        if (!new class_2960(type).equals(new class_2960("fixed")))
            throw new IllegalArgumentException("The stand-in knows only the fixed biome source, not " + type);
        return new class_2088(MinecraftServer.current().getBiome(new class_2960(input.getAsJsonObject().get("biome").getAsString())));
    };

    /** The biome at a block position. */
    public abstract class_6880<class_1959> getBiome(class_2338 pos);
}
