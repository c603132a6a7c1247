/*
 * Keeps two static maps: planet definitions by id, and dimension keys bound to planet ids. A
 * planet must be registered before any dimension can be bound to it, and both maps reject
 * conflicting duplicates by throwing.
 */
package com.elbelia.nltech.nltst.world;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;

public final class NltstPlanetRegistry {
    /**
     * Insertion-ordered, so iteration follows registration order.
     */
    private static final Map<class_2960, NltstPlanetDefinition> PLANETS = new LinkedHashMap<>();
    private static final Map<class_5321<class_1937>, class_2960> BINDINGS = new LinkedHashMap<>();

    private NltstPlanetRegistry() {
    }

    public static void register(NltstPlanetDefinition definition) {
        NltstPlanetDefinition previous = PLANETS.putIfAbsent(definition.id(), definition);
        if (previous != null) {
            throw new IllegalStateException("Planet already registered: " + definition.id());
        }
    }

    public static void bind(class_5321<class_1937> worldKey, class_2960 planetId) {
        if (!PLANETS.containsKey(planetId)) {
            throw new IllegalStateException("Cannot bind unknown planet " + planetId + " to " + worldKey.method_29177());
        }

        // Rebinding a world to the same planet id is accepted silently; only a different id
        // throws.
        class_2960 previous = BINDINGS.putIfAbsent(worldKey, planetId);
        if (previous != null && !previous.equals(planetId)) {
            throw new IllegalStateException("World " + worldKey.method_29177() + " is already bound to " + previous);
        }
    }

    public static NltstPlanetDefinition get(class_2960 planetId) {
        NltstPlanetDefinition definition = PLANETS.get(planetId);
        if (definition == null) {
            throw new IllegalStateException("Unknown NLTST planet: " + planetId);
        }
        return definition;
    }

    /**
     * Empty for a dimension with no binding, whereas get throws for an unknown id.
     */
    public static Optional<class_2960> getBoundPlanet(class_5321<class_1937> worldKey) {
        return Optional.ofNullable(BINDINGS.get(worldKey));
    }
}
