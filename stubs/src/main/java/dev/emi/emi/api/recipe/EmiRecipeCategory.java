// Stand-in for EMI's EmiRecipeCategory.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import net.minecraft.class_2960;

public class EmiRecipeCategory {
    private final class_2960 id;
    private final EmiIngredient icon;

    public EmiRecipeCategory(class_2960 id, EmiIngredient icon) {
        this.id = id;
        this.icon = icon;
    }

    public class_2960 getId() {
        return this.id;
    }
}
