// Stand-in for EMI's EmiRegistry: keeps the categories, recipes and stacks a plugin registers, and the stacks it hides.
package dev.emi.emi.api;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class EmiRegistry {
    public final List<EmiRecipeCategory> categories = new ArrayList<>();
    public final List<EmiRecipe> recipes = new ArrayList<>();
    public final List<EmiStack> stacks = new ArrayList<>();
    public final List<Predicate<EmiStack>> hiddenStacks = new ArrayList<>();

    public void addCategory(EmiRecipeCategory category) {
        this.categories.add(category);
    }

    public void addRecipe(EmiRecipe recipe) {
        this.recipes.add(recipe);
    }

    public void addEmiStack(EmiStack stack) {
        this.stacks.add(stack);
    }

    public void removeEmiStacks(Predicate<EmiStack> predicate) {
        this.hiddenStacks.add(predicate);
    }

    /** True when a removeEmiStacks predicate hides this stack. */
    public boolean isHidden(EmiStack stack) {
        return this.hiddenStacks.stream().anyMatch(predicate -> predicate.test(stack));
    }
}
