/*
 * Generate skips Minecraft's check that the origin may take blocks.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import java.util.Optional;

// Stand-in for Minecraft's ConfiguredFeature: a feature and its decoded config.
public record class_2975<FC>(class_3031<FC> feature, FC config) {
    public static <FC> class_2975<FC> of(class_3031<FC> feature, JsonElement config) {
        return new class_2975<>(feature, feature.method_28627().parse(config));
    }

    // generate
    public boolean method_12862(class_5281 world, class_2794 generator, class_5819 random, class_2338 origin) {
        return this.feature.method_13151(new class_5821<>(Optional.empty(), world, generator, random, origin, this.config));
    }
}
