/*
 * Shows the rocket fuel controller multiblock as an EMI display: two text lines above an
 * interactive structure preview. The display has no outputs. It lists the structure's distinct
 * blocks as inputs, so a search for any of them finds this display. The legend and search inputs
 * are built once per instance. The preview's selected layer and view mode are kept in fields so
 * they carry over between addWidgets calls.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.multiblock.RocketFuelControllerStructure;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public class RocketFuelControllerEmiRecipe implements EmiRecipe {
    private static final class_2960 ID = new class_2960("nltst", "rocket_fuel_controller_multiblock");
    /**
     * Held on the recipe rather than in the widget, so every widget built by addWidgets reads and
     * writes the same layer and view mode through these getter and setter references. The state
     * starts at layer 0 in MODEL view.
     */
    private final AtomicInteger layer = new AtomicInteger(0);
    private final AtomicReference<MultiblockPreviewWidget.ViewMode> viewMode = new AtomicReference<>(MultiblockPreviewWidget.ViewMode.MODEL);
    /**
     * Must stay declared before searchInputs, which is initialized from it; in the reverse order
     * the stream would run on a null map.
     */
    private final Map<Character, EmiIngredient> emiLegend = buildLegend();
    /**
     * Drops EmiStack.EMPTY entries and duplicates, so a block used under several symbols appears
     * only once.
     */
    private final List<EmiIngredient> searchInputs = emiLegend.values().stream()
            .filter(ingredient -> ingredient != null && !ingredient.isEmpty())
            .distinct()
            .toList();

    @Override
    public EmiRecipeCategory getCategory() {
        return NltstEmiPlugin.MULTIBLOCK_CATEGORY;
    }

    @Override
    public class_2960 getId() {
        return ID;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return searchInputs;
    }

    @Override
    public List<EmiStack> getOutputs() {
        return List.of();
    }

    @Override
    public int getDisplayWidth() {
        return 242;
    }

    @Override
    public int getDisplayHeight() {
        return 260;
    }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        int visibleWidth = MaterialInspectorFormatter.visibleWidth(widgets, getDisplayWidth());
        int visibleHeight = MaterialInspectorFormatter.visibleHeight(widgets, getDisplayHeight());
        // Each text line is drawn only if its 10-pixel-high box fits. Math.max keeps the width
        // passed to fits at least 1.
        if (MaterialInspectorFormatter.fits(widgets, 2, 8, Math.max(1, visibleWidth - 4), 10)) {
            widgets.addText(class_2561.method_43471("emi.nltst.rocket_fuel_controller.timing"), 2, 8, 0xFFFFFF, false);
        }
        if (MaterialInspectorFormatter.fits(widgets, 2, 20, Math.max(1, visibleWidth - 4), 10)) {
            widgets.addText(class_2561.method_43471("emi.nltst.rocket_fuel_controller.capacity"), 2, 20, 0xFFFFFF, false);
        }
        // With a visible area of 242 by 260, the preview gets 238 by 220 and starts at y 36, below
        // the text lines. When the visible height is 40 or less, no preview is added.
        int previewWidth = Math.max(0, visibleWidth - 4);
        int previewHeight = Math.max(0, visibleHeight - 40);
        if (previewWidth <= 0 || previewHeight <= 0) {
            return;
        }
        widgets.add(new MultiblockPreviewWidget(
                2,
                36,
                previewWidth,
                previewHeight,
                220,
                RocketFuelControllerStructure.pattern(),
                emiLegend,
                layer::get,
                layer::set,
                viewMode::get,
                viewMode::set
        ));
    }

    /**
     * LinkedHashMap keeps the pattern's legend order. Blocks for which
     * method_9564().method_26215() is true map to EmiStack.EMPTY, which the search-input filter
     * then leaves out.
     */
    private Map<Character, EmiIngredient> buildLegend() {
        Map<Character, EmiIngredient> legend = new LinkedHashMap<>();
        RocketFuelControllerStructure.pattern().legend().forEach((symbol, block) ->
                legend.put(symbol, block.method_9564().method_26215() ? EmiStack.EMPTY : EmiStack.of(block))
        );
        return legend;
    }
}
