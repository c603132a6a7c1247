package com.elbelia.nltech.nltst.block.entity;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class GenericMachineBlockEntity extends class_2586 implements class_1263, class_1278,
        ExtendedScreenHandlerFactory, DynamicEnergyNode {
    private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
    private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
    private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
    private SimpleDynamicEnergyStorage dynamicEnergyStorage = new SimpleDynamicEnergyStorage(0.0, 0.0, 0.0);
    @Nullable
    private class_2960 activeMaterialId;
    private int activeRecipeTick;
    private int maxProgress = 20;
    private int activityPerTick;
    private boolean connected;

    /**
     * Reports the first reason the fuel tank cannot be burned, checking in a fixed order: tank
     * state, material, amount, minimum energy, full storage, registry entry, burnability. An empty
     * string means ready. Energy checks come before the registry lookup, so an unregistered
     * material can be reported as an energy blocker.
     */
    private String explainMaterialFuelBurnBlocker(@Nullable GenericMachineMaterialProfile.TankDefinition fuelTank,
            @Nullable GenericMachineMaterialProfile.TankState fuelState) {
        String candidateTankId = fuelTank == null ? "<none>" : fuelTank.tankId();
        class_2960 candidateMaterialId = fuelState == null ? null : fuelState.materialId();
        long candidateAmount = fuelState == null ? 0L : fuelState.amount();
        NltstMaterialRegistry.CompiledMaterial candidateMaterial = candidateMaterialId == null ? null
                : NltstMaterialRegistry.get(candidateMaterialId);
        // Computed before the checks so every log line can show it; it stays "none" unless the
        // material is registered, fuel-enabled and has fuel data.
        String resolvedBurnProfile = candidateMaterial != null && candidateMaterial.fuelEnabled()
                && candidateMaterial.fuel() != null ? candidateMaterialId.toString() : "none";
        if (fuelState == null) {
            logContainerFuel("burn candidate tank=" + candidateTankId
                    + " material=<none> amount=0 burnProfile=none branch=missing_fuel_tank");
            return "missing_fuel_tank";
        }
        if (fuelState.materialId() == null) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=<none> amount=" + candidateAmount
                    + " burnProfile=none branch=no_fuel_material");
            return "no_fuel_material";
        }
        if (!fuelState.canExtract(machineDefinition.fuelBurnAmount())) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=" + resolvedBurnProfile + " branch=insufficient_fuel");
            return "insufficient_fuel";
        }
        // The 1e-06 tolerance keeps rounding error in the stored double from blocking a start that
        // is exactly at the minimum.
        if (dynamicEnergyStorage.getStored() + 1e-06 < machineDefinition.minimumEnergyToStart()) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=" + resolvedBurnProfile + " branch=minimum_energy_to_start");
            return "minimum_energy_to_start";
        }
        // Storage counts as full within 1e-06 of capacity, so a near-full buffer does not start a
        // burn that could add almost nothing.
        if (dynamicEnergyStorage.getStored() >= dynamicEnergyStorage.getCapacity() - 1e-06) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=" + resolvedBurnProfile + " branch=energy_storage_full");
            return "energy_storage_full";
        }
        if (candidateMaterial == null) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=none branch=unknown_material");
            return "unknown_material";
        }
        if (candidateMaterial.fuelEnabled() && candidateMaterial.fuel() != null) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=" + resolvedBurnProfile + " branch=ready");
            // The empty string is the only success value; every blocker returns a non-empty
            // reason.
            return "";
        }
        logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                + candidateAmount + " burnProfile=none branch=material_not_burnable");
        return "material_not_burnable";
    }

    @Nullable
    private class_2960 getActiveReservedFuelMaterialId() {
        if (this.activeMaterialId == null) {
            return null;
        }
        if (!"emitter".equals(machineDefinition.processingTypeName())) {
            return null;
        }
        class_2960 activeMaterialId;
        switch (machineDefinition.emitterMode()) {
            case "material_fuel":
            case "container_material_fuel":
                activeMaterialId = this.activeMaterialId;
                break;
            default:
                activeMaterialId = null;
                break;
        }
        return activeMaterialId;
    }

    // Fuel still held back for the active cycle, prorated by the ticks left in it.
    private long getActiveReservedFuelAmount() {
        if (getActiveReservedFuelMaterialId() == null) {
            return 0L;
        }
        // Clamping maxProgress to at least 1 avoids dividing by zero. For example, fuelBurnAmount
        // 100, maxProgress 20 and activeRecipeTick 5 leave 15 ticks, so 100 * 15 / 20 = 75 is
        // reserved. A tick count past maxProgress reserves 0.
        int totalTicks = Math.max(1, maxProgress);
        int remainingTicks = Math.max(0, totalTicks - Math.max(0, activeRecipeTick));
        return Math.max(0L, Math.round(machineDefinition.fuelBurnAmount() * ((double) remainingTicks / totalTicks)));
    }

    /**
     * An empty list is satisfied. An id with no definition in the profile fails the whole check.
     */
    private boolean requirementsSatisfied(List<String> requirementIds) {
        for (String requirementId : requirementIds) {
            GenericMachineMaterialProfile.RequirementDefinition requirement = materialProfile.requirement(requirementId);
            if (requirement != null && isRequirementSatisfied(requirement)) {
                continue;
            }
            return false;
        }
        return true;
    }

    private boolean isRequirementSatisfied(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        boolean tankMaterialRequirementSatisfied;
        // Unknown requirement types never pass.
        switch (requirement.type()) {
            case "tank_material":
                tankMaterialRequirementSatisfied = isTankMaterialRequirementSatisfied(requirement);
                break;
            case "de_stored":
                // Uses the same 1e-06 tolerance as the burn check, so a store exactly at minDe
                // passes.
                tankMaterialRequirementSatisfied = dynamicEnergyStorage.getStored() + 1e-06 >= requirement.minDe();
                break;
            case "slot_item":
                tankMaterialRequirementSatisfied = countMatchingRequirementItems(requirement) >= requirement.count();
                break;
            case "tank_headroom":
                tankMaterialRequirementSatisfied = hasTankHeadroom(requirement.tankId(), requirement.minHeadroom());
                break;
            case "adjacent_block":
                tankMaterialRequirementSatisfied = hasAdjacentBlockMatch(requirement);
                break;
            case "connected_signal":
                tankMaterialRequirementSatisfied = connected;
                break;
            case "empty_output_space":
                tankMaterialRequirementSatisfied = hasEmptyOutputSpace(requirement);
                break;
            default:
                tankMaterialRequirementSatisfied = false;
                break;
        }
        return tankMaterialRequirementSatisfied;
    }

    private boolean isTankMaterialRequirementSatisfied(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        GenericMachineMaterialProfile.TankState tankState = materialTanks.get(requirement.tankId());
        // Needs a filled tank with at least minAmount. The material must also be in the registry,
        // or the condition is never tested.
        if (tankState != null && tankState.materialId() != null && tankState.amount() >= requirement.minAmount()) {
            NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
            return material != null && requirement.condition().test(material);
        }
        return false;
    }

    private boolean hasTankHeadroom(String tankId, long minHeadroom) {
        GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(tankId);
        GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankId);
        return tankDefinition != null && tankState != null && tankState.headroom(tankDefinition) >= minHeadroom;
    }

    /**
     * Without field_11863 no neighbours can be read, so the requirement fails. Otherwise it passes
     * as soon as any side allowed by the side rule matches.
     */
    private boolean hasAdjacentBlockMatch(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        if (field_11863 == null) {
            return false;
        }
        for (class_2350 side : class_2350.values()) {
            if (matchesSideRule(requirement.sideRule(), side)) {
                class_2680 state = field_11863.method_8320(field_11867.method_10093(side));
                if (matchesAdjacentBlockTarget(state, requirement)
                        && matchesStateProperties(state, requirement.blockStateMatches())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAdjacentBlockTarget(class_2680 state,
            GenericMachineMaterialProfile.RequirementDefinition requirement) {
        // A block id takes precedence over a tag, and the tag is ignored when an id is set. An id
        // or tag that does not parse fails the match, and so does having neither.
        if (!requirement.blockId().isBlank()) {
            class_2960 blockId = class_2960.method_12829(requirement.blockId());
            return blockId != null && class_7923.field_41175.method_10221(state.method_26204()).equals(blockId);
        }
        if (!requirement.blockTag().isBlank()) {
            class_2960 tagId = class_2960.method_12829(requirement.blockTag());
            return tagId != null
                    && state.method_26164(class_6862.method_40092(class_7923.field_41175.method_30517(), tagId));
        }
        return false;
    }

    /**
     * An empty map matches any state. A property the block does not have fails the match.
     */
    private boolean matchesStateProperties(class_2680 state, Map<String, String> expectedValues) {
        for (Map.Entry<String, String> entry : expectedValues.entrySet()) {
            class_2769<?> property = findProperty(state, entry.getKey());
            if (property != null && propertyValueMatches(state, property, entry.getValue())) {
                continue;
            }
            return false;
        }
        return true;
    }

    @Nullable
    private class_2769<?> findProperty(class_2680 state, String propertyName) {
        for (class_2769<?> property : state.method_28501()) {
            if (property.method_11899().equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    private boolean propertyValueMatches(class_2680 state, class_2769 property, String expectedValue) {
        Comparable currentValue = state.method_11654(property);
        // Compares the property's value name as a string, ignoring case, so "TRUE" matches "true".
        return property.method_11901(currentValue).equalsIgnoreCase(expectedValue);
    }

    private boolean hasEmptyOutputSpace(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        // A blank tank id skips the tank check, and a blank slot role skips the slot check. With
        // both blank the requirement always passes.
        boolean tankOkay = requirement.tankId().isBlank()
                || hasTankHeadroom(requirement.tankId(), requirement.minHeadroom());
        boolean slotOkay = true;
        if (!requirement.slotRole().isBlank()) {
            // With no item or tag given, any free slot of the role is enough. Otherwise a sample
            // stack must resolve and fit.
            if (requirement.itemId().isBlank() && requirement.itemTag().isBlank()) {
                slotOkay = hasAvailableRoleSlot(requirement.slotRole());
            } else {
                class_1799 sample = buildRequirementSampleStack(requirement);
                slotOkay = !sample.method_7960() && canStoreInRole(requirement.slotRole(), sample);
            }
        }
        return tankOkay && slotOkay;
    }

    /**
     * With "reset" the cycle's progress is dropped on a stall; with any other behavior progress is
     * kept and only activity stops.
     */
    private void handleProcessStall() {
        activityPerTick = 0;
        if ("reset".equals(machineDefinition.progressBehavior())) {
            clearActiveCycle();
        }
    }

    private boolean canOutputMaterialProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            int copies) {
        return canOutputMaterialProcess(processDefinition, copies, activeMaterialId,
                activeSourceManifestationReference());
    }

    private boolean canOutputMaterialProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            int copies, @Nullable class_2960 resolvedSourceMaterialId) {
        return canOutputMaterialProcess(processDefinition, copies, resolvedSourceMaterialId, null);
    }

    /**
     * Every tank and item output must fit `copies` times. Resolved outputs fall back to
     * activeMaterialId when no source id is given, and fail if there is none.
     */
    private boolean canOutputMaterialProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            int copies, @Nullable class_2960 resolvedSourceMaterialId,
            @Nullable NltstMaterialRegistry.ManifestationReference sourceReference) {
        for (GenericMachineMaterialProfile.OutputDefinition outputDefinition : processDefinition.outputs()) {
            if (maxTankOutputCopies(outputDefinition) < copies) {
                return false;
            }
        }
        for (GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
            if (maxItemOutputCopies(itemOutput) < copies) {
                return false;
            }
        }
        if (processDefinition.usesResolvedItemOutputs()) {
            class_2960 sourceMaterialId = resolvedSourceMaterialId != null ? resolvedSourceMaterialId : activeMaterialId;
            if (sourceMaterialId == null
                    || !canOutputResolvedProcess(processDefinition, sourceMaterialId, sourceReference)) {
                return false;
            }
        }
        return true;
    }

    private String resolveProcessOutputBlockingBehavior(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
        // A non-blank process setting overrides the machine-wide default.
        return processDefinition.outputBlockingBehavior().isBlank() ? machineDefinition.outputBlockingBehavior()
                : processDefinition.outputBlockingBehavior();
    }

    private int countMatchingItemsForRole(GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
        int total = 0;
        // Sums matching stacks across every slot of the role, not just the first match.
        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), itemInput.slotRole())) {
                class_1799 stack = (class_1799) machineSlots.get(slotIndex);
                if (matchesItemInputDefinition(stack, itemInput)) {
                    total += stack.method_7947();
                }
            }
        }
        return total;
    }

    private int maxTankOutputCopies(GenericMachineMaterialProfile.OutputDefinition outputDefinition) {
        GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(outputDefinition.tankId());
        GenericMachineMaterialProfile.TankState tankState = materialTanks.get(outputDefinition.tankId());
        NltstMaterialRegistry.CompiledMaterial outputMaterial = NltstMaterialRegistry.get(outputDefinition.materialId());
        if (tankDefinition != null && tankState != null && outputMaterial != null) {
            // A tank holding another material takes no copies. An empty tank takes any accepted
            // material.
            if (!tankState.isEmpty() && !outputDefinition.materialId().equals(tankState.materialId())) {
                return 0;
            }
            if (!tankDefinition.accepts().test(outputMaterial)) {
                return 0;
            }
            // Headroom divided by the per-copy amount, clamped to at least 1. For example, 1000
            // headroom with an amount of 250 gives 4 copies.
            return (int) (tankState.headroom(tankDefinition) / Math.max(1L, outputDefinition.amount()));
        }
        return 0;
    }

    private int maxItemOutputCopies(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput) {
        class_1799 sample = resolveItemOutputStack(itemOutput);
        if (sample.method_7960()) {
            return 0;
        }
        // For example, 64 free items in the role with a sample of 3 gives 21 copies.
        return totalAdditionalCapacity(itemOutput.slotRole(), sample) / Math.max(1, sample.method_7947());
    }

    private boolean canOutputResolvedProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            class_2960 sourceMaterialId, @Nullable NltstMaterialRegistry.ManifestationReference sourceReference) {
        List<MaterialProcessingGraphResolver.ResolvedMachineOutput> outputs = resolveMachineProcessingOutputs(processDefinition,
                sourceMaterialId);
        // No resolved outputs counts as unable to output. Each resolved output only needs to fit
        // once.
        if (outputs.isEmpty()) {
            return false;
        }
        for (MaterialProcessingGraphResolver.ResolvedMachineOutput output : outputs) {
            if (maxResolvedItemOutputCopies(output, sourceReference) < 1) {
                return false;
            }
        }
        return true;
    }

    private int maxResolvedItemOutputCopies(MaterialProcessingGraphResolver.ResolvedMachineOutput output,
            @Nullable NltstMaterialRegistry.ManifestationReference sourceReference) {
        class_1799 sample = NltstMaterialRegistry.createProcessingOutputStack(output.output(), 1, sourceReference);
        if (sample.method_7960()) {
            return 0;
        }
        return totalAdditionalCapacity(output.slotRole(), sample) / Math.max(1, sample.method_7947());
    }

    @Nullable
    private ResolvedProcessSource findResolvedProcessSource(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
        // Only inputs flagged as material sources are scanned. The first matching stack with a
        // manifestation wins, and stacks without one are skipped.
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
            if (!itemInput.materialSource()) {
                continue;
            }
            for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
                if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), itemInput.slotRole())) {
                    class_1799 stack = (class_1799) machineSlots.get(slotIndex);
                    if (matchesItemInputDefinition(stack, itemInput)) {
                        NltstMaterialRegistry.ManifestationReference manifestation = resolveStackManifestation(stack);
                        if (manifestation != null) {
                            return new ResolvedProcessSource(manifestation.materialId(), manifestation.type(),
                                    manifestation.oreHost(), manifestation.oreGrade(), manifestation.outputRatio());
                        }
                    }
                }
            }
        }
        return null;
    }

    private List<MaterialProcessingGraphResolver.ResolvedMachineOutput> resolveMachineProcessingOutputs(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            class_2960 sourceMaterialId) {
        // An unregistered source is logged and yields an empty list, which callers treat as unable
        // to output.
        if (NltstMaterialRegistry.get(sourceMaterialId) == null) {
            logProcessFailure(processDefinition.processId() + "|missing_material|" + sourceMaterialId,
                    "process " + processDefinition.processId() + " could not load source material " + sourceMaterialId
                    + " while resolving outputs.");
            return List.of();
        }
        List<MaterialProcessingGraphResolver.ResolvedMachineOutput> resolved = MaterialProcessingGraphResolver.resolveResolvedMachineOutputs(machineDefinition,
                processDefinition, sourceMaterialId);
        if (resolved.isEmpty()) {
            logProcessFailure(processDefinition.processId() + "|unresolved_output|" + sourceMaterialId,
                    "process " + processDefinition.processId() + " could not find any outputs for source "
                    + sourceMaterialId + " in processor mode " + machineDefinition.processorMode() + " at grade "
                    + machineDefinition.processGrade().displayString() + " for requested forms "
                    + describeRequestedForms(processDefinition) + ".");
        }
        // Returns an unmodifiable copy, so callers cannot change the resolver's list.
        return List.copyOf(resolved);
    }

    /**
     * Consumes one item at a time so each returned stack can be placed before the next is taken.
     * On a false return, items already taken stay taken.
     */
    private boolean consumeItemInput(GenericMachineMaterialProfile.ItemInputDefinition itemInput, int requiredCount) {
        int remaining = requiredCount;
        for (int slotIndex = 0; slotIndex < machineSlots.size() && remaining > 0; slotIndex++) {
            if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), itemInput.slotRole())) {
                class_1799 stack = (class_1799) machineSlots.get(slotIndex);
                do {
                    if (remaining <= 0 || !matchesItemInputDefinition(stack, itemInput)) {
                        break;
                    }
                    class_1799 returned = resolveReturnedInputStack(itemInput, stack);
                    // When this is the last item, the returned stack may take the slot being
                    // emptied.
                    boolean sourceWillBeEmpty = stack.method_7947() == 1;
                    if (!canStoreReturnedStack(returned, slotIndex, sourceWillBeEmpty)) {
                        return false;
                    }
                    stack.method_7934(1);
                    remaining--;
                    if (!returned.method_7960()) {
                        storeReturnedStack(returned.method_7972(), slotIndex, sourceWillBeEmpty);
                        // Re-read the slot, since storing the returned stack may have replaced the
                        // stack in it.
                        stack = (class_1799) machineSlots.get(slotIndex);
                    }
                } while (!stack.method_7960());
            }
        }
        return remaining <= 0;
    }

    private class_1799 resolveItemOutputStack(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput) {
        // An item id that parses and is registered wins. An unknown id falls back to the tag, and
        // with neither the result is the empty stack.
        if (!itemOutput.itemId().isBlank()) {
            class_2960 itemId = class_2960.method_12829(itemOutput.itemId());
            if (itemId != null && class_7923.field_41178.method_10250(itemId)) {
                return new class_1799((class_1935) class_7923.field_41178.method_10223(itemId), itemOutput.count());
            }
        }
        class_1792 taggedItem = resolveFirstItemInTag(itemOutput.itemTagKey());
        return taggedItem == null ? class_1799.field_8037 : new class_1799(taggedItem, itemOutput.count());
    }

    private boolean insertIntoOutputRole(String role, class_1799 stack) {
        return insertIntoRoleSlots(role, stack, false);
    }

    private boolean canStoreInRole(String role, class_1799 stack) {
        // Passes a copy, so the check cannot change the caller's stack.
        return insertIntoRoleSlots(role, stack.method_7972(), true);
    }

    /**
     * Holds the fields of a manifestation reference so the source found in a slot can be rebuilt
     * as one later.
     */
    private record ResolvedProcessSource(class_2960 materialId, NltstMaterialRegistry.ManifestationType manifestationType,
            @Nullable NltstMaterialRegistry.OreHost oreHost, @Nullable NltstMaterialRegistry.OreGrade oreGrade,
            double outputRatio) {
        NltstMaterialRegistry.ManifestationReference toManifestationReference() {
            return new NltstMaterialRegistry.ManifestationReference(materialId, manifestationType, oreHost, oreGrade,
                    outputRatio);
        }
    }
}
