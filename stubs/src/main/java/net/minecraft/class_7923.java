package net.minecraft;

import com.mojang.serialization.Codec;

// Stand-in for Minecraft's Registries: the registries the mod registers into or reads.
public class class_7923 {
    public static final class_7922<class_3611> field_41173 = create("fluid", "empty"); // FLUID
    public static final class_7922<class_2248> field_41175 = create("block", "air"); // BLOCK
    public static final class_7922<class_1792> field_41178 = create("item", "air"); // ITEM
    public static final class_2378<class_2591<?>> field_41181 = create("block_entity_type", null); // BLOCK_ENTITY_TYPE
    public static final class_2378<class_3917<?>> field_41187 = create("menu", null); // SCREEN_HANDLER
    public static final class_2378<class_1865<?>> field_41189 = create("recipe_serializer", null); // RECIPE_SERIALIZER
    public static final class_2378<class_3031<?>> field_41144 = create("worldgen/feature", null); // FEATURE
    public static final class_2378<Codec<? extends class_2794>> field_41157 = create("worldgen/chunk_generator", null); // CHUNK_GENERATOR

    private class_7923() {
    }

    private static <T> class_2370<T> create(String name, String defaultId) {
        return new class_2370<>(class_5321.method_29180(new class_2960(name)), defaultId == null ? null : new class_2960(defaultId));
    }
}
