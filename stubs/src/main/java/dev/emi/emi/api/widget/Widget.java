// Stand-in for EMI's Widget: a drawable part of a recipe page.
package dev.emi.emi.api.widget;

import java.util.List;
import net.minecraft.class_4068;
import net.minecraft.class_5684;

public abstract class Widget implements class_4068 {
    public abstract Bounds getBounds();

    public List<class_5684> getTooltip(int mouseX, int mouseY) {
        return List.of();
    }

    public boolean mouseClicked(int mouseX, int mouseY, int button) {
        return false;
    }
}
