// Stand-in for EMI's EmiStack: an item or fluid key with an amount.
package dev.emi.emi.api.stack;

import java.util.List;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributeHandler;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3611;
import net.minecraft.class_7923;

public final class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = new EmiStack(null, 0L, null);
    private final Object key;
    private final long amount;
    private final class_1799 itemStack;

    private EmiStack(Object key, long amount, class_1799 itemStack) {
        this.key = key;
        this.amount = amount;
        this.itemStack = itemStack;
    }

    public static EmiStack of(class_1799 stack) {
        return stack.method_7960() ? EMPTY : new EmiStack(stack.method_7909(), stack.method_7947(), stack.method_7972());
    }

    public static EmiStack of(class_1935 item) {
        return of(new class_1799(item));
    }

    public static EmiStack of(class_3611 fluid, long amount) {
        return new EmiStack(fluid, amount, class_1799.field_8037);
    }

    public <T> T getKeyOfType(Class<T> type) {
        return type.isInstance(this.key) ? type.cast(this.key) : null;
    }

    public class_1799 getItemStack() {
        return this.itemStack == null ? class_1799.field_8037 : this.itemStack;
    }

    public class_2561 getName() {
        if (this.key instanceof class_3611 fluid) {
            FluidVariantAttributeHandler handler = FluidVariantAttributes.getHandler(fluid);
            return handler == null ? class_2561.method_43470(class_7923.field_41173.method_10221(fluid).toString()) : handler.getName(FluidVariant.of(fluid));
        }
        return getItemStack().method_7964();
    }

    @Override
    public boolean isEmpty() {
        return this.key == null || this.amount <= 0L;
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public void render(class_332 draw, int x, int y, float delta, int flags) {
        // Fluid stacks draw nothing here and the flags are ignored, while EMI draws a fluid
        // stack's sprite.
        if (this.itemStack != null && !this.itemStack.method_7960())
            draw.method_51427(this.itemStack, x, y);
    }
}
