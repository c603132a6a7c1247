package com.elbelia.nltech.nltst.block.entity;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNetwork;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.DynamicEnergyStorage;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.material.MaterialPredicate;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1278;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for every data-driven machine. Its behaviour comes from the MachineDefinition
 * resolved from its block's machine id, and it joins the dynamic energy network as a node that is
 * prepared and then finished once per world tick.
 */
public class GenericMachineBlockEntity extends class_2586
    implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
  /**
   * Ratios at or below this are treated as zero, so the external import and export paths never
   * divide by a near-zero ratio.
   */
  private static final double EPSILON = 1.0E-6D;
  private static final int SCREEN_PROPERTY_COUNT = 17;

  private String machineId = "";
  private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
  private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
  private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
  private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
  private SimpleDynamicEnergyStorage dynamicEnergyStorage = new SimpleDynamicEnergyStorage(0.0D, 0.0D, 0.0D);

  private String activeRecipeId = "";
  @Nullable
  private class_2960 activeMaterialId;
  @Nullable
  private NltstMaterialRegistry.OreGrade activeSourceOreGrade;
  private double activeSourceOutputRatio = 1.0D;
  private int activeRecipeTick;
  private int activeBatchCount = 1;
  private int progress;
  private int maxProgress = 20;
  private int activityPerTick;
  /**
   * Integer.MIN_VALUE means no setting has been configured, and getPrimarySettingValue then uses
   * the definition default.
   */
  private int configuredPrimarySetting = Integer.MIN_VALUE;

  private boolean connected;
  private double lastDrive;
  private double lastIncomingFlow;
  private double lastOutgoingFlow;
  private double lastLoss;
  /**
   * Long.MIN_VALUE keeps the first real tick from matching the once-per-tick guards.
   */
  private long lastPreparedTick = Long.MIN_VALUE;
  private long lastFinishedTick = Long.MIN_VALUE;

  private double gradeStress;
  private int gradeFaultTicks;
  private int gradeThrottleTicks;
  private boolean gradeJammed;
  private String lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
  private String lastGradeDetail = "No active power moving.";
  private String lastTransferGradeDisplay = "";
  private long lastGradeEventTick = Long.MIN_VALUE;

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
  private String lastProcessingFailureSignature = "";

  /**
   * The definition is resolved at construction so that getters work before the first tick.
   */
  public GenericMachineBlockEntity(class_2338 pos, class_2680 state) {
    super(Nltst.GENERIC_MACHINE_ENTITY, pos, state);
    resolveMachineIdFromBlock(state.method_26204());
    ensureMachineDefinitionLoaded();
  }

  /**
   * Always throws. Blocks are bound to machine ids only through GenericMachineRegistry.
   */
  public static void registerMachineBlock(class_2248 block, String machineId) {
    throw new UnsupportedOperationException("Machine blocks are registered by GenericMachineRegistry during startup");
  }

  public static void registerDefinitionReload(class_3264 type) {
    GenericMachineRegistry.registerReload(type);
  }

  public static Map<String, MachineDefinition> getLoadedMachineDefinitions() {
    return GenericMachineRegistry.getLoadedMachineDefinitions();
  }

  public static Map<String, class_2248> getRegisteredBlocksByMachineId() {
    return GenericMachineRegistry.getRegisteredBlocksByMachineId();
  }

  public static void ensureMachineDefinitionsLoaded(@Nullable class_3300 resourceManager) {
    GenericMachineRegistry.ensureLoaded(resourceManager);
  }

  /**
   * Runs on the server only. The machine id is resolved again from the current block state before
   * the network ticks this position, so the definition matches the block actually placed.
   */
  public static void tick(class_1937 world, class_2338 pos, class_2680 state, GenericMachineBlockEntity blockEntity) {
    if (!(world instanceof class_3218 serverWorld)) {
      return;
    }
    blockEntity.resolveMachineIdFromBlock(state.method_26204());
    blockEntity.ensureMachineDefinitionLoaded();
    DynamicEnergyNetwork.tickComponent(serverWorld, pos);
  }

  @Override
  public void prepareDynamicEnergyNode(class_3218 world, class_2338 pos, long tick) {
    // The node can be prepared more than once in a tick, for example by the network and again by
    // an external import or export. Only the first call runs, so flows are not cleared again and
    // processing does not advance twice.
    if (lastPreparedTick == tick) {
      return;
    }
    lastPreparedTick = tick;
    resolveMachineIdFromBlock(method_11010().method_26204());
    ensureMachineDefinitionLoaded();
    tickGradeRuntime(tick);
    configureRuntimeFromDefinition();
    // The storage tick must begin before the drive profile is applied and before lastDrive is
    // read.
    dynamicEnergyStorage.beginTick();
    applyDriveProfile();
    activityPerTick = 0;
    lastIncomingFlow = 0.0D;
    lastOutgoingFlow = 0.0D;
    lastLoss = 0.0D;
    lastDrive = dynamicEnergyStorage.getDrive();
    // While grade transfer is suppressed, the active cycle is dropped and the method returns
    // before applyMachineEnergyDrain, so no processing or drain happens that tick.
    if (gradeTransferSuppressed()) {
      clearActiveCycle();
      progress = 0;
      maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
      activityPerTick = 0;
      return;
    }

    switch (machineDefinition.processingTypeName) {
      case "emitter" -> tickEmitter();
      case "material_processor" -> {
        tickMaterialProcessor();
      }
      case "consumer" -> {
        // For consumers the primary setting is the per-tick demand, and it is shown as the
        // progress bar maximum, floored at 1.
        maxProgress = Math.max(1, getPrimarySettingValue());
        progress = 0;
      }
      default -> {
        progress = 0;
        maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
      }
    }
    applyMachineEnergyDrain();
  }

  @Override
  public void finishDynamicEnergyNode(class_3218 world, class_2338 pos, long tick, double incoming, double outgoing, double losses) {
    // Same once-per-tick guard as prepare. Flows reported by a second finish call in the same tick
    // are ignored.
    if (lastFinishedTick == tick) {
      return;
    }
    lastFinishedTick = tick;
    lastIncomingFlow = sanitize(incoming);
    lastOutgoingFlow = sanitize(outgoing);
    lastLoss = sanitize(losses);

    if ("consumer".equals(machineDefinition.processingTypeName)) {
      int targetDemand = getPrimarySettingValue();
      maxProgress = Math.max(1, targetDemand);
      if (targetDemand > 0) {
        // Consumes up to the demand from whatever is stored. For example, a demand of 40 with 25.6
        // available gives activity 26 and progress 26 of 40.
        double consumed = dynamicEnergyStorage.removeInternal(targetDemand);
        activityPerTick = (int) Math.round(consumed);
        progress = Math.min(activityPerTick, maxProgress);
      } else {
        activityPerTick = 0;
        progress = 0;
      }
    } else if (!"emitter".equals(machineDefinition.processingTypeName)
        && !"material_processor".equals(machineDefinition.processingTypeName)) {
      // Other types report the larger of the two flows as activity. For example, 12.4 in and 7.0
      // out gives 12.
      activityPerTick = (int) Math.round(Math.max(lastIncomingFlow, lastOutgoingFlow));
    }

    lastDrive = dynamicEnergyStorage.getDrive();
    syncLitPropertyIfPresent();
    syncStateIfNeeded(false);
  }

  @Override
  public boolean canConnectDynamicEnergy(class_2350 side) {
    // Only sides that are a network input or output expose storage, so every other side refuses to
    // connect.
    return getDynamicEnergyStorage(side) != null;
  }

  @Override
  public boolean canInsertDynamicEnergy(class_2350 side) {
    return !gradeTransferSuppressed()
        && getDynamicEnergyStorage(side) != null
        && machineDefinition.matchesNetworkInput(side, getFacing());
  }

  @Override
  public boolean canExtractDynamicEnergy(class_2350 side) {
    return !gradeTransferSuppressed()
        && getDynamicEnergyStorage(side) != null
        && machineDefinition.matchesNetworkOutput(side, getFacing());
  }

  @Nullable
  @Override
  public DynamicEnergyStorage getDynamicEnergyStorage(class_2350 side) {
    ensureMachineDefinitionLoaded();
    if (!machineDefinition.matchesNetworkInput(side, getFacing())
        && !machineDefinition.matchesNetworkOutput(side, getFacing())) {
      return null;
    }
    return dynamicEnergyStorage;
  }

  @Nullable
  @Override
  public DynamicEnergyGrade.InputProfile getDynamicEnergyInputGradeProfile(class_2350 side) {
    ensureMachineDefinitionLoaded();
    return machineDefinition.matchesNetworkInput(side, getFacing()) ? machineDefinition.gradeContract().inputProfile() : null;
  }

  @Nullable
  @Override
  public DynamicEnergyGrade.OutputProfile getDynamicEnergyOutputGradeProfile(class_2350 side) {
    ensureMachineDefinitionLoaded();
    return machineDefinition.matchesNetworkOutput(side, getFacing()) ? machineDefinition.gradeContract().outputProfile() : null;
  }

  @Override
  public int getDynamicEnergyPriorityBand(class_2350 side, DynamicEnergyGrade.EndpointRole role) {
    ensureMachineDefinitionLoaded();
    if ("regulator".equals(machineDefinition.processingTypeName)) {
      // Only regulators and emitters get a non-zero priority band, and the band depends on whether
      // the side acts as sink or source.
      return role == DynamicEnergyGrade.EndpointRole.SINK ? 20 : 10;
    }
    if ("emitter".equals(machineDefinition.processingTypeName)) {
      return role == DynamicEnergyGrade.EndpointRole.SOURCE ? 5 : 0;
    }
    return 0;
  }

  @Override
  public void onDynamicEnergyTransferCheck(class_3218 world, class_2338 pos, class_2350 side, DynamicEnergyGrade.EndpointRole role, DynamicEnergyGrade.TransferCheck check) {
    lastGradeEventTick = world.method_8510();
    lastGradeTransferState = check.state().id();
    lastTransferGradeDisplay = check.transferGrade() == null ? "" : check.transferGrade().displayString();
    lastGradeDetail = switch (role) {
      case SOURCE -> check.activeIllegal() ? "Output blocked: " + check.detail() : "Output: " + check.detail();
      case SINK -> check.activeIllegal() ? "Input blocked: " + check.detail() : "Input: " + check.detail();
    };
    // Every check is recorded for display, but grade consequences apply only when the illegal
    // transfer flows into this machine.
    if (role == DynamicEnergyGrade.EndpointRole.SINK && check.activeIllegal()) {
      applyIllegalGradeTransfer(world);
    }
  }

  @Override
  public long importExternalDynamicEnergy(class_2350 side, String unit, long amount, boolean simulate) {
    if (!(field_11863 instanceof class_3218 serverWorld) || amount <= 0L || !"scalar_port".equals(machineDefinition.processingTypeName)) {
      return 0L;
    }
    if (!machineDefinition.matchesExternal(side, getFacing())) {
      return 0L;
    }
    // Makes sure this tick's storage state is begun before inserting. It is a no-op if the network
    // already prepared the node this tick.
    prepareDynamicEnergyNode(serverWorld, field_11867, serverWorld.method_8510());
    // The unit is lower-cased with Locale.ROOT, so lookup does not depend on the default locale.
    // Unknown units map to 0 and are refused.
    double ratio = machineDefinition.scalarImportRatios.getOrDefault(unit.toLowerCase(Locale.ROOT), 0.0D);
    if (ratio <= EPSILON) {
      return 0L;
    }
    double acceptedDe = dynamicEnergyStorage.insert(amount * ratio, simulate);
    // Accepted DE is converted back to external units and floored, so the caller is never credited
    // with more than was stored. For example, 100 units at ratio 0.5 offer 50 DE; if 33.3 DE is
    // accepted, 66 units are reported.
    long acceptedExternal = (long) Math.floor(acceptedDe / ratio);
    if (!simulate && acceptedExternal > 0L) {
      lastIncomingFlow = Math.max(lastIncomingFlow, acceptedDe);
      lastDrive = dynamicEnergyStorage.getDrive();
      syncStateIfNeeded(true);
    }
    return Math.max(0L, acceptedExternal);
  }

  @Override
  public long exportExternalDynamicEnergy(class_2350 side, String unit, long amount, boolean simulate) {
    if (!(field_11863 instanceof class_3218 serverWorld) || amount <= 0L || !"scalar_port".equals(machineDefinition.processingTypeName)) {
      return 0L;
    }
    if (!machineDefinition.matchesExternal(side, getFacing())) {
      return 0L;
    }
    prepareDynamicEnergyNode(serverWorld, field_11867, serverWorld.method_8510());
    double ratio = machineDefinition.scalarExportRatios.getOrDefault(unit.toLowerCase(Locale.ROOT), 0.0D);
    if (ratio <= EPSILON) {
      return 0L;
    }
    // The requested external amount is converted to DE. For example, 100 units at ratio 4 need 25
    // DE, and extracting 25 DE reports floor(25 * 4) = 100 units.
    double requiredDe = amount / ratio;
    double extractedDe = dynamicEnergyStorage.extract(requiredDe, simulate);
    long exportedExternal = (long) Math.floor(extractedDe * ratio);
    if (!simulate && exportedExternal > 0L) {
      lastOutgoingFlow = Math.max(lastOutgoingFlow, extractedDe);
      lastDrive = dynamicEnergyStorage.getDrive();
      syncStateIfNeeded(true);
    }
    return Math.max(0L, exportedExternal);
  }

  public boolean isMachineId(String requiredMachineId) {
    return machineId.equals(requiredMachineId);
  }

  public String getMachineGuiLayoutName() {
    ensureMachineDefinitionLoaded();
    return machineDefinition.guiLayoutName;
  }

  public String getMachineGuiTitleTranslationKey() {
    ensureMachineDefinitionLoaded();
    return machineDefinition.titleTranslationKey;
  }

  public int getMachineGuiProgress() {
    return progress;
  }

  public int getMachineGuiMaxProgress() {
    // Floored at 1 so that a progress/max ratio is always defined.
    return Math.max(1, maxProgress);
  }

  public int getMachineGuiEnergyStored() {
    return dynamicEnergyStorage.getStoredRounded();
  }

  public int getMachineGuiMaxEnergy() {
    return dynamicEnergyStorage.getCapacityRounded();
  }

  public int getActivityPerTick() {
    return activityPerTick;
  }

  public int getPrimarySettingValue() {
    ensureMachineDefinitionLoaded();
    // A maximum of 0 or less means the machine has no primary setting.
    if (machineDefinition.maxPrimarySetting <= 0) {
      return 0;
    }
    int fallback = machineDefinition.defaultPrimarySetting;
    // The configured value, or the default when none is set, is clamped to 0 through the maximum.
    return class_3532.method_15340(configuredPrimarySetting == Integer.MIN_VALUE ? fallback : configuredPrimarySetting, 0, machineDefinition.maxPrimarySetting);
  }

  public int getMaxPrimarySetting() {
    ensureMachineDefinitionLoaded();
    return machineDefinition.maxPrimarySetting;
  }

  public double getLastDrive() {
    return lastDrive;
  }

  public int getLastIncomingFlowRounded() {
    return (int) Math.round(lastIncomingFlow);
  }

  public int getLastOutgoingFlowRounded() {
    return (int) Math.round(lastOutgoingFlow);
  }

  public double getLastLoss() {
    return lastLoss;
  }

  public int getMaxInputFlowRounded() {
    return (int) Math.round(dynamicEnergyStorage.getMaxInsertPerTick());
  }

  public int getMaxOutputFlowRounded() {
    return (int) Math.round(dynamicEnergyStorage.getMaxExtractPerTick());
  }

  public void setConnected(boolean connected) {
    if (this.connected == connected) {
      return;
    }
    this.connected = connected;
    syncStateIfNeeded(true);
  }

  public boolean isConnected() {
    return connected;
  }

  public boolean hasFuel() {
    return hasAnyItemInSlotsMatchingRole("input", "fuel", "generic")
        || isMaterialRequirementSatisfied("launch_propellant")
        || hasAnyMaterialInTanksMatchingRole("fuel", "input", "buffer");
  }

  public boolean hasPayload() {
    return hasAnyItemInSlotsMatchingRole("input", "generic");
  }

  public boolean handleMaterialContainerInteraction(class_1657 player, class_1268 hand) {
    class_1799 heldStack = player.method_5998(hand);
    if (heldStack.method_7960()) {
      return false;
    }

    NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(heldStack);
    if (container == null) {
      return false;
    }

    // A full container is emptied into the machine, and any other container is filled from it.
    return container.full()
        ? tryInsertMaterialContainer(player, hand, heldStack, container)
        : tryExtractMaterialContainer(player, hand, heldStack, container);
  }

  public boolean isMaterialRequirementSatisfied(String requirementId) {
    ensureMachineDefinitionLoaded();
    GenericMachineMaterialProfile.RequirementDefinition requirement = materialProfile.requirement(requirementId);
    if (requirement == null) {
      return false;
    }
    GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(requirement.tankId());
    GenericMachineMaterialProfile.TankState tankState = materialTanks.get(requirement.tankId());
    // The requirement fails on a missing tank, an empty tank, too little material, or no material
    // id before the material condition is even tested.
    if (tankDefinition == null || tankState == null || tankState.isEmpty() || tankState.amount() < requirement.minAmount() || tankState.materialId() == null) {
      return false;
    }
    NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
    return material != null && requirement.condition().test(material);
  }

  public boolean hasMaterialMatch(@Nullable String tankId, long minAmount, MaterialPredicate predicate) {
    ensureMachineDefinitionLoaded();
    // Zero or negative minimums still require at least one unit.
    long requiredAmount = Math.max(1L, minAmount);
    // A null or blank tank id searches every tank in the profile and matches on the first one that
    // qualifies.
    if (tankId != null && !tankId.isBlank()) {
      return tankMatchesMaterialPredicate(tankId, requiredAmount, predicate);
    }

    for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
      if (tankMatchesMaterialPredicate(tankDefinition.tankId(), requiredAmount, predicate)) {
        return true;
      }
    }
    return false;
  }

  public List<MaterialTankSnapshot> getMaterialTankSnapshots() {
    List<MaterialTankSnapshot> snapshots = new ArrayList<>(materialProfile.tanks().size());
    for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
      GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
      class_2960 materialId = tankState == null ? null : tankState.materialId();
      NltstMaterialRegistry.CompiledMaterial material = materialId == null ? null : NltstMaterialRegistry.get(materialId);
      // Tanks with no state report 0 and no material. Unknown materials render in opaque dark grey
      // with an empty translation key.
      snapshots.add(new MaterialTankSnapshot(
          tankDefinition.tankId(),
          tankDefinition.role(),
          tankState == null ? 0L : tankState.amount(),
          tankDefinition.capacity(),
          materialId,
          material == null ? 0xFF444444 : material.render().colorArgb(),
          material == null ? "" : material.translationKey()));
    }
    return snapshots;
  }

  @Nullable
  public FuelRuntimeSnapshot getFuelRuntimeSnapshot() {
    GenericMachineMaterialProfile.TankDefinition fuelTank = resolveFuelTankDefinition();
    GenericMachineMaterialProfile.TankState fuelState = resolveFuelTankState();
    // Returns null only when the profile has no fuel tank. An empty or stateless fuel tank still
    // yields a snapshot with 0 stored.
    if (fuelTank == null) {
      return null;
    }
    long storedAmount = fuelState == null ? 0L : fuelState.amount();
    class_2960 storedMaterialId = fuelState == null ? null : fuelState.materialId();
    long activeReservedAmount = getActiveReservedFuelAmount();
    class_2960 activeReservedMaterialId = getActiveReservedFuelMaterialId();
    // The material reserved by the active cycle takes precedence for display over the material
    // stored in the tank.
    class_2960 displayMaterialId = activeReservedMaterialId != null ? activeReservedMaterialId : storedMaterialId;
    NltstMaterialRegistry.CompiledMaterial displayMaterial = displayMaterialId == null ? null : NltstMaterialRegistry.get(displayMaterialId);
    return new FuelRuntimeSnapshot(
        fuelTank.tankId(),
        storedAmount,
        fuelTank.capacity(),
        storedMaterialId,
        activeReservedAmount,
        activeReservedMaterialId,
        storedAmount + activeReservedAmount,
        displayMaterial == null ? null : displayMaterial.translationKey());
  }

  public record MaterialTankSnapshot(String tankId, String role, long amount, int capacity, @Nullable class_2960 materialId, int colorArgb, String translationKey) {
  }

  public record FuelRuntimeSnapshot(String tankId, long storedAmount, int tankCapacity, @Nullable class_2960 storedMaterialId, long activeReservedAmount,
                                   @Nullable class_2960 activeReservedMaterialId, long combinedAmount, @Nullable String materialTranslationKey) {
  }

  public record MaterialTransferSnapshot(@Nullable class_2960 materialId, long amount) {
  }

  public record GradeTelemetrySnapshot(String nativeGrade, String maxInputGrade, String outputGrade, String outputMode,
                                      boolean requireRegulatedInputAboveNative, String consequenceSummary,
                                      String lastState, String lastDetail, String lastTransferGrade,
                                      double stress, int faultTicks, int throttleTicks, boolean jammed) {
  }
}
