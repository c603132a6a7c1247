package net.minecraft;

// Stand-in for Minecraft's Blocks: the vanilla blocks the mod and its data name.
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().method_9634().method_26250().method_51371())); // AIR
    public static final class_2248 field_10340 = register("stone", new class_2248(settings(class_3620.field_16023, 1.5F))); // STONE
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(settings(class_3620.field_16023, 2.0F))); // COBBLESTONE
    public static final class_2248 field_28888 = register("deepslate", new class_2465(settings(class_3620.field_16023, 3.0F))); // DEEPSLATE
    public static final class_2248 field_10566 = register("dirt", new class_2248(settings(class_3620.field_16023, 0.5F))); // DIRT
    public static final class_2248 field_10219 = register("grass_block", new class_2248(settings(class_3620.field_16023, 0.6F))); // GRASS_BLOCK
    public static final class_2248 field_10102 = register("sand", new class_2248(settings(class_3620.field_16023, 0.5F).method_9626(class_2498.field_11526))); // SAND
    public static final class_2248 field_10212 = register("iron_ore", new class_2248(settings(class_3620.field_16023, 3.0F).method_29292())); // IRON_ORE
    public static final class_2248 field_29027 = register("deepslate_iron_ore", new class_2248(settings(class_3620.field_16023, 4.5F).method_29292())); // DEEPSLATE_IRON_ORE
    public static final class_2248 field_10085 = register("iron_block", new class_2248(settings(class_3620.field_16005, 5.0F).method_29292().method_9626(class_2498.field_11533))); // IRON_BLOCK
    public static final class_2248 field_10037 = register("spruce_log", new class_2465(settings(class_3620.field_16023, 2.0F))); // SPRUCE_LOG
    public static final class_2248 field_10436 = register("stripped_spruce_log", new class_2465(settings(class_3620.field_16023, 2.0F))); // STRIPPED_SPRUCE_LOG
    public static final class_2248 field_10155 = register("spruce_wood", new class_2465(settings(class_3620.field_16023, 2.0F))); // SPRUCE_WOOD
    public static final class_2248 field_10558 = register("stripped_spruce_wood", new class_2465(settings(class_3620.field_16023, 2.0F))); // STRIPPED_SPRUCE_WOOD
    public static final class_2248 field_9988 = register("spruce_leaves", new class_2397(settings(class_3620.field_16023, 0.2F).method_22488())); // SPRUCE_LEAVES
    public static final class_2248 field_10217 = register("spruce_sapling", new class_2248(class_4970.class_2251.method_9637().method_9634())); // SPRUCE_SAPLING
    /**
     * Fire, lava, the sapling and the cauldron are plain blocks here, so they lack the behaviour
     * of Minecraft's fire, fluid, sapling and cauldron blocks.
     */
    public static final class_2248 field_10036 = register("fire", new class_2248(class_4970.class_2251.method_9637().method_9634().method_51371())); // FIRE
    public static final class_2248 field_10593 = register("cauldron", new class_2248(settings(class_3620.field_16023, 2.0F).method_22488())); // CAULDRON
    public static final class_2248 field_17350 = register("campfire", new class_3922(true, 1, settings(class_3620.field_16023, 2.0F).method_22488())); // CAMPFIRE
    public static final class_2248 field_10164 = register("lava", new class_2248(class_4970.class_2251.method_9637().method_9634().method_51371())); // LAVA
    public static final class_2248 field_22091 = register("basalt", new class_2465(settings(class_3620.field_16009, 1.25F))); // BASALT
    public static final class_2248 field_23869 = register("blackstone", new class_2248(settings(class_3620.field_16009, 1.5F))); // BLACKSTONE
    public static final class_2248 field_10092 = register("magma_block", new class_2248(settings(class_3620.field_16009, 0.5F))); // MAGMA_BLOCK

    private class_2246() {
    }

    private static class_4970.class_2251 settings(class_3620 color, float strength) {
        // One value sets both hardness and blast resistance, so blocks such as stone or
        // cobblestone get a lower resistance than Minecraft gives them.
        return class_4970.class_2251.method_9637().method_31710(color).method_9632(strength);
    }

    private static class_2248 register(String id, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960(id), block);
    }
}
