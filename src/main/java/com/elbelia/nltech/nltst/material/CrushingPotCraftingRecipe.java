/*
 * Implements a special crafting recipe that crushes ore with a crushing pot. The grid must hold
 * one pot and identical ore stacks, and the result is crushed ore scaled to the ore count. The
 * private resolveState scan checks the grid and builds the pot slot, pot stack, sample ore and
 * total count. matches, craft, getRemainder, hasBatchState and consumeBatch each rescan the grid,
 * so nothing is cached between calls. The pot comes back as the remainder, worn by one use per ore
 * item through CrushingPotItem.applyUses. The output is the registry's first legal processing
 * output for the primitive crusher.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.Nltst;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1852;
import net.minecraft.class_1865;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2960;
import net.minecraft.class_5455;
import net.minecraft.class_7710;
import net.minecraft.class_8566;

public class CrushingPotCraftingRecipe extends class_1852 {
    public CrushingPotCraftingRecipe(class_2960 id, class_7710 category) {
        super(id, category);
    }

    public boolean matches(class_8566 inventory, class_1937 world) {
        // Any failure in createResult yields the empty stack, so a grid matches only when it would
        // actually produce an output.
        return !createResult(inventory).method_7960();
    }

    public class_1799 craft(class_8566 inventory, class_5455 registryManager) {
        return createResult(inventory);
    }

    @Override
    public boolean method_8113(int width, int height) {
        // One slot is needed for the pot and at least one for ore, so a 1x1 grid fails and a 1x2
        // grid fits.
        return width * height >= 2;
    }

    public class_2371<class_1799> getRemainder(class_8566 inventory) {
        // Every slot starts with the empty default, so all ore is consumed and only the pot slot
        // gets something back.
        class_2371<class_1799> remainder = class_2371.method_10213(inventory.method_5439(), class_1799.field_8037);
        CraftingState state = resolveState(inventory);
        if (state == null) {
            return remainder;
        }
        // applyUses can return the empty stack when the pot runs out, which consumes the pot. For
        // example, 3 base uses, no shard and 3 ore leave nothing.
        remainder.set(state.potSlot(), CrushingPotItem.applyUses(state.potStack(), state.oreCount()));
        return remainder;
    }

    @Override
    public class_1865<?> method_8119() {
        return Nltst.CRUSHING_POT_RECIPE_SERIALIZER;
    }

    /**
     * This only checks the grid layout, count and pot uses, and not whether the registry has an
     * output, so it can be true where matches is false.
     */
    public static boolean hasBatchState(class_8566 inventory) {
        return resolveState(inventory) != null;
    }

    /**
     * Performs a craft's consumption directly on the inventory. If the grid fails resolveState, it
     * returns false and leaves the inventory untouched.
     */
    public static boolean consumeBatch(class_8566 inventory) {
        CraftingState state = resolveState(inventory);
        if (state == null) {
            return false;
        }

        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960()) {
                continue;
            }

            // Whole ore stacks are cleared rather than one item per slot, because oreCount summed
            // full stack sizes and the pot was charged for all of them.
            if (slot == state.potSlot()) {
                inventory.method_5447(slot, CrushingPotItem.applyUses(state.potStack(), state.oreCount()));
            } else {
                inventory.method_5447(slot, class_1799.field_8037);
            }
        }

        inventory.method_5431();
        return true;
    }

    private static class_1799 createResult(class_8566 inventory) {
        CraftingState state = resolveState(inventory);
        if (state == null) {
            return class_1799.field_8037;
        }

        // All ore stacks were checked against the sample, so the sample's manifestation stands for
        // every ore in the grid.
        NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(state.sampleOreStack());
        if (manifestation == null) {
            return class_1799.field_8037;
        }
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(manifestation.materialId());
        if (material == null) {
            return class_1799.field_8037;
        }

        List<NltstMaterialRegistry.ResolvedProcessingOutput> outputs = NltstMaterialRegistry.resolveLegalProcessingOutputs(
                material,
                "primitive_crusher",
                ProgressionGrade.F,
                NltstMaterialRegistry.ProcessingForm.CRUSHED_ORE
        );
        if (outputs.isEmpty()) {
            return class_1799.field_8037;
        }

        // The output count equals the total ore, e.g. slots of 20 and 12 give 32, and the
        // manifestation is passed along for the output stack.
        return NltstMaterialRegistry.createProcessingOutputStack(outputs.get(0), state.oreCount(), manifestation);
    }

    /**
     * Returns null, meaning no valid batch, unless there is exactly one pot, at least one ore,
     * every ore matches the first, the total is 1 to 64, and the pot can cover that total.
     */
    private static CraftingState resolveState(class_8566 inventory) {
        int potSlot = -1;
        class_1799 potStack = class_1799.field_8037;
        class_1799 sampleOreStack = class_1799.field_8037;
        int oreCount = 0;

        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960()) {
                continue;
            }

            if (stack.method_31574(Nltst.CRUSHING_POT)) {
                // A second pot anywhere rejects the grid.
                if (potSlot >= 0) {
                    return null;
                }
                potSlot = slot;
                potStack = stack;
                continue;
            }

            NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(stack);
            // Any item that is neither the pot nor an ORE-form material blocks the craft entirely.
            if (manifestation == null || NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type()) != NltstMaterialRegistry.ProcessingForm.ORE) {
                return null;
            }

            if (sampleOreStack.method_7960()) {
                sampleOreStack = stack;
            } else if (!class_1799.method_7984(sampleOreStack, stack)) {
                return null;
            }

            // Counts items, not slots: stacks of 40 and 30 total 70, which the 64 limit below
            // rejects.
            oreCount += stack.method_7947();
        }

        if (potSlot < 0 || sampleOreStack.method_7960() || oreCount <= 0 || oreCount > 64) {
            return null;
        }
        // For example, 10 base uses plus a shard with 5 remaining cover up to 15 ore, so 16 is
        // rejected.
        if (!CrushingPotItem.canCoverUses(potStack, oreCount)) {
            return null;
        }

        return new CraftingState(potSlot, potStack, sampleOreStack, oreCount);
    }

    /**
     * Bridge methods cast the generic inventory; passing any other inventory type throws
     * ClassCastException.
     */
    @Override
    public class_2371<class_1799> method_8111(class_1263 inventory) {
        return getRemainder((class_8566) inventory);
    }

    @Override
    public class_1799 method_8116(class_1263 inventory, class_5455 registryManager) {
        return craft((class_8566) inventory, registryManager);
    }

    @Override
    public boolean method_8115(class_1263 inventory, class_1937 world) {
        return matches((class_8566) inventory, world);
    }

    private record CraftingState(int potSlot, class_1799 potStack, class_1799 sampleOreStack, int oreCount) {
    }
}
