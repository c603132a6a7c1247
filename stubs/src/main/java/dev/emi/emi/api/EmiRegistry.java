// Stand-in for EMI's EmiRegistry: what a plugin registers through.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;
import java.util.function.Predicate;

public interface EmiRegistry {
    void addCategory(EmiRecipeCategory category);

    void addRecipe(EmiRecipe recipe);

    void addEmiStack(EmiStack stack);

    void removeEmiStacks(Predicate<EmiStack> predicate);
}
