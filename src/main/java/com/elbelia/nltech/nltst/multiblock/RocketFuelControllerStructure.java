/*
 * Exposes the rocket_fuel_controller pattern from MultiblockPatternRegistry through static
 * helpers. Each call looks the pattern up again, so results follow the latest reload and throw if
 * that pattern is not loaded.
 */
package com.elbelia.nltech.nltst.multiblock;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public final class RocketFuelControllerStructure {
    public static final class_2960 PATTERN_ID = new class_2960("nltst", "rocket_fuel_controller");
    private RocketFuelControllerStructure() {
    }

    public static List<MultiblockPattern.PatternEntry> entries() {
        return pattern().entries();
    }

    public static char[][][] flippedPattern() {
        return pattern().flippedLayers();
    }

    public static boolean isValid(class_1937 world, class_2338 controllerPos, class_2350 facing) {
        return pattern().isValid(world, controllerPos, facing);
    }

    public static List<MultiblockPattern.WorldEntry> worldEntries(class_2338 controllerPos, class_2350 facing) {
        return pattern().worldEntries(controllerPos, facing);
    }

    /**
     * Throws instead of returning null, so callers need not check for a missing pattern.
     */
    public static MultiblockPattern pattern() {
        MultiblockPattern pattern = MultiblockPatternRegistry.get(PATTERN_ID);
        if (pattern == null) {
            throw new IllegalStateException("Multiblock pattern not loaded: " + PATTERN_ID);
        }
        return pattern;
    }

    /**
     * Returns the display state of the first entry with this symbol, or the default state of
     * class_2246.field_10124 when none exists, which also covers symbols whose legend block is air
     * since they have no entries.
     */
    public static class_2680 displayState(char symbol) {
        MultiblockPattern pattern = pattern();
        return pattern.entries().stream()
                .filter(entry -> entry.symbol() == symbol)
                .findFirst()
                .map(MultiblockPattern.PatternEntry::displayState)
                .orElse(class_2246.field_10124.method_9564());
    }
}
