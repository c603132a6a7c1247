// Stand-in for EMI's TooltipWidget: a region whose tooltip is computed from the mouse position.
package dev.emi.emi.api.widget;

import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.class_332;
import net.minecraft.class_5684;

public class TooltipWidget extends Widget {
    private final BiFunction<Integer, Integer, List<class_5684>> tooltipSupplier;
    private final Bounds bounds;

    public TooltipWidget(BiFunction<Integer, Integer, List<class_5684>> tooltipSupplier, int x, int y, int width, int height) {
        this.tooltipSupplier = tooltipSupplier;
        this.bounds = new Bounds(x, y, width, height);
    }

    @Override
    public Bounds getBounds() {
        return this.bounds;
    }

    @Override
    public List<class_5684> getTooltip(int mouseX, int mouseY) {
        return this.tooltipSupplier.apply(mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }
}
