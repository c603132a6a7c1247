package com.elbelia.nltech.nltst.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.TestGame;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.registry.EmiRegistryImpl;
import dev.emi.emi.screen.WidgetGroup;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import net.fabricmc.loader.impl.StandInLauncher;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4597;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The handlers are called as their injections at HEAD of RecipeScreen's mouse methods would call them. */
class EmiRecipeScreenMixinTest {
    /**
     * Filled once per class by the static block below and shared by every test.
     */
    private static final EmiRegistryImpl EMI;

    static {
        // A game instance is built only for what its constructor sets up, before EMI registration
        // runs. The instance itself is discarded.
        new TestGame();
        EMI = StandInLauncher.registerEmi();
    }

    /** Stand-in for EMI's RecipeScreen with the mixin applied. */
    static final class Screen extends EmiRecipeScreenMixin {
    }

    /** Stand-in for EMI's WidgetGroup: a recipe's widgets placed at x, y on the screen. */
    public static final class Group {
        public final List<Widget> widgets;
        private final int x;
        private final int y;

        Group(int x, int y, List<Widget> widgets) {
            this.x = x;
            this.y = y;
            this.widgets = widgets;
        }

        public int x() {
            return this.x;
        }

        public int y() {
            return this.y;
        }
    }

    /**
     * Finds the recipe by its full id string, failing if it is absent. It then lays the recipe out
     * into a holder of the given width and height.
     */
    private static List<Widget> page(String recipeId, int width, int height) {
        EmiRecipe recipe = EMI.recipes.stream().filter(r -> r.getId().toString().equals(recipeId)).findFirst().orElseThrow();
        WidgetGroup holder = new WidgetGroup(width, height);
        recipe.addWidgets(holder);
        return holder.widgets;
    }

    /**
     * Fills the mixin's private page field with the given groups by reflection. Passing no groups
     * gives an empty page.
     */
    private static Screen screen(Group... groups) throws ReflectiveOperationException {
        Screen screen = new Screen();
        Field currentPage = EmiRecipeScreenMixin.class.getDeclaredField("currentPage");
        currentPage.setAccessible(true);
        currentPage.set(screen, List.of(groups));
        return screen;
    }

    /** Calls a handler; true when it cancelled the screen's own handling, returning true. */
    private static boolean call(Screen screen, String handler, Object... args) throws ReflectiveOperationException {
        // Cancellable, so a handler can cancel and supply a return value.
        CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>(handler, true);
        // Matches on the name alone and takes the first method found, so each handler name must be
        // unique in the mixin.
        Method method = Arrays.stream(EmiRecipeScreenMixin.class.getDeclaredMethods()).filter(m -> m.getName().equals(handler)).findFirst().orElseThrow();
        method.setAccessible(true);
        // The callback goes last, in the place where injected handlers take it.
        Object[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = cir;
        method.invoke(screen, all);
        return cir.isCancelled() && Boolean.TRUE.equals(cir.getReturnValue());
    }

    /**
     * Renders the widget into a fresh draw context and reads the y of the first text drawn. It
     * throws if the widget draws no text.
     */
    private static int firstTextY(Widget widget) {
        class_332 context = new class_332(class_310.method_1551(), new class_4597.class_4598());
        widget.method_25394(context, 0, 0, 0.0F);
        return context.texts.get(0).y();
    }

    @Test
    void aScrollOverAMachineDescriptionScrollsItsPrivateWidget() throws ReflectiveOperationException {
        // The blast furnace page held 36 high: its one description line at y 30 overflows by 6.
        List<Widget> widgets = page("nltst:material_processor_recipe/primitive_blast_furnace/primitive_blast_furnace_process_0", 208, 36);
        // Selected by simple class name, because the description widget's type is not reachable
        // from here.
        Widget description = widgets.stream().filter(w -> w.getClass().getSimpleName().equals("GradeAwareDescriptionWidget")).findFirst().orElseThrow();
        assertEquals(30, firstTextY(description));
        Screen screen = screen(new Group(100, 50, widgets));

        // At y 52 the mouse is 2 into the group, well above the description line at 30.
        assertFalse(call(screen, "nltst$forwardScrolled", 100.0 + 10, 50.0 + 2, -1.0), "outside the description");
        // At y 82 the mouse is 32 into the group, which falls on the description.
        assertTrue(call(screen, "nltst$forwardScrolled", 100.0 + 10, 50.0 + 32, -1.0));
        // The text moves from 30 to 24, scrolled up by exactly the 6 it overflowed.
        assertEquals(24, firstTextY(description));
        assertFalse(call(screen(), "nltst$forwardScrolled", 0.0, 0.0, 1.0), "an empty page");
    }

    @Test
    void aDragRotatesTheMultiblockModelUntilTheButtonIsReleased() throws ReflectiveOperationException {
        // The multiblock page is laid out 242 by 260.
        List<Widget> widgets = page("nltst:rocket_fuel_controller_multiblock", 242, 260);
        // Takes the page's last widget as the model preview.
        Widget preview = widgets.get(widgets.size() - 1);
        Screen screen = screen(new Group(30, 20, widgets));

        assertFalse(call(screen, "nltst$forwardDragged", 30.0 + 121, 20.0 + 160, 0, 5.0, 3.0), "no drag was started");
        // The click uses widget-relative coordinates: the screen point (151, 180) minus the group
        // origin (30, 20) gives (121, 160).
        assertTrue(preview.mouseClicked(121, 160, 0));
        assertTrue(call(screen, "nltst$forwardDragged", 30.0 + 121, 20.0 + 160, 0, 5.0, 3.0));
        // A drag with button 1 is not forwarded, even while a button 0 drag is active.
        assertFalse(call(screen, "nltst$forwardDragged", 30.0 + 121, 20.0 + 160, 1, 5.0, 3.0), "another button");
        assertTrue(call(screen, "nltst$forwardReleased", 30.0 + 121, 20.0 + 160, 0));
        // After the release, a drag with the same button is no longer forwarded.
        assertFalse(call(screen, "nltst$forwardDragged", 30.0 + 121, 20.0 + 160, 0, 5.0, 3.0), "released");
    }
}
