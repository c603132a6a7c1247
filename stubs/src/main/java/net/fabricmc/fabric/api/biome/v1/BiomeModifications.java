// Stand-in for Fabric API's BiomeModifications: records each feature addition for the stand-in server's generation.
package net.fabricmc.fabric.api.biome.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.class_2893;
import net.minecraft.class_5321;
import net.minecraft.class_6796;

public final class BiomeModifications {
    public record FeatureAddition(Predicate<BiomeSelectionContext> selector, class_2893.class_2895 step, class_5321<class_6796> placedFeature) {
    }

    public static final List<FeatureAddition> ADDED_FEATURES = new ArrayList<>();

    private BiomeModifications() {
    }

    /**
     * Nothing is applied to any biome here, unlike Fabric API.
     */
    public static void addFeature(Predicate<BiomeSelectionContext> selector, class_2893.class_2895 step, class_5321<class_6796> placedFeature) {
        ADDED_FEATURES.add(new FeatureAddition(selector, step, placedFeature));
    }
}
