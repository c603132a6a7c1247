// Stand-in for EMI's EmiIngredient: one or more stacks shown in one slot.
package dev.emi.emi.api.stack;

import dev.emi.emi.api.render.EmiRenderable;
import java.util.List;
import net.minecraft.class_332;

public interface EmiIngredient extends EmiRenderable {
    List<EmiStack> getEmiStacks();

    default boolean isEmpty() {
        return getEmiStacks().stream().allMatch(EmiStack::isEmpty);
    }

    @Override
    default void render(class_332 draw, int x, int y, float delta) {
        render(draw, x, y, delta, -1);
    }

    /**
     * Only the first stack is drawn; EMI's list ingredients cycle through their stacks over time.
     */
    default void render(class_332 draw, int x, int y, float delta, int flags) {
        List<EmiStack> stacks = getEmiStacks();
        if (!stacks.isEmpty())
            stacks.get(0).render(draw, x, y, delta, flags);
    }

    static EmiIngredient of(List<? extends EmiIngredient> list) {
        List<EmiStack> stacks = list.stream().flatMap(ingredient -> ingredient.getEmiStacks().stream()).toList();
        if (stacks.isEmpty())
            return EmiStack.EMPTY;
        if (stacks.size() == 1)
            return stacks.get(0);
        return () -> stacks;
    }
}
