/*
 * Collects, in insertion order, the items of logistics pipe manifestations from all compiled
 * materials, keyed by registry id string. The map is filled lazily the first time bootstrap runs;
 * getRegisteredItems triggers that and returns a read-only view.
 */
package com.elbelia.nltech.nltst.logistics;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1792;

public final class DynamicLogisticsRegistry {
    private static final Map<String, class_1792> REGISTERED_PIPE_ITEMS = new LinkedHashMap<>();
    /**
     * The flag is set before filling and never reset, so a second call never rescans the
     * materials.
     */
    private static boolean bootstrapped;

    private DynamicLogisticsRegistry() {
    }

    public static void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        REGISTERED_PIPE_ITEMS.clear();
        // Material registration is bootstrapped first so that all() includes the built-in
        // materials.
        NltstMaterialRegistry.bootstrapBuiltinRegistration();

        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            // Materials without logistics enabled or data are skipped, as are manifestations that
            // are not pipes or have no item.
            if (!material.logisticsEnabled() || material.logistics() == null) {
                continue;
            }
            for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
                if (!manifestation.type().isLogisticsPipe() || manifestation.content() == null || manifestation.content().item() == null) {
                    continue;
                }
                // A duplicate registry id replaces the earlier item but keeps its original
                // position in the iteration order.
                REGISTERED_PIPE_ITEMS.put(manifestation.content().registryId().toString(), manifestation.content().item());
            }
        }
    }

    public static Collection<class_1792> getRegisteredItems() {
        bootstrap();
        // The result is a view of the map's values, not a copy.
        return Collections.unmodifiableCollection(REGISTERED_PIPE_ITEMS.values());
    }
}
