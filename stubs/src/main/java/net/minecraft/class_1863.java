package net.minecraft;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

// Stand-in for Minecraft's RecipeManager: the data pack's recipes, read through their serializers.
public class class_1863 {
    private final Map<class_2960, class_1860> recipes = new LinkedHashMap<>();

    /** Reads each recipe JSON through the serializer its "type" names. */
    public void load(Map<class_2960, JsonObject> jsons) {
        this.recipes.clear();
        jsons.forEach((id, json) -> {
            class_2960 type = new class_2960(json.get("type").getAsString());
            class_1865<?> serializer = class_7923.field_41189.method_10223(type);
            // Throws and aborts the whole load on one bad recipe, whereas Minecraft logs the parse
            // error and skips just that recipe.
            if (serializer == null)
                throw new IllegalStateException("Recipe " + id + " has an unregistered type " + type);
            this.recipes.put(id, serializer.method_8121(id, json));
        });
    }

    // getFirstMatch
    @SuppressWarnings("unchecked")
    public <C extends class_1263, T extends class_1860> Optional<T> method_8132(class_3956<T> type, C inventory, class_1937 world) {
        for (class_1860 recipe : this.recipes.values())
            if (recipe.method_17716() == type && recipe.method_8115(inventory, world))
                return Optional.of((T) recipe);
        return Optional.empty();
    }

    // getRemainingStacks
    public <C extends class_1263, T extends class_1860> class_2371<class_1799> method_8128(class_3956<T> type, C inventory, class_1937 world) {
        Optional<T> match = method_8132(type, inventory, world);
        if (match.isPresent())
            return match.get().method_8111(inventory);
        class_2371<class_1799> stacks = class_2371.method_10213(inventory.method_5439(), class_1799.field_8037);
        for (int i = 0; i < stacks.size(); i++)
            stacks.set(i, inventory.method_5438(i));
        return stacks;
    }
}
