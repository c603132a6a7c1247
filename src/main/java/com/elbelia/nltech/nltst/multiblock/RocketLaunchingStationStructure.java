/*
 * Static front for the multiblock pattern stored in MultiblockPatternRegistry under PATTERN_ID.
 * Entry listing, validation and world placement all go through pattern(), which fetches the
 * pattern again on every call rather than caching it. If the registry holds nothing under that id,
 * every public method here throws IllegalStateException, so the pattern must be loaded before any
 * of them is called.
 */
package com.elbelia.nltech.nltst.multiblock;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2960;

public final class RocketLaunchingStationStructure {
    public static final class_2960 PATTERN_ID = new class_2960("nltst", "rocket_launching_station");

    private RocketLaunchingStationStructure() {
    }

    public static List<MultiblockPattern.PatternEntry> entries() {
        return pattern().entries();
    }

    public static boolean isValid(class_1937 world, class_2338 controllerPos, class_2350 facing) {
        return pattern().isValid(world, controllerPos, facing);
    }

    public static List<MultiblockPattern.WorldEntry> worldEntries(class_2338 controllerPos, class_2350 facing) {
        return pattern().worldEntries(controllerPos, facing);
    }

    public static MultiblockPattern pattern() {
        MultiblockPattern pattern = MultiblockPatternRegistry.get(PATTERN_ID);
        if (pattern == null) {
            throw new IllegalStateException("Multiblock pattern not loaded: " + PATTERN_ID);
        }
        return pattern;
    }

    /**
     * Returns the display state of the first entry whose symbol matches. An unknown symbol does
     * not fail; it falls back to the method_9564 state of class_2246.field_10124.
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
