package net.minecraft;

// Stand-in for Minecraft's RegistryKeys.
public class class_7924 {
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(new class_2960("dimension")); // WORLD
    public static final class_5321<class_2378<class_6796>> field_41245 = class_5321.method_29180(new class_2960("worldgen/placed_feature")); // PLACED_FEATURE
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.method_29180(new class_2960("worldgen/biome")); // BIOME
    public static final class_5321<class_2378<class_2248>> field_41254 = class_5321.method_29180(new class_2960("block")); // BLOCK
    public static final class_5321<class_2378<class_1792>> field_41197 = class_5321.method_29180(new class_2960("item")); // ITEM
    public static final class_5321<class_2378<class_1761>> field_44688 = class_5321.method_29180(new class_2960("item_group")); // ITEM_GROUP

    private class_7924() {
    }
}
