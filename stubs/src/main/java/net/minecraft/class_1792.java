/*
 * Stub item whose settings cover only stack size, durability and recipe remainder, so it has no
 * food behavior.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Minecraft's Item.
public class class_1792 implements class_1935 {
    public static final Map<class_2248, class_1792> field_8003 = new HashMap<>(); // BLOCK_ITEMS
    private final int maxCount;
    private final int maxDamage;
    private final class_1792 recipeRemainder;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.recipeRemainder = settings.recipeRemainder;
    }

    // fromBlock
    public static class_1792 method_7867(class_2248 block) {
        return field_8003.getOrDefault(block, class_1802.field_8162);
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    // getMaxCount
    public final int method_7882() {
        return this.maxCount;
    }

    // getMaxDamage
    public final int method_7841() {
        return this.maxDamage;
    }

    // isDamageable
    public boolean method_7846() {
        return this.maxDamage > 0;
    }

    // getRecipeRemainder
    public final class_1792 method_7858() {
        return this.recipeRemainder;
    }

    // hasRecipeRemainder
    public boolean method_7857() {
        return this.recipeRemainder != null;
    }

    // getTranslationKey
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    // getName
    public class_2561 method_7864(class_1799 stack) {
        return class_2561.method_43471(method_7876());
    }

    // getDefaultStack
    public class_1799 method_7854() {
        return new class_1799(this);
    }

    // use
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Always passes. Minecraft starts eating here for food items.
        return class_1271.method_22430(user.method_5998(hand));
    }

    // useOnBlock
    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    // finishUsing
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        return stack;
    }

    // getUseAction
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8952;
    }

    // getMaxUseTime
    public int method_7881(class_1799 stack) {
        return 0;
    }

    // appendTooltip
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
    }

    // isItemBarVisible
    public boolean method_31567(class_1799 stack) {
        return stack.method_7986();
    }

    // getItemBarStep
    public int method_31569(class_1799 stack) {
        return Math.round(13.0F - (float) stack.method_7919() * 13.0F / (float) this.maxDamage);
    }

    // getItemBarColor
    public int method_31571(class_1799 stack) {
        float fraction = Math.max(0.0F, ((float) this.maxDamage - (float) stack.method_7919()) / (float) this.maxDamage);
        return class_3532.method_15369(fraction / 3.0F, 1.0F, 1.0F);
    }

    // hasGlint
    public boolean method_7886(class_1799 stack) {
        // Always false here. Minecraft shows a glint when the stack has enchantments.
        return false;
    }

    @Override
    public String toString() {
        return class_7923.field_41178.method_10221(this).method_12832();
    }

    // Stand-in for Minecraft's Item.Settings.
    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        class_1792 recipeRemainder;

        // maxCount
        public class_1792.class_1793 method_7889(int maxCount) {
            if (this.maxDamage > 0)
                throw new RuntimeException("Unable to have damage AND stack.");
            this.maxCount = maxCount;
            return this;
        }

        // maxDamage
        public class_1792.class_1793 method_7895(int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxCount = 1;
            return this;
        }

        // recipeRemainder
        public class_1792.class_1793 method_7896(class_1792 recipeRemainder) {
            this.recipeRemainder = recipeRemainder;
            return this;
        }
    }
}
