/*
 * Holds the fixed terrain, height and block settings of one planet together with the dimension it
 * belongs to. It pairs them with a world seed on demand to produce a compiled planet.
 */
package com.elbelia.nltech.nltst.world;

import net.minecraft.class_1937;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

public record NltstPlanetDefinition(
        class_2960 id,
        class_5321<class_1937> worldKey,
        Style style,
        int minY,
        int worldHeight,
        int seaLevel,
        int baseHeight,
        int elevationScale,
        double roughness,
        double terrainSharpness,
        double warpStrength,
        int surfaceDepth,
        double rareBlockChance,
        class_2680 surfaceState,
        class_2680 subsurfaceState,
        class_2680 deepState,
        class_2680 fluidState,
        class_2680 rareState
) {
    /**
     * Builds a new compiled planet on each call; the definition itself holds no seed.
     */
    public NltstCompiledPlanet compile(long worldSeed) {
        return new NltstCompiledPlanet(this, worldSeed);
    }

    public enum Style {
        MOON,
        VOLCANIC
    }
}
