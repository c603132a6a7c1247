/*
 * Implements a special crafting recipe that makes a crushing shard from three of one item placed
 * in a single column, with every other slot empty. craft needs a grid at least 1 wide and 3 tall.
 * It tries each CrushingShardItem.Kind in declaration order and returns the first kind whose
 * ingredient fits the pattern; matches just checks that craft returns a non-empty stack.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.Nltst;

import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1852;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7710;
import net.minecraft.class_8566;

public class CrushingShardCraftingRecipe extends class_1852 {
    public CrushingShardCraftingRecipe(class_2960 id, class_7710 category) {
        super(id, category);
    }

    public boolean matches(class_8566 inventory, class_1937 world) {
        // The registry manager comes from the world, and the match result is simply whether craft
        // produced a stack.
        return !this.craft(inventory, world.method_30349()).method_7960();
    }

    public class_1799 craft(class_8566 inventory, class_5455 registryManager) {
        // A 2x2 grid is rejected here because it has only 2 rows.
        if (inventory.method_17398() < 1 || inventory.method_17397() < 3) {
            return class_1799.field_8037;
        }

        // If two kinds could fit the same grid, the earlier-declared kind wins.
        for (CrushingShardItem.Kind kind : CrushingShardItem.Kind.values()) {
            if (matchesKind(inventory, ingredientFor(kind))) {
                return CrushingShardItem.createStack(kind);
            }
        }

        return class_1799.field_8037;
    }

    @Override
    public boolean method_8113(int width, int height) {
        return width >= 1 && height >= 3;
    }

    @Override
    public class_1865<?> method_8119() {
        return Nltst.CRUSHING_SHARD_RECIPE_SERIALIZER;
    }

    // Matches when one column holds the ingredient in its top three rows and every other slot is empty.
    private boolean matchesKind(class_8566 inventory, class_1792 ingredient) {
        // Each column is tried in turn as the ingredient column, and every slot in the grid is
        // checked against that choice. Slots are indexed row by row, e.g. row 2, column 1 of a
        // 3-wide grid is slot 7.
        for (int column = 0; column < inventory.method_17398(); column++) {
            boolean valid = true;

            scan:
            for (int otherColumn = 0; otherColumn < inventory.method_17398(); otherColumn++) {
                for (int row = 0; row < inventory.method_17397(); row++) {
                    class_1799 stack = inventory.method_5438(row * inventory.method_17398() + otherColumn);
                    // Only rows 0 to 2 must hold the ingredient, so the pattern is anchored to the
                    // top. In a taller grid, the same three items placed lower would fail.
                    boolean shouldContainIngredient = otherColumn == column && row < 3;
                    if (shouldContainIngredient) {
                        // Slot counts are not checked, so any number of the ingredient in a slot
                        // counts.
                        if (stack.method_7960() || !stack.method_31574(ingredient)) {
                            valid = false;
                            break scan;
                        }
                    } else if (!stack.method_7960()) {
                        valid = false;
                        break scan;
                    }
                }
            }

            if (valid) {
                return true;
            }
        }

        return false;
    }

    private class_1792 ingredientFor(CrushingShardItem.Kind kind) {
            // A switch expression over the enum without a default must cover every Kind, so adding
            // a Kind without a case here fails to compile.
            return switch (kind) {
            case COBBLESTONE -> class_1802.field_20412;
            case STONE -> class_1802.field_20391;
            case COPPER -> class_1802.field_27022;
            case IRON -> class_1802.field_8620;
            case GOLD -> class_1802.field_8695;
            case DIAMOND -> class_1802.field_8477;
            };
    }

    @Override
    public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
        return craft((class_8566) inventory, registryManager);
    }

    @Override
    public boolean method_8115(class_1263 inventory, class_1937 world) {
        return matches((class_8566) inventory, world);
    }
}
