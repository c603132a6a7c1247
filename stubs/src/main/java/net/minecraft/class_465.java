package net.minecraft;

// Stand-in for Minecraft's HandledScreen: a screen over a screen handler, with its slots drawn at x + slot.x, y + slot.y.
public abstract class class_465<T extends class_1703> extends class_437 implements class_3936<T> {
    protected final T field_2797; // handler
    protected int field_2792 = 176; // backgroundWidth
    protected int field_2779 = 166; // backgroundHeight
    protected int field_25267 = 8; // titleX
    protected int field_25268 = 6; // titleY
    protected int field_2776; // x
    protected int field_2800; // y

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    // getScreenHandler
    public T method_17577() {
        return this.field_2797;
    }

    @Override
    protected void method_25426() {
        this.field_2776 = (this.field_22789 - this.field_2792) / 2;
        this.field_2800 = (this.field_22790 - this.field_2779) / 2;
    }

    // drawBackground
    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    // drawForeground
    protected void method_2388(class_332 context, int mouseX, int mouseY) {
        // Draws only the title; Minecraft's screen also draws the player inventory title.
        context.method_51439(this.field_22793, this.field_22785, this.field_25267, this.field_25268, 0x404040, false);
    }

    // drawMouseoverTooltip
    protected void method_2380(class_332 context, int x, int y) {
        for (class_1735 slot : this.field_2797.field_7761) {
            int slotX = this.field_2776 + slot.field_7873;
            int slotY = this.field_2800 + slot.field_7872;
            // Shows only the item name; Minecraft shows the hovered slot's full tooltip, and only
            // while the cursor holds nothing.
            if (slot.method_7681() && x >= slotX - 1 && x < slotX + 17 && y >= slotY - 1 && y < slotY + 17)
                context.method_51438(this.field_22793, slot.method_7677().method_7964(), x, y);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_2389(context, delta, mouseX, mouseY);
        super.method_25394(context, mouseX, mouseY, delta);
        for (class_1735 slot : this.field_2797.field_7761)
            context.method_51427(slot.method_7677(), this.field_2776 + slot.field_7873, this.field_2800 + slot.field_7872);
        context.method_51448().method_22903();
        context.method_51448().method_46416(this.field_2776, this.field_2800, 0.0F);
        method_2388(context, mouseX, mouseY);
        context.method_51448().method_22909();
    }

    // handledScreenTick
    protected void method_37432() {
    }

    @Override
    public final void method_25393() {
        super.method_25393();
        // Minecraft also needs the player alive and not removed, and closes the screen otherwise.
        if (this.field_22787.field_1724 != null)
            method_37432();
    }

    @Override
    public void method_25432() {
        if (this.field_22787.field_1724 != null)
            this.field_2797.method_7595(this.field_22787.field_1724);
    }

    @Override
    public void method_25419() {
        if (this.field_22787.method_1562() != null)
            this.field_22787.method_1562().serverPlayer().method_7346();
        super.method_25419();
    }
}
