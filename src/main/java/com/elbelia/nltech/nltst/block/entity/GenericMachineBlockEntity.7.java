package com.elbelia.nltech.nltst.block.entity;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1278;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity whose slots, tanks and processing come from the machine definition looked up by
 * machineId; it pushes GUI-visible state to clients only when a watched value changes or 20 ticks
 * have passed.
 */
public class GenericMachineBlockEntity extends class_2586 implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {

    /**
     * These defaults only hold until ensureMachineDefinitionLoaded resolves the id; the fallback
     * definition and empty profile keep the fields non-null before then.
     */
    private String machineId = "";
    private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
    private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
    private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    /**
     * Keyed by tank id; tanks are always walked in materialProfile order, and a tank with no entry
     * here is treated as empty or skipped.
     */
    private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
    private String activeRecipeId = "";
    @Nullable
    private class_2960 activeMaterialId;
    private int activeRecipeTick;
    private int progress;
    private int maxProgress = 20;
    private double gradeStress;
    private int gradeFaultTicks;
    private int gradeThrottleTicks;
    private boolean gradeJammed;
    private String lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
    private String lastGradeDetail = "No active power moving.";
    private String lastTransferGradeDisplay = "";
    /**
     * Integer.MIN_VALUE marks "not yet sent", so the first comparison differs from any ordinary
     * reading.
     */
    private int lastSyncedStored = Integer.MIN_VALUE;
    private int lastSyncedActivity = Integer.MIN_VALUE;
    private int lastSyncedProgress = Integer.MIN_VALUE;
    private int lastSyncedMaxProgress = Integer.MIN_VALUE;
    private int lastSyncedSetting = Integer.MIN_VALUE;
    private int lastSyncedDrive = Integer.MIN_VALUE;
    private int lastSyncedIncoming = Integer.MIN_VALUE;
    private int lastSyncedOutgoing = Integer.MIN_VALUE;
    private int lastSyncedLoss = Integer.MIN_VALUE;
    private String lastSyncedTankSignature = "";
    private String lastSyncedGradeSignature = "";
    private long lastSyncTick = Long.MIN_VALUE;

    /**
     * Blocks whose state lacks the facing property still get a fixed default direction instead of
     * failing.
     */
    private class_2350 getFacing() {
        class_2680 state = method_11010();
        if (state.method_28498(class_2741.field_12481)) {
            return state.method_11654(class_2741.field_12481);
        }
        return class_2350.field_11043;
    }

    /**
     * Runs on the server only, and writes the block state only when the lit value actually
     * differs, so an unchanged machine causes no block update each tick.
     */
    private void syncLitPropertyIfPresent() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        class_2680 state = method_11010();
        if (!state.method_28498(class_2741.field_12548)) {
            return;
        }
        // Lit only for "emitter" machines that have an active recipe or an active material.
        boolean lit = "emitter".equals(machineDefinition.processingTypeName) && (!activeRecipeId.isBlank() || activeMaterialId != null);
        if (state.method_11654(class_2741.field_12548) != lit) {
            field_11863.method_8652(field_11867, state.method_11657(class_2741.field_12548, lit), 3);
        }
    }

    /**
     * Sends only when some watched value moved, when forced, or when 20 world ticks have passed
     * since the last send.
     */
    private void syncStateIfNeeded(boolean force) {
        if (field_11863 == null) {
            return;
        }

        int stored = getMachineGuiEnergyStored();
        int activity = getActivityPerTick();
        int setting = getPrimarySettingValue();
        // Drive and loss are scaled by 100 and rounded, so changes under about 0.01 do not trigger
        // a send; 0.123 and 0.1249 both become 12.
        int drive = (int) Math.round(getLastDrive() * 100.0);
        int incoming = getLastIncomingFlowRounded();
        int outgoing = getLastOutgoingFlowRounded();
        int loss = (int) Math.round(getLastLoss() * 100.0);
        String tankSignature = computeTankSyncSignature();
        String gradeSignature = computeGradeSyncSignature();
        boolean changed = force
                || stored != lastSyncedStored
                || activity != lastSyncedActivity
                || progress != lastSyncedProgress
                || maxProgress != lastSyncedMaxProgress
                || setting != lastSyncedSetting
                || drive != lastSyncedDrive
                || incoming != lastSyncedIncoming
                || outgoing != lastSyncedOutgoing
                || loss != lastSyncedLoss
                || !tankSignature.equals(lastSyncedTankSignature)
                || !gradeSignature.equals(lastSyncedGradeSignature)
                || field_11863.method_8510() - lastSyncTick >= 20L;
        if (!changed) {
            return;
        }

        // The snapshot is recorded before sending, so a repeat call with the same values returns
        // early.
        lastSyncedStored = stored;
        lastSyncedActivity = activity;
        lastSyncedProgress = progress;
        lastSyncedMaxProgress = maxProgress;
        lastSyncedSetting = setting;
        lastSyncedDrive = drive;
        lastSyncedIncoming = incoming;
        lastSyncedOutgoing = outgoing;
        lastSyncedLoss = loss;
        lastSyncedTankSignature = tankSignature;
        lastSyncedGradeSignature = gradeSignature;
        lastSyncTick = field_11863.method_8510();
        if (shouldLogMachineUiSync() && field_11863 instanceof class_3218) {
            Nltst.LOGGER.info(
                    "[machine-ui-sync] server tank snapshot before sync machine={} pos={} tanks={} signature={}",
                    machineId,
                    field_11867,
                    describeTankStates(),
                    tankSignature
            );
        }
        super.method_5431();
        if (field_11863 instanceof class_3218 serverWorld) {
            serverWorld.method_14178().method_14128(field_11867);
        }
        field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
    }

    /**
     * Includes activeRecipeTick, so the signature changes on every tick a recipe advances. A null
     * state, an empty state and a null material all print as "empty" and compare equal. Example:
     * "r|m|5|fuel=m@1000;".
     */
    private String computeTankSyncSignature() {
        StringBuilder signature = new StringBuilder();
        signature.append(activeRecipeId).append('|');
        signature.append(activeMaterialId == null ? "" : activeMaterialId).append('|');
        signature.append(activeRecipeTick).append('|');
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            signature.append(tankDefinition.tankId()).append('=');
            if (tankState == null || tankState.isEmpty() || tankState.materialId() == null) {
                signature.append("empty");
            } else {
                signature.append(tankState.materialId()).append('@').append(tankState.amount());
            }
            signature.append(';');
        }
        return signature.toString();
    }

    /**
     * gradeStress is a raw double in the string, so any change to it, however small, forces a
     * send.
     */
    private String computeGradeSyncSignature() {
        return lastGradeTransferState
                + "|" + lastGradeDetail
                + "|" + lastTransferGradeDisplay
                + "|" + gradeStress
                + "|" + gradeFaultTicks
                + "|" + gradeThrottleTicks
                + "|" + gradeJammed;
    }

    /**
     * A null registry result leaves the current id alone, so an id already held survives a block
     * the registry does not map.
     */
    private void resolveMachineIdFromBlock(class_2248 block) {
        String mappedMachineId = GenericMachineRegistry.resolveMachineId(block);
        if (mappedMachineId != null && !mappedMachineId.equals(machineId)) {
            machineId = mappedMachineId;
        }
    }

    /**
     * The block mapping runs after the definitions load and overrides the stored id. A null or
     * blank id becomes "unknown", and a missing definition gets a fallback, so machineDefinition
     * is never null afterwards. configureRuntimeFromDefinition runs last so it sees the final
     * definition.
     */
    private void ensureMachineDefinitionLoaded() {
        if (field_11863 != null && field_11863.method_8503() != null) {
            ensureMachineDefinitionsLoaded(field_11863.method_8503().method_34864());
        }
        resolveMachineIdFromBlock(method_11010().method_26204());

        String resolvedMachineId = machineId == null ? "" : machineId.trim();
        if (resolvedMachineId.isBlank()) {
            resolvedMachineId = "unknown";
        }

        machineId = resolvedMachineId;
        machineDefinition = GenericMachineRegistry.getMachineDefinition(resolvedMachineId);
        if (machineDefinition == null) {
            machineDefinition = MachineDefinition.fallback(resolvedMachineId);
        }
        configureRuntimeFromDefinition();
    }

    /**
     * Empty stacks are ignored and roles compare case-insensitively; with no roles given the
     * result is false.
     */
    private boolean hasAnyItemInSlotsMatchingRole(String... acceptedRoles) {
        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            class_1799 stack = machineSlots.get(slotIndex);
            if (stack.method_7960()) {
                continue;
            }

            String slotRole = getMachineSlotRole(slotIndex);
            for (String acceptedRole : acceptedRoles) {
                if (acceptedRole.equalsIgnoreCase(slotRole)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasAnyMaterialInTanksMatchingRole(String... acceptedRoles) {
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            if (tankState == null || tankState.isEmpty()) {
                continue;
            }

            for (String acceptedRole : acceptedRoles) {
                if (acceptedRole.equalsIgnoreCase(tankDefinition.role())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canAcceptContainerIntoTank(
            GenericMachineMaterialProfile.TankDefinition tankDefinition,
            GenericMachineMaterialProfile.TankState tankState,
            NltstMaterialRegistry.ContainerStackInfo container
    ) {
        // A container is accepted exactly when no rejection reason is found.
        return explainContainerTankRejection(tankDefinition, tankState, container).isBlank();
    }

    /**
     * Checks run in a fixed order and the first failure names the reason; an empty string means
     * accepted.
     */
    private String explainContainerTankRejection(
            GenericMachineMaterialProfile.TankDefinition tankDefinition,
            GenericMachineMaterialProfile.TankState tankState,
            NltstMaterialRegistry.ContainerStackInfo container
    ) {
        if (!container.full()) {
            return "container_not_full";
        }
        if (container.material() == null || container.materialId() == null) {
            return "container_has_no_material";
        }
        if (!canUseContainerForTank(tankDefinition, container)) {
            return "container_policy_rejected";
        }
        if (!tankState.canAccept(tankDefinition, container.material(), container.capacityMb())) {
            return "tank_predicate_or_capacity_rejected";
        }
        return "";
    }

    /**
     * A capacity of zero or less is always refused. An empty accepted-forms, sources or
     * transport-classes list means no restriction. The transport classes listed must all be
     * present on the container, not just one of them.
     */
    private boolean canUseContainerForTank(
            GenericMachineMaterialProfile.TankDefinition tankDefinition,
            NltstMaterialRegistry.ContainerStackInfo container
    ) {
        if (container.capacityMb() <= 0L) {
            return false;
        }

        if (!tankDefinition.acceptedContainerForms().isEmpty()) {
            String formToken = container.containerType().serializedName();
            // Besides an exact form name, the wildcards any_cell, any_liquid_container,
            // any_gas_container and any_container widen the match.
            boolean matches = tankDefinition.acceptedContainerForms().contains(formToken)
                    || isCellContainer(container.containerType()) && tankDefinition.acceptedContainerForms().contains("any_cell")
                    || "liquid".equals(container.sourceKind()) && tankDefinition.acceptedContainerForms().contains("any_liquid_container")
                    || "gas".equals(container.sourceKind()) && tankDefinition.acceptedContainerForms().contains("any_gas_container")
                    || tankDefinition.acceptedContainerForms().contains("any_container");
            if (!matches) {
                return false;
            }
        }

        if (!tankDefinition.acceptedContainerSources().isEmpty()
                && !tankDefinition.acceptedContainerSources().contains(container.sourceKind())) {
            return false;
        }

        if (!tankDefinition.acceptedContainerTransportClasses().isEmpty()
                && !container.transportClasses().containsAll(tankDefinition.acceptedContainerTransportClasses())) {
            return false;
        }

        return !tankDefinition.requireFullContainer() || container.full();
    }

    private boolean isCellContainer(NltstMaterialRegistry.ManifestationType manifestationType) {
        return manifestationType == NltstMaterialRegistry.ManifestationType.SMALL_CELL
                || manifestationType == NltstMaterialRegistry.ManifestationType.MEDIUM_CELL
                || manifestationType == NltstMaterialRegistry.ManifestationType.LARGE_CELL;
    }

    private void logContainerFuel(String message) {
        Nltst.LOGGER.info("[machine-container-fuel] machine={} pos={} {}", machineId, field_11867, message);
    }

    /**
     * Matches the id with or without the "nltst:" prefix, after trimming and lower-casing.
     */
    private boolean shouldLogFuelModel() {
        String normalized = machineId == null ? "" : machineId.trim().toLowerCase(Locale.ROOT);
        return "nltst:oil_generator".equals(normalized) || "oil_generator".equals(normalized);
    }

    private void logFuelModel(String message) {
        Nltst.LOGGER.info("[machine-fuel-model] machine={} pos={} {}", machineId, field_11867, message);
    }

    private boolean shouldLogMachineUiSync() {
        String normalized = machineId == null ? "" : machineId.trim().toLowerCase(Locale.ROOT);
        return "nltst:oil_generator".equals(normalized) || "oil_generator".equals(normalized);
    }

    /**
     * An explicit fuelTankId wins, so a tank with role "fuel" but a different id is then not a
     * fuel tank. Role is only consulted when no fuelTankId is set.
     */
    private boolean isFuelTankId(String tankId) {
        if (tankId == null || tankId.isBlank()) {
            return false;
        }
        if (!machineDefinition.fuelTankId().isBlank()) {
            return machineDefinition.fuelTankId().equalsIgnoreCase(tankId);
        }
        GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(tankId);
        return tankDefinition != null && "fuel".equalsIgnoreCase(tankDefinition.role());
    }

    private String describeTankStates() {
        if (materialProfile.tanks().isEmpty()) {
            return "<none>";
        }

        StringBuilder description = new StringBuilder();
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            if (!description.isEmpty()) {
                description.append(';');
            }
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            description.append(tankDefinition.tankId()).append('=');
            if (tankState == null || tankState.isEmpty() || tankState.materialId() == null) {
                description.append("empty");
                continue;
            }

            description.append(tankState.materialId())
                    .append('@')
                    .append(tankState.amount())
                    .append('/')
                    .append(tankDefinition.capacity());
        }
        return description.toString();
    }

    private String describeFuelRuntimeSnapshot() {
        FuelRuntimeSnapshot snapshot = getFuelRuntimeSnapshot();
        if (snapshot == null) {
            return "<no-fuel-runtime>";
        }

        return "tank=" + snapshot.tankId()
                + " stored=" + snapshot.storedAmount()
                + "/" + snapshot.tankCapacity()
                + " storedMaterial=" + (snapshot.storedMaterialId() == null ? "<none>" : snapshot.storedMaterialId())
                + " active=" + snapshot.activeReservedAmount()
                + " activeMaterial=" + (snapshot.activeReservedMaterialId() == null ? "<none>" : snapshot.activeReservedMaterialId())
                + " combined=" + snapshot.combinedAmount();
    }

    /**
     * A null from the registry becomes the empty-stack value, so callers test for emptiness
     * instead of null.
     */
    private class_1799 buildFilledContainerStack(class_2960 materialId, NltstMaterialRegistry.ManifestationType manifestationType) {
        class_1799 stack = NltstMaterialRegistry.createFilledContainer(materialId, manifestationType);
        return stack == null ? class_1799.field_8037 : stack;
    }

    /**
     * container_input takes only stacks the registry recognizes as containers, or an empty stack;
     * unknown or null roles refuse everything.
     */
    private boolean canInsertIntoRole(String slotRole, class_1799 stack) {
        String normalizedRole = slotRole == null ? "" : slotRole.toLowerCase(Locale.ROOT);
        return switch (normalizedRole) {
            case "input", "secondary", "fuel", "generic", "battery", "upgrade", "catalyst" -> true;
            case "container_input" -> stack.method_7960() || NltstMaterialRegistry.inspectContainer(stack) != null;
            default -> false;
        };
    }

    /**
     * Null, blank or unrecognized kinds fall back to "liquid".
     */
    private String normalizeTransportKind(String transportKind) {
        String normalized = transportKind == null ? "" : transportKind.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "liquid", "gas", "universal" -> normalized;
            default -> "liquid";
        };
    }

    /**
     * "universal" needs a fluid or gas object. "gas" also accepts GAS state without a gas object.
     * The liquid default also takes MOLTEN and SLURRY states.
     */
    private boolean materialMatchesTransportKind(NltstMaterialRegistry.CompiledMaterial material, String transportKind) {
        if ("universal".equals(transportKind)) {
            return material.fluid() != null || material.gas() != null;
        }
        if ("gas".equals(transportKind)) {
            return material.gas() != null || material.state() == NltstMaterialRegistry.MaterialState.GAS;
        }
        return material.fluid() != null || material.state() == NltstMaterialRegistry.MaterialState.LIQUID
                || material.state() == NltstMaterialRegistry.MaterialState.MOLTEN
                || material.state() == NltstMaterialRegistry.MaterialState.SLURRY;
    }

    /**
     * Passing an empty stack makes container_input count as an insert role.
     */
    private boolean isInsertRole(String slotRole) {
        return canInsertIntoRole(slotRole, class_1799.field_8037);
    }

    /**
     * "generic" is both an insert and an extract role.
     */
    private boolean isExtractRole(String slotRole) {
        String normalizedRole = slotRole == null ? "" : slotRole.toLowerCase(Locale.ROOT);
        return "output".equals(normalizedRole)
                || "container_output".equals(normalizedRole)
                || "byproduct".equals(normalizedRole)
                || "generic".equals(normalizedRole);
    }

    /**
     * Moves at most one container per call, into the first tank in profile order that allows
     * manual insert and accepts it. Tanks without state are skipped.
     */
    private boolean tryInsertMaterialContainer(class_1657 player, class_1268 hand, class_1799 heldStack, NltstMaterialRegistry.ContainerStackInfo container) {
        ensureMachineDefinitionLoaded();
        if (container.materialId() == null || container.material() == null) {
            return false;
        }

        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            if (!tankDefinition.allowManualInsert()) {
                continue;
            }

            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            if (tankState == null || !canAcceptContainerIntoTank(tankDefinition, tankState, container)) {
                continue;
            }

            // Outside creative one container is used up and its empty shell is returned: into the
            // hand if the stack ran out, else into the inventory, else dropped. The shell is
            // copied so the container info's stack is never handed out.
            if (!player.method_31549().field_7477) {
                heldStack.method_7934(1);
                class_1799 emptyShell = container.emptyShell().method_7972();
                if (heldStack.method_7960()) {
                    player.method_6122(hand, emptyShell);
                } else if (!player.method_31548().method_7394(emptyShell)) {
                    player.method_7328(emptyShell, false);
                }
            }

            tankState.insert(container.materialId(), container.capacityMb());
            if (shouldLogFuelModel() && tankDefinition.tankId().equals(resolveFuelTankDefinition() == null ? "" : resolveFuelTankDefinition().tankId())) {
                logFuelModel("tank_insert source=hand snapshot=" + describeFuelRuntimeSnapshot());
            }
            // Forced so the GUI shows the new level at once.
            syncStateIfNeeded(true);
            return true;
        }
        return false;
    }

    /**
     * Fills at most one shell per call from the first manual-extract tank that holds enough.
     */
    private boolean tryExtractMaterialContainer(class_1657 player, class_1268 hand, class_1799 heldStack, NltstMaterialRegistry.ContainerStackInfo shell) {
        ensureMachineDefinitionLoaded();
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            if (!tankDefinition.allowManualExtract()) {
                continue;
            }

            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            if (tankState == null || tankState.materialId() == null || !tankState.canExtract(shell.capacityMb())) {
                continue;
            }

            // The filled stack is built and inspected again, so container policy is checked
            // against the filled form rather than the empty shell.
            class_1799 filledContainer = buildFilledContainerStack(tankState.materialId(), shell.containerType());
            if (filledContainer.method_7960()) {
                continue;
            }

            NltstMaterialRegistry.ContainerStackInfo filledInfo = NltstMaterialRegistry.inspectContainer(filledContainer);
            if (filledInfo == null || !canUseContainerForTank(tankDefinition, filledInfo)) {
                continue;
            }

            if (!player.method_31549().field_7477) {
                heldStack.method_7934(1);
            }

            // The hand is read again after the decrement; in creative the shell stays in hand, so
            // the filled container goes to the inventory or is dropped.
            class_1799 heldAfter = player.method_5998(hand);
            if (heldAfter.method_7960()) {
                player.method_6122(hand, filledContainer);
            } else if (!player.method_31548().method_7394(filledContainer)) {
                player.method_7328(filledContainer, false);
            }

            // The tank is drained only after the filled container has been handed over.
            tankState.extract(shell.capacityMb());
            if (shouldLogFuelModel() && tankDefinition.tankId().equals(resolveFuelTankDefinition() == null ? "" : resolveFuelTankDefinition().tankId())) {
                logFuelModel("tank_extract source=hand snapshot=" + describeFuelRuntimeSnapshot());
            }
            syncStateIfNeeded(true);
            return true;
        }
        return false;
    }

    /**
     * NaN and infinities become 0 so they cannot spread through later arithmetic.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private record ResolvedProcessSource(
            class_2960 materialId,
            NltstMaterialRegistry.ManifestationType manifestationType,
            @Nullable NltstMaterialRegistry.OreHost oreHost,
            @Nullable NltstMaterialRegistry.OreGrade oreGrade,
            double outputRatio
    ) {
        NltstMaterialRegistry.ManifestationReference toManifestationReference() {
            return new NltstMaterialRegistry.ManifestationReference(
                    materialId,
                    manifestationType,
                    oreHost,
                    oreGrade,
                    outputRatio
            );
        }

        @Nullable
        public NltstMaterialRegistry.OreHost oreHost() {
            return oreHost;
        }

        @Nullable
        public NltstMaterialRegistry.OreGrade oreGrade() {
            return oreGrade;
        }
    }

    public record FuelRuntimeSnapshot(
            String tankId,
            long storedAmount,
            int tankCapacity,
            @Nullable class_2960 storedMaterialId,
            long activeReservedAmount,
            @Nullable class_2960 activeReservedMaterialId,
            long combinedAmount,
            @Nullable String materialTranslationKey
    ) {

        @Nullable
        public class_2960 storedMaterialId() {
            return storedMaterialId;
        }

        @Nullable
        public class_2960 activeReservedMaterialId() {
            return activeReservedMaterialId;
        }

        @Nullable
        public String materialTranslationKey() {
            return materialTranslationKey;
        }
    }
}
