// Stand-in for EMI's WidgetHolder: keeps the widgets a recipe adds to its page, in order.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.class_2561;
import net.minecraft.class_5684;

public class WidgetHolder {
    public final List<Widget> widgets = new ArrayList<>();
    private final int width;
    private final int height;

    public WidgetHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public <T extends Widget> T add(T widget) {
        this.widgets.add(widget);
        return widget;
    }

    public SlotWidget addSlot(EmiIngredient stack, int x, int y) {
        return add(new SlotWidget(stack, x, y));
    }

    public TextWidget addText(class_2561 text, int x, int y, int color, boolean shadow) {
        return add(new TextWidget(text, x, y, color, shadow));
    }

    public TooltipWidget addTooltip(BiFunction<Integer, Integer, List<class_5684>> tooltipSupplier, int x, int y, int width, int height) {
        return add(new TooltipWidget(tooltipSupplier, x, y, width, height));
    }
}
