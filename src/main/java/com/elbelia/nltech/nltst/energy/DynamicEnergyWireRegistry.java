/*
 * Builds, once, the set of wire families from every material with electrical data enabled. It also
 * collects the cable blocks and items already created for each material's small, medium and large
 * wire forms. bootstrap must run before the getters return anything. The getters expose read-only
 * views of the shared static maps, not copies. The maps keep insertion order, so results follow
 * the material order from NltstMaterialRegistry.all() and the SMALL, MEDIUM, LARGE order within
 * each material.
 */
package com.elbelia.nltech.nltst.energy;

import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_2960;

public final class DynamicEnergyWireRegistry {
    public enum WireSize {
        SMALL("small", "Small"),
        MEDIUM("medium", "Medium"),
        LARGE("large", "Large");

        private final String id;
        private final String displayName;

        WireSize(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }
    }

    public record WireFamilyDefinition(
        String wireId,
        String materialTranslationKey,
        String texture,
        Map<WireSize, NltstMaterialRegistry.WireSizeDefinition> sizes
    ) {
        /**
         * Joins the family id and the size id with an underscore, so family "tin" gives
         * "tin_medium".
         */
        public String variantId(WireSize wireSize) {
            return wireId + "_" + wireSize.id();
        }
    }

    private static final Map<String, WireFamilyDefinition> FAMILY_DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, DynamicEnergyCableBlock> REGISTERED_BLOCKS = new LinkedHashMap<>();
    private static final Map<String, class_1792> REGISTERED_ITEMS = new LinkedHashMap<>();
    private static boolean bootstrapped;

    private DynamicEnergyWireRegistry() {
    }

    /**
     * The flag is set before any work is done, so a repeat or nested call returns at once and the
     * maps are filled only on the first call.
     */
    public static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        NltstMaterialRegistry.bootstrapBuiltinRegistration();

        FAMILY_DEFINITIONS.clear();
        REGISTERED_BLOCKS.clear();
        REGISTERED_ITEMS.clear();

        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            if (!material.electricalEnabled() || material.electrical() == null) {
                continue;
            }

            // Every size is recorded in the family, even one whose manifestation content turns out
            // to be missing below.
            Map<WireSize, NltstMaterialRegistry.WireSizeDefinition> sizes = new EnumMap<>(WireSize.class);
            for (WireSize wireSize : WireSize.values()) {
                NltstMaterialRegistry.WireSizeDefinition definition = material.electrical().sizes().get(wireSize);
                sizes.put(wireSize, definition);
                NltstMaterialRegistry.ManifestationContent content = switch (wireSize) {
                    case SMALL -> NltstMaterialRegistry.getManifestationContent(material.id(), NltstMaterialRegistry.ManifestationType.WIRE_SMALL);
                    case MEDIUM -> NltstMaterialRegistry.getManifestationContent(material.id(), NltstMaterialRegistry.ManifestationType.WIRE_MEDIUM);
                    case LARGE -> NltstMaterialRegistry.getManifestationContent(material.id(), NltstMaterialRegistry.ManifestationType.WIRE_LARGE);
                };
                // A size without manifestation content contributes no block or item, but keeps its
                // size definition.
                if (content == null) {
                    continue;
                }
                // Only blocks that are DynamicEnergyCableBlock instances are listed, while items
                // are listed whenever present, so the two maps can differ in size.
                if (content.block() instanceof DynamicEnergyCableBlock cableBlock) {
                    REGISTERED_BLOCKS.put(content.registryId().method_12832(), cableBlock);
                }
                if (content.item() != null) {
                    REGISTERED_ITEMS.put(content.registryId().method_12832(), content.item());
                }
            }

            // Families are keyed by wire id, so a later material with the same wire id replaces an
            // earlier one. The texture string takes its first part from the material id and its
            // path from the wire id under "block/wire/".
            FAMILY_DEFINITIONS.put(
                material.electrical().wireId(),
                new WireFamilyDefinition(
                    material.electrical().wireId(),
                    material.translationKey(),
                    new class_2960(material.id().method_12836(), "block/wire/" + material.electrical().wireId()).toString(),
                    Collections.unmodifiableMap(sizes)
                )
            );
        }
    }

    public static Collection<class_1792> getRegisteredItems() {
        return Collections.unmodifiableCollection(REGISTERED_ITEMS.values());
    }

    public static Collection<DynamicEnergyCableBlock> getRegisteredBlocks() {
        return Collections.unmodifiableCollection(REGISTERED_BLOCKS.values());
    }

    public static Map<String, WireFamilyDefinition> getFamilyDefinitions() {
        return Collections.unmodifiableMap(FAMILY_DEFINITIONS);
    }
}
