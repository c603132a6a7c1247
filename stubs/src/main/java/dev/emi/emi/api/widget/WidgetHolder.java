// Stand-in for EMI's WidgetHolder: the page a recipe adds its widgets to.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.class_2561;
import net.minecraft.class_5684;

public interface WidgetHolder {
    int getWidth();

    int getHeight();

    <T extends Widget> T add(T widget);

    default SlotWidget addSlot(EmiIngredient stack, int x, int y) {
        return add(new SlotWidget(stack, x, y));
    }

    default TextWidget addText(class_2561 text, int x, int y, int color, boolean shadow) {
        return add(new TextWidget(text, x, y, color, shadow));
    }

    default TooltipWidget addTooltip(BiFunction<Integer, Integer, List<class_5684>> tooltipSupplier, int x, int y, int width, int height) {
        return add(new TooltipWidget(tooltipSupplier, x, y, width, height));
    }
}
