package com.elbelia.nltech.nltst.block.entity;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class GenericMachineBlockEntity
        extends class_2586
        implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
    private String machineId = "";
    private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);

    private int progress;
    private int maxProgress = 20;
    private int activityPerTick;
    private int configuredPrimarySetting = Integer.MIN_VALUE;

    private boolean connected;
    private String activeRecipeId = "";
    @Nullable
    private class_2960 activeMaterialId;
    @Nullable
    private NltstMaterialRegistry.OreGrade activeSourceOreGrade;
    private double activeSourceOutputRatio = 1.0D;
    private int activeRecipeTick;
    private int activeBatchCount = 1;

    private double gradeStress;
    private int gradeFaultTicks;
    private int gradeThrottleTicks;
    private boolean gradeJammed;
    private String lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
    private String lastGradeDetail = "No active power moving.";
    private String lastTransferGradeDisplay = "";
    private String lastProcessingFailureSignature = "";

    private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();

    private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
    private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    private SimpleDynamicEnergyStorage dynamicEnergyStorage = new SimpleDynamicEnergyStorage(0.0D, 0.0D, 0.0D);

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

    @Override
    protected void method_11007(class_2487 nbt) {
        // The definition is loaded before writing so that materialProfile.tanks() reflects this
        // machine's tanks.
        ensureMachineDefinitionLoaded();
        super.method_11007(nbt);
        nbt.method_10582("MachineId", machineId);
        nbt.method_10556("Connected", connected);
        nbt.method_10582("ActiveRecipeId", activeRecipeId);
        if (activeMaterialId != null) {
            nbt.method_10582("ActiveMaterialId", activeMaterialId.toString());
        }
        if (activeSourceOreGrade != null) {
            nbt.method_10582("ActiveSourceOreGrade", activeSourceOreGrade.serializedName());
        }
        // The ratio is written only when it differs from 1.0. The reader falls back to 1.0 when
        // the key is absent, so the value survives a round trip.
        if (activeSourceOutputRatio != 1.0D) {
            nbt.method_10549("ActiveSourceOutputRatio", activeSourceOutputRatio);
        }
        nbt.method_10569("ActiveRecipeTick", activeRecipeTick);
        nbt.method_10569("ActiveBatchCount", activeBatchCount);
        nbt.method_10569("Progress", progress);
        nbt.method_10569("MaxProgress", maxProgress);
        nbt.method_10569("ActivityPerTick", activityPerTick);
        nbt.method_10549("GradeStress", gradeStress);
        nbt.method_10569("GradeFaultTicks", gradeFaultTicks);
        nbt.method_10569("GradeThrottleTicks", gradeThrottleTicks);
        nbt.method_10556("GradeJammed", gradeJammed);
        nbt.method_10582("LastGradeTransferState", lastGradeTransferState);
        nbt.method_10582("LastGradeDetail", lastGradeDetail);
        nbt.method_10582("LastTransferGradeDisplay", lastTransferGradeDisplay);
        // Integer.MIN_VALUE means "not configured". It is omitted here and restored as MIN_VALUE
        // on read.
        if (configuredPrimarySetting != Integer.MIN_VALUE) {
            nbt.method_10569("ConfiguredPrimarySetting", configuredPrimarySetting);
        }
        dynamicEnergyStorage.writeNbt(nbt, "DynamicEnergy");
        class_1262.method_5426(nbt, this.machineSlots);
        class_2499 materialTankList = new class_2499();
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            // Empty tanks are not written. On load, a tank missing from the list keeps the state
            // it had before the load.
            if (tankState == null || tankState.isEmpty() || tankState.materialId() == null) {
                continue;
            }
            class_2487 tankNbt = new class_2487();
            tankNbt.method_10582("TankId", tankDefinition.tankId());
            tankNbt.method_10582("MaterialId", tankState.materialId().toString());
            tankNbt.method_10544("Amount", tankState.amount());
            materialTankList.add(tankNbt);
        }
        nbt.method_10566("MaterialTanks", materialTankList);
        // Serialize logging is limited to the server side.
        if (shouldLogMachineUiSync() && this.field_11863 instanceof class_3218) {
            Nltst.LOGGER.info(
                    "[machine-ui-sync] server serialize machine={} pos={} tanks={}",
                    this.machineId,
                    this.field_11867,
                    describeTankStates()
            );
        }
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        this.machineId = nbt.method_10558("MachineId");
        resolveMachineIdFromBlock(this.method_11010().method_26204());
        this.connected = nbt.method_10577("Connected");
        this.activeRecipeId = nbt.method_10558("ActiveRecipeId");
        this.activeMaterialId = nbt.method_10545("ActiveMaterialId")
                ? class_2960.method_12829(nbt.method_10558("ActiveMaterialId"))
                : null;
        this.activeSourceOreGrade = nbt.method_10545("ActiveSourceOreGrade")
                ? NltstMaterialRegistry.OreGrade.parse(nbt.method_10558("ActiveSourceOreGrade"), "machine active source ore grade")
                : null;
        this.activeSourceOutputRatio = nbt.method_10545("ActiveSourceOutputRatio")
                ? Math.max(0.0D, nbt.method_10574("ActiveSourceOutputRatio"))
                : 1.0D;
        this.activeRecipeTick = nbt.method_10550("ActiveRecipeTick");
        // Missing keys read as 0, so the batch count and max progress are raised to at least 1.
        this.activeBatchCount = Math.max(1, nbt.method_10550("ActiveBatchCount"));
        this.progress = nbt.method_10550("Progress");
        this.maxProgress = Math.max(1, nbt.method_10550("MaxProgress"));
        this.activityPerTick = nbt.method_10550("ActivityPerTick");
        this.gradeStress = Math.max(0.0D, nbt.method_10574("GradeStress"));
        this.gradeFaultTicks = Math.max(0, nbt.method_10550("GradeFaultTicks"));
        this.gradeThrottleTicks = Math.max(0, nbt.method_10550("GradeThrottleTicks"));
        this.gradeJammed = nbt.method_10577("GradeJammed");
        this.lastGradeTransferState = nbt.method_10545("LastGradeTransferState")
                ? nbt.method_10558("LastGradeTransferState")
                : DynamicEnergyGrade.TransferState.IDLE.id();
        this.lastGradeDetail = nbt.method_10545("LastGradeDetail")
                ? nbt.method_10558("LastGradeDetail")
                : "No active power moving.";
        this.lastTransferGradeDisplay = nbt.method_10545("LastTransferGradeDisplay")
                ? nbt.method_10558("LastTransferGradeDisplay")
                : "";
        this.configuredPrimarySetting = nbt.method_10545("ConfiguredPrimarySetting")
                ? nbt.method_10550("ConfiguredPrimarySetting")
                : Integer.MIN_VALUE;
        // The definition and runtime are set up after the scalar fields and before slots and
        // tanks. The slot list is sized from machineDefinition.slotCount, and tank entries are
        // matched against materialProfile.
        ensureMachineDefinitionLoaded();
        configureRuntimeFromDefinition();
        // Older saves kept energy as an int under "EnergyStored".
        int legacyEnergyStored = nbt.method_10550("EnergyStored");
        dynamicEnergyStorage.readNbt(nbt, "DynamicEnergy");
        // The newer storage value wins whenever it holds more than 1.0E-6. The old int is used
        // only when the new one reads as empty and the old one is positive.
        if (dynamicEnergyStorage.getStored() <= 1.0E-6D && legacyEnergyStored > 0) {
            dynamicEnergyStorage.setStored(legacyEnergyStored);
        }
        // The slot list is recreated at the current definition's size before reading, so the slot
        // count always follows the definition, not the save.
        machineSlots = class_2371.method_10213(machineDefinition.slotCount, class_1799.field_8037);
        class_1262.method_5429(nbt, machineSlots);
        class_2499 materialTankList = nbt.method_10554("MaterialTanks", 10);
        for (int i = 0; i < materialTankList.size(); i++) {
            class_2487 tankNbt = materialTankList.method_10602(i);
            String tankId = tankNbt.method_10558("TankId");
            GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(tankId);
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankId);
            // Entries for tanks the current profile does not define, or that have no runtime
            // state, are dropped.
            if (tankDefinition == null || tankState == null) {
                continue;
            }
            class_2960 materialId = tankNbt.method_10545("MaterialId")
                    ? class_2960.method_12829(tankNbt.method_10558("MaterialId"))
                    : null;
            tankState.setContents(materialId, tankNbt.method_10537("Amount"), tankDefinition.capacity());
        }
        if (shouldLogMachineUiSync()) {
            Nltst.LOGGER.info(
                    "[machine-ui-sync] {} receive machine={} pos={} tanks={}",
                    this.field_11863 != null && this.field_11863.field_9236 ? "client" : "server",
                    this.machineId,
                    this.field_11867,
                    describeTankStates()
            );
        }
    }

    public class_2487 method_16887() {
        return method_38244();
    }

    @Nullable
    public class_2596<class_2602> method_38235() {
        return (class_2596<class_2602>) class_2622.method_38585(this);
    }

    private void tickEmitter() {
        String emitterMode = machineDefinition.emitterMode();
        switch (emitterMode) {
            case "item_fuel" -> tickItemFuelEmitter();
            case "material_fuel" -> tickMaterialFuelEmitter(false);
            case "container_material_fuel" -> tickMaterialFuelEmitter(true);
            // An unknown emitter mode keeps the machine idle and clears any cycle on every tick.
            default -> {
                progress = 0;
                maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
                activityPerTick = 0;
                clearActiveCycle();
            }
        }
    }

    private void tickItemFuelEmitter() {
        GeneratorRecipeDefinition activeRecipe = getActiveGeneratorRecipe();
        if (activeRecipe == null) {
            progress = 0;
            maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
            tryStartGeneratorRecipe();
            return;
        }

        maxProgress = Math.max(1, activeRecipe.burnTicks);
        // The 1.0E-6 margin treats storage within rounding of capacity as full.
        boolean storageFull = dynamicEnergyStorage.getStored() >= dynamicEnergyStorage.getCapacity() - 1.0E-6D;
        if (activeRecipe.pauseIfEnergyFull && storageFull && activeRecipe.freezeProgressIfEnergyFull) {
            progress = Math.min(activeRecipeTick, maxProgress);
            activityPerTick = 0;
            return;
        }

        activeRecipeTick++;
        progress = Math.min(activeRecipeTick, maxProgress);

        // With pauseIfEnergyFull set but freezeProgressIfEnergyFull off, the burn still advances
        // while storage is full, but this block is skipped, so those ticks produce nothing.
        if (!activeRecipe.pauseIfEnergyFull || !storageFull) {
            double generated = activeRecipe.getDeProducedOnTick(activeRecipeTick);
            double inserted = dynamicEnergyStorage.addInternal(generated);
            // Activity reports what was actually inserted, which can be less than generated when
            // storage is nearly full.
            activityPerTick = (int) Math.round(inserted);
        }

        // A recipe with burnTicks of 0 or less still runs for one tick, because the check comes
        // after the increment.
        if (activeRecipeTick >= activeRecipe.burnTicks) {
            finishGeneratorRecipe(activeRecipe);
        }
    }

    private void tickMaterialFuelEmitter(boolean allowContainerDrain) {
        if (allowContainerDrain) {
            tryDrainEmitterFuelContainer();
        }
        if (activeMaterialId == null) {
            progress = 0;
            maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
            tryStartMaterialFuelBurn();
            return;
        }

        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(activeMaterialId);
        // A material that is no longer registered or no longer fuel ends the burn at once.
        if (material == null || !material.fuelEnabled()) {
            clearActiveCycle();
            return;
        }

        int burnTicks = materialFuelBurnTicks(material);
        maxProgress = Math.max(1, burnTicks);
        boolean storageFull = dynamicEnergyStorage.getStored() >= dynamicEnergyStorage.getCapacity() - 1.0E-6D;
        // Only the "pause" progress behavior stops a full machine. Otherwise the burn continues,
        // and the actual insertion is used as the activity value.
        if (storageFull && "pause".equals(machineDefinition.progressBehavior())) {
            progress = Math.min(activeRecipeTick, maxProgress);
            activityPerTick = 0;
            return;
        }

        activeRecipeTick++;
        progress = Math.min(activeRecipeTick, maxProgress);
        double inserted = dynamicEnergyStorage.addInternal(materialFuelDePerTick(material, activeRecipeTick));
        activityPerTick = (int) Math.round(inserted);
        if (shouldLogFuelModel()) {
            logFuelModel(
                    "tick_burn tick=" + activeRecipeTick
                            + "/" + burnTicks
                            + " insertedDe=" + inserted
                            + " snapshot=" + describeFuelRuntimeSnapshot()
            );
        }

        if (activeRecipeTick >= burnTicks) {
            clearActiveCycle();
        }
    }

    private void tryStartGeneratorRecipe() {
        // The minimum-start energy is compared with a 1.0E-6 tolerance.
        if (machineSlots.isEmpty() || dynamicEnergyStorage.getStored() + 1.0E-6D < machineDefinition.minimumEnergyToStart()) {
            return;
        }

        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            // Only slots whose role equals the definition's fuel role, ignoring case, are fuel
            // slots.
            if (!machineDefinition.fuelSlotRole().equalsIgnoreCase(getMachineSlotRole(slotIndex))) {
                continue;
            }

            class_1799 inputStack = machineSlots.get(slotIndex);
            if (inputStack.method_7960()) {
                continue;
            }
            // Slots are scanned in order, and within a slot the first enabled matching recipe in
            // definition order wins.
            for (GeneratorRecipeDefinition recipe : machineDefinition.generatorRecipes) {
                if (!recipe.enabled || !recipe.matchesInput(inputStack)) {
                    continue;
                }
                double totalOutput = recipe.getTotalDeProduced();
                double room = dynamicEnergyStorage.getCapacity() - dynamicEnergyStorage.getStored();
                // A recipe may demand room for its whole output or just any room. Either failing
                // moves on to the next recipe rather than stopping the scan.
                if (recipe.requireRoomForFullOutputBeforeStart && room + 1.0E-6D < totalOutput) {
                    continue;
                }
                if (recipe.requireAnyRoomBeforeStart && room <= 1.0E-6D) {
                    continue;
                }

                if (recipe.consumeInputOnStart) {
                    inputStack.method_7934(recipe.inputCount);
                }
                this.activeRecipeId = recipe.recipeId;
                this.activeMaterialId = null;
                this.activeSourceOreGrade = null;
                this.activeSourceOutputRatio = 1.0D;
                this.activeBatchCount = 1;
                this.activeRecipeTick = 0;
                this.progress = 0;
                this.maxProgress = Math.max(1, recipe.burnTicks);
                return;
            }
        }
    }

    @Nullable
    private GeneratorRecipeDefinition getActiveGeneratorRecipe() {
        if (activeRecipeId.isBlank()) {
            return null;
        }

        for (GeneratorRecipeDefinition recipe : machineDefinition.generatorRecipes) {
            if (recipe.recipeId.equals(activeRecipeId)) {
                return recipe;
            }
        }
        // A saved recipe id that the current definition no longer lists clears the cycle.
        clearActiveCycle();
        return null;
    }

    private void finishGeneratorRecipe(GeneratorRecipeDefinition recipe) {
        // Input not taken at start is taken here, from the first fuel-role slot that still
        // matches. If none matches, the cycle still completes and the byproduct roll still runs.
        if (!recipe.consumeInputOnStart && !machineSlots.isEmpty()) {
            for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
                if (!machineDefinition.fuelSlotRole().equalsIgnoreCase(getMachineSlotRole(slotIndex))) {
                    continue;
                }
                class_1799 inputStack = machineSlots.get(slotIndex);
                if (!inputStack.method_7960() && recipe.matchesInput(inputStack)) {
                    inputStack.method_7934(recipe.inputCount);
                    break;
                }
            }
        }
        spawnRecipeByproductIfRolled(recipe);
        clearActiveCycle();
    }

    private void spawnRecipeByproductIfRolled(GeneratorRecipeDefinition recipe) {
        if (this.field_11863 == null
                || recipe.byproductItemId.isBlank()
                || recipe.byproductCount <= 0) {
            return;
        }

        double chance = recipe.getByproductChanceFraction();
        if (chance <= 0.0D) {
            return;
        }
        // A draw above the chance skips the byproduct. For example, a chance of 0.25 passes about
        // one draw in four, and a chance of 1.0 always passes.
        if (this.field_11863.field_9229.method_43058() > chance) {
            return;
        }

        class_2960 itemId = class_2960.method_12829(recipe.byproductItemId);
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            return;
        }

        class_1792 byproductItem = class_7923.field_41178.method_10223(itemId);
        class_1799 byproduct = new class_1799(byproductItem, recipe.byproductCount);
        // The stack is offered to the "byproduct", "output" and "container_output" roles in that
        // order. If none accepts it, it is dropped as an item entity centred one block above this
        // position.
        if (insertIntoOutputRole("byproduct", byproduct)) {
            return;
        }
        if (insertIntoOutputRole("output", byproduct)) {
            return;
        }
        if (insertIntoOutputRole("container_output", byproduct)) {
            return;
        }

        class_1542 entity = new class_1542(
                this.field_11863,
                this.field_11867.method_10263() + 0.5D,
                this.field_11867.method_10264() + 1.0D,
                this.field_11867.method_10260() + 0.5D,
                byproduct
        );
        entity.method_6988();
        this.field_11863.method_8649(entity);
    }

    private void tickMaterialProcessor() {
        GenericMachineMaterialProfile.ProcessDefinition activeProcess = getActiveMaterialProcess();
        if (activeProcess == null) {
            progress = 0;
            maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
            activeBatchCount = 1;
            tryStartMaterialProcess();
            return;
        }

        maxProgress = Math.max(1, activeProcess.durationTicks());
        int copies = Math.max(1, activeBatchCount);
        // Stall checks run in a fixed order: requirement gates, then inputs (only when consumption
        // is deferred), then energy. Progress does not advance on a stall.
        if (!requirementsSatisfied(activeProcess.requirementGates())) {
            handleProcessStall();
            return;
        }

        // Inputs are taken only after the output check, so a finished cycle that cannot output
        // never spends them. If they have gone missing by now, the cycle stalls instead of
        // finishing.
        if (!activeProcess.consumeInputsOnStart() && !hasProcessInputsForCopies(activeProcess, copies)) {
            handleProcessStall();
            return;
        }
        // Cost scales with the batch: dePerTick 2.5 with 4 copies draws 10 per tick. The whole
        // cost must be stored, within 1.0E-6, before any is removed.
        double deCost = activeProcess.dePerTick() * copies;
        if (deCost > 1.0E-6D) {
            if (dynamicEnergyStorage.getStored() + 1.0E-6D < deCost) {
                handleProcessStall();
                return;
            }
            activityPerTick = (int) Math.round(dynamicEnergyStorage.removeInternal(deCost));
        } else {
            activityPerTick = 0;
        }
        activeRecipeTick++;
        progress = Math.min(activeRecipeTick, maxProgress);

        if (activeRecipeTick >= activeProcess.durationTicks()) {
            if (!canOutputMaterialProcess(activeProcess, copies)) {
                // Only the "reset" behavior drops the cycle when output is blocked. Any other
                // value holds progress at full and reports no activity.
                if ("reset".equals(resolveProcessOutputBlockingBehavior(activeProcess))) {
                    clearActiveCycle();
                } else {
                    progress = maxProgress;
                    activityPerTick = 0;
                }
                return;
            }
            if (!activeProcess.consumeInputsOnStart()) {
                if (!consumeMaterialProcessInputs(activeProcess, copies)) {
                    handleProcessStall();
                    return;
                }
            }
            finishMaterialProcess(activeProcess, copies);
        }
    }

    private void tryStartMaterialProcess() {
        for (GenericMachineMaterialProfile.ProcessDefinition processDefinition : materialProfile.processes()) {
            // A process starts only if at least startupThreshold copies can run. The first process
            // in profile order that passes every check wins.
            int copies = resolveRunnableProcessCopies(processDefinition);
            if (copies < machineDefinition.startupThreshold()) {
                continue;
            }
            @Nullable ResolvedProcessSource resolvedSource = processDefinition.usesResolvedItemOutputs()
                    ? findResolvedProcessSource(processDefinition)
                    : null;
            // Processes with resolved item outputs need a matching source. Without one, the
            // process is skipped.
            if (processDefinition.usesResolvedItemOutputs() && resolvedSource == null) {
                continue;
            }
            // Consuming inputs is the last start check, so no input is taken for a process that a
            // threshold or missing source would have skipped. A failed consume moves on to the
            // next process.
            if (processDefinition.consumeInputsOnStart() && !consumeMaterialProcessInputs(processDefinition, copies)) {
                continue;
            }

            activeRecipeId = processDefinition.processId();
            activeMaterialId = resolvedSource == null ? null : resolvedSource.materialId();
            activeSourceOreGrade = resolvedSource == null ? null : resolvedSource.oreGrade();
            activeSourceOutputRatio = resolvedSource == null ? 1.0D : resolvedSource.outputRatio();
            activeBatchCount = copies;
            activeRecipeTick = 0;
            progress = 0;
            maxProgress = Math.max(1, processDefinition.durationTicks());
            // A successful start clears the remembered failure signature.
            lastProcessingFailureSignature = "";
            return;
        }
    }
}
