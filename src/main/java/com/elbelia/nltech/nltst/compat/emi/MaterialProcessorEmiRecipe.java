/*
 * Builds a client-side EMI recipe entry for one process of a generic machine, turning the
 * process's material predicates, item inputs and outputs into EMI ingredients. The constructor
 * resolves everything once against NltstMaterialRegistry and the game registries, and the getters
 * then return those cached lists. Output resolution has three sources: fixed material outputs,
 * fixed item outputs, and resolved outputs that MaterialProcessingGraphResolver computes per
 * source material. addWidgets lays out inputs, a progress arrow, outputs and the workstation in a
 * single row, with a process description underneath.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.material.MaterialPredicate;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_5684;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class MaterialProcessorEmiRecipe implements EmiRecipe {
    /**
     * Identifier of the form nltst:material_processor_recipe/<machineId>/<processId>, so two
     * processes only collide if they share both the machine and the process id.
     */
    private final class_2960 id;
    private final GenericMachineBlockEntity.MachineDefinition machineDefinition;
    private final EmiStack workstation;
    private final GenericMachineMaterialProfile.ProcessDefinition process;
    private final List<EmiIngredient> inputs;
    /**
     * Ingredients as shown in output slots, one per output definition; a resolved output may hold
     * several alternative stacks in one ingredient.
     */
    private final List<EmiIngredient> displayOutputs;
    /**
     * The flattened form of displayOutputs, listing every stack of every display ingredient for
     * getOutputs.
     */
    private final List<EmiStack> outputs;

    public MaterialProcessorEmiRecipe(
            GenericMachineBlockEntity.MachineDefinition machineDefinition,
            EmiStack workstation,
            GenericMachineMaterialProfile.ProcessDefinition process
    ) {
        this.id = new class_2960("nltst", "material_processor_recipe/" + machineDefinition.machineId() + "/" + process.processId());
        this.machineDefinition = machineDefinition;
        this.workstation = workstation;
        this.process = process;
        this.inputs = buildInputs(process);
        this.displayOutputs = buildOutputs(machineDefinition, process);
        // Must run after buildOutputs, because the flattened list is derived from displayOutputs.
        this.outputs = flattenOutputs(displayOutputs);
    }

    @Override
    public EmiRecipeCategory getCategory() {
        return NltstEmiPlugin.INLINE_MACHINE_CATEGORY;
    }

    @Override
    public class_2960 getId() {
        return this.id;
    }

    @Override
    public List<EmiIngredient> getInputs() {
        return this.inputs;
    }

    @Override
    public List<EmiStack> getOutputs() {
        return this.outputs;
    }

    @Override
    public int getDisplayWidth() {
        return 208;
    }

    @Override
    public int getDisplayHeight() {
        return 108;
    }

    /**
     * Every slot is 18x18 and is added only if MaterialInspectorFormatter.fits accepts it, so
     * slots that fall outside the holder are dropped rather than clipped.
     */
    @Override
    public void addWidgets(WidgetHolder widgets) {
        // Inputs start at x=4 and advance 20 pixels each, giving x=4, 24, 44, 64 before the arrow
        // at x=88.
        int inputX = 4;
        for (EmiIngredient input : this.inputs) {
            if (MaterialInspectorFormatter.fits(widgets, inputX, 4, 18, 18)) {
                widgets.addSlot(input, inputX, 4);
            }
            inputX += 20;
        }
        if (MaterialInspectorFormatter.fits(widgets, 168, 4, 18, 18)) {
            SlotWidget workstationSlot = widgets.addSlot(this.workstation, 168, 4);
            MachineEmiDescriptionHelper.appendProcessTooltip(workstationSlot, this.machineDefinition, this.process);
        }
        if (MaterialInspectorFormatter.fits(widgets, 88, 4, 18, 18)) {
            widgets.add(new ProgressArrowWidget(88, 4));
        }
        // Outputs start at x=112 and advance by 20, so the first three sit at 112, 132 and 152,
        // left of the workstation at 168.
        int outputX = 112;
        for (EmiIngredient output : this.displayOutputs) {
            if (MaterialInspectorFormatter.fits(widgets, outputX, 4, 18, 18)) {
                // recipeContext ties each output slot back to this recipe.
                widgets.addSlot(output, outputX, 4).recipeContext(this);
            }
            outputX += 20;
        }
        // The description width is the holder width minus 8, capped at 200 and floored at 0; at
        // the 208-pixel display width this is 200.
        MachineEmiDescriptionHelper.addProcessDescription(widgets, 4, 30, Math.max(0, Math.min(200, widgets.getWidth() - 8)), this.machineDefinition, this.process);
    }

    /**
     * Collects one stack per registered material that passes the predicate, using
     * resolveMaterialStack. Materials that give an empty stack are skipped, and if none remain the
     * result is EMPTY.
     */
    private static EmiIngredient resolveInputIngredient(MaterialPredicate predicate, long amount) {
        List<EmiStack> candidates = new ArrayList<>();
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            if (!predicate.test(material)) {
                continue;
            }
            EmiStack stack = resolveMaterialStack(material.id(), amount);
            if (!stack.isEmpty()) {
                candidates.add(stack);
            }
        }
        return candidates.isEmpty() ? EmiStack.EMPTY : EmiIngredient.of(candidates);
    }

    /**
     * Material inputs are appended even when they resolve to EMPTY, so there is one entry per
     * input definition. Item inputs that resolve to nothing are left out. Material inputs always
     * come before item inputs.
     */
    private static List<EmiIngredient> buildInputs(GenericMachineMaterialProfile.ProcessDefinition process) {
        List<EmiIngredient> values = new ArrayList<>();
        for (GenericMachineMaterialProfile.InputDefinition input : process.inputs()) {
            values.add(resolveInputIngredient(input.condition(), input.amount()));
        }
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : process.itemInputs()) {
            EmiIngredient ingredient = resolveItemIngredient(itemInput);
            if (!ingredient.isEmpty()) {
                values.add(ingredient);
            }
        }
        return List.copyOf(values);
    }

    /**
     * Order is material outputs, then fixed item outputs, then resolved item outputs; any of them
     * that resolve to empty are dropped.
     */
    private static List<EmiIngredient> buildOutputs(
            GenericMachineBlockEntity.MachineDefinition machineDefinition,
            GenericMachineMaterialProfile.ProcessDefinition process
    ) {
        List<EmiIngredient> values = new ArrayList<>();
        for (GenericMachineMaterialProfile.OutputDefinition output : process.outputs()) {
            EmiStack stack = resolveMaterialStack(output.materialId(), output.amount());
            if (!stack.isEmpty()) values.add(stack);
        }
        for (GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : process.itemOutputs()) {
            EmiStack stack = resolveItemStack(itemOutput.itemId(), itemOutput.itemTagKey(), itemOutput.count());
            if (!stack.isEmpty()) values.add(stack);
        }
        for (GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedItemOutput : process.resolvedItemOutputs()) {
            EmiIngredient ingredient = resolveResolvedOutputIngredient(machineDefinition, process, resolvedItemOutput);
            if (!ingredient.isEmpty()) values.add(ingredient);
        }
        return List.copyOf(values);
    }

    /**
     * A display ingredient with three alternatives adds three stacks here, while the display still
     * shows it in one slot.
     */
    private static List<EmiStack> flattenOutputs(List<EmiIngredient> displayOutputs) {
        List<EmiStack> values = new ArrayList<>();
        for (EmiIngredient ingredient : displayOutputs) {
            values.addAll(ingredient.getEmiStacks());
        }
        return List.copyOf(values);
    }

    /**
     * A non-blank processingForm takes precedence, and the itemId and tag of that input are then
     * not consulted.
     */
    private static EmiIngredient resolveItemIngredient(GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
        if (!itemInput.processingForm().isBlank()) {
            return resolveProcessingIngredient(itemInput.processingForm(), itemInput.materialPredicate(), itemInput.count());
        }
        return resolveItemIngredient(itemInput.itemId(), itemInput.itemTagKey(), itemInput.count());
    }

    /**
     * Tries the explicit id first and falls back to the tag only when the id is null, blank,
     * unparsable or not registered. Returns EMPTY if neither yields a stack.
     */
    private static EmiIngredient resolveItemIngredient(String itemId, class_6862<class_1792> itemTag, int count) {
        if (itemId != null && !itemId.isBlank()) {
            class_2960 identifier = class_2960.method_12829(itemId);
            if (identifier != null && class_7923.field_41178.method_10250(identifier)) {
                // For this one id the ingredient also offers the item class_1802.field_8620 at the
                // same count as an alternative.
                if ("nltst:iron_ingot".equals(itemId)) {
                    return EmiIngredient.of(List.of(
                            EmiStack.of(new class_1799((class_1935) class_7923.field_41178.method_10223(identifier), count)),
                            EmiStack.of(new class_1799(class_1802.field_8620, count))
                    ));
                }
                return EmiStack.of(new class_1799((class_1935) class_7923.field_41178.method_10223(identifier), count));
            }
        }
        if (itemTag != null) {
            List<EmiStack> stacks = new ArrayList<>();
            // Scans the whole registry and keeps each entry whose default stack is in the tag,
            // preserving registry iteration order.
            for (class_1792 item : class_7923.field_41178) {
                if (item.method_7854().method_31573(itemTag)) {
                    stacks.add(EmiStack.of(new class_1799(item, count)));
                }
            }
            if (!stacks.isEmpty()) return EmiIngredient.of(stacks);
        }
        return EmiStack.EMPTY;
    }

    /**
     * seenItems is shared across all matching materials, so an item reached through two materials
     * is listed only once.
     */
    private static EmiIngredient resolveProcessingIngredient(String processingForm, MaterialPredicate materialPredicate, int count) {
        NltstMaterialRegistry.ProcessingForm form = NltstMaterialRegistry.ProcessingForm.parse(processingForm, "EMI processing_form");
        List<EmiStack> stacks = new ArrayList<>();
        Set<class_2960> seenItems = new LinkedHashSet<>();
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            if (!materialPredicate.test(material)) {
                continue;
            }
            addProcessingStacks(stacks, seenItems, material, form, count);
        }
        return stacks.isEmpty() ? EmiStack.EMPTY : EmiIngredient.of(stacks);
    }

    /**
     * Adds every manifestation of the material whose type maps to the requested form. The form's
     * fallback manifestation type is used only when none of them matched.
     */
    private static void addProcessingStacks(
            List<EmiStack> stacks,
            Set<class_2960> seenItems,
            NltstMaterialRegistry.CompiledMaterial material,
            NltstMaterialRegistry.ProcessingForm form,
            int count
    ) {
        boolean matchedManifestation = false;
        for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
            if (NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type()) != form) {
                continue;
            }
            matchedManifestation = true;
            addManifestationStack(stacks, seenItems, manifestation, count);
        }
        if (matchedManifestation) return;
        // A null fallback type means the material has nothing for this form and adds no stack.
        NltstMaterialRegistry.ManifestationType fallbackType = form.resolveManifestationType(material);
        if (fallbackType != null) {
            addManifestationStack(stacks, seenItems, material.manifestation(fallbackType), count);
        }
    }

    private static void addManifestationStack(
            List<EmiStack> stacks,
            Set<class_2960> seenItems,
            @Nullable NltstMaterialRegistry.CompiledManifestation manifestation,
            int count
    ) {
        // Hidden manifestations, and those without content or an item, contribute nothing.
        if (manifestation == null || !manifestation.showsInEmi() || manifestation.content() == null || manifestation.content().item() == null) {
            return;
        }
        class_2960 itemId = class_7923.field_41178.method_10221(manifestation.content().item());
        // The set's add returns false for an id it already holds, which is what skips duplicates.
        if (itemId == null || !seenItems.add(itemId)) {
            return;
        }
        stacks.add(EmiStack.of(new class_1799(manifestation.content().item(), count)));
    }

    /**
     * Needs a source item input with a processing form; without one the resolver has no material
     * to work from, so the result is EMPTY.
     */
    private static EmiIngredient resolveResolvedOutputIngredient(
            GenericMachineBlockEntity.MachineDefinition machineDefinition,
            GenericMachineMaterialProfile.ProcessDefinition process,
            GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedItemOutput
    ) {
        GenericMachineMaterialProfile.ItemInputDefinition sourceInput = findSourceInput(process);
        if (sourceInput == null || sourceInput.processingForm().isBlank()) {
            return EmiStack.EMPTY;
        }
        NltstMaterialRegistry.ProcessingForm sourceForm = NltstMaterialRegistry.ProcessingForm.parse(sourceInput.processingForm(), "EMI source processing_form");
        List<EmiStack> stacks = new ArrayList<>();
        for (NltstMaterialRegistry.CompiledMaterial sourceMaterial : NltstMaterialRegistry.all()) {
            // Materials are considered only if they pass the source predicate and have a
            // manifestation type for the source form.
            if (!sourceInput.materialPredicate().test(sourceMaterial) || sourceForm.resolveManifestationType(sourceMaterial) == null) {
                continue;
            }
            // The process is copied with its resolved outputs replaced by just this one
            // definition, so the resolver yields only this output's results for the material. Each
            // result becomes a count-1 stack, and results are not de-duplicated across materials.
            for (MaterialProcessingGraphResolver.ResolvedMachineOutput resolvedOutput : MaterialProcessingGraphResolver.resolveResolvedMachineOutputs(
                    machineDefinition,
                    new GenericMachineMaterialProfile.ProcessDefinition(
                            process.processId(),
                            process.durationTicks(),
                            process.dePerTick(),
                            process.inputs(),
                            process.outputs(),
                            process.itemInputs(),
                            process.itemOutputs(),
                            List.of(resolvedItemOutput),
                            process.requirementGates(),
                            process.outputBlockingBehavior(),
                            process.consumeInputsOnStart()
                    ),
                    sourceMaterial
            )) {
                class_1799 outputStack = NltstMaterialRegistry.createProcessingOutputStack(resolvedOutput.output(), 1);
                if (!outputStack.method_7960()) {
                    stacks.add(EmiStack.of(outputStack));
                }
            }
        }
        return stacks.isEmpty() ? EmiStack.EMPTY : EmiIngredient.of(stacks);
    }

    @Nullable
    private static GenericMachineMaterialProfile.ItemInputDefinition findSourceInput(GenericMachineMaterialProfile.ProcessDefinition process) {
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : process.itemInputs()) {
            if (itemInput.materialSource()) {
                return itemInput;
            }
        }
        return null;
    }

    /**
     * Keeps only the first stack of the ingredient. For a tag that is the first match in registry
     * order, and for the special-cased id it is the registered item itself.
     */
    private static EmiStack resolveItemStack(String itemId, class_6862<class_1792> itemTag, int count) {
        EmiIngredient ingredient = resolveItemIngredient(itemId, itemTag, count);
        if (ingredient.isEmpty()) {
            return EmiStack.EMPTY;
        }
        return ingredient.getEmiStacks().isEmpty() ? EmiStack.EMPTY : ingredient.getEmiStacks().get(0);
    }

    /**
     * A liquid manifestation with a still fluid wins and uses amount as the fluid amount.
     * Otherwise the first anchor stack from MaterialEmiRecipe.buildAnchors is used, which does not
     * take amount. An unknown id gives EMPTY.
     */
    private static EmiStack resolveMaterialStack(class_2960 materialId, long amount) {
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        if (material == null) return EmiStack.EMPTY;
        NltstMaterialRegistry.CompiledManifestation fluid = material.manifestation(NltstMaterialRegistry.ManifestationType.LIQUID);
        if (fluid != null && fluid.content() != null && fluid.content().stillFluid() != null) {
            return EmiStack.of(fluid.content().stillFluid(), amount);
        }
        List<EmiStack> anchors = MaterialEmiRecipe.buildAnchors(material);
        return anchors.isEmpty() ? EmiStack.EMPTY : anchors.get(0);
    }

    @Environment(EnvType.CLIENT)
    private static class ProgressArrowWidget extends Widget {
        private static final class_2960 TEXTURE = new class_2960("nltst", "textures/gui/machine/progress_17.png");

        private final Bounds bounds;

        private ProgressArrowWidget(int x, int y) {
            this.bounds = new Bounds(x, y, 18, 18);
        }

        @Override
        public Bounds getBounds() {
            return this.bounds;
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // Texture width and height are passed equal to the region size, so the whole image is
            // drawn from UV 0,0 into the bounds.
            context.method_25290(TEXTURE, this.bounds.x(), this.bounds.y(), 0.0F, 0.0F, this.bounds.width(), this.bounds.height(), this.bounds.width(), this.bounds.height());
        }

        @Override
        public List<class_5684> getTooltip(int mouseX, int mouseY) {
            return List.of();
        }
    }
}
