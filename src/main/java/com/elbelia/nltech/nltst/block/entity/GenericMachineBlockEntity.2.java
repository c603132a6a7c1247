package com.elbelia.nltech.nltst.block.entity;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.material.MaterialPredicate;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3913;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class GenericMachineBlockEntity extends class_2586
        implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
    private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
    private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
    private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
    private int progress;
    private int maxProgress = 20;
    private int activityPerTick;
    /**
     * Integer.MIN_VALUE never equals a clamped value (0..maxPrimarySetting), so the first valid
     * updateIntegerSetting call always stores its value and returns true.
     */
    private int configuredPrimarySetting = Integer.MIN_VALUE;
    private double lastDrive;
    private double lastIncomingFlow;
    private double lastOutgoingFlow;
    private double lastLoss;
    private double gradeStress;
    private int gradeFaultTicks;
    private int gradeThrottleTicks;
    private boolean gradeJammed;
    private String lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
    private String lastGradeDetail = "No active power moving.";
    private String lastTransferGradeDisplay = "";

    /**
     * A null id with amount 0 means nothing was moved.
     */
    public record MaterialTransferSnapshot(@Nullable class_2960 materialId, long amount) {}

    public record GradeTelemetrySnapshot(
            String nativeGrade,
            String maxInputGrade,
            String outputGrade,
            String outputMode,
            boolean requireRegulatedInputAboveNative,
            String consequenceSummary,
            String lastState,
            String lastDetail,
            String lastTransferGrade,
            double stress,
            int faultTicks,
            int throttleTicks,
            boolean jammed
    ) {
    }

    public GradeTelemetrySnapshot getGradeTelemetrySnapshot() {
        ensureMachineDefinitionLoaded();
        DynamicEnergyGrade.MachineContract contract = this.machineDefinition.gradeContract();
        return new GradeTelemetrySnapshot(
                contract.nativeGrade().displayString(),
                contract.maxInputGrade().displayString(),
                contract.outputGrade().displayString(),
                contract.outputMode().name().toLowerCase(Locale.ROOT),
                contract.requireRegulatedInputAboveNative(),
                contract.overloadProfile().consequenceSummary(),
                this.lastGradeTransferState,
                this.lastGradeDetail,
                this.lastTransferGradeDisplay,
                this.gradeStress,
                this.gradeFaultTicks,
                this.gradeThrottleTicks,
                this.gradeJammed
        );
    }

    public boolean hasLatchedGradeFault() {
        return this.gradeJammed;
    }

    /**
     * Clearing resets stress and state text but leaves fault and throttle tick counters as they
     * are; it returns false when no fault is latched.
     */
    public boolean clearLatchedGradeFault(class_1657 player) {
        if (!this.gradeJammed) {
            return false;
        }

        this.gradeJammed = false;
        this.gradeStress = 0.0D;
        this.lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
        this.lastGradeDetail = "Grade fault cleared by operator";
        this.lastTransferGradeDisplay = "";
        configureRuntimeFromDefinition();

        syncStateIfNeeded(true);
        // The chat-bar message is sent only when this runs on the server side.
        if (!player.method_37908().field_9236) {
            player.method_7353(class_2561.method_43470("Grade fault cleared."), true);
        }
        return true;
    }

    private boolean tankMatchesMaterialPredicate(String tankId, long minAmount, MaterialPredicate predicate) {
        GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(tankId);
        // Missing, empty or id-less tanks, or ones below minAmount, never match, and neither does
        // a material missing from the registry.
        if (tankState == null || tankState.isEmpty() || tankState.materialId() == null || tankState.amount() < minAmount) {
            return false;
        }

        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
        return material != null && predicate.test(material);
    }

    public boolean updateIntegerSetting(String settingId, int value) {
        ensureMachineDefinitionLoaded();
        // A machine with no positive max or no setting id exposes no setting, and every update is
        // refused.
        if (this.machineDefinition.maxPrimarySetting <= 0 || this.machineDefinition.primarySettingId.isBlank()) {
            return false;
        }
        if (!this.machineDefinition.primarySettingId.equals(settingId)) {
            return false;
        }
        // The value is clamped rather than rejected: with a max of 8, 12 stores 8 and -3 stores 0.
        int clamped = class_3532.method_15340(value, 0, this.machineDefinition.maxPrimarySetting);
        // Resending the current value returns false and skips the energy-node refresh and the
        // sync.
        if (this.configuredPrimarySetting == clamped) {
            return false;
        }
        this.configuredPrimarySetting = clamped;
        // The energy node is refreshed only on a server world, so it picks up the new setting at
        // once; on a client only the field changes.
        if (this.field_11863 instanceof class_3218 serverWorld) {
            prepareDynamicEnergyNode(serverWorld, this.field_11867, serverWorld.method_8510());
        }
        syncStateIfNeeded(true);
        return true;
    }

    public List<String> getMachineSlotRoles() {
        ensureMachineDefinitionLoaded();
        List<String> roles = new ArrayList<>(this.machineSlots.size());
        for (int slotIndex = 0; slotIndex < this.machineSlots.size(); slotIndex++) {
            roles.add(getMachineSlotRole(slotIndex));
        }
        return roles;
    }

    public String getMachineSlotRole(int machineSlotIndex) {
        // Slot roles are keyed by the slot index as a decimal string; unlisted slots are
        // "generic".
        return this.machineDefinition.slotRoles.getOrDefault(String.valueOf(machineSlotIndex), "generic");
    }

    public class_3913 createPropertyDelegate() {
        return new class_3913() {
            // Drive (7) and loss (10) are synced as integers scaled by 100.
            @Override
            public int method_17390(int index) {
                return switch (index) {
                    case 0 -> GenericMachineBlockEntity.this.getMachineGuiProgress();
                    case 1 -> GenericMachineBlockEntity.this.getMachineGuiMaxProgress();
                    case 2 -> GenericMachineBlockEntity.this.getMachineGuiEnergyStored();
                    case 3 -> GenericMachineBlockEntity.this.getMachineGuiMaxEnergy();
                    case 4 -> GenericMachineBlockEntity.this.getActivityPerTick();
                    case 5 -> GenericMachineBlockEntity.this.getPrimarySettingValue();
                    case 6 -> GenericMachineBlockEntity.this.getMaxPrimarySetting();
                    // Drive 1.237 is sent as 124 and read back as 1.24, so anything past two
                    // decimals is lost.
                    case 7 -> (int) Math.round(GenericMachineBlockEntity.this.getLastDrive() * 100.0D);
                    case 8 -> GenericMachineBlockEntity.this.getLastIncomingFlowRounded();
                    case 9 -> GenericMachineBlockEntity.this.getLastOutgoingFlowRounded();
                    case 10 -> (int) Math.round(GenericMachineBlockEntity.this.getLastLoss() * 100.0D);
                    case 11 -> GenericMachineBlockEntity.this.getMaxInputFlowRounded();
                    case 12 -> GenericMachineBlockEntity.this.getMaxOutputFlowRounded();
                    case 13 -> 0;
                    case 14 -> 0;
                    case 15 -> 0;
                    case 16 -> 0;
                    default -> 0;
                };
            }

            @Override
            public void method_17391(int index, int value) {
                switch (index) {
                    case 0 -> GenericMachineBlockEntity.this.progress = value;
                    // maxProgress is kept at 1 or more even if 0 or a negative value arrives.
                    case 1 -> GenericMachineBlockEntity.this.maxProgress = Math.max(1, value);
                    case 4 -> GenericMachineBlockEntity.this.activityPerTick = value;
                    case 5 -> GenericMachineBlockEntity.this.configuredPrimarySetting = value;
                    case 7 -> GenericMachineBlockEntity.this.lastDrive = value / 100.0D;
                    // Flows arrive already rounded, so the client copy has no fractional part.
                    case 8 -> GenericMachineBlockEntity.this.lastIncomingFlow = value;
                    case 9 -> GenericMachineBlockEntity.this.lastOutgoingFlow = value;
                    case 10 -> GenericMachineBlockEntity.this.lastLoss = value / 100.0D;
                    // Indices 2, 3, 6, 11 and 12 are read-only; writes to them, and to unknown
                    // indices, are ignored.
                    default -> {
                    }
                }
            }

            @Override
            public int method_17389() {
                // This must stay 17 so that indices 0..16 in the getter are all reachable.
                return 17;
            }
        };
    }

    @Override
    public int method_5439() {
        // machineSlots starts with zero slots, so the definition is loaded before the size is
        // reported.
        ensureMachineDefinitionLoaded();
        return this.machineSlots.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : this.machineSlots) {
            if (!stack.method_7960()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        if (slot < 0 || slot >= this.machineSlots.size()) {
            return class_1799.field_8037;
        }

        return this.machineSlots.get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        if (slot < 0 || slot >= this.machineSlots.size()) {
            return class_1799.field_8037;
        }

        class_1799 removed = class_1262.method_5430(this.machineSlots, slot, amount);
        if (!removed.method_7960()) {
            syncStateIfNeeded(true);
        }
        return removed;
    }

    @Override
    public class_1799 method_5441(int slot) {
        if (slot < 0 || slot >= this.machineSlots.size()) {
            return class_1799.field_8037;
        }

        class_1799 removed = class_1262.method_5428(this.machineSlots, slot);
        if (!removed.method_7960()) {
            syncStateIfNeeded(true);
        }
        return removed;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot < 0 || slot >= this.machineSlots.size()) {
            return;
        }

        this.machineSlots.set(slot, stack);
        // The stored reference is the caller's stack, so trimming it to the slot limit also
        // changes the passed stack.
        if (!stack.method_7960() && stack.method_7947() > this.method_5444()) {
            stack.method_7939(this.method_5444());
        }
        syncStateIfNeeded(true);
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // The 64.0 limit is a squared distance to the block centre, i.e. 8 blocks.
        return this.field_11863 != null
                && this.field_11863.method_8321(this.field_11867) == this
                && player.method_5649(this.field_11867.method_10263() + 0.5D, this.field_11867.method_10264() + 0.5D, this.field_11867.method_10260() + 0.5D) <= 64.0D;
    }

    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        if (slot < 0 || slot >= this.machineSlots.size() || stack.method_7960()) {
            return false;
        }

        return canInsertIntoRole(getMachineSlotRole(slot), stack);
    }

    @Override
    public int[] method_5494(class_2350 side) {
        // No slots are exposed to any side; automated item movement goes through the dynamic
        // logistics methods instead.
        return new int[0];
    }

    @Override
    public boolean method_5492(int slot, class_1799 stack, @Nullable class_2350 dir) {
        // Only a directionless insert is allowed, and it follows the same role rules; any real
        // side is refused.
        if (dir == null) {
            return method_5437(slot, stack);
        }

        return false;
    }

    @Override
    public boolean method_5493(int slot, class_1799 stack, class_2350 dir) {
        return false;
    }

    public class_1799 extractItemForDynamicLogistics(class_2350 side, String itemKey, int maxAmount, boolean simulate) {
        ensureMachineDefinitionLoaded();
        if (side == null || maxAmount <= 0 || !this.machineDefinition.matchesItemOutput(side, getFacing())) {
            return class_1799.field_8037;
        }

        // A null key is handled as an empty string instead of failing; an id that doesn't parse or
        // isn't registered yields an empty stack.
        class_2960 itemId = class_2960.method_12829(itemKey == null ? "" : itemKey.trim());
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            return class_1799.field_8037;
        }

        class_1792 item = class_7923.field_41178.method_10223(itemId);
        class_1799 extracted = class_1799.field_8037;
        int remaining = maxAmount;

        for (int slotIndex = 0; slotIndex < this.machineSlots.size() && remaining > 0; slotIndex++) {
            String slotRole = getMachineSlotRole(slotIndex);
            if (!isExtractRole(slotRole)) {
                continue;
            }

            class_1799 stored = this.machineSlots.get(slotIndex);
            if (stored.method_7960() || !stored.method_31574(item)) {
                continue;
            }

            int move = Math.min(remaining, stored.method_7947());
            // The first matching slot fixes the returned stack; later slots join only if they
            // combine with it, and other variants of the same item are skipped.
            if (extracted.method_7960()) {
                extracted = stored.method_7972();
                extracted.method_7939(move);
            } else if (class_1799.method_31577(extracted, stored)) {
                extracted.method_7933(move);
            } else {
                continue;
            }

            // A simulated call returns the same stack a real one would but leaves the slots
            // untouched.
            if (!simulate) {
                stored.method_7934(move);
                if (stored.method_7960()) {
                    this.machineSlots.set(slotIndex, class_1799.field_8037);
                }
            }
            remaining -= move;
        }

        if (!simulate && !extracted.method_7960()) {
            syncStateIfNeeded(true);
        }
        return extracted;
    }

    public int insertItemFromDynamicLogistics(class_2350 side, class_1799 stack, boolean simulate) {
        ensureMachineDefinitionLoaded();
        if (side == null || stack.method_7960() || !this.machineDefinition.matchesItemInput(side, getFacing())) {
            return 0;
        }

        class_1799 working = stack.method_7972();
        int originalCount = working.method_7947();

        // The first pass only tops up existing matching stacks, so incoming items stack before any
        // empty slot is used.
        for (int slotIndex = 0; slotIndex < this.machineSlots.size() && !working.method_7960(); slotIndex++) {
            String slotRole = getMachineSlotRole(slotIndex);
            if (!isInsertRole(slotRole) || !canInsertIntoRole(slotRole, working)) {
                continue;
            }

            class_1799 existing = this.machineSlots.get(slotIndex);
            if (existing.method_7960() || !class_1799.method_31577(existing, working)) {
                continue;
            }

            // Room is the lower of the item's stack limit and the slot limit, minus what is
            // already there: 40 incoming, limit 64, 50 present gives 14.
            int move = Math.min(working.method_7947(), Math.min(existing.method_7914(), this.method_5444()) - existing.method_7947());
            if (move <= 0) {
                continue;
            }

            if (!simulate) {
                existing.method_7933(move);
            }
            // working shrinks even when simulating, so the second pass and the returned count see
            // what would remain.
            working.method_7934(move);
        }

        // The second pass fills empty slots only, one stack per slot.
        for (int slotIndex = 0; slotIndex < this.machineSlots.size() && !working.method_7960(); slotIndex++) {
            String slotRole = getMachineSlotRole(slotIndex);
            if (!isInsertRole(slotRole) || !canInsertIntoRole(slotRole, working) || !this.machineSlots.get(slotIndex).method_7960()) {
                continue;
            }

            // 100 incoming with a limit of 64 puts 64 here and leaves 36 for the next empty slot.
            int move = Math.min(working.method_7947(), Math.min(working.method_7914(), this.method_5444()));
            if (!simulate) {
                class_1799 moved = working.method_7972();
                moved.method_7939(move);
                this.machineSlots.set(slotIndex, moved);
            }
            working.method_7934(move);
        }

        // The caller's stack is never changed; the return value tells how many items were taken.
        int accepted = originalCount - working.method_7947();
        if (!simulate && accepted > 0) {
            syncStateIfNeeded(true);
        }
        return accepted;
    }

    public MaterialTransferSnapshot extractMaterialForDynamicLogistics(
            class_2350 side,
            String transportKind,
            @Nullable class_2960 requiredMaterialId,
            long maxAmount,
            boolean simulate
    ) {
        ensureMachineDefinitionLoaded();
        if (side == null || maxAmount <= 0L || !this.machineDefinition.matchesMaterialOutput(side, getFacing())) {
            return new MaterialTransferSnapshot(null, 0L);
        }

        String normalizedKind = normalizeTransportKind(transportKind);
        // Input tanks are skipped, and only the first matching tank is drained per call.
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : this.materialProfile.tanks()) {
            if ("input".equalsIgnoreCase(tankDefinition.role())) {
                continue;
            }

            GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(tankDefinition.tankId());
            if (tankState == null || tankState.isEmpty() || tankState.materialId() == null) {
                continue;
            }
            if (requiredMaterialId != null && !requiredMaterialId.equals(tankState.materialId())) {
                continue;
            }

            NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
            if (material == null || !materialMatchesTransportKind(material, normalizedKind)) {
                continue;
            }

            // At most maxAmount is taken: a tank holding 300 asked for 500 gives 300.
            long moved = Math.min(maxAmount, tankState.amount());
            if (!simulate) {
                tankState.extract(moved);
                syncStateIfNeeded(true);
            }
            return new MaterialTransferSnapshot(material.id(), moved);
        }

        return new MaterialTransferSnapshot(null, 0L);
    }

    public long insertMaterialFromDynamicLogistics(
            class_2350 side,
            String transportKind,
            class_2960 materialId,
            long amount,
            boolean simulate
    ) {
        ensureMachineDefinitionLoaded();
        if (side == null || materialId == null || amount <= 0L || !this.machineDefinition.matchesMaterialInput(side, getFacing())) {
            return 0L;
        }

        String normalizedKind = normalizeTransportKind(transportKind);
        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
        if (material == null || !materialMatchesTransportKind(material, normalizedKind)) {
            return 0L;
        }

        // Output tanks are skipped, and the amount goes into the first tank with room; it is never
        // split across tanks.
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : this.materialProfile.tanks()) {
            if ("output".equalsIgnoreCase(tankDefinition.role())) {
                continue;
            }

            GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(tankDefinition.tankId());
            if (tankState == null || !tankDefinition.accepts().test(material)) {
                continue;
            }
            // A tank holds one material at a time, so a non-empty tank with another material is
            // passed over.
            if (!tankState.isEmpty() && !materialId.equals(tankState.materialId())) {
                continue;
            }

            long accepted = Math.min(amount, tankState.headroom(tankDefinition));
            if (accepted <= 0L) {
                continue;
            }

            if (!simulate) {
                tankState.insert(materialId, accepted);
                syncStateIfNeeded(true);
            }
            return accepted;
        }

        return 0L;
    }

    @Override
    public void method_5448() {
        for (int i = 0; i < this.machineSlots.size(); i++) {
            this.machineSlots.set(i, class_1799.field_8037);
        }
        syncStateIfNeeded(true);
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471(getMachineGuiTitleTranslationKey());
    }

    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        // Opening data is written from this machine's current state when the screen opens.
        GenericMachineScreenHandler.OpeningData.forMachine(this).write(buf);
    }

    @Override
    public @Nullable class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        return new GenericMachineScreenHandler(syncId, playerInventory, this);
    }
}
