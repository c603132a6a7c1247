/*
 * Lets crushing-pot recipes that carry batch state consume their crafting-grid ingredients through
 * CrushingPotCraftingRecipe when the result is taken, instead of the normal per-craft removal.
 */
package com.elbelia.nltech.nltst.mixin;

import com.elbelia.nltech.nltst.material.CrushingPotCraftingRecipe;

import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_1734;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_8566;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1734.class)
public abstract class CraftingResultSlotMixin {
    @Shadow
    @Final
    private class_1657 field_7868;

    @Shadow
    @Final
    private class_8566 field_7870;

    @Shadow
    protected abstract void method_7669(class_1799 stack);

    /**
     * Runs before the normal take handling. A recipe other than a crushing pot, or a grid without
     * batch state, falls through untouched. onCrafted runs first, and the normal handling is
     * cancelled only when consumeBatch returns true.
     */
    @Inject(method = "method_7667", at = @At("HEAD"), cancellable = true)
    private void nltst$consumeCrushingPotBatch(class_1657 player, class_1799 stack, CallbackInfo ci) {
        class_1937 world = this.field_7868.method_37908();
        Optional<class_3955> match = world.method_8433().method_8132(class_3956.field_17545, this.field_7870, world);
        if (match.isEmpty() || !(match.get() instanceof CrushingPotCraftingRecipe)) {
            return;
        }

        if (CrushingPotCraftingRecipe.hasBatchState(this.field_7870)) {
            this.method_7669(stack);

            if (CrushingPotCraftingRecipe.consumeBatch(this.field_7870)) {
                ci.cancel();
            }
        }
    }
}
