/*
 * Defines a crafting recipe in which one ingredient acts as a tool. A successful craft yields the
 * output, and the stack in the tool slot comes back as a leftover with more damage. The nested
 * Serializer builds the recipe from JSON or from a network buffer, and writes it back in the same
 * field order as it reads it. JSON with an "ingredients" array gives a shapeless recipe; otherwise
 * a pattern plus key with exactly one tool symbol gives a shaped one. matches, craft and
 * getRemainder each re-run findMatch, which returns the absolute grid slot that holds the tool.
 */
package com.elbelia.nltech.nltst.material;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1856;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3518;
import net.minecraft.class_3955;
import net.minecraft.class_5455;
import net.minecraft.class_7710;
import net.minecraft.class_7923;
import net.minecraft.class_8566;

public class MaterialToolCraftingRecipe implements class_3955 {
    private final class_2960 id;
    private final class_7710 category;
    private final int width;
    private final int height;
    private final List<class_1856> ingredients;
    private final class_1799 output;
    /**
     * Row-major index into ingredients (y * width + x) for shaped recipes; shapeless recipes built
     * from JSON get -1 and find the tool through toolIngredient instead.
     */
    private final int toolSlot;
    /**
     * For shaped recipes this is the ingredient at toolSlot; for shapeless ones it is either an
     * explicit "tool" entry or the entry picked by tool_index.
     */
    private final class_1856 toolIngredient;
    private final int toolDamage;
    /**
     * When true, width and height are 0 for recipes parsed from JSON, and matching ignores the
     * grid layout.
     */
    private final boolean shapeless;

    public MaterialToolCraftingRecipe(
            class_2960 id,
            class_7710 category,
            int width,
            int height,
            List<class_1856> ingredients,
            class_1799 output,
            int toolSlot,
            int toolDamage
    ) {
        // Precondition: toolSlot must index into ingredients, or get throws; the tool ingredient
        // is taken from that cell and shapeless is always false here.
        this(id, category, width, height, ingredients, output, toolSlot, ingredients.get(toolSlot), toolDamage, false);
    }

    private MaterialToolCraftingRecipe(
            class_2960 id,
            class_7710 category,
            int width,
            int height,
            List<class_1856> ingredients,
            class_1799 output,
            int toolSlot,
            class_1856 toolIngredient,
            int toolDamage,
            boolean shapeless
    ) {
        this.id = id;
        this.category = category;
        this.width = width;
        this.height = height;
        // List.copyOf makes an unmodifiable list, so later edits to the caller's list cannot
        // change the recipe.
        this.ingredients = List.copyOf(ingredients);
        this.output = output.method_7972();
        this.toolSlot = toolSlot;
        this.toolIngredient = toolIngredient;
        // Clamps the value to at least 1, so every craft adds some wear even if a buffer carries
        // zero or less; JSON parsing already rejects non-positive values.
        this.toolDamage = Math.max(1, toolDamage);
        this.shapeless = shapeless;
    }

    public boolean matches(class_8566 input, class_1937 world) {
        // The result depends only on the grid contents; the world argument is not consulted.
        return this.findMatch(input) != null;
    }

    public class_1799 craft(class_8566 input, class_5455 registryManager) {
        // The search runs again here instead of reusing the matches result, so an input that no
        // longer fits yields the empty stack.
        return this.findMatch(input) == null ? class_1799.field_8037 : this.output.method_7972();
    }

    @Override
    public boolean method_8113(int width, int height) {
        // Shapeless recipes need only enough cells for every ingredient, so four ingredients fit
        // 2x2 but not 1x3; shaped recipes need a grid at least as wide and as tall as the pattern.
        return this.shapeless ? width * height >= this.ingredients.size() : width >= this.width && height >= this.height;
    }

    @Override
    public class_1799 method_8110(class_5455 registryManager) {
        return this.output.method_7972();
    }

    public class_2371<class_1799> getRemainder(class_8566 input) {
        // One entry per input cell, all empty by default, so every slot except a surviving tool
        // leaves nothing behind.
        class_2371<class_1799> remainders = class_2371.method_10213(input.method_5439(), class_1799.field_8037);
        Match match = this.findMatch(input);
        if (match == null) {
            return remainders;
        }

        int absoluteToolSlot = match.absoluteToolSlot();
        class_1799 toolStack = input.method_5438(absoluteToolSlot);
        // Only a non-empty stack that passes method_7963 is worn and returned; otherwise the tool
        // slot also leaves nothing.
        if (!toolStack.method_7960() && toolStack.method_7963()) {
            class_1799 damagedTool = toolStack.method_7972();
            // Forces a count of one, so a stacked tool slot hands back a single worn tool.
            damagedTool.method_7939(1);
            // Example: damage 10 and toolDamage 3 give 13; with a maximum of 20 the tool returns
            // at 13, and with a maximum of 12 the slot stays empty.
            int nextDamage = damagedTool.method_7919() + this.toolDamage;
            // A tool that would break from this craft is consumed instead of returned
            if (nextDamage < damagedTool.method_7936()) {
                damagedTool.method_7974(nextDamage);
                remainders.set(absoluteToolSlot, damagedTool);
            }
        }

        return remainders;
    }

    @Override
    public class_1865<?> method_8119() {
        return Nltst.MATERIAL_TOOL_CRAFTING_RECIPE_SERIALIZER;
    }

    @Override
    public class_2960 method_8114() {
        return this.id;
    }

    @Override
    public class_7710 method_45441() {
        return this.category;
    }

    private Match findMatch(class_8566 input) {
        if (this.shapeless) {
            return this.findShapelessMatch(input);
        }

        // A grid narrower or shorter than the pattern cannot hold it, and this check also keeps
        // the offset loops below from running with negative bounds.
        if (input.method_17398() < this.width || input.method_17397() < this.height) {
            return null;
        }

        // Offsets run row by row, then column by column, and at each offset the plain layout is
        // tried before the mirrored one. The first hit decides the reported tool slot. Example: a
        // 2x1 pattern in a 3x3 grid tries x offsets 0 to 1 and y offsets 0 to 2.
        for (int offsetY = 0; offsetY <= input.method_17397() - this.height; offsetY++) {
            for (int offsetX = 0; offsetX <= input.method_17398() - this.width; offsetX++) {
                Match normal = this.findMatchAt(input, offsetX, offsetY, false);
                if (normal != null) {
                    return normal;
                }
                Match mirrored = this.findMatchAt(input, offsetX, offsetY, true);
                if (mirrored != null) {
                    return mirrored;
                }
            }
        }

        return null;
    }

    private Match findShapelessMatch(class_8566 input) {
        // Working copy: each matched entry is removed, so one ingredient cannot satisfy two
        // stacks.
        List<class_1856> unmatched = new ArrayList<>(this.ingredients);
        int matchedToolSlot = -1;

        // Stacks are assigned first-fit in slot order: each takes the first remaining ingredient
        // that accepts it, with no backtracking.
        for (int slot = 0; slot < input.method_5439(); slot++) {
            class_1799 stack = input.method_5438(slot);
            if (stack.method_7960()) {
                continue;
            }

            int matchedIngredient = -1;
            for (int index = 0; index < unmatched.size(); index++) {
                class_1856 ingredient = unmatched.get(index);
                // Entries equal to field_9017 never accept a stack here.
                if (ingredient != class_1856.field_9017 && ingredient.method_8093(stack)) {
                    matchedIngredient = index;
                    break;
                }
            }

            // Any non-empty stack with no remaining ingredient rejects the whole grid, so extra
            // items fail the match.
            if (matchedIngredient < 0) {
                return null;
            }

            class_1856 matched = unmatched.remove(matchedIngredient);
            // The first slot in grid order whose stack satisfies toolIngredient becomes the tool
            // slot, whichever ingredient entry that stack used up.
            if (matchedToolSlot < 0 && this.toolIngredient.method_8093(stack) && matched != class_1856.field_9017) {
                matchedToolSlot = slot;
            }
        }

        // Both conditions are needed: every ingredient must be used, and at least one placed stack
        // must satisfy toolIngredient.
        return unmatched.isEmpty() && matchedToolSlot >= 0 ? new Match(matchedToolSlot) : null;
    }

    /**
     * Checks every grid cell, not only the pattern window: cells outside the window must be empty,
     * and cells inside must satisfy their ingredient.
     */
    private Match findMatchAt(class_8566 input, int offsetX, int offsetY, boolean mirrored) {
        for (int gridY = 0; gridY < input.method_17397(); gridY++) {
            for (int gridX = 0; gridX < input.method_17398(); gridX++) {
                int recipeX = gridX - offsetX;
                int recipeY = gridY - offsetY;
                class_1856 ingredient = class_1856.field_9017;

                if (recipeX >= 0 && recipeY >= 0 && recipeX < this.width && recipeY < this.height) {
                    // Mirroring flips columns only; in a width-3 pattern, recipe column 0 reads
                    // pattern column 2.
                    int effectiveX = mirrored ? this.width - 1 - recipeX : recipeX;
                    ingredient = this.ingredients.get(recipeY * this.width + effectiveX);
                }

                class_1799 stack = input.method_5438(gridY * input.method_17398() + gridX);
                // Blank pattern cells and cells outside the window both require an empty stack.
                if (ingredient == class_1856.field_9017) {
                    if (!stack.method_7960()) {
                        return null;
                    }
                    continue;
                }

                if (!ingredient.method_8093(stack)) {
                    return null;
                }
            }
        }

        // The tool's column is mirrored the same way. Example: width 3 and toolSlot 5 (x 2, y 1)
        // become 1*3+0 = 3 when mirrored; at offset (1,0) in a 4-wide grid this gives absolute
        // slot (0+1)*4+1+0 = 5.
        int matchedToolSlot = mirrored
                ? this.toolSlotY() * this.width + (this.width - 1 - this.toolSlotX())
                : this.toolSlot;
        int matchedToolX = matchedToolSlot % this.width;
        int matchedToolY = matchedToolSlot / this.width;
        return new Match((offsetY + matchedToolY) * input.method_17398() + offsetX + matchedToolX);
    }

    /**
     * Reached only on the shaped mirrored path, where width comes from the pattern.
     */
    private int toolSlotX() {
        return this.toolSlot % this.width;
    }

    private int toolSlotY() {
        return this.toolSlot / this.width;
    }

    /**
     * Bridge overloads for the general inventory type; they cast to the crafting input type, so
     * any other inventory throws ClassCastException.
     */
    public class_2371<class_1799> method_8111(class_1263 inventory) {
        return getRemainder((class_8566) inventory);
    }

    public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
        return craft((class_8566) inventory, registryManager);
    }

    public boolean method_8115(class_1263 inventory, class_1937 world) {
        return matches((class_8566) inventory, world);
    }

    /**
     * Holds the tool stack's index in the crafting input's own row-major slot order.
     */
    private record Match(int absoluteToolSlot) {
    }

    public static class Serializer implements class_1865<MaterialToolCraftingRecipe> {
        @Override
        public MaterialToolCraftingRecipe method_8121(class_2960 id, JsonObject json) {
            // An unrecognised category string maps to the same value as "misc".
            class_7710 category = parseCategory(class_3518.method_15253(json, "category", "misc"));
            // tool_damage defaults to 1; zero or negative values fail loading here instead of
            // being silently clamped by the constructor.
            int toolDamage = class_3518.method_15282(json, "tool_damage", 1);
            if (toolDamage <= 0) {
                throw new IllegalStateException("Recipe " + id + " tool_damage must be positive");
            }

            class_1799 output = parseResult(id, class_3518.method_15296(json, "result"));

            // The presence of "ingredients" alone selects shapeless mode, even if a pattern or key
            // is also present.
            if (json.has("ingredients")) {
                ParsedShapeless shapeless = parseShapelessIngredients(id, class_3518.method_15261(json, "ingredients"), json);
                return new MaterialToolCraftingRecipe(
                        id,
                        category,
                        0,
                        0,
                        shapeless.ingredients(),
                        output,
                        -1,
                        shapeless.toolIngredient(),
                        toolDamage,
                        true
                );
            }

            List<String> pattern = parsePattern(class_3518.method_15261(json, "pattern"));
            JsonObject key = class_3518.method_15296(json, "key");
            // The symbol defaults to "T" and must be exactly one non-space character, because a
            // space marks an empty pattern cell.
            String rawToolSymbol = class_3518.method_15253(json, "tool_symbol", "T");
            if (rawToolSymbol.length() != 1 || rawToolSymbol.charAt(0) == ' ') {
                throw new IllegalStateException("Recipe " + id + " tool_symbol must be one non-space character");
            }
            char toolSymbol = rawToolSymbol.charAt(0);

            ParsedPattern parsedPattern = parseIngredients(id, pattern, key, toolSymbol);
            return new MaterialToolCraftingRecipe(
                    id,
                    category,
                    parsedPattern.width(),
                    parsedPattern.height(),
                    parsedPattern.ingredients(),
                    output,
                    parsedPattern.toolSlot(),
                    toolDamage
            );
        }

        @Override
        public MaterialToolCraftingRecipe method_8122(class_2960 id, class_2540 buf) {
            // Fields are read in exactly the order method_8124 writes them, so the two methods
            // must change together.
            class_7710 category = buf.method_10818(class_7710.class);
            int width = buf.method_10816();
            int height = buf.method_10816();
            int toolSlot = buf.method_10816();
            int toolDamage = buf.method_10816();
            boolean shapeless = buf.readBoolean();
            int ingredientCount = buf.method_10816();
            List<class_1856> ingredients = new ArrayList<>(ingredientCount);
            for (int index = 0; index < ingredientCount; index++) {
                ingredients.add(class_1856.method_8086(buf));
            }
            // The tool ingredient is sent separately because a shapeless recipe cannot derive it
            // from a slot.
            class_1856 toolIngredient = class_1856.method_8086(buf);
            class_1799 output = buf.method_10819();
            // The private constructor keeps the shapeless flag and the tool ingredient exactly as
            // sent, instead of deriving them from toolSlot.
            return new MaterialToolCraftingRecipe(id, category, width, height, ingredients, output, toolSlot, toolIngredient, toolDamage, shapeless);
        }

        @Override
        public void method_8124(class_2540 buf, MaterialToolCraftingRecipe recipe) {
            buf.method_10817(recipe.category);
            buf.method_10804(recipe.width);
            buf.method_10804(recipe.height);
            buf.method_10804(recipe.toolSlot);
            buf.method_10804(recipe.toolDamage);
            buf.writeBoolean(recipe.shapeless);
            buf.method_10804(recipe.ingredients.size());
            for (class_1856 ingredient : recipe.ingredients) {
                ingredient.method_8088(buf);
            }
            recipe.toolIngredient.method_8088(buf);
            buf.method_10793(recipe.output);
        }
    }

    private static class_7710 parseCategory(String rawValue) {
        // Null becomes "misc", and input is trimmed and lower-cased, so " Building " selects the
        // building case.
        String normalized = rawValue == null ? "misc" : rawValue.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "building" -> class_7710.field_40248;
            case "redstone" -> class_7710.field_40249;
            case "equipment" -> class_7710.field_40250;
            default -> class_7710.field_40251;
        };
    }

    /**
     * The first row fixes the width; every row must be non-empty and match that width.
     */
    private static List<String> parsePattern(JsonArray patternArray) {
        List<String> rows = new ArrayList<>();
        int width = -1;
        for (JsonElement element : patternArray) {
            String row = element.getAsString();
            if (row.isEmpty()) {
                throw new IllegalStateException("Tool crafting recipe pattern rows may not be empty");
            }
            if (width < 0) {
                width = row.length();
            } else if (row.length() != width) {
                throw new IllegalStateException("Tool crafting recipe pattern rows must all have the same width");
            }
            rows.add(row);
        }

        // An empty array gets through the loop, so it is rejected here.
        if (rows.isEmpty()) {
            throw new IllegalStateException("Tool crafting recipe pattern may not be empty");
        }

        return List.copyOf(rows);
    }

    /**
     * Flattens the pattern in row-major order: a space becomes field_9017, and any other character
     * is looked up in key. Example: row 1, column 2 of a width-3 pattern lands at index 5.
     */
    private static ParsedPattern parseIngredients(class_2960 id, List<String> pattern, JsonObject key, char toolSymbol) {
        int width = pattern.get(0).length();
        int height = pattern.size();
        List<class_1856> ingredients = new ArrayList<>(width * height);
        int toolSlot = -1;

        for (int y = 0; y < height; y++) {
            String row = pattern.get(y);
            for (int x = 0; x < width; x++) {
                char symbol = row.charAt(x);
                if (symbol == ' ') {
                    ingredients.add(class_1856.field_9017);
                    continue;
                }

                // The tool symbol must also have a key entry, because this check applies to it as
                // well.
                if (!key.has(String.valueOf(symbol))) {
                    throw new IllegalStateException("Recipe " + id + " pattern uses undefined key '" + symbol + "'");
                }
                if (symbol == toolSymbol) {
                    // A second occurrence of the tool symbol fails, so each pattern has exactly
                    // one tool cell.
                    if (toolSlot >= 0) {
                        throw new IllegalStateException("Recipe " + id + " may only contain one tool symbol");
                    }
                    toolSlot = y * width + x;
                }

                ingredients.add(class_1856.method_52177(key.get(String.valueOf(symbol))));
            }
        }

        if (toolSlot < 0) {
            throw new IllegalStateException("Recipe " + id + " must contain tool_symbol '" + toolSymbol + "' in its pattern");
        }

        return new ParsedPattern(width, height, List.copyOf(ingredients), toolSlot);
    }

    private static ParsedShapeless parseShapelessIngredients(class_2960 id, JsonArray ingredientsArray, JsonObject json) {
        if (ingredientsArray.isEmpty()) {
            throw new IllegalStateException("Recipe " + id + " shapeless ingredients may not be empty");
        }

        List<class_1856> ingredients = new ArrayList<>(ingredientsArray.size());
        for (JsonElement element : ingredientsArray) {
            class_1856 ingredient = class_1856.method_52177(element);
            // Empty entries are rejected because findShapelessMatch never lets them accept a
            // stack.
            if (ingredient == class_1856.field_9017) {
                throw new IllegalStateException("Recipe " + id + " may not contain empty shapeless ingredients");
            }
            ingredients.add(ingredient);
        }

        class_1856 toolIngredient;
        // An explicit "tool" takes priority over tool_index, and it need not be one of the listed
        // ingredients.
        if (json.has("tool")) {
            toolIngredient = class_1856.method_52177(json.get("tool"));
        } else {
            // tool_index defaults to the last entry, so three ingredients select index 2.
            int toolIndex = class_3518.method_15282(json, "tool_index", ingredients.size() - 1);
            if (toolIndex < 0 || toolIndex >= ingredients.size()) {
                throw new IllegalStateException("Recipe " + id + " tool_index is outside its shapeless ingredient list");
            }
            toolIngredient = ingredients.get(toolIndex);
        }

        return new ParsedShapeless(List.copyOf(ingredients), toolIngredient);
    }

    private static class_1799 parseResult(class_2960 recipeId, JsonObject result) {
        // The item id must parse and name an entry in class_7923.field_41178; count defaults to 1
        // and must be positive.
        class_2960 itemId = class_2960.method_12829(class_3518.method_15265(result, "item"));
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            throw new IllegalStateException("Recipe " + recipeId + " references unknown result item");
        }

        class_1792 item = class_7923.field_41178.method_10223(itemId);
        int count = class_3518.method_15282(result, "count", 1);
        if (count <= 0) {
            throw new IllegalStateException("Recipe " + recipeId + " result count must be positive");
        }
        return new class_1799(item, count);
    }

    private record ParsedPattern(int width, int height, List<class_1856> ingredients, int toolSlot) {
    }

    private record ParsedShapeless(List<class_1856> ingredients, class_1856 toolIngredient) {
    }
}
