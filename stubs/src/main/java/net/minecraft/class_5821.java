package net.minecraft;

import java.util.Optional;

// Stand-in for Minecraft's FeatureContext.
public class class_5821<FC> {
    private final class_5281 world;
    private final class_2794 generator;
    private final class_5819 random;
    private final class_2338 origin;
    private final FC config;

    /**
     * Ignores the feature argument, which Minecraft's FeatureContext keeps for getFeature.
     */
    public class_5821(Optional<Object> feature, class_5281 world, class_2794 generator, class_5819 random, class_2338 origin, FC config) {
        this.world = world;
        this.generator = generator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    // getWorld
    public class_5281 method_33652() {
        return this.world;
    }

    // getOrigin
    public class_2338 method_33655() {
        return this.origin;
    }
}
