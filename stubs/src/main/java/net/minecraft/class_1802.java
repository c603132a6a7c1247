/*
 * Stub registry of a few vanilla items. The bucket and water bucket are plain items with no fluid
 * behavior.
 */
package net.minecraft;

// Stand-in for Minecraft's Items: the vanilla items the mod and its data name, and the items of the stand-in's vanilla blocks.
public class class_1802 {
    public static final class_1792 field_8162 = register("air", new class_1747(class_2246.field_10124, new class_1792.class_1793())); // AIR
    public static final class_1792 field_20391 = block(class_2246.field_10340); // STONE
    public static final class_1792 field_20412 = block(class_2246.field_10445); // COBBLESTONE
    public static final class_1792 field_8550 = register("bucket", new class_1792(new class_1792.class_1793().method_7889(16))); // BUCKET
    public static final class_1792 field_8705 = register("water_bucket", new class_1792(new class_1792.class_1793().method_7896(field_8550).method_7889(1))); // WATER_BUCKET
    public static final class_1792 field_8713 = register("coal", new class_1792(new class_1792.class_1793())); // COAL
    public static final class_1792 field_33400 = register("raw_iron", new class_1792(new class_1792.class_1793())); // RAW_IRON
    public static final class_1792 field_27022 = register("copper_ingot", new class_1792(new class_1792.class_1793())); // COPPER_INGOT
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(new class_1792.class_1793())); // IRON_INGOT
    public static final class_1792 field_8695 = register("gold_ingot", new class_1792(new class_1792.class_1793())); // GOLD_INGOT
    public static final class_1792 field_8477 = register("diamond", new class_1792(new class_1792.class_1793())); // DIAMOND
    public static final class_1792 field_8137 = register("nether_star", new class_1792(new class_1792.class_1793())); // NETHER_STAR

    static {
        // Gives every vanilla block that has no item a block item, even blocks Minecraft leaves
        // without one.
        for (class_2248 block : class_7923.field_41175)
            if (!class_1792.field_8003.containsKey(block) && class_7923.field_41175.method_10221(block).method_12836().equals("minecraft"))
                block(block);
    }

    private class_1802() {
    }

    private static class_1792 block(class_2248 block) {
        return register(class_7923.field_41175.method_10221(block).method_12832(), new class_1747(block, new class_1792.class_1793()));
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item);
    }
}
