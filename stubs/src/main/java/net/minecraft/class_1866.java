package net.minecraft;

import com.google.gson.JsonObject;

// Stand-in for Minecraft's SpecialRecipeSerializer: the recipe is its id and category.
public class class_1866<T extends class_3955> implements class_1865<T> {
    private final class_1866.class_7711<T> factory;

    public class_1866(class_1866.class_7711<T> factory) {
        this.factory = factory;
    }

    @Override
    public T method_8121(class_2960 id, JsonObject json) {
        return this.factory.create(id, class_7710.byName(json.has("category") ? json.get("category").getAsString() : "misc"));
    }

    @Override
    public T method_8122(class_2960 id, class_2540 buf) {
        return this.factory.create(id, buf.method_10818(class_7710.class));
    }

    @Override
    public void method_8124(class_2540 buf, T recipe) {
        buf.method_10817(recipe.method_45441());
    }

    // Stand-in for Minecraft's SpecialRecipeSerializer.Factory.
    @FunctionalInterface
    public interface class_7711<T extends class_3955> {
        T create(class_2960 id, class_7710 category);
    }
}
