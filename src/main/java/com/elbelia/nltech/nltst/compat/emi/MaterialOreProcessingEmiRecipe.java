/*
 * Builds an EMI recipe entry that shows a material's ore-processing graph. create asks
 * MaterialEmiRecipe for the graph and returns null when there is none, so only materials with a
 * graph get an entry. The constructor fixes the id, the search inputs and the display size at
 * creation time; the height is derived from the recommended width. When EMI lays the recipe out,
 * addWidgets adds a single MaterialProcessingGraphWidget clipped to the visible area.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class MaterialOreProcessingEmiRecipe implements EmiRecipe {
    private final class_2960 id;
    private final NltstMaterialRegistry.CompiledMaterial material;
    private final List<EmiIngredient> inputs;
    private final MaterialProcessingGraphResolver.ProcessingGraph graph;
    private final int displayWidth;
    private final int displayHeight;

    private MaterialOreProcessingEmiRecipe(NltstMaterialRegistry.CompiledMaterial material,
                                           MaterialProcessingGraphResolver.ProcessingGraph graph) {
        // The id is built from the material id's path alone, so a path of "copper" gives
        // nltst:material_ore_processing/copper.
        this.id = new class_2960("nltst", "material_ore_processing/" + material.id().method_12832());
        this.material = material;
        List<EmiStack> anchors = MaterialEmiRecipe.buildAnchors(material);
        // The material's anchor stacks become the recipe inputs, which is how this entry is found
        // from those stacks.
        this.inputs = MaterialEmiRecipe.buildSearchInputs(material, anchors);
        this.graph = graph;
        this.displayWidth = MaterialProcessingGraphWidget.recommendedWidth(graph);
        // The height depends on the width just computed, so these two assignments must stay in
        // this order.
        this.displayHeight = MaterialProcessingGraphWidget.heightFor(graph, displayWidth);
    }

    public static @Nullable MaterialOreProcessingEmiRecipe create(NltstMaterialRegistry.CompiledMaterial material) {
        MaterialProcessingGraphResolver.ProcessingGraph graph = MaterialEmiRecipe.buildProcessingGraph(material);
        if (graph == null) {
            return null;
        }
        return new MaterialOreProcessingEmiRecipe(material, graph);
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return NltstEmiPlugin.ORE_PROCESSING_CATEGORY;
    }

    @Override
    public class_2960 getId() {
        return id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return inputs;
    }

    @Override
    public List<EmiStack> getOutputs() {
        // The recipe lists no outputs, so it is reached only through its inputs.
        return List.of();
    }

    @Override
    public boolean supportsRecipeTree() {
        return false;
    }

    @Override
    public int getDisplayWidth() {
        return displayWidth;
    }

    @Override
    public int getDisplayHeight() {
        return displayHeight;
    }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        int width = MaterialInspectorFormatter.visibleWidth(widgets, getDisplayWidth());
        int height = MaterialInspectorFormatter.visibleHeight(widgets, getDisplayHeight());
        // No widget is added when the visible area has no width or height.
        if (width <= 0 || height <= 0) {
            return;
        }
        widgets.add(new MaterialProcessingGraphWidget(0, 0, width, height, material, graph));
    }
}
