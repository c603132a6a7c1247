/*
 * Builds one EMI recipe page per compiled material, showing its manifestations grouped into
 * sections. The constructor works out the anchor stacks, the search inputs (which depend on those
 * anchors), the sections and the page height once, and every later call reuses them. addWidgets
 * sizes a MaterialManifestationsWidget to the space EMI offers. When that space is smaller than
 * the designed size, the widget is told to scroll and no slots are added; otherwise a slot is
 * added for each placement that fits inside the holder.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class MaterialManifestationsEmiRecipe implements EmiRecipe {
    private final class_2960 id;
    private final NltstMaterialRegistry.CompiledMaterial material;
    private final List<EmiStack> anchors;
    private final List<EmiIngredient> inputs;
    private final List<MaterialManifestationsWidget.ManifestationSection> sections;
    private final int displayHeight;

    public MaterialManifestationsEmiRecipe(NltstMaterialRegistry.CompiledMaterial material) {
        // The id path takes the material's id path after "material_manifestations/", so each
        // material gets its own page id.
        this.id = new class_2960("nltst", "material_manifestations/" + material.id().method_12832());
        this.material = material;
        this.anchors = MaterialEmiRecipe.buildAnchors(material);
        this.inputs = MaterialEmiRecipe.buildSearchInputs(material, anchors);
        this.sections = buildSections(material);
        // The height depends on the sections, so it is computed after buildSections.
        this.displayHeight = MaterialManifestationsWidget.heightFor(sections);
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return NltstEmiPlugin.MATERIAL_MANIFESTATIONS_CATEGORY;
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
        return List.of();
    }

    @Override
    public boolean supportsRecipeTree() {
        return false;
    }

    @Override
    public int getDisplayWidth() {
        return 220;
    }

    @Override
    public int getDisplayHeight() {
        return displayHeight;
    }

    @Override
    public void addWidgets(WidgetHolder widgets) {
        int width = MaterialInspectorFormatter.visibleWidth(widgets, getDisplayWidth());
        int height = MaterialInspectorFormatter.visibleHeight(widgets, getDisplayHeight());
        if (width <= 0 || height <= 0) {
            return;
        }
        // If either dimension was clamped, the widget is built in scrolling mode.
        boolean scrolls = height < getDisplayHeight() || width < getDisplayWidth();
        MaterialManifestationsWidget widget = new MaterialManifestationsWidget(0, 0, width, height, material, anchors, sections, scrolls);
        widgets.add(widget);
        if (scrolls) {
            // EMI slots are placed at fixed holder positions and would not follow the widget's
            // scroll offset, so a scrolling view adds none.
            return;
        }
        for (MaterialManifestationsWidget.SlotPlacement slotPlacement : widget.slotPlacements()) {
            // 18 is the slot size; a placement that would overflow the holder is skipped rather
            // than clipped.
            if (MaterialInspectorFormatter.fits(widgets, slotPlacement.x(), slotPlacement.y(), 18, 18)) {
                widgets.addSlot(slotPlacement.ingredient(), slotPlacement.x(), slotPlacement.y());
            }
        }
    }

    private static List<MaterialManifestationsWidget.ManifestationSection> buildSections(NltstMaterialRegistry.CompiledMaterial material) {
        // Every kind is given an empty list up front, so grouped.get(kind) below always finds a
        // list.
        Map<MaterialManifestationsWidget.SectionKind, List<MaterialManifestationsWidget.ManifestationEntry>> grouped = new EnumMap<>(MaterialManifestationsWidget.SectionKind.class);
        for (MaterialManifestationsWidget.SectionKind kind : MaterialManifestationsWidget.SectionKind.values()) {
            grouped.put(kind, new ArrayList<>());
        }

        // Manifestations hidden from EMI, and types that forType maps to no section, are left out.
        for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
            if (!manifestation.showsInEmi()) {
                continue;
            }
            MaterialManifestationsWidget.SectionKind kind = MaterialManifestationsWidget.SectionKind.forType(manifestation.type());
            if (kind == null) {
                continue;
            }
            grouped.get(kind).add(toEntry(manifestation));
        }

        List<MaterialManifestationsWidget.ManifestationSection> output = new ArrayList<>();
        // Sections come out in SectionKind declaration order, whatever order the manifestations
        // arrive in, and kinds with no entries produce no section.
        for (MaterialManifestationsWidget.SectionKind kind : MaterialManifestationsWidget.SectionKind.values()) {
            List<MaterialManifestationsWidget.ManifestationEntry> entries = grouped.get(kind);
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            output.add(new MaterialManifestationsWidget.ManifestationSection(kind, List.copyOf(entries)));
        }
        return List.copyOf(output);
    }

    /**
     * An item takes precedence over a fluid. A fluid is shown as 1000 units of its still form. The
     * final flag is true when no ingredient could be built, which includes content that has
     * neither an item nor a fluid.
     */
    private static MaterialManifestationsWidget.ManifestationEntry toEntry(NltstMaterialRegistry.CompiledManifestation manifestation) {
        @Nullable EmiIngredient ingredient = null;
        if (manifestation.content() != null) {
            if (manifestation.content().item() != null) {
                ingredient = EmiStack.of(manifestation.content().item());
            } else if (manifestation.content().stillFluid() != null) {
                ingredient = EmiStack.of(manifestation.content().stillFluid(), 1000L);
            }
        }

        return new MaterialManifestationsWidget.ManifestationEntry(
            manifestation.type(),
            displayLabel(manifestation.type()),
            ingredient,
            manifestation.content() == null || ingredient == null
        );
    }

    /**
     * A graded ore gets a label built from its grade name, with "Deepslate " in front for the
     * deepslate host; for example a grade named "Rich" on deepslate becomes "Deepslate Rich Ore".
     * Any other type uses its translation key.
     */
    private static String displayLabel(NltstMaterialRegistry.ManifestationType type) {
        if (type.isGradeOre() && type.oreGrade() != null) {
            String hostPrefix = type.oreHost() == NltstMaterialRegistry.OreHost.DEEPSLATE ? "Deepslate " : "";
            return hostPrefix + type.oreGrade().displayName() + " Ore";
        }
        return class_2561.method_43471(type.translationKey()).getString();
    }
}
