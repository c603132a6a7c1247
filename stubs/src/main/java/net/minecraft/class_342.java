package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

// Stand-in for Minecraft's TextFieldWidget: editable text with a length limit, a filter and a change listener.
public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Predicate<String> textPredicate = text -> true;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        this(textRenderer, x, y, width, height, null, message);
    }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_342 copyFrom, class_2561 message) {
        super(x, y, width, height, message);
        if (copyFrom != null)
            method_1852(copyFrom.method_1882());
    }

    // setText
    public void method_1852(String text) {
        if (!this.textPredicate.test(text))
            return;
        this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        if (this.changedListener != null)
            this.changedListener.accept(this.text);
    }

    // getText
    public String method_1882() {
        return this.text;
    }

    // setMaxLength
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (this.text.length() > maxLength)
            this.text = this.text.substring(0, maxLength);
    }

    // setTextPredicate
    public void method_1890(Predicate<String> textPredicate) {
        this.textPredicate = textPredicate;
    }

    // setChangedListener
    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    // tick
    public void method_1865() {
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Only focus is checked, and any char is appended at the end. The game also requires the
        // field to be active and editable, drops invalid chars and inserts at the cursor.
        if (!method_25370())
            return false;
        method_1852(this.text + chr);
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean inside = isInside(mouseX, mouseY);
        method_25365(inside);
        return inside;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the text only, with no border, cursor or selection as the game shows.
        if (this.field_22764)
            context.method_25303(class_310.method_1551().field_1772, this.text, this.x + 4, this.y + (this.height - 8) / 2, 0xE0E0E0);
    }
}
