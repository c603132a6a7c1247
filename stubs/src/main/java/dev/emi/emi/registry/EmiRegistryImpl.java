// Stand-in for EMI's EmiRegistryImpl: keeps the categories, recipes and stacks the plugins register, and the stacks they hide.
package dev.emi.emi.registry;

import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class EmiRegistryImpl implements EmiRegistry {
    public final List<EmiRecipeCategory> categories = new ArrayList<>();
    public final List<EmiRecipe> recipes = new ArrayList<>();
    public final List<EmiStack> stacks = new ArrayList<>();
    private final List<Predicate<EmiStack>> hiddenStacks = new ArrayList<>();

    @Override
    public void addCategory(EmiRecipeCategory category) {
        this.categories.add(category);
    }

    @Override
    public void addRecipe(EmiRecipe recipe) {
        this.recipes.add(recipe);
    }

    @Override
    public void addEmiStack(EmiStack stack) {
        this.stacks.add(stack);
    }

    @Override
    public void removeEmiStacks(Predicate<EmiStack> predicate) {
        this.hiddenStacks.add(predicate);
    }

    /** True when a removeEmiStacks predicate hides this stack. */
    public boolean isHidden(EmiStack stack) {
        return this.hiddenStacks.stream().anyMatch(predicate -> predicate.test(stack));
    }
}
