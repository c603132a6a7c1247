/*
 * Registers the planet chunk generator codec and two planet definitions, the moon and a volcanic
 * test planet, each bound to its own dimension key, and does so on the first call to bootstrap
 * only. Each definition is added to the planet registry and then bound, since binding rejects an
 * id that is not yet registered. The moon's rare block is looked up in the material registry while
 * its definition is built, so the iron moon-ore entry must exist before bootstrap runs.
 */
package com.elbelia.nltech.nltst.world;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.world.moon.MoonBlocks;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class NltstWorldgenBootstrap {
    public static final class_2960 PLANET_CHUNK_GENERATOR_ID = new class_2960("nltst", "planet");
    public static final class_5321<class_1937> MOON_WORLD_KEY = class_5321.method_29179(
            class_7924.field_41223,
            new class_2960("nltst", "moon")
    );
    public static final class_5321<class_1937> TEST_WORLD_KEY = class_5321.method_29179(
            class_7924.field_41223,
            new class_2960("nltst", "test")
    );

    private static boolean bootstrapped;

    private NltstWorldgenBootstrap() {
    }

    public static void bootstrap() {
        // The flag is set before any registration, so if a later step throws, further calls still
        // return early and do nothing.
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;

        // Registers the codec only if no entry with this id exists yet.
        if (!class_7923.field_41157.method_10250(PLANET_CHUNK_GENERATOR_ID)) {
            class_2378.method_10230(
                    class_7923.field_41157,
                    PLANET_CHUNK_GENERATOR_ID,
                    NltstPlanetChunkGenerator.CODEC
            );
        }

        // With minY -64 and height 384 the moon spans -64 to 320, and its rare block chance is 0.
        registerPlanet(new NltstPlanetDefinition(
                new class_2960("nltst", "moon"),
                MOON_WORLD_KEY,
                NltstPlanetDefinition.Style.MOON,
                -64,
                384,
                63,
                63,
                12,
                0.18D,
                0.92D,
                0.03D,
                4,
                0.0D,
                MoonBlocks.MOON_SAND.method_9564(),
                MoonBlocks.MOON_SAND.method_9564(),
                MoonBlocks.MOON_ROCK.method_9564(),
                class_2246.field_10124.method_9564(),
                moonIronOreState()
        ));

        // A height of 640 from -64 puts the test planet's top at 576, with a rare block chance of
        // 0.36.
        registerPlanet(new NltstPlanetDefinition(
                new class_2960("nltst", "test"),
                TEST_WORLD_KEY,
                NltstPlanetDefinition.Style.VOLCANIC,
                -64,
                640,
                24,
                42,
                46,
                0.38D,
                1.05D,
                0.08D,
                5,
                0.36D,
                class_2246.field_22091.method_9564(),
                class_2246.field_22091.method_9564(),
                class_2246.field_23869.method_9564(),
                class_2246.field_10164.method_9564(),
                class_2246.field_10092.method_9564()
        ));
    }

    private static void registerPlanet(NltstPlanetDefinition definition) {
        NltstPlanetRegistry.register(definition);
        NltstPlanetRegistry.bind(definition.worldKey(), definition.id());
        Nltst.LOGGER.info("Registered local NLTST planet {} for dimension {}", definition.id(), definition.worldKey().method_29177());
    }

    private static class_2680 moonIronOreState() {
        NltstMaterialRegistry.ManifestationContent content =
                NltstMaterialRegistry.getManifestationContent(new class_2960("nltst", "iron"), NltstMaterialRegistry.ManifestationType.ORE_MOON);
        // Checks both the entry and its block, so a missing ore fails here with a clear message.
        if (content == null || content.block() == null) {
            throw new IllegalStateException("Moon setup is missing the Iron Moon Ore entry");
        }
        return content.block().method_9564();
    }
}
