// Stand-in for EMI's WidgetGroup: keeps the widgets a recipe adds to its page, in order.
package dev.emi.emi.screen;

import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;
import java.util.ArrayList;
import java.util.List;

public class WidgetGroup implements WidgetHolder {
    public final List<Widget> widgets = new ArrayList<>();
    private final int width;
    private final int height;

    public WidgetGroup(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public <T extends Widget> T add(T widget) {
        this.widgets.add(widget);
        return widget;
    }
}
