package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Minecraft's Screen: a title, its widgets, and input handed to them.
public abstract class class_437 implements class_4068, class_364 {
    protected final class_2561 field_22785; // title
    protected class_310 field_22787; // client
    public int field_22789; // width
    public int field_22790; // height
    protected class_327 field_22793; // textRenderer
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    // getTitle
    public class_2561 method_25440() {
        return this.field_22785;
    }

    // init
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        this.children.clear();
        this.drawables.clear();
        this.focused = null;
        method_25426();
    }

    // init
    protected void method_25426() {
    }

    /** The widgets added with addDrawableChild, in order. */
    public List<class_364> children() {
        return this.children;
    }

    // addDrawableChild
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        this.children.add(child);
        this.drawables.add(child);
        return child;
    }

    // tick
    public void method_25393() {
    }

    // removed
    public void method_25432() {
    }

    // shouldPause
    public boolean method_25421() {
        return true;
    }

    // shouldCloseOnEsc
    public boolean method_25422() {
        return true;
    }

    // close
    public void method_25419() {
        this.field_22787.method_1507(null);
    }

    // renderBackground
    public void method_25420(class_332 context) {
        // Draws this gradient even with no world loaded, where Minecraft's screen draws its dirt
        // background texture instead.
        context.method_25296(0, 0, this.field_22789, this.field_22790, -1072689136, -804253680);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : this.drawables)
            drawable.method_25394(context, mouseX, mouseY, delta);
    }

    // hasShiftDown
    public static boolean method_25442() {
        // Queries window handle 1; Minecraft queries the client's own window.
        return class_3675.method_15987(1L, 340) || class_3675.method_15987(1L, 344);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(this.children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                this.focused = child;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Minecraft sends the release to the child under the cursor, not to the focused one.
        return this.focused != null && this.focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Forwards a drag with any button; Minecraft forwards it only while dragging with the left
        // button.
        return this.focused != null && this.focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        // Tries every child in turn; Minecraft scrolls only the child under the cursor.
        for (class_364 child : this.children)
            if (child.method_25401(mouseX, mouseY, amount))
                return true;
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return this.focused != null && this.focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return this.focused != null && this.focused.method_25400(chr, modifiers);
    }
}
