package net.minecraft;

import java.util.List;

// Stand-in for Minecraft's PlacedFeature: a configured feature generated at the chunk origin.
public class class_6796 {
    private final class_6880<class_2975<?>> feature;

    public class_6796(class_6880<class_2975<?>> feature, List<Object> placementModifiers) {
        this.feature = feature;
    }

    // generate
    public boolean generate(class_5281 world, class_2794 generator, class_5819 random, class_2338 origin) {
        return this.feature.comp_349().method_12862(world, generator, random, origin);
    }
}
