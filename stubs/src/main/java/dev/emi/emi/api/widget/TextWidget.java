// Stand-in for EMI's TextWidget.
package dev.emi.emi.api.widget;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

public class TextWidget extends Widget {
    private final class_2561 text;
    private final int x;
    private final int y;
    private final int color;
    private final boolean shadow;

    public TextWidget(class_2561 text, int x, int y, int color, boolean shadow) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.color = color;
        this.shadow = shadow;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(this.x, this.y, class_310.method_1551().field_1772.method_27525(this.text), 10);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51439(class_310.method_1551().field_1772, this.text, this.x, this.y, this.color, this.shadow);
    }
}
