// Stand-in for EMI's SlotWidget: one ingredient in an 18x18 slot, with extra tooltip lines.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5684;

public class SlotWidget extends Widget {
    private final EmiIngredient stack;
    private final int x;
    private final int y;
    private final List<class_2561> tooltip = new ArrayList<>();
    private EmiRecipe recipe;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public SlotWidget appendTooltip(class_2561 text) {
        this.tooltip.add(text);
        return this;
    }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        this.recipe = recipe;
        return this;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(this.x, this.y, 18, 18);
    }

    /**
     * Only the appended lines; EMI's slot also shows the ingredient's own tooltip.
     */
    @Override
    public List<class_5684> getTooltip(int mouseX, int mouseY) {
        return this.tooltip.stream().map(text -> class_5684.method_32662(text.method_30937())).toList();
    }

    /**
     * No slot background is drawn.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.stack.render(context, this.x + 1, this.y + 1, delta, 0);
    }
}
