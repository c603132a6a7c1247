// Stand-in for EMI's EmiRecipeCategory.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.render.EmiRenderable;
import net.minecraft.class_2960;

public class EmiRecipeCategory {
    private final class_2960 id;
    /**
     * Stored but never drawn here; EMI's category renders its icon.
     */
    private final EmiRenderable icon;

    public EmiRecipeCategory(class_2960 id, EmiRenderable icon) {
        this.id = id;
        this.icon = icon;
    }

    public class_2960 getId() {
        return this.id;
    }
}
