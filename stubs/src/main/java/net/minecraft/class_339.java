package net.minecraft;

// Stand-in for Minecraft's ClickableWidget: a box on a screen with a message.
public abstract class class_339 implements class_4068, class_364 {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private class_2561 message;
    private boolean focused;
    public boolean field_22763 = true; // active
    public boolean field_22764 = true; // visible

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    // setMessage
    public void method_25355(class_2561 message) {
        this.message = message;
    }

    // getX
    public int method_46426() {
        return this.x;
    }

    // getY
    public int method_46427() {
        return this.y;
    }

    protected boolean isInside(double mouseX, double mouseY) {
        return this.field_22763 && this.field_22764 && mouseX >= this.x && mouseY >= this.y && mouseX < this.x + this.width && mouseY < this.y + this.height;
    }

    @Override
    public boolean method_25370() {
        return this.focused;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Draws the message centered in white whenever visible. The game's widget instead tracks
        // hover here and leaves drawing to the subclass.
        if (this.field_22764)
            context.method_27534(class_310.method_1551().field_1772, this.message, this.x + this.width / 2, this.y + (this.height - 8) / 2, 0xFFFFFF);
    }
}
