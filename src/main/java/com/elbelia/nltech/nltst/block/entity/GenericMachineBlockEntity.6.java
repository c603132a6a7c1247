package com.elbelia.nltech.nltst.block.entity;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.material.MaterialPredicate;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for a machine whose slots, tanks, energy limits and grade overload behaviour all
 * come from its MachineDefinition. configureRuntimeFromDefinition copies those settings onto the
 * runtime state.
 */
public class GenericMachineBlockEntity extends class_2586 implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
    private String machineId = "";
    /**
     * Starts with zero slots. configureRuntimeFromDefinition resizes it to the definition's
     * slotCount.
     */
    private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
    private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
    private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
    private SimpleDynamicEnergyStorage dynamicEnergyStorage = new SimpleDynamicEnergyStorage(0.0, 0.0, 0.0);
    private double gradeStress;
    private int gradeFaultTicks;
    private int gradeThrottleTicks;
    private boolean gradeJammed;
    private String lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
    private String lastGradeDetail = "No active power moving.";
    private String lastTransferGradeDisplay = "";
    /**
     * Starts at Long.MIN_VALUE so that no real tick matches it before the first grade event is
     * recorded.
     */
    private long lastGradeEventTick = Long.MIN_VALUE;
    private String lastProcessingFailureSignature = "";

    /**
     * Inserts in two passes. It first tops up matching non-empty stacks, then fills empty slots,
     * so partial stacks are merged before new slots are used. With simulate, only a copy is
     * shrunk. Otherwise the caller's stack is shrunk in place. Returns true only when everything
     * fits. For example, an existing stack of 60 with a limit of 64 takes 4 of an incoming 10, and
     * the other 6 go into the first empty slot.
     */
    private boolean insertIntoRoleSlots(String role, class_1799 stack, boolean simulate) {
        if (stack.method_7960()) {
            return true;
        }
        class_1799 working = simulate ? stack.method_7972() : stack;
        for (int slotIndex = 0; slotIndex < machineSlots.size() && !working.method_7960(); slotIndex++) {
            if (!slotMatchesTransferRole(getMachineSlotRole(slotIndex), role)) {
                continue;
            }
            class_1799 existing = machineSlots.get(slotIndex);
            if (existing.method_7960() || !class_1799.method_31577(existing, working)) {
                continue;
            }
            // The per-slot limit is the smaller of the item's max stack size and the inventory's
            // max count. An overfull slot makes move negative and is skipped.
            int move = Math.min(working.method_7947(), Math.min(existing.method_7914(), method_5444()) - existing.method_7947());
            if (move <= 0) {
                continue;
            }
            if (!simulate) {
                existing.method_7933(move);
            }
            working.method_7934(move);
        }
        for (int slotIndex = 0; slotIndex < machineSlots.size() && !working.method_7960(); slotIndex++) {
            if (!slotMatchesTransferRole(getMachineSlotRole(slotIndex), role)) {
                continue;
            }
            class_1799 existing = machineSlots.get(slotIndex);
            if (!existing.method_7960()) {
                continue;
            }
            int move = Math.min(working.method_7947(), Math.min(working.method_7914(), this.method_5444()));
            class_1799 movedStack = working.method_7972();
            movedStack.method_7939(move);
            if (!simulate) {
                machineSlots.set(slotIndex, movedStack);
            }
            working.method_7934(move);
        }
        return working.method_7960();
    }

    /**
     * A blank requested role matches no slot. A slot whose role is "generic" accepts every
     * non-blank role. Case and surrounding whitespace are ignored.
     */
    private boolean slotMatchesTransferRole(String slotRole, String requestedRole) {
        String normalizedSlot = normalizeRole(slotRole);
        String normalizedRequested = normalizeRole(requestedRole);
        if (normalizedRequested.isBlank()) {
            return false;
        }
        return normalizedRequested.equals(normalizedSlot) || "generic".equals(normalizedSlot);
    }

    /**
     * An empty slot counts a full per-slot limit for the sample item. A matching partial stack
     * counts only its free space, and Math.max keeps an overfull slot from subtracting.
     */
    private int totalAdditionalCapacity(String role, class_1799 sampleStack) {
        int total = 0;
        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            if (!slotMatchesTransferRole(getMachineSlotRole(slotIndex), role)) {
                continue;
            }
            class_1799 existing = machineSlots.get(slotIndex);
            if (existing.method_7960()) {
                total += Math.min(sampleStack.method_7914(), this.method_5444());
            } else if (class_1799.method_31577(existing, sampleStack)) {
                total += Math.max(0, Math.min(existing.method_7914(), this.method_5444()) - existing.method_7947());
            }
        }
        return total;
    }

    private boolean hasAvailableRoleSlot(String role) {
        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), role) && machineSlots.get(slotIndex).method_7960()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the same targets in the same order that storeReturnedStack uses. The source slot is a
     * last resort, and only when it will be empty.
     */
    private boolean canStoreReturnedStack(class_1799 returnedStack, int fallbackSlot, boolean sourceWillBeEmpty) {
        if (returnedStack.method_7960()) {
            return true;
        }
        return canStoreInRole(machineDefinition.containerOutputSlotRole(), returnedStack)
            || canStoreInRole("container_output", returnedStack)
            || canStoreInRole("output", returnedStack)
            || (sourceWillBeEmpty && canInsertIntoRole(getMachineSlotRole(fallbackSlot), returnedStack));
    }

    private void storeReturnedStack(class_1799 returnedStack, int fallbackSlot, boolean sourceWillBeEmpty) {
        if (returnedStack.method_7960()) {
            return;
        }
        if (insertIntoOutputRole(machineDefinition.containerOutputSlotRole(), returnedStack)) {
            return;
        }
        if (insertIntoOutputRole("container_output", returnedStack)) {
            return;
        }
        if (insertIntoOutputRole("output", returnedStack)) {
            return;
        }
        // Overwrites the source slot. This is reached only when the caller says the source will be
        // emptied.
        if (sourceWillBeEmpty) {
            machineSlots.set(fallbackSlot, returnedStack.method_7972());
        }
    }

    /**
     * "empty_shell" gives the container's empty shell, or nothing when the stack is not a
     * container. "remainder_item" gives one of the registered item, or nothing when the id is
     * unparsable or unregistered. Any other policy returns nothing.
     */
    private class_1799 resolveReturnedInputStack(GenericMachineMaterialProfile.ItemInputDefinition itemInput, class_1799 sourceStack) {
        return switch (itemInput.returnPolicy()) {
            case "empty_shell" -> {
                NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(sourceStack);
                yield container == null ? class_1799.field_8037 : container.emptyShell().method_7972();
            }
            case "remainder_item" -> {
                class_2960 remainderId = class_2960.method_12829(itemInput.remainderItemId());
                yield remainderId == null || !class_7923.field_41178.method_10250(remainderId)
                    ? class_1799.field_8037
                    : new class_1799(class_7923.field_41178.method_10223(remainderId));
            }
            default -> class_1799.field_8037;
        };
    }

    /**
     * The item selector takes precedence in this order: itemId, then itemTag, then processingForm.
     * An input that sets none of them never matches.
     */
    private boolean matchesItemInputDefinition(class_1799 stack, GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
        if (stack.method_7960()) {
            return false;
        }
        if (!itemInput.itemId().isBlank()) {
            class_2960 itemId = class_2960.method_12829(itemInput.itemId());
            boolean matchesExplicitItem = itemId != null && stack.method_7909() == class_7923.field_41178.method_10223(itemId);
            // The id string "nltst:iron_ingot" also accepts the stack matched by
            // class_1802.field_8620.
            boolean matchesVanillaIronAlias = "nltst:iron_ingot".equals(itemInput.itemId()) && stack.method_31574(class_1802.field_8620);
            if (!(matchesExplicitItem || matchesVanillaIronAlias)) {
                return false;
            }
        } else if (!itemInput.itemTag().isBlank()) {
            class_6862<class_1792> itemTag = itemInput.itemTagKey();
            if (itemTag == null || !stack.method_31573(itemTag)) {
                return false;
            }
        } else if (itemInput.processingForm().isBlank()) {
            return false;
        } else {
            NltstMaterialRegistry.ManifestationReference manifestation = resolveStackManifestation(stack);
            if (manifestation == null) {
                return false;
            }
            NltstMaterialRegistry.ProcessingForm stackForm = NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type());
            NltstMaterialRegistry.ProcessingForm requiredForm = NltstMaterialRegistry.ProcessingForm.parse(
                itemInput.processingForm(),
                "machine item input processing_form"
            );
            if (stackForm != requiredForm) {
                return false;
            }
        }
        // The material check is skipped only when no form, no material source and the ANY
        // predicate are all configured. In every other case the stack must resolve to a registered
        // material that passes the predicate. Even when the check is skipped, requireFullContainer
        // still falls through to the container test below.
        if (itemInput.processingForm().isBlank() && !itemInput.materialSource() && itemInput.materialPredicate() == MaterialPredicate.ANY) {
            if (!itemInput.requireFullContainer()) {
                return true;
            }
        } else {
            NltstMaterialRegistry.ManifestationReference manifestation = resolveStackManifestation(stack);
            if (manifestation == null) {
                return false;
            }
            NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(manifestation.materialId());
            if (material == null || !itemInput.materialPredicate().test(material)) {
                return false;
            }
        }
        if (itemInput.requireFullContainer()) {
            NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(stack);
            return container != null && container.full();
        }
        return true;
    }

    @Nullable
    private NltstMaterialRegistry.ManifestationReference resolveStackManifestation(class_1799 stack) {
        return NltstMaterialRegistry.resolveStackManifestation(stack);
    }

    /**
     * Logs a signature only when it differs from the previous one. Two alternating failures
     * therefore both log every time they switch.
     */
    private void logProcessFailure(String signature, String detail) {
        if (signature.equals(lastProcessingFailureSignature)) {
            return;
        }
        lastProcessingFailureSignature = signature;
        Nltst.LOGGER.warn("[machine-process] machine={} pos={} {}", machineId, field_11867, detail);
    }

    /**
     * Builds a string such as "any, any[1]". An index is appended only when it is zero or more,
     * and "none" is returned when there are no outputs.
     */
    private String describeRequestedForms(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
        List<String> forms = new ArrayList<>();
        for (GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedItemOutput : processDefinition.resolvedItemOutputs()) {
            String description = resolvedItemOutput.requestedForm() == null
                ? "any"
                : resolvedItemOutput.requestedForm().serializedName();
            if (resolvedItemOutput.outputIndex() >= 0) {
                description += "[" + resolvedItemOutput.outputIndex() + "]";
            }
            forms.add(description);
        }
        return forms.isEmpty() ? "none" : String.join(", ", forms);
    }

    /**
     * When a requirement names neither an item nor a tag, every non-empty stack in a matching-role
     * slot counts. An unparsable item id counts nothing.
     */
    private int countMatchingRequirementItems(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        int total = 0;
        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            if (!slotMatchesTransferRole(getMachineSlotRole(slotIndex), requirement.slotRole())) {
                continue;
            }
            class_1799 stack = machineSlots.get(slotIndex);
            if (stack.method_7960()) {
                continue;
            }
            if (!requirement.itemId().isBlank()) {
                class_2960 itemId = class_2960.method_12829(requirement.itemId());
                if (itemId == null || stack.method_7909() != class_7923.field_41178.method_10223(itemId)) {
                    continue;
                }
            } else if (!requirement.itemTag().isBlank()) {
                class_6862<class_1792> itemTag = requirement.itemTagKey();
                if (itemTag == null || !stack.method_31573(itemTag)) {
                    continue;
                }
            }
            total += stack.method_7947();
        }
        return total;
    }

    /**
     * An itemId that cannot be resolved falls back to the tag. The result is an empty stack when
     * neither resolves.
     */
    private class_1799 buildRequirementSampleStack(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        if (!requirement.itemId().isBlank()) {
            class_2960 itemId = class_2960.method_12829(requirement.itemId());
            if (itemId != null && class_7923.field_41178.method_10250(itemId)) {
                return new class_1799(class_7923.field_41178.method_10223(itemId), requirement.count());
            }
        }
        class_1792 taggedItem = resolveFirstItemInTag(requirement.itemTagKey());
        return taggedItem == null ? class_1799.field_8037 : new class_1799(taggedItem, requirement.count());
    }

    @Nullable
    private class_1792 resolveFirstItemInTag(@Nullable class_6862<class_1792> tagKey) {
        if (tagKey == null) {
            return null;
        }
        // Linear scan in registry order, so "first" means the first registered item carrying the
        // tag.
        for (class_1792 item : class_7923.field_41178) {
            if (item.method_7854().method_31573(tagKey)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The rule is a comma-separated, case-insensitive token list, and any single matching token is
     * enough. "none" and blank tokens are ignored. A null or blank rule matches no side.
     */
    private boolean matchesSideRule(String rule, class_2350 side) {
        if (rule == null || rule.isBlank()) {
            return false;
        }
        // The front is the opposite of getFacing(), and the back is getFacing() itself. Left and
        // right are rotations of the front.
        class_2350 front = getFacing().method_10153();
        class_2350 back = getFacing();
        class_2350 left = front.method_10160();
        class_2350 right = front.method_10170();
        for (String token : rule.toLowerCase(Locale.ROOT).split(",")) {
            String trimmed = token.trim();
            if (trimmed.isBlank() || "none".equals(trimmed)) {
                continue;
            }
            if ("all".equals(trimmed)) {
                return true;
            }
            if ("front".equals(trimmed) && side == front) {
                return true;
            }
            if ("back".equals(trimmed) && side == back) {
                return true;
            }
            if ("left".equals(trimmed) && side == left) {
                return true;
            }
            if ("right".equals(trimmed) && side == right) {
                return true;
            }
            // "sides" means horizontal sides other than front and back, i.e. left and right.
            if ("sides".equals(trimmed) && side.method_10166().method_10179() && side != front && side != back) {
                return true;
            }
            if ("horizontal".equals(trimmed) && side.method_10166().method_10179()) {
                return true;
            }
            if ("vertical".equals(trimmed) && side.method_10166().method_10178()) {
                return true;
            }
            if ("up".equals(trimmed) && side == class_2350.field_11036) {
                return true;
            }
            if ("down".equals(trimmed) && side == class_2350.field_11033) {
                return true;
            }
            // A bare direction name also matches.
            if (trimmed.equals(side.method_10151())) {
                return true;
            }
        }
        return false;
    }

    private String normalizeRole(String rawRole) {
        return rawRole == null ? "" : rawRole.trim().toLowerCase(Locale.ROOT);
    }

    private void configureRuntimeFromDefinition() {
        // Resizing keeps the leading slots. Slots beyond the new count are dropped from this list.
        if (machineSlots.size() != machineDefinition.slotCount) {
            class_2371<class_1799> resizedSlots = class_2371.method_10213(machineDefinition.slotCount, class_1799.field_8037);
            for (int i = 0; i < Math.min(machineSlots.size(), resizedSlots.size()); i++) {
                resizedSlots.set(i, machineSlots.get(i));
            }
            machineSlots = resizedSlots;
        }
        this.materialProfile = machineDefinition.materialProfile;
        Set<String> activeTankIds = new LinkedHashSet<>();
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            activeTankIds.add(tankDefinition.tankId());
            GenericMachineMaterialProfile.TankState existing = materialTanks.get(tankDefinition.tankId());
            if (existing == null) {
                // Tanks new to the profile start empty. Existing tanks keep their contents,
                // clamped down to the new capacity.
                materialTanks.put(tankDefinition.tankId(), new GenericMachineMaterialProfile.TankState());
            } else if (existing.amount() > tankDefinition.capacity()) {
                class_2960 materialIdBeforeClamp = existing.materialId();
                long amountBeforeClamp = existing.amount();
                existing.setContents(materialIdBeforeClamp, amountBeforeClamp, tankDefinition.capacity());
                if (shouldLogFuelModel() && isFuelTankId(tankDefinition.tankId())) {
                    logFuelModel(
                        "tank_clamp source=reconfigure tank=" + tankDefinition.tankId()
                            + " before=" + (materialIdBeforeClamp == null ? "<none>" : materialIdBeforeClamp)
                            + "@" + amountBeforeClamp + " after=" + describeFuelRuntimeSnapshot()
                    );
                }
            }
        }
        List<String> removedTankIds = new ArrayList<>();
        // Iterates over a copy so that removing entries does not break the iteration over the live
        // key set.
        for (String tankId : List.copyOf(materialTanks.keySet())) {
            if (!activeTankIds.contains(tankId)) {
                removedTankIds.add(tankId);
                materialTanks.remove(tankId);
            }
        }
        if (shouldLogFuelModel()) {
            for (String removedTankId : removedTankIds) {
                if (isFuelTankId(removedTankId)) {
                    logFuelModel("tank_remove source=reconfigure tank=" + removedTankId);
                }
            }
        }
        // Rebuilds the storage only when capacity or base flows differ by more than 1e-6. The
        // stored energy is carried into the new instance.
        boolean needsNewStorage = Math.abs(dynamicEnergyStorage.getCapacity() - machineDefinition.energyCapacity) > 1e-6
                || Math.abs(dynamicEnergyStorage.getMaxInsertPerTick() - machineDefinition.maxInputFlow) > 1e-6
                || Math.abs(dynamicEnergyStorage.getMaxExtractPerTick() - machineDefinition.maxOutputFlow) > 1e-6;
        if (needsNewStorage) {
            double previousStored = dynamicEnergyStorage.getStored();
            dynamicEnergyStorage = new SimpleDynamicEnergyStorage(machineDefinition.energyCapacity, effectiveMaxInputFlow(), effectiveMaxOutputFlow());
            dynamicEnergyStorage.setStored(previousStored);
        } else {
            dynamicEnergyStorage.setTransferLimits(effectiveMaxInputFlow(), effectiveMaxOutputFlow());
        }
    }

    private double effectiveMaxInputFlow() {
        // Flow is zero while the machine is jammed or tripped, and scaled while it is throttled.
        // For example, a maxInputFlow of 100 with a throttleFactor of 0.5 gives 50.
        return gradeTransferSuppressed() ? 0.0 : machineDefinition.maxInputFlow * gradeThroughputMultiplier();
    }

    private double effectiveMaxOutputFlow() {
        return gradeTransferSuppressed() ? 0.0 : machineDefinition.maxOutputFlow * gradeThroughputMultiplier();
    }

    private double gradeThroughputMultiplier() {
        if (gradeThrottleTicks <= 0) {
            return 1.0D;
        }
        return machineDefinition.gradeContract().overloadProfile().throttleFactor();
    }

    private boolean gradeTransferSuppressed() {
        return gradeJammed || gradeFaultTicks > 0;
    }

    /**
     * Fault and throttle timers count down by one per tick. Stress decays but never goes below
     * zero. A jam is never cleared here.
     */
    private void tickGradeRuntime(long tick) {
        if (gradeFaultTicks > 0) {
            gradeFaultTicks--;
        }
        if (gradeThrottleTicks > 0) {
            gradeThrottleTicks--;
        }
        gradeStress = Math.max(0.0, gradeStress - machineDefinition.gradeContract().overloadProfile().stressRecoveryPerTick());
        // When a grade event was recorded this tick, its status text is left in place.
        if (lastGradeEventTick == tick) {
            return;
        }
        // Status precedence is jammed, then tripped, then throttled, then idle.
        if (gradeJammed) {
            lastGradeTransferState = "jammed";
            lastGradeDetail = "Machine is jammed. Sneak-right-click to clear the fault.";
            lastTransferGradeDisplay = "";
            return;
        }
        if (gradeFaultTicks > 0) {
            lastGradeTransferState = "tripped";
            lastGradeDetail = "Machine is tripped after unsafe input.";
            lastTransferGradeDisplay = "";
            return;
        }
        if (gradeThrottleTicks > 0) {
            lastGradeTransferState = "throttled";
            lastGradeDetail = "Machine is throttling after overload stress.";
            lastTransferGradeDisplay = "";
            return;
        }
        lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
        lastGradeDetail = "No active power moving.";
        lastTransferGradeDisplay = "";
    }

    private void applyIllegalGradeTransfer(class_3218 world) {
        DynamicEnergyGrade.OverloadProfile overloadProfile = machineDefinition.gradeContract().overloadProfile();
        // With failure mode NONE, violations are ignored entirely and no stress builds up.
        if (overloadProfile.failureMode() == DynamicEnergyGrade.FailureMode.NONE) {
            return;
        }
        gradeStress += overloadProfile.stressPerViolation();
        // Fires once accumulated stress reaches the limit, within a 1e-6 tolerance. For example,
        // 1.5 per violation against a limit of 3 fires on the second violation. Stress then resets
        // to zero.
        if (gradeStress + 1.0E-6D < overloadProfile.stressLimit()) {
            return;
        }
        gradeStress = 0.0D;
        switch (overloadProfile.failureMode()) {
            case TRIP -> {
                // Math.max keeps a longer fault that is already running.
                gradeFaultTicks = Math.max(gradeFaultTicks, overloadProfile.faultTicks());
                lastGradeTransferState = "tripped";
                lastGradeDetail = "Machine tripped after unsafe input.";
                clearActiveCycle();
            }
            case JAM -> {
                gradeJammed = true;
                lastGradeTransferState = "jammed";
                lastGradeDetail = "Machine jammed after repeated unsafe input.";
                clearActiveCycle();
            }
            case THROTTLE -> {
                gradeThrottleTicks = Math.max(gradeThrottleTicks, overloadProfile.faultTicks());
                lastGradeTransferState = "throttled";
                lastGradeDetail = "Machine throttled itself to survive overload.";
                // Reapplies the configuration so the throttle multiplier reaches the storage's
                // transfer limits immediately.
                configureRuntimeFromDefinition();
            }
            case BURN -> {
                lastGradeTransferState = "burned";
                lastGradeDetail = "Machine burned out from overload.";
                burnMachine(world);
            }
            default -> {
            }
        }
    }

    private void burnMachine(class_3218 world) {
        // Breaks the block with drops first. The block state is then placed only if it can be
        // placed at this position, and flag 3 notifies neighbours and clients.
        world.method_22352(field_11867, true);
        if (class_2246.field_10036.method_9564().method_26184(world, field_11867)) {
            world.method_8652(field_11867, class_2246.field_10036.method_9564(), 3);
        }
    }

    /**
     * The fill drive is always applied. A regulated target is set only for regulated drives and is
     * cleared otherwise.
     */
    private void applyDriveProfile() {
        if (machineDefinition.usesRegulatedDrive()) {
            dynamicEnergyStorage.setFillDrive(machineDefinition.driveBase, machineDefinition.driveStiffness);
            dynamicEnergyStorage.setRegulatedDrive(resolveTargetDrive());
        } else {
            dynamicEnergyStorage.clearRegulatedDrive();
            dynamicEnergyStorage.setFillDrive(machineDefinition.driveBase, machineDefinition.driveStiffness);
        }
    }

    private double resolveTargetDrive() {
        // The primary setting value replaces the definition's targetDrive only when the primary
        // setting id is "target_drive".
        if (!machineDefinition.primarySettingId.isBlank() && "target_drive".equals(machineDefinition.primarySettingId)) {
            return getPrimarySettingValue();
        }
        return machineDefinition.targetDrive;
    }
}
