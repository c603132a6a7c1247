/*
 * Forwards mouse drag, release and scroll events from EMI's recipe screen to recipe widgets that
 * expose handleExternalMouse* methods, so interactive previews can react to them. The target is
 * marked pseudo, so the mixin applies only when that class is present. Groups and widgets are
 * reached purely by reflection. Each handler asks forwardPreviewInput at the head of EMI's method,
 * and when some widget claims the event it returns true, skipping EMI's own handling.
 */
package com.elbelia.nltech.nltst.mixin.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Pseudo
@Mixin(targets = "dev/emi/emi/screen/RecipeScreen")
public abstract class EmiRecipeScreenMixin {
    @Shadow
    private List<?> currentPage;

    /**
     * Drag deltas travel in the two amount arguments, so every forwarded call shares one
     * five-argument signature.
     */
    @Inject(method = "method_25403", at = @At("HEAD"), cancellable = true)
    private void nltst$forwardDragged(
            double mouseX,
            double mouseY,
            int button,
            double deltaX,
            double deltaY,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (forwardPreviewInput("handleExternalMouseDragged", mouseX, mouseY, button, deltaX, deltaY)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_25406", at = @At("HEAD"), cancellable = true)
    private void nltst$forwardReleased(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // A release has no deltas, so zeros fill both amount slots.
        if (forwardPreviewInput("handleExternalMouseReleased", mouseX, mouseY, button, 0.0D, 0.0D)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_25401", at = @At("HEAD"), cancellable = true)
    private void nltst$forwardScrolled(double mouseX, double mouseY, double amount, CallbackInfoReturnable<Boolean> cir) {
        // A scroll has no button, so 0 is passed, and the scroll amount goes in the first amount
        // slot.
        if (forwardPreviewInput("handleExternalMouseScrolled", mouseX, mouseY, 0, amount, 0.0D)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Walks the page's groups in order and shifts the mouse into each group's local space using
     * its x() and y(). For example, mouse (120, 80) over a group at (100, 50) reaches its widgets
     * as (20, 30). The first widget that returns true ends the search, and an empty or null page
     * returns false.
     */
    private boolean forwardPreviewInput(
            String methodName,
            double mouseX,
            double mouseY,
            int button,
            double amountA,
            double amountB
    ) {
        if (this.currentPage == null || this.currentPage.isEmpty()) {
            return false;
        }

        for (Object group : this.currentPage) {
            try {
                int groupX = invokeInt(group, "x");
                int groupY = invokeInt(group, "y");
                double localX = mouseX - groupX;
                double localY = mouseY - groupY;
                for (Object widget : widgets(group)) {
                    if (invokePreviewWidget(widget, methodName, localX, localY, button, amountA, amountB)) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
                // Groups that can't be inspected by reflection are skipped
            }
        }
        return false;
    }

    /**
     * Calls a public no-argument method by name; a result that is not a Number yields 0.
     */
    private int invokeInt(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName);
        Object result = method.invoke(target);
        return result instanceof Number number ? number.intValue() : 0;
    }

    /**
     * Reads the group's public widgets field; any value that is not a List counts as no widgets.
     */
    private List<?> widgets(Object group) throws ReflectiveOperationException {
        Field widgetsField = group.getClass().getField("widgets");
        Object widgets = widgetsField.get(group);
        return widgets instanceof List<?> list ? list : List.of();
    }

    /**
     * getMethod finds public methods, inherited ones included, while the getDeclaredMethod
     * fallback finds non-public methods declared on the widget's own class only. Only a Boolean
     * TRUE result counts as handled. A missing method, or an exception thrown inside it (wrapped
     * as InvocationTargetException), yields false. Other runtime exceptions reach the group loop's
     * catch, which skips the rest of that group.
     */
    private boolean invokePreviewWidget(
            Object widget,
            String methodName,
            double mouseX,
            double mouseY,
            int button,
            double amountA,
            double amountB
    ) {
        try {
            Method method;
            try {
                method = widget
                        .getClass()
                        .getMethod(methodName, double.class, double.class, int.class, double.class, double.class);
            } catch (NoSuchMethodException ignored) {
                method = widget
                        .getClass()
                        .getDeclaredMethod(methodName, double.class, double.class, int.class, double.class, double.class);
            }
            // A public method of a private class is still not accessible from here.
            method.setAccessible(true);

            Object result = method.invoke(widget, mouseX, mouseY, button, amountA, amountB);
            return Boolean.TRUE.equals(result);
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }
}
