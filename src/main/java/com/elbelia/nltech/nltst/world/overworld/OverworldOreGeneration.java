/*
 * Hooks the resource-province ore system into world generation: it resets the engine's caches,
 * registers the custom feature, checks the engine's startup contracts, adds the placement to every
 * overworld biome, and subscribes a cleanup pass to chunk loads. The feature and the chunk hook
 * both go through the same engine singleton.
 */
package com.elbelia.nltech.nltst.world.overworld;

import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.class_2378;
import net.minecraft.class_2893;
import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_5321;
import net.minecraft.class_6796;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class OverworldOreGeneration {
    /**
     * Makes register run its body once, so a repeated call does not register the feature under the
     * same identifier again.
     */
    private static boolean registered;
    private static final class_3031<class_3111> RESOURCE_PROVINCE_FEATURE = new ResourceProvinceOreFeature(class_3111.field_24893);

    private OverworldOreGeneration() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ResourceProvinceEngine.get().clearCaches();
        class_2378.method_10230(class_7923.field_41144, ResourceProvinceEngine.FEATURE_ID, RESOURCE_PROVINCE_FEATURE);
        ResourceProvinceEngine.get().validateStartupContracts();
        addOre();

        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> ResourceProvinceEngine.get().cleanupHiddenOreBlocks(world, chunk));
    }

    private static void addOre() {
        // The placed-feature key reuses FEATURE_ID, so biomes get the placement under the same
        // identifier as the registered feature.
        class_5321<class_6796> placedFeature = class_5321.method_29179(class_7924.field_41245, ResourceProvinceEngine.FEATURE_ID);
        BiomeModifications.addFeature(BiomeSelectors.foundInOverworld(), class_2893.class_2895.field_13176, placedFeature);
    }
}
