/*
 * Defines two block constants, each copying the settings of an existing block and adjusting them,
 * and registers both blocks with matching items when the class is initialised.
 */
package com.elbelia.nltech.nltst.world.moon;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

public final class MoonBlocks {
    public static final class_2248 MOON_ROCK = registerBlock("moon_rock", new class_2248(class_4970.class_2251.method_9630(class_2246.field_10340).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11544)));
    public static final class_2248 MOON_SAND = registerBlock("moon_sand", new class_2248(class_4970.class_2251.method_9630(class_2246.field_10102).method_9632(0.7F).method_9626(class_2498.field_11526)));

    private MoonBlocks() {}

    /**
     * Has no body, but calling it triggers class initialisation, which runs the static field
     * initialisers above and so performs both registrations.
     */
    public static void register() {
    }

    /**
     * Puts the block into one registry and a new item wrapping it into another, both under the
     * same nltst identifier. It returns the block so a field can hold it.
     */
    private static class_2248 registerBlock(String name, class_2248 block) {
        class_2960 id = new class_2960("nltst", name);
        class_2378.method_10230(class_7923.field_41175, id, block);
        class_2378.method_10230(class_7923.field_41178, id, new class_1747(block, new class_1792.class_1793()));
        return block;
    }
}
