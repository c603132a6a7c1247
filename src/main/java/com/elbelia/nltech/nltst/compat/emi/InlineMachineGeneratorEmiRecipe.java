/*
 * Builds an EMI recipe display for one machine in one of two modes. With a generator recipe, the
 * input is that recipe's item, or else the items in its tag. Without one, the input lists every
 * registered material the machine's fuel tank accepts. Each material appears as a fluid or anchor
 * stack, or, in container_material_fuel mode, as filled containers that pass the tank's container
 * rules. The ingredient is resolved once in the constructor. addWidgets then places the input
 * slot, the workstation slot and a description, and whether generatorRecipe is null picks the
 * generator or emitter helpers.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("deprecation")
@Environment(EnvType.CLIENT)
public class InlineMachineGeneratorEmiRecipe implements EmiRecipe {
    private final class_2960 id;
    private final GenericMachineBlockEntity.MachineDefinition machineDefinition;
    private final EmiStack workstation;
    private final EmiIngredient inputIngredient;
    /**
     * Null marks source mode and selects the emitter tooltip and description in addWidgets.
     */
    @Nullable
    private final GenericMachineBlockEntity.GeneratorRecipeDefinition generatorRecipe;

    public InlineMachineGeneratorEmiRecipe(GenericMachineBlockEntity.MachineDefinition machineDefinition, EmiStack workstation, GenericMachineBlockEntity.GeneratorRecipeDefinition generatorRecipe) {
        // For machine "press" and recipe "coal", the id is nltst:inline_machine_recipe/press/coal.
        this.id = new class_2960("nltst", "inline_machine_recipe/" + machineDefinition.machineId() + "/" + generatorRecipe.recipeId());
        this.machineDefinition = machineDefinition;
        this.workstation = workstation;
        this.generatorRecipe = generatorRecipe;
         // Resolved here only, so the item and tag lookups are not repeated each time the widgets
         // are built.
         this.inputIngredient = resolveInputIngredient(generatorRecipe);
    }

    public InlineMachineGeneratorEmiRecipe(GenericMachineBlockEntity.MachineDefinition machineDefinition, EmiStack workstation) {
        // Source mode has no recipe id, so the fixed segment source_mode is used instead.
        this.id = new class_2960("nltst", "inline_machine_recipe/" + machineDefinition.machineId() + "/source_mode");
        this.machineDefinition = machineDefinition;
        this.workstation = workstation;
        this.generatorRecipe = null;
        this.inputIngredient = resolveMaterialFuelIngredient(machineDefinition);
    }

    public EmiRecipeCategory getCategory() {
        return NltstEmiPlugin.INLINE_MACHINE_CATEGORY;
    }

    public class_2960 getId() {
        return this.id;
    }

    public java.util.List<EmiIngredient> getInputs() {
        return java.util.List.of(this.inputIngredient);
    }

    public java.util.List<EmiStack> getOutputs() {
        // No outputs are listed; the description text carries what the machine produces.
        return java.util.List.of();
    }

    public int getDisplayWidth() {
        return 208;
    }

    public int getDisplayHeight() {
        return 96;
    }

    public void addWidgets(WidgetHolder widgets) {
        // Each slot is added only if it fits the holder, so a narrower holder drops the slot
        // instead of overflowing.
        if (MaterialInspectorFormatter.fits(widgets, 4, 4, 18, 18)) {
            widgets.addSlot(this.inputIngredient, 4, 4);
        }
        if (MaterialInspectorFormatter.fits(widgets, 186, 4, 18, 18)) {
            // The workstation slot sits at x=186; with its 18-pixel width it ends at 204, leaving
            // 4 pixels inside the 208-pixel display.
            SlotWidget workstationSlot = widgets.addSlot(this.workstation, 186, 4);
            if (this.generatorRecipe != null) {
                MachineEmiDescriptionHelper.appendGeneratorTooltip(workstationSlot, this.machineDefinition, this.generatorRecipe);
            } else {
                MachineEmiDescriptionHelper.appendEmitterTooltip(workstationSlot, this.machineDefinition);
            }
        }
        // The width is clamped to 0..198: a holder 208 wide gives 200, capped to 198, and a holder
        // 6 wide gives -2, raised to 0.
        int descriptionWidth = Math.max(0, Math.min(198, widgets.getWidth() - 8));
        if (this.generatorRecipe != null) {
            MachineEmiDescriptionHelper.addGeneratorDescription(widgets, 4, 28, descriptionWidth, this.machineDefinition, this.generatorRecipe);
        } else {
            MachineEmiDescriptionHelper.addEmitterDescription(widgets, 4, 28, descriptionWidth, this.machineDefinition);
        }
    }

    /**
     * An item id wins over a tag. An id that is blank, fails to parse or is not registered falls
     * through to the tag, and if neither resolves the result is EMPTY.
     */
    private static EmiIngredient resolveInputIngredient(GenericMachineBlockEntity.GeneratorRecipeDefinition generatorRecipe) {
        if (!generatorRecipe.inputItemId().isBlank()) {
            class_2960 itemIdentifier = class_2960.method_12829(generatorRecipe.inputItemId());
            if (itemIdentifier != null && class_7923.field_41178.method_10250(itemIdentifier)) {
                return EmiStack.of(new class_1799(class_7923.field_41178.method_10223(itemIdentifier), generatorRecipe.inputCount()));
            }
        }

        if (!generatorRecipe.inputItemTag().isBlank()) {
            class_2960 tagIdentifier = class_2960.method_12829(generatorRecipe.inputItemTag());
            if (tagIdentifier != null) {
                class_6862<class_1792> tagKey = class_6862.method_40092(class_7923.field_41178.method_30517(), tagIdentifier);
                List<EmiStack> stacks = new ArrayList<>();
                // Every registered item is scanned, and each member of the tag gets the same
                // inputCount.
                for (class_1792 item : class_7923.field_41178) {
                    if (item.method_7854().method_31573(tagKey)) {
                        stacks.add(EmiStack.of(new class_1799(item, generatorRecipe.inputCount())));
                    }
                }
                // A tag that parses but matches no item gives EMPTY instead of an empty ingredient
                // list.
                if (!stacks.isEmpty()) {
                    return EmiIngredient.of(stacks);
                }
            }
        }

        return EmiStack.EMPTY;
    }

    private static EmiIngredient resolveMaterialFuelIngredient(GenericMachineBlockEntity.MachineDefinition machineDefinition) {
        // Without a tag matching fuelTankId, the source mode shows no input.
        var tank = machineDefinition.materialProfile().tank(machineDefinition.fuelTankId());
        if (tank == null) {
            return EmiStack.EMPTY;
        }

        List<EmiStack> stacks = new ArrayList<>();
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            if (!tank.accepts().test(material)) {
                continue;
            }

            // In container mode the material is shown only through filled containers, never as a
            // bare fluid or anchor stack.
            if ("container_material_fuel".equals(machineDefinition.emitterMode())) {
                addCompatibleContainers(stacks, material.id(), tank);
                continue;
            }

            // Each stack carries fuelBurnAmount, the quantity shown for the material.
            EmiStack materialStack = resolveMaterialStack(material.id(), machineDefinition.fuelBurnAmount());
            if (!materialStack.isEmpty()) {
                stacks.add(materialStack);
            }
        }

        return stacks.isEmpty() ? EmiStack.EMPTY : EmiIngredient.of(stacks);
    }

    /**
     * Tries the bucket and the three cell sizes in that order. A container that cannot be made or
     * is empty is skipped, and so is one whose inspection fails or breaks the tank's rules.
     */
    private static void addCompatibleContainers(List<EmiStack> stacks, class_2960 materialId, GenericMachineMaterialProfile.TankDefinition tank) {
        for (NltstMaterialRegistry.ManifestationType containerType : java.util.List.of(
                NltstMaterialRegistry.ManifestationType.BUCKET,
                NltstMaterialRegistry.ManifestationType.SMALL_CELL,
                NltstMaterialRegistry.ManifestationType.MEDIUM_CELL,
                NltstMaterialRegistry.ManifestationType.LARGE_CELL
        )) {
            class_1799 filledContainer = NltstMaterialRegistry.createFilledContainer(materialId, containerType);
            if (filledContainer == null || filledContainer.method_7960()) {
                continue;
            }
            NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(filledContainer);
            if (container == null || !matchesContainerPolicy(tank, container)) {
                continue;
            }
            stacks.add(EmiStack.of(filledContainer));
        }
    }

    /**
     * The container must be full. If the tank lists forms, the container's form token must be
     * listed or a wildcard must cover it: any_cell for cells, any_liquid_container or
     * any_gas_container by source kind, or any_container. A listed source kind must match next. An
     * empty list for forms, sources or transport classes accepts every container on that count.
     */
    private static boolean matchesContainerPolicy(GenericMachineMaterialProfile.TankDefinition tank, NltstMaterialRegistry.ContainerStackInfo container) {
        if (!container.full()) {
            return false;
        }
        if (!tank.acceptedContainerForms().isEmpty()) {
            String formToken = container.containerType().serializedName();
            boolean matches = tank.acceptedContainerForms().contains(formToken)
                    || isCell(container.containerType()) && tank.acceptedContainerForms().contains("any_cell")
                    || ("liquid".equals(container.sourceKind()) && tank.acceptedContainerForms().contains("any_liquid_container"))
                    || ("gas".equals(container.sourceKind()) && tank.acceptedContainerForms().contains("any_gas_container"))
                    || tank.acceptedContainerForms().contains("any_container");
            if (!matches) {
                return false;
            }
        }
        if (!tank.acceptedContainerSources().isEmpty() && !tank.acceptedContainerSources().contains(container.sourceKind())) {
            return false;
        }
        // Every listed transport class must be on the container: a tank asking for two classes
        // rejects a container that has only one of them.
        return tank.acceptedContainerTransportClasses().isEmpty()
                || container.transportClasses().containsAll(tank.acceptedContainerTransportClasses());
    }

    private static boolean isCell(NltstMaterialRegistry.ManifestationType manifestationType) {
        return manifestationType == NltstMaterialRegistry.ManifestationType.SMALL_CELL
                || manifestationType == NltstMaterialRegistry.ManifestationType.MEDIUM_CELL
                || manifestationType == NltstMaterialRegistry.ManifestationType.LARGE_CELL;
    }

    /**
     * A still fluid from the LIQUID manifestation is preferred, with the given amount; otherwise
     * the first anchor stack is used, and a material with neither gives EMPTY.
     */
    private static EmiStack resolveMaterialStack(class_2960 materialId, long amount) {
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        if (material == null) {
            return EmiStack.EMPTY;
        }

        NltstMaterialRegistry.CompiledManifestation fluid = material.manifestation(NltstMaterialRegistry.ManifestationType.LIQUID);
        if (fluid != null && fluid.content() != null && fluid.content().stillFluid() != null) {
            return EmiStack.of(fluid.content().stillFluid(), amount);
        }

        List<EmiStack> anchors = MaterialEmiRecipe.buildAnchors(material);
        return anchors.isEmpty() ? EmiStack.EMPTY : anchors.get(0);
    }
}
