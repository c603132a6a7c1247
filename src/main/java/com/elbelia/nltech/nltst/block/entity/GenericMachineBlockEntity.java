package com.elbelia.nltech.nltst.block.entity;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNetwork;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.DynamicEnergyStorage;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.material.MaterialPredicate;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.ProgressionGrade;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1278;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_3913;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for every data-driven machine. Its behaviour comes from the MachineDefinition
 * resolved from its block's machine id, and it joins the dynamic energy network as a node that is
 * prepared and then finished once per world tick.
 *
 * Block entity for a machine whose slots, tanks, energy limits and grade overload behaviour all
 * come from its MachineDefinition. configureRuntimeFromDefinition copies those settings onto the
 * runtime state.
 *
 * Block entity whose slots, tanks and processing come from the machine definition looked up by
 * machineId; it pushes GUI-visible state to clients only when a watched value changes or 20 ticks
 * have passed.
 */
public class GenericMachineBlockEntity extends class_2586
    implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
  /**
   * Tolerance for the scalar port ratios: a unit whose ratio is at or below it is treated as
   * unsupported, and the import or export call returns 0 without touching storage.
   */
  private static final double EPSILON = 1.0E-6D;
  /**
   * Matches the 17 indices the property delegate reports from method_17389 and reads in
   * method_17390.
   */
  private static final int SCREEN_PROPERTY_COUNT = 17;

    /**
     * Kept in step with the block: resolveMachineIdFromBlock overwrites it whenever
     * GenericMachineRegistry maps the current block to another id, and
     * ensureMachineDefinitionLoaded turns a blank value into "unknown".
     */
    private String machineId = "";
    /**
     * Starts with zero slots; configureRuntimeFromDefinition and method_11014 rebuild it at the
     * definition's slotCount, keeping stacks only at indices that still exist.
     */
    private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
  /**
   * Placeholder until ensureMachineDefinitionLoaded runs; fallback gives a buffer machine with no
   * slots, tanks, capacity or flow, so an unresolved machine does nothing.
   */
  private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
  /**
   * Replaced by machineDefinition.materialProfile on every reconfigure; its tank list decides
   * which keys materialTanks keeps and the order tanks are searched, saved and shown.
   */
  private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    /**
     * Tank contents keyed by tank id. configureRuntimeFromDefinition adds a fresh TankState for
     * each tank the profile lists and removes ids the profile no longer has, so every lookup by a
     * current tank id finds an entry.
     */
    private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
  /**
   * Starts with zero capacity and limits; configureRuntimeFromDefinition replaces it when the
   * definition's capacity differs by more than 1e-6 and otherwise only updates its transfer
   * limits.
   */
  private SimpleDynamicEnergyStorage dynamicEnergyStorage = new SimpleDynamicEnergyStorage(0.0D, 0.0D, 0.0D);

  /**
   * Id of the running generator recipe or material process; blank means none. With
   * activeMaterialId it decides isMachineCycleActive, the emitter lit state and whether
   * activeDrain is charged.
   */
  private String activeRecipeId = "";
  /**
   * For material fuel emitters, the fuel being burned; for resolved-output processes, the source
   * material found in the input slot. Null when no such cycle runs.
   */
  @Nullable
  private class_2960 activeMaterialId;
  /**
   * Set only for resolved-output processes whose source carries an ore grade; with
   * activeMaterialId it builds the CRUSHED reference passed to created output stacks.
   */
  @Nullable
  private NltstMaterialRegistry.OreGrade activeSourceOreGrade;
  /**
   * Output ratio of the resolved source, 1.0 otherwise; method_11007 writes it only when it
   * differs from 1.0, matching the 1.0 default on read.
   */
  private double activeSourceOutputRatio = 1.0D;
  /**
   * Ticks completed in the current cycle, starting from 0; progress is this value capped at
   * maxProgress, and the cycle ends once it reaches the burn or process duration.
   */
  private int activeRecipeTick;
  /**
   * Copies of the active process running together: each tick costs dePerTick times this, and
   * finishing emits outputs this many times. Reset to 1 when the cycle clears.
   */
  private int activeBatchCount = 1;
  /**
   * progress over maxProgress drives the GUI bar; the tick code keeps maxProgress at 1 or more.
   * activityPerTick is this tick's energy made, used or moved, rounded to an int and zeroed at the
   * start of each prepare.
   */
  private int progress;
  private int maxProgress = 20;
  private int activityPerTick;
  /**
   * Integer.MIN_VALUE means no setting has been configured, and getPrimarySettingValue then uses
   * the definition default.
     * Integer.MIN_VALUE never equals a clamped value (0..maxPrimarySetting), so the first valid
     * updateIntegerSetting call always stores its value and returns true.
   */
  private int configuredPrimarySetting = Integer.MIN_VALUE;

  /**
   * Changed only through setConnected or NBT; read by the connected_signal requirement.
   */
  private boolean connected;
  /**
   * Per-tick readings: prepare zeroes the flows and loss, finish fills them from the network
   * totals, and the scalar port methods raise them to the largest single transfer of the tick.
   */
  private double lastDrive;
  private double lastIncomingFlow;
  private double lastOutgoingFlow;
  private double lastLoss;
  /**
   * Tick numbers of the last prepare and finish calls; Long.MIN_VALUE so the first call for any
   * real tick number runs.
   */
  private long lastPreparedTick = Long.MIN_VALUE;
  private long lastFinishedTick = Long.MIN_VALUE;

  /**
   * Overload state: stress rises per illegal input and decays each prepare, the fault and throttle
   * counters count down one per tick, and gradeJammed stays set until clearLatchedGradeFault.
   */
  private double gradeStress;
  private int gradeFaultTicks;
  private int gradeThrottleTicks;
  private boolean gradeJammed;
  /**
   * Status text for grade telemetry; onDynamicEnergyTransferCheck writes it on event ticks and
   * tickGradeRuntime rewrites it on ticks without one.
   */
  private String lastGradeTransferState = DynamicEnergyGrade.TransferState.IDLE.id();
  private String lastGradeDetail = "No active power moving.";
  private String lastTransferGradeDisplay = "";
    /**
     * World time of the last transfer check; when it equals the current tick, tickGradeRuntime
     * keeps the text the check wrote.
     */
    private long lastGradeEventTick = Long.MIN_VALUE;

    /**
     * Values last sent to clients, compared in syncStateIfNeeded; they start at markers that
     * ordinary readings are unlikely to equal, so the first call sends.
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
   * logProcessFailure skips a warning whose signature equals this, so a failure repeating every
   * tick logs once; a successful process start clears it.
   */
  private String lastProcessingFailureSignature = "";

  /**
   * Resolves the id and loads the definition at construction so slots and tanks are sized before
   * NBT is read; with field_11863 still null, the registry reload step inside
   * ensureMachineDefinitionLoaded is skipped.
   */
  public GenericMachineBlockEntity(class_2338 pos, class_2680 state) {
    super(Nltst.GENERIC_MACHINE_ENTITY, pos, state);
    resolveMachineIdFromBlock(state.method_26204());
    ensureMachineDefinitionLoaded();
  }

  /**
   * Always throws UnsupportedOperationException; blocks are tied to machine ids through
   * GenericMachineRegistry.
   */
  public static void registerMachineBlock(class_2248 block, String machineId) {
    throw new UnsupportedOperationException("Machine blocks are registered by GenericMachineRegistry during startup");
  }

  /**
   * These static methods only delegate to GenericMachineRegistry, so callers can reach definition
   * loading and lookups through this class.
   */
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
   * Returns at once unless the world is a class_3218, so the energy work below runs only there.
   * The id and definition are refreshed first so a swapped block or reloaded data applies before
   * the network tick.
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
    // Repeat calls for the same tick number return here, so the scalar port methods and
    // updateIntegerSetting can call this without charging drains or advancing progress twice.
    if (lastPreparedTick == tick) {
      return;
    }
    lastPreparedTick = tick;
    resolveMachineIdFromBlock(method_11010().method_26204());
    ensureMachineDefinitionLoaded();
    // Fault and throttle counters age before configureRuntimeFromDefinition, so the flow limits
    // set there already see a fault or throttle that expired this tick.
    tickGradeRuntime(tick);
    configureRuntimeFromDefinition();
    // beginTick runs before the drive profile and before any internal add or removal of this tick.
    dynamicEnergyStorage.beginTick();
    applyDriveProfile();
    activityPerTick = 0;
    lastIncomingFlow = 0.0D;
    lastOutgoingFlow = 0.0D;
    lastLoss = 0.0D;
    // Captured before processing so the drive from this tick's settings is reported even if the
    // branch below returns early.
    lastDrive = dynamicEnergyStorage.getDrive();
    // While tripped or jammed the cycle is dropped and this tick skips both processing and the
    // idle and active drain; configureRuntimeFromDefinition has already set both flow limits to 0.
    if (gradeTransferSuppressed()) {
      clearActiveCycle();
      progress = 0;
      maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
      activityPerTick = 0;
      return;
    }

    // processingTypeName picks the per-tick behaviour. A consumer only sizes its bar here because
    // it draws in finishDynamicEnergyNode, after the network has moved energy; buffer, regulator,
    // scalar_port and other types just reset the bar.
    switch (machineDefinition.processingTypeName) {
      case "emitter" -> tickEmitter();
      case "material_processor" -> {
        tickMaterialProcessor();
      }
      case "consumer" -> {
        maxProgress = Math.max(1, getPrimarySettingValue());
        progress = 0;
      }
      default -> {
        progress = 0;
        maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
      }
    }
    // Drain runs after processing, so a cycle started in this same prepare already pays
    // activeDrain this tick.
    applyMachineEnergyDrain();
  }

  @Override
  public void finishDynamicEnergyNode(class_3218 world, class_2338 pos, long tick, double incoming, double outgoing, double losses) {
    // Same once-per-tick guard as prepare.
    if (lastFinishedTick == tick) {
      return;
    }
    lastFinishedTick = tick;
    // sanitize turns NaN or infinite network totals into 0, so rounding for the GUI and sync
    // comparisons stays finite.
    lastIncomingFlow = sanitize(incoming);
    lastOutgoingFlow = sanitize(outgoing);
    lastLoss = sanitize(losses);

    // A consumer draws up to its primary setting from its own buffer after transfers. Example:
    // setting 50 and removeInternal returning 30.4 gives activity 30 and a bar of 30 out of 50; a
    // setting of 0 draws nothing.
    if ("consumer".equals(machineDefinition.processingTypeName)) {
      int targetDemand = getPrimarySettingValue();
      maxProgress = Math.max(1, targetDemand);
      if (targetDemand > 0) {
        double consumed = dynamicEnergyStorage.removeInternal(targetDemand);
        activityPerTick = (int) Math.round(consumed);
        progress = Math.min(activityPerTick, maxProgress);
      } else {
        activityPerTick = 0;
        progress = 0;
      }
    } else if (!"emitter".equals(machineDefinition.processingTypeName)
        && !"material_processor".equals(machineDefinition.processingTypeName)) {
      activityPerTick = (int) Math.round(Math.max(lastIncomingFlow, lastOutgoingFlow));
    }

    lastDrive = dynamicEnergyStorage.getDrive();
    // Lit state and client sync run last so they see the final activity and flows of this tick.
    syncLitPropertyIfPresent();
    syncStateIfNeeded(false);
  }

  /**
   * Connection needs only that the side matches the input or output rule; insert and extract add
   * the grade fault check and the specific direction rule.
   */
  @Override
  public boolean canConnectDynamicEnergy(class_2350 side) {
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

  /**
   * Every matching side shares the one storage object; sides that match neither rule get null. The
   * definition is reloaded first so a reloaded definition's side rules apply at once.
   */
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

  /**
   * The input profile is offered only on sides matching the network input rule, the output profile
   * below only on output sides.
   */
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

  /**
   * Regulators sit in band 20 as a sink and 10 as a source, emitters in band 5 as a source, and
   * every other role or type in band 0.
   */
  @Override
  public int getDynamicEnergyPriorityBand(class_2350 side, DynamicEnergyGrade.EndpointRole role) {
    ensureMachineDefinitionLoaded();
    if ("regulator".equals(machineDefinition.processingTypeName)) {
      return role == DynamicEnergyGrade.EndpointRole.SINK ? 20 : 10;
    }
    if ("emitter".equals(machineDefinition.processingTypeName)) {
      return role == DynamicEnergyGrade.EndpointRole.SOURCE ? 5 : 0;
    }
    return 0;
  }

  /**
   * Stores the check result and marks the tick as an event tick, so tickGradeRuntime leaves this
   * text in place. Only an illegal transfer into this machine as a sink adds overload stress.
   */
  @Override
  public void onDynamicEnergyTransferCheck(class_3218 world, class_2338 pos, class_2350 side, DynamicEnergyGrade.EndpointRole role, DynamicEnergyGrade.TransferCheck check) {
    lastGradeEventTick = world.method_8510();
    lastGradeTransferState = check.state().id();
    lastTransferGradeDisplay = check.transferGrade() == null ? "" : check.transferGrade().displayString();
    lastGradeDetail = switch (role) {
      case SOURCE -> check.activeIllegal() ? "Output blocked: " + check.detail() : "Output: " + check.detail();
      case SINK -> check.activeIllegal() ? "Input blocked: " + check.detail() : "Input: " + check.detail();
    };
    if (role == DynamicEnergyGrade.EndpointRole.SINK && check.activeIllegal()) {
      applyIllegalGradeTransfer(world);
    }
  }

  /**
   * Converts an external unit into DE for scalar_port machines on external sides; the unit is
   * lower-cased to match the keys readDoubleMap stored. Example: ratio 0.25 and amount 100 offers
   * 25 DE, and if 20 DE fit it reports floor(20 / 0.25) = 80 accepted.
   */
  @Override
  public long importExternalDynamicEnergy(class_2350 side, String unit, long amount, boolean simulate) {
    if (!(field_11863 instanceof class_3218 serverWorld) || amount <= 0L || !"scalar_port".equals(machineDefinition.processingTypeName)) {
      return 0L;
    }
    if (!machineDefinition.matchesExternal(side, getFacing())) {
      return 0L;
    }
    // Runs this tick's prepare first so drains and drive are settled before the insert; if the
    // network already prepared this tick, the call returns early.
    prepareDynamicEnergyNode(serverWorld, field_11867, serverWorld.method_8510());
    double ratio = machineDefinition.scalarImportRatios.getOrDefault(unit.toLowerCase(Locale.ROOT), 0.0D);
    if (ratio <= EPSILON) {
      return 0L;
    }
    double acceptedDe = dynamicEnergyStorage.insert(amount * ratio, simulate);
    // Flooring means the reported amount never exceeds what the inserted DE covers at this ratio.
    long acceptedExternal = (long) Math.floor(acceptedDe / ratio);
    if (!simulate && acceptedExternal > 0L) {
      lastIncomingFlow = Math.max(lastIncomingFlow, acceptedDe);
      lastDrive = dynamicEnergyStorage.getDrive();
      syncStateIfNeeded(true);
    }
    return Math.max(0L, acceptedExternal);
  }

  /**
   * Mirror of the import path. Example: ratio 4 and a request for 100 units needs 25 DE; if 22.5
   * DE come out it returns floor(22.5 × 4) = 90.
   */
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
    // A request that is only partly met still extracts what it can; the caller learns the
    // converted amount from the return value.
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

  /**
   * Clamped to at least 1 so client progress bars can divide by it.
   */
  public int getMachineGuiMaxProgress() {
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

  /**
   * Definitions with a max of 0 or less have no setting and always read 0. Otherwise the
   * configured value, or the default while none is configured, is clamped to 0..maxPrimarySetting:
   * a stored 150 with max 100 reads 100.
   */
  public int getPrimarySettingValue() {
    ensureMachineDefinitionLoaded();
    if (machineDefinition.maxPrimarySetting <= 0) {
      return 0;
    }
    int fallback = machineDefinition.defaultPrimarySetting;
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

  /**
   * Unchanged values return early so repeated calls don't force client syncs.
   */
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

  /**
   * True if an input, fuel or generic slot holds anything, the launch_propellant requirement
   * holds, or a fuel, input or buffer tank has contents; none of these checks whether the contents
   * can burn.
   */
  public boolean hasFuel() {
    return hasAnyItemInSlotsMatchingRole("input", "fuel", "generic")
        || isMaterialRequirementSatisfied("launch_propellant")
        || hasAnyMaterialInTanksMatchingRole("fuel", "input", "buffer");
  }

  /**
   * True when any input or generic slot holds a stack.
   */
  public boolean hasPayload() {
    return hasAnyItemInSlotsMatchingRole("input", "generic");
  }

  /**
   * A full container pours into a tank and any other recognised container tries to fill from one;
   * an empty hand or an unrecognised item returns false without changes.
   */
  public boolean handleMaterialContainerInteraction(class_1657 player, class_1268 hand) {
    class_1799 heldStack = player.method_5998(hand);
    if (heldStack.method_7960()) {
      return false;
    }

    NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(heldStack);
    if (container == null) {
      return false;
    }

    return container.full()
        ? tryInsertMaterialContainer(player, hand, heldStack, container)
        : tryExtractMaterialContainer(player, hand, heldStack, container);
  }

  /**
   * Needs the requirement's tank to be defined, hold at least minAmount of a registered material,
   * and that material to pass the condition; an unknown requirement id gives false.
   */
  public boolean isMaterialRequirementSatisfied(String requirementId) {
    ensureMachineDefinitionLoaded();
    GenericMachineMaterialProfile.RequirementDefinition requirement = materialProfile.requirement(requirementId);
    if (requirement == null) {
      return false;
    }
    GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(requirement.tankId());
    GenericMachineMaterialProfile.TankState tankState = materialTanks.get(requirement.tankId());
    if (tankDefinition == null || tankState == null || tankState.isEmpty() || tankState.amount() < requirement.minAmount() || tankState.materialId() == null) {
      return false;
    }
    NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
    return material != null && requirement.condition().test(material);
  }

  /**
   * minAmount below 1 is raised to 1, so an empty tank never matches; a blank tankId searches the
   * profile tanks in order and stops at the first match.
   */
  public boolean hasMaterialMatch(@Nullable String tankId, long minAmount, MaterialPredicate predicate) {
    ensureMachineDefinitionLoaded();
    long requiredAmount = Math.max(1L, minAmount);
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

  /**
   * One entry per profile tank, in profile order; a tank without state or a registered material
   * reports the colour 0xFF444444 and an empty translation key.
   */
  public List<MaterialTankSnapshot> getMaterialTankSnapshots() {
    List<MaterialTankSnapshot> snapshots = new ArrayList<>(materialProfile.tanks().size());
    for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
      GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
      class_2960 materialId = tankState == null ? null : tankState.materialId();
      NltstMaterialRegistry.CompiledMaterial material = materialId == null ? null : NltstMaterialRegistry.get(materialId);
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

  /**
   * Null when no fuel tank resolves. combinedAmount adds the stored amount and the prorated
   * reserve of the running burn, and the label prefers the burning material over the stored one.
   */
  @Nullable
  public FuelRuntimeSnapshot getFuelRuntimeSnapshot() {
    GenericMachineMaterialProfile.TankDefinition fuelTank = resolveFuelTankDefinition();
    GenericMachineMaterialProfile.TankState fuelState = resolveFuelTankState();
    if (fuelTank == null) {
      return null;
    }
    long storedAmount = fuelState == null ? 0L : fuelState.amount();
    class_2960 storedMaterialId = fuelState == null ? null : fuelState.materialId();
    long activeReservedAmount = getActiveReservedFuelAmount();
    class_2960 activeReservedMaterialId = getActiveReservedFuelMaterialId();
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

    /**
     * Combines fixed values from the grade contract with the live overload counters and last
     * transfer text; the output mode is lower-cased for display.
     */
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
     * Acts only on a jam. Stress is zeroed and flow limits are recomputed at once, though a
     * pending fault countdown still holds them at 0 until it runs out; throttle and fault counters
     * are left as they are.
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
        // field_9236 marks a client world here, so the status message is sent only from the server
        // side.
        if (!player.method_37908().field_9236) {
            player.method_7353(class_2561.method_43470("Grade fault cleared."), true);
        }
        return true;
    }

    /**
     * Shared check for hasMaterialMatch: the tank must hold at least minAmount of a registered
     * material that passes the predicate.
     */
    private boolean tankMatchesMaterialPredicate(String tankId, long minAmount, MaterialPredicate predicate) {
        GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(tankId);
        if (tankState == null || tankState.isEmpty() || tankState.materialId() == null || tankState.amount() < minAmount) {
            return false;
        }

        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
        return material != null && predicate.test(material);
    }

    /**
     * Accepts only the definition's primary setting id, and only when a max above 0 is set. The
     * value is clamped first, e.g. -5 becomes 0; an unchanged result returns false without
     * syncing. On the server prepare is re-run, which does nothing if this tick is already
     * prepared.
     */
    public boolean updateIntegerSetting(String settingId, int value) {
        ensureMachineDefinitionLoaded();
        if (this.machineDefinition.maxPrimarySetting <= 0 || this.machineDefinition.primarySettingId.isBlank()) {
            return false;
        }
        if (!this.machineDefinition.primarySettingId.equals(settingId)) {
            return false;
        }
        int clamped = class_3532.method_15340(value, 0, this.machineDefinition.maxPrimarySetting);
        if (this.configuredPrimarySetting == clamped) {
            return false;
        }
        this.configuredPrimarySetting = clamped;
        if (this.field_11863 instanceof class_3218 serverWorld) {
            prepareDynamicEnergyNode(serverWorld, this.field_11867, serverWorld.method_8510());
        }
        syncStateIfNeeded(true);
        return true;
    }

    /**
     * One role per current slot, in slot order; the definition is reloaded first so the list
     * length matches the slot count.
     */
    public List<String> getMachineSlotRoles() {
        ensureMachineDefinitionLoaded();
        List<String> roles = new ArrayList<>(this.machineSlots.size());
        for (int slotIndex = 0; slotIndex < this.machineSlots.size(); slotIndex++) {
            roles.add(getMachineSlotRole(slotIndex));
        }
        return roles;
    }

    /**
     * Roles are keyed by the slot index as a string; a slot with no entry is "generic", which
     * slotMatchesTransferRole lets serve any requested role.
     */
    public String getMachineSlotRole(int machineSlotIndex) {
        return this.machineDefinition.slotRoles.getOrDefault(String.valueOf(machineSlotIndex), "generic");
    }

    /**
     * The getter reads live values for the screen; the setter stores received values back into
     * this object, for indices 0, 1, 4, 5, 7, 8, 9 and 10 only.
     */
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
                    // A received max of 0 or less is stored as 1 so the bar never divides by zero.
                    case 1 -> GenericMachineBlockEntity.this.maxProgress = Math.max(1, value);
                    case 4 -> GenericMachineBlockEntity.this.activityPerTick = value;
                    // The raw received value is stored; getPrimarySettingValue clamps it when
                    // read.
                    case 5 -> GenericMachineBlockEntity.this.configuredPrimarySetting = value;
                    // Reverses the ×100 scaling of the getter, e.g. a received 125 becomes a drive
                    // of 1.25.
                    case 7 -> GenericMachineBlockEntity.this.lastDrive = value / 100.0D;
                    case 8 -> GenericMachineBlockEntity.this.lastIncomingFlow = value;
                    case 9 -> GenericMachineBlockEntity.this.lastOutgoingFlow = value;
                    case 10 -> GenericMachineBlockEntity.this.lastLoss = value / 100.0D;
                    default -> {
                    }
                }
            }

            @Override
            public int method_17389() {
                return 17;
            }
        };
    }

    /**
     * The size follows the definition, so it is reloaded before reading the slot list.
     */
    @Override
    public int method_5439() {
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

    /**
     * Out-of-range indices return the empty stack constant instead of throwing.
     */
    @Override
    public class_1799 method_5438(int slot) {
        if (slot < 0 || slot >= this.machineSlots.size()) {
            return class_1799.field_8037;
        }

        return this.machineSlots.get(slot);
    }

    /**
     * Syncs only when the removal actually took something.
     */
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

    /**
     * The stored stack is trimmed to method_5444() and a sync is always forced, even when an empty
     * stack is set.
     */
    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot < 0 || slot >= this.machineSlots.size()) {
            return;
        }

        this.machineSlots.set(slot, stack);
        if (!stack.method_7960() && stack.method_7947() > this.method_5444()) {
            stack.method_7939(this.method_5444());
        }
        syncStateIfNeeded(true);
    }

    /**
     * Usable only while this object is still the block entity at its position and the player's
     * distance value to the block centre from method_5649 is at most 64.
     */
    @Override
    public boolean method_5443(class_1657 player) {
        return this.field_11863 != null
                && this.field_11863.method_8321(this.field_11867) == this
                && player.method_5649(this.field_11867.method_10263() + 0.5D, this.field_11867.method_10264() + 0.5D, this.field_11867.method_10260() + 0.5D) <= 64.0D;
    }

    /**
     * Slot placement checks only the slot's role through canInsertIntoRole; an empty stack is
     * never valid.
     */
    @Override
    public boolean method_5437(int slot, class_1799 stack) {
        if (slot < 0 || slot >= this.machineSlots.size() || stack.method_7960()) {
            return false;
        }

        return canInsertIntoRole(getMachineSlotRole(slot), stack);
    }

    /**
     * Sided access offers no slots and refuses directional insert and extract; a null direction
     * falls back to the plain slot check, and logistics uses the methods below instead.
     */
    @Override
    public int[] method_5494(class_2350 side) {
        return new int[0];
    }

    @Override
    public boolean method_5492(int slot, class_1799 stack, @Nullable class_2350 dir) {
        if (dir == null) {
            return method_5437(slot, stack);
        }

        return false;
    }

    @Override
    public boolean method_5493(int slot, class_1799 stack, class_2350 dir) {
        return false;
    }

    /**
     * Walks extract-role slots in slot order gathering up to maxAmount of one item. Example:
     * asking for 40 with output slots of 16 and 32 returns 40 and leaves 8. With simulate the
     * slots are untouched but the returned stack is the same.
     */
    public class_1799 extractItemForDynamicLogistics(class_2350 side, String itemKey, int maxAmount, boolean simulate) {
        ensureMachineDefinitionLoaded();
        if (side == null || maxAmount <= 0 || !this.machineDefinition.matchesItemOutput(side, getFacing())) {
            return class_1799.field_8037;
        }

        // A malformed or unregistered item id returns the empty stack rather than throwing.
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
            if (extracted.method_7960()) {
                // The first match is copied so the returned stack carries that slot's data; later
                // slots join only when method_31577 accepts them together, otherwise they are
                // skipped.
                extracted = stored.method_7972();
                extracted.method_7939(move);
            } else if (class_1799.method_31577(extracted, stored)) {
                extracted.method_7933(move);
            } else {
                continue;
            }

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

    /**
     * Works on a copy, so the caller's stack is never shrunk here; the return value is how many
     * items were taken. Example: 20 offered with a slot holding 60 of a 64 limit puts 4 there and
     * 16 into the first empty insert slot.
     */
    public int insertItemFromDynamicLogistics(class_2350 side, class_1799 stack, boolean simulate) {
        ensureMachineDefinitionLoaded();
        if (side == null || stack.method_7960() || !this.machineDefinition.matchesItemInput(side, getFacing())) {
            return 0;
        }

        class_1799 working = stack.method_7972();
        int originalCount = working.method_7947();

        // First pass tops up existing stacks, so partial stacks fill before any empty slot is
        // used.
        for (int slotIndex = 0; slotIndex < this.machineSlots.size() && !working.method_7960(); slotIndex++) {
            String slotRole = getMachineSlotRole(slotIndex);
            if (!isInsertRole(slotRole) || !canInsertIntoRole(slotRole, working)) {
                continue;
            }

            class_1799 existing = this.machineSlots.get(slotIndex);
            if (existing.method_7960() || !class_1799.method_31577(existing, working)) {
                continue;
            }

            // Room is the smaller of the stack's own limit and method_5444(), minus what the slot
            // already holds.
            int move = Math.min(working.method_7947(), Math.min(existing.method_7914(), this.method_5444()) - existing.method_7947());
            if (move <= 0) {
                continue;
            }

            if (!simulate) {
                existing.method_7933(move);
            }
            working.method_7934(move);
        }

        // Second pass places the rest into empty insert-role slots, at most one full stack per
        // slot.
        for (int slotIndex = 0; slotIndex < this.machineSlots.size() && !working.method_7960(); slotIndex++) {
            String slotRole = getMachineSlotRole(slotIndex);
            if (!isInsertRole(slotRole) || !canInsertIntoRole(slotRole, working) || !this.machineSlots.get(slotIndex).method_7960()) {
                continue;
            }

            int move = Math.min(working.method_7947(), Math.min(working.method_7914(), this.method_5444()));
            if (!simulate) {
                class_1799 moved = working.method_7972();
                moved.method_7939(move);
                this.machineSlots.set(slotIndex, moved);
            }
            working.method_7934(move);
        }

        int accepted = originalCount - working.method_7947();
        if (!simulate && accepted > 0) {
            syncStateIfNeeded(true);
        }
        return accepted;
    }

    /**
     * Draws from the first non-input tank holding a registered material that fits the transport
     * kind and, when given, requiredMaterialId. Only that one tank is used per call, even if
     * maxAmount is larger.
     */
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

        // Unknown or null kinds are treated as liquid.
        String normalizedKind = normalizeTransportKind(transportKind);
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

            // Takes the smaller of the request and the tank amount; the snapshot reports the
            // material id and amount moved, or null and 0 if no tank qualified.
            long moved = Math.min(maxAmount, tankState.amount());
            if (!simulate) {
                tankState.extract(moved);
                syncStateIfNeeded(true);
            }
            return new MaterialTransferSnapshot(material.id(), moved);
        }

        return new MaterialTransferSnapshot(null, 0L);
    }

    /**
     * Fills the first non-output tank that accepts the material and is empty or already holds it.
     * Example: 500 offered with 200 headroom accepts 200 and stops there, without trying later
     * tanks.
     */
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

        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : this.materialProfile.tanks()) {
            if ("output".equalsIgnoreCase(tankDefinition.role())) {
                continue;
            }

            GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(tankDefinition.tankId());
            if (tankState == null || !tankDefinition.accepts().test(material)) {
                continue;
            }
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

    /**
     * Empties every slot but leaves tank contents and energy as they are.
     */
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

    /**
     * Sends opening data built from this machine so the client screen can set itself up before any
     * sync.
     */
    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        GenericMachineScreenHandler.OpeningData.forMachine(this).write(buf);
    }

    @Override
    public @Nullable class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        return new GenericMachineScreenHandler(syncId, playerInventory, this);
    }

    /**
     * The definition is loaded first so the tank list written matches the current profile.
     * Optional keys are written only when they differ from the defaults method_11014 falls back
     * to.
     */
    @Override
    protected void method_11007(class_2487 nbt) {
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
        if (configuredPrimarySetting != Integer.MIN_VALUE) {
            nbt.method_10569("ConfiguredPrimarySetting", configuredPrimarySetting);
        }
        dynamicEnergyStorage.writeNbt(nbt, "DynamicEnergy");
        class_1262.method_5426(nbt, this.machineSlots);
        class_2499 materialTankList = new class_2499();
        for (GenericMachineMaterialProfile.TankDefinition tankDefinition : materialProfile.tanks()) {
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankDefinition.tankId());
            // Empty tanks are not written. On load, a tank missing from the list is read as
            // empty.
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
        // Extra logging for the oil_generator id only, and only on the server.
        if (shouldLogMachineUiSync() && this.field_11863 instanceof class_3218) {
            Nltst.LOGGER.info(
                    "[machine-ui-sync] server serialize machine={} pos={} tanks={}",
                    this.machineId,
                    this.field_11867,
                    describeTankStates()
            );
        }
    }

    /**
     * Order matters: id and settings are read first, then ensureMachineDefinitionLoaded and
     * configureRuntimeFromDefinition size storage, slots and tanks for that id before their saved
     * contents are restored.
     */
    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        this.machineId = nbt.method_10558("MachineId");
        // When the registry maps this block, its id replaces the saved string.
        resolveMachineIdFromBlock(this.method_11010().method_26204());
        this.connected = nbt.method_10577("Connected");
        this.activeRecipeId = nbt.method_10558("ActiveRecipeId");
        this.activeMaterialId = nbt.method_10545("ActiveMaterialId")
                ? class_2960.method_12829(nbt.method_10558("ActiveMaterialId"))
                : null;
        // The saved grade string is parsed by OreGrade.parse with a context label naming this
        // field.
        this.activeSourceOreGrade = nbt.method_10545("ActiveSourceOreGrade")
                ? NltstMaterialRegistry.OreGrade.parse(nbt.method_10558("ActiveSourceOreGrade"), "machine active source ore grade")
                : null;
        this.activeSourceOutputRatio = nbt.method_10545("ActiveSourceOutputRatio")
                ? Math.max(0.0D, nbt.method_10574("ActiveSourceOutputRatio"))
                : 1.0D;
        this.activeRecipeTick = nbt.method_10550("ActiveRecipeTick");
        // Saved counts are clamped so a damaged tag cannot leave a batch count or max progress
        // below 1, or negative stress and counters.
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
        ensureMachineDefinitionLoaded();
        configureRuntimeFromDefinition();
        // Older saves kept energy as an int under "EnergyStored".
        int legacyEnergyStored = nbt.method_10550("EnergyStored");
        // Read after the storage has the definition's capacity, so the saved amount goes into a
        // storage of the right size.
        dynamicEnergyStorage.readNbt(nbt, "DynamicEnergy");
        if (dynamicEnergyStorage.getStored() <= 1.0E-6D && legacyEnergyStored > 0) {
            dynamicEnergyStorage.setStored(legacyEnergyStored);
        }
        // Slots are rebuilt empty at the definition's slotCount before the saved stacks are read
        // into them.
        machineSlots = class_2371.method_10213(machineDefinition.slotCount, class_1799.field_8037);
        class_1262.method_5429(nbt, machineSlots);
        // Every tank is emptied first, so a tank absent from the saved list ends empty instead of
        // keeping contents from before the load.
        for (GenericMachineMaterialProfile.TankDefinition emptiedTank : materialProfile.tanks()) {
            GenericMachineMaterialProfile.TankState emptiedState = materialTanks.get(emptiedTank.tankId());
            if (emptiedState != null) {
                emptiedState.setContents(null, 0L, emptiedTank.capacity());
            }
        }
        class_2499 materialTankList = nbt.method_10554("MaterialTanks", 10);
        for (int i = 0; i < materialTankList.size(); i++) {
            class_2487 tankNbt = materialTankList.method_10602(i);
            String tankId = tankNbt.method_10558("TankId");
            GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(tankId);
            GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankId);
            // Saved tanks the current profile no longer defines are skipped.
            if (tankDefinition == null || tankState == null) {
                continue;
            }
            class_2960 materialId = tankNbt.method_10545("MaterialId")
                    ? class_2960.method_12829(tankNbt.method_10558("MaterialId"))
                    : null;
            tankState.setContents(materialId, tankNbt.method_10537("Amount"), tankDefinition.capacity());
        }
        // Logs on both sides for the oil_generator id, labelled client or server from field_9236.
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

    /**
     * Dispatches on emitterMode; the container variant first tries to empty a full container from
     * a slot into the fuel tank.
     */
    private void tickEmitter() {
        String emitterMode = machineDefinition.emitterMode();
        switch (emitterMode) {
            case "item_fuel" -> tickItemFuelEmitter();
            case "material_fuel" -> tickMaterialFuelEmitter(false);
            case "container_material_fuel" -> tickMaterialFuelEmitter(true);
            default -> {
                progress = 0;
                maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
                activityPerTick = 0;
                clearActiveCycle();
            }
        }
    }

    /**
     * With no recipe running the bar is reset and a start is attempted; a recipe started here
     * produces its first output on the next prepare.
     */
    private void tickItemFuelEmitter() {
        GeneratorRecipeDefinition activeRecipe = getActiveGeneratorRecipe();
        if (activeRecipe == null) {
            progress = 0;
            maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
            tryStartGeneratorRecipe();
            return;
        }

        maxProgress = Math.max(1, activeRecipe.burnTicks);
        // Counts as full within 1e-6 of capacity to avoid floating-point near misses.
        boolean storageFull = dynamicEnergyStorage.getStored() >= dynamicEnergyStorage.getCapacity() - 1.0E-6D;
        // A full buffer holds the cycle still only when both pause and freeze are set; with pause
        // alone the tick counter still advances but nothing is added, so burn time passes without
        // output.
        if (activeRecipe.pauseIfEnergyFull && storageFull && activeRecipe.freezeProgressIfEnergyFull) {
            progress = Math.min(activeRecipeTick, maxProgress);
            activityPerTick = 0;
            return;
        }

        // Incremented before output so getDeProducedOnTick receives a tick number starting at 1.
        activeRecipeTick++;
        progress = Math.min(activeRecipeTick, maxProgress);

        if (!activeRecipe.pauseIfEnergyFull || !storageFull) {
            double generated = activeRecipe.getDeProducedOnTick(activeRecipeTick);
            double inserted = dynamicEnergyStorage.addInternal(generated);
            activityPerTick = (int) Math.round(inserted);
        }

        // Ends on the tick that reaches burnTicks, after that tick's output has been added.
        if (activeRecipeTick >= activeRecipe.burnTicks) {
            finishGeneratorRecipe(activeRecipe);
        }
    }

    /**
     * With no burn running the bar is reset and a new burn is tried from the fuel tank; that burn
     * adds energy from the next prepare on.
     */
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
        // A burn whose material left the registry or lost fuel status is dropped; the fuel already
        // taken for it is not returned.
        if (material == null || !material.fuelEnabled()) {
            clearActiveCycle();
            return;
        }

        int burnTicks = materialFuelBurnTicks(material);
        maxProgress = Math.max(1, burnTicks);
        boolean storageFull = dynamicEnergyStorage.getStored() >= dynamicEnergyStorage.getCapacity() - 1.0E-6D;
        // progress_behavior pause freezes the burn while the buffer is full; any other value keeps
        // burning and lets addInternal take only what fits.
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

        // The burn ends on its last tick; the next prepare tries to reserve another portion of
        // fuel.
        if (activeRecipeTick >= burnTicks) {
            clearActiveCycle();
        }
    }

    /**
     * Uses the first fuel-role slot, in slot order, whose stack matches an enabled recipe, trying
     * recipes in definition order; failed room checks fall through to the next recipe. Stored
     * energy must be within 1e-6 of minimumEnergyToStart.
     */
    private void tryStartGeneratorRecipe() {
        if (machineSlots.isEmpty() || dynamicEnergyStorage.getStored() + 1.0E-6D < machineDefinition.minimumEnergyToStart()) {
            return;
        }

        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            if (!machineDefinition.fuelSlotRole().equalsIgnoreCase(getMachineSlotRole(slotIndex))) {
                continue;
            }

            class_1799 inputStack = machineSlots.get(slotIndex);
            if (inputStack.method_7960()) {
                continue;
            }
            for (GeneratorRecipeDefinition recipe : machineDefinition.generatorRecipes) {
                if (!recipe.enabled || !recipe.matchesInput(inputStack)) {
                    continue;
                }
                // With requireRoomForFullOutputBeforeStart, e.g. a 1600 DE recipe and 1000 DE free
                // skips this recipe.
                double totalOutput = recipe.getTotalDeProduced();
                double room = dynamicEnergyStorage.getCapacity() - dynamicEnergyStorage.getStored();
                if (recipe.requireRoomForFullOutputBeforeStart && room + 1.0E-6D < totalOutput) {
                    continue;
                }
                if (recipe.requireAnyRoomBeforeStart && room <= 1.0E-6D) {
                    continue;
                }

                // Otherwise the input stays in the slot and finishGeneratorRecipe takes it when
                // the burn ends.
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
                // Returning here stops both loops, so one call starts at most one recipe.
                this.maxProgress = Math.max(1, recipe.burnTicks);
                return;
            }
        }
    }

    /**
     * A saved recipe id absent from the current definition clears the cycle instead of running it.
     */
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
        clearActiveCycle();
        return null;
    }

    /**
     * When input was not taken at start it is taken now from the first fuel-role slot still
     * holding a match; if none matches, the burn ends without consuming anything.
     */
    private void finishGeneratorRecipe(GeneratorRecipeDefinition recipe) {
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

    /**
     * Rolls once per finished burn; a roll greater than chance skips the byproduct. Placement
     * falls back from byproduct to output to container_output slots, then drops an entity one
     * block above the block centre.
     */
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
        if (this.field_11863.field_9229.method_43058() > chance) {
            return;
        }

        class_2960 itemId = class_2960.method_12829(recipe.byproductItemId);
        if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
            return;
        }

        class_1792 byproductItem = class_7923.field_41178.method_10223(itemId);
        class_1799 byproduct = new class_1799(byproductItem, recipe.byproductCount);
        // insertIntoOutputRole shrinks the stack as it places items, so each later attempt and the
        // dropped entity carry only what is left.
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

    /**
     * Stalls on requirements, inputs or energy go through handleProcessStall, which keeps progress
     * under pause and clears the cycle under reset.
     */
    private void tickMaterialProcessor() {
        GenericMachineMaterialProfile.ProcessDefinition activeProcess = getActiveMaterialProcess();
        if (activeProcess == null) {
            progress = 0;
            maxProgress = Math.max(1, machineDefinition.defaultMaxProgress);
            activeBatchCount = 1;
            tryStartMaterialProcess();
            return;
        }

        // Each tick rechecks the gates, so a requirement that stops holding mid-cycle stalls the
        // process.
        maxProgress = Math.max(1, activeProcess.durationTicks());
        int copies = Math.max(1, activeBatchCount);
        if (!requirementsSatisfied(activeProcess.requirementGates())) {
            handleProcessStall();
            return;
        }

        // With consume_on_finish the inputs stay in place during the cycle and must still be
        // present for every copy each tick.
        if (!activeProcess.consumeInputsOnStart() && !hasProcessInputsForCopies(activeProcess, copies)) {
            handleProcessStall();
            return;
        }
        // Energy scales with copies: three copies at 2.5 DE per tick need 7.5 stored, or the tick
        // stalls.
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

        // On the last tick the outputs must fit for every copy. Under reset a blocked output
        // clears the cycle; under wait the bar stays full and the check repeats, with energy still
        // charged on each waiting tick.
        if (activeRecipeTick >= activeProcess.durationTicks()) {
            if (!canOutputMaterialProcess(activeProcess, copies)) {
                if ("reset".equals(resolveProcessOutputBlockingBehavior(activeProcess))) {
                    clearActiveCycle();
                } else {
                    progress = maxProgress;
                    activityPerTick = 0;
                }
                return;
            }
            // Consume-on-finish inputs are taken only once outputs are known to fit.
            if (!activeProcess.consumeInputsOnStart()) {
                if (!consumeMaterialProcessInputs(activeProcess, copies)) {
                    handleProcessStall();
                    return;
                }
            }
            finishMaterialProcess(activeProcess, copies);
        }
    }

    /**
     * Processes are tried in profile order; the first with at least startupThreshold runnable
     * copies and, if needed, a resolvable source starts. With consume_on_start the inputs for all
     * copies are taken here.
     */
    private void tryStartMaterialProcess() {
        for (GenericMachineMaterialProfile.ProcessDefinition processDefinition : materialProfile.processes()) {
            int copies = resolveRunnableProcessCopies(processDefinition);
            if (copies < machineDefinition.startupThreshold()) {
                continue;
            }
            @Nullable ResolvedProcessSource resolvedSource = processDefinition.usesResolvedItemOutputs()
                    ? findResolvedProcessSource(processDefinition)
                    : null;
            if (processDefinition.usesResolvedItemOutputs() && resolvedSource == null) {
                continue;
            }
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
            lastProcessingFailureSignature = "";
            return;
        }
    }

	/**
	 * Counts how many copies could run now, capped at parallelProcessCount × batchSize. Example:
	 * cap 4, a tank of 700 with 200 per copy gives 3, a consumed item input of 5 at 2 per copy
	 * gives 2, so 2 unless outputs cap it further.
	 */
	private int resolveRunnableProcessCopies(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
		if(!this.requirementsSatisfied(processDefinition.requirementGates())) {
			return 0;
		}

		if(this.dynamicEnergyStorage.getStored() + 1.0E-6D < this.machineDefinition.minimumEnergyToStart()) {
			return 0;
		}

		// Resolved-output processes run one copy at a time; the source must resolve and its
		// outputs must fit.
		if(processDefinition.usesResolvedItemOutputs()) {
			if(!this.hasProcessInputsForCopies(processDefinition, 1)) {
				return 0;
			}
			ResolvedProcessSource resolvedSource = this.findResolvedProcessSource(processDefinition);
			if(resolvedSource == null) {
				this.logProcessFailure(processDefinition.processId() + "|missing_source", "process " + processDefinition.processId() + " found matching inputs but could not resolve a source material for output lookup.");
				return 0;
			}
			return this.canOutputMaterialProcess(processDefinition, 1, resolvedSource.materialId(), resolvedSource.toManifestationReference()) ? 1 : 0;
		}

		int copyLimit = Math.max(1, this.machineDefinition.parallelProcessCount() * this.machineDefinition.batchSize());
		int runnableCopies = copyLimit;
		for(GenericMachineMaterialProfile.InputDefinition inputDefinition : processDefinition.inputs()) {
			GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(inputDefinition.tankId());
			if(tankState == null || tankState.materialId() == null || tankState.amount() < inputDefinition.amount()) {
				return 0;
			}

			NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
			if(material == null || !inputDefinition.condition().test(material)) {
				return 0;
			}

			runnableCopies = Math.min(runnableCopies, (int)(tankState.amount() / inputDefinition.amount()));
		}

		for(GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
			int available = this.countMatchingItemsForRole(itemInput);
			// Items that are not consumed only have to be present in their full count; they do not
			// limit copies.
			int costPerCopy = itemInput.consume() ? itemInput.count() : 0;
			if(!itemInput.consume()) {
				if(available < itemInput.count()) {
					return 0;
				}
				continue;
			}
			runnableCopies = Math.min(runnableCopies, Math.max(0, available / Math.max(1, costPerCopy)));
		}

		for(GenericMachineMaterialProfile.OutputDefinition outputDefinition : processDefinition.outputs()) {
			runnableCopies = Math.min(runnableCopies, this.maxTankOutputCopies(outputDefinition));
		}

		for(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
			runnableCopies = Math.min(runnableCopies, this.maxItemOutputCopies(itemOutput));
		}
		// The combined trial insert can lower the count further when outputs compete for the same
		// slots.
		runnableCopies = Math.min(runnableCopies, this.storableItemOutputCopies(processDefinition, runnableCopies));

		return Math.max(0, runnableCopies);
	}

	/**
	 * Consumed item inputs need count × copies, unconsumed ones only count, since they are never
	 * used up.
	 */
	private boolean hasProcessInputsForCopies(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
		for(GenericMachineMaterialProfile.InputDefinition inputDefinition : processDefinition.inputs()) {
			GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(inputDefinition.tankId());
			if(tankState == null || tankState.materialId() == null || tankState.amount() < inputDefinition.amount() * copies) {
				return false;
			}

			NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
			if(material == null || !inputDefinition.condition().test(material)) {
				return false;
			}
		}

		for(GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
			int required = itemInput.consume() ? itemInput.count() * copies : itemInput.count();
			if(this.countMatchingItemsForRole(itemInput) < required) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Items are taken first and tanks are drained only after every consumed item input has
	 * succeeded.
	 */
	private boolean consumeMaterialProcessInputs(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
		for(GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
			if(!itemInput.consume()) {
				continue;
			}

			int required = itemInput.count() * copies;
			if(!this.consumeItemInput(itemInput, required)) {
				return false;
			}
		}

		for(GenericMachineMaterialProfile.InputDefinition inputDefinition : processDefinition.inputs()) {
			GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(inputDefinition.tankId());
			if(tankState != null) {
				tankState.extract(inputDefinition.amount() * copies);
			}
		}

		return true;
	}

	/**
	 * Each copy rolls its chances on its own. Tank outputs are inserted here without checks;
	 * canOutputMaterialProcess has already checked headroom for all copies.
	 */
	private void finishMaterialProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
		List<MaterialProcessingGraphResolver.ResolvedMachineOutput> resolvedItemOutputs = processDefinition.usesResolvedItemOutputs() && this.activeMaterialId != null
				? this.resolveMachineProcessingOutputs(processDefinition, this.activeMaterialId)
				: List.of();
		NltstMaterialRegistry.ManifestationReference sourceReference = this.activeSourceManifestationReference();

		for(int copy = 0; copy < copies; copy++) {
			for(GenericMachineMaterialProfile.OutputDefinition outputDefinition : processDefinition.outputs()) {
				// Outputs with chance below 1 are rolled against the world random; without a world
				// every output is produced.
				if(this.field_11863 != null && outputDefinition.chance() < 1.0D && this.field_11863.field_9229.method_43058() > outputDefinition.chance()) {
					continue;
				}

				GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(outputDefinition.tankId());
				if(tankState != null) {
					tankState.insert(outputDefinition.materialId(), outputDefinition.amount());
				}
			}

			for(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
				if(this.field_11863 != null && itemOutput.chance() < 1.0D && this.field_11863.field_9229.method_43058() > itemOutput.chance()) {
					continue;
				}

				class_1799 outputStack = this.resolveItemOutputStack(itemOutput);
				if(!outputStack.method_7960()) {
					this.insertIntoOutputRole(itemOutput.slotRole(), outputStack);
				}
			}

			for(MaterialProcessingGraphResolver.ResolvedMachineOutput resolvedOutput : resolvedItemOutputs) {
				if(this.field_11863 != null && resolvedOutput.output().definition().chance() < 1.0D && this.field_11863.field_9229.method_43058() > resolvedOutput.output().definition().chance()) {
					continue;
				}

				// Each resolved output gives one unit per copy, tagged with the source reference.
				class_1799 outputStack = NltstMaterialRegistry.createProcessingOutputStack(resolvedOutput.output(), 1, sourceReference);
				if(!outputStack.method_7960()) {
					this.insertIntoOutputRole(resolvedOutput.slotRole(), outputStack);
				}
			}
		}

		this.clearActiveCycle();
	}

	/**
	 * Only ore-graded sources produce a reference; it is always typed CRUSHED with no ore host,
	 * whatever the source stack's own manifestation type.
	 */
	@Nullable
	private NltstMaterialRegistry.ManifestationReference activeSourceManifestationReference() {
		if(this.activeMaterialId != null && this.activeSourceOreGrade != null) {
			return new NltstMaterialRegistry.ManifestationReference(
					this.activeMaterialId,
					NltstMaterialRegistry.ManifestationType.CRUSHED,
					null,
					this.activeSourceOreGrade,
					this.activeSourceOutputRatio
			);
		}
		return null;
	}

	/**
	 * A saved process id the current profile lacks clears the cycle instead of running it.
	 */
	@Nullable
	private GenericMachineMaterialProfile.ProcessDefinition getActiveMaterialProcess() {
		if(this.activeRecipeId.isBlank()) {
			return null;
		}

		for(GenericMachineMaterialProfile.ProcessDefinition processDefinition : this.materialProfile.processes()) {
			if(processDefinition.processId().equals(this.activeRecipeId)) {
				return processDefinition;
			}
		}

		this.clearActiveCycle();
		return null;
	}

	/**
	 * Example: idle 1 and active 4 remove 5 DE on a tick with a running cycle and 1 DE otherwise;
	 * drains of 1e-6 or less are skipped.
	 */
	private void applyMachineEnergyDrain() {
		double drain = this.machineDefinition.idleDrain();
		if(this.isMachineCycleActive()) {
			drain += this.machineDefinition.activeDrain();
		}

		if(drain > 1.0E-6D) {
			this.dynamicEnergyStorage.removeInternal(drain);
		}
	}

	private boolean isMachineCycleActive() {
		return !this.activeRecipeId.isBlank() || this.activeMaterialId != null;
	}

	/**
	 * Resets every cycle field; reserved fuel and consumed inputs are not refunded.
	 */
	private void clearActiveCycle() {
		if(this.shouldLogFuelModel()) {
			this.logFuelModel("active_clear before tank=" + this.describeFuelRuntimeSnapshot());
		}
		this.activeRecipeId = "";
		this.activeMaterialId = null;
		this.activeSourceOreGrade = null;
		this.activeSourceOutputRatio = 1.0D;
		this.activeRecipeTick = 0;
		this.activeBatchCount = 1;
		this.progress = 0;
		this.activityPerTick = 0;
		this.maxProgress = Math.max(1, this.machineDefinition.defaultMaxProgress());
		if(this.shouldLogFuelModel()) {
			this.logFuelModel("active_clear after tank=" + this.describeFuelRuntimeSnapshot());
		}
	}

	/**
	 * Empties at most one full container per call. Before changing anything it checks the
	 * container policy, room for the empty shell and, when no burn is running, that a burn could
	 * start on a trial copy of the tank.
	 */
	private void tryDrainEmitterFuelContainer() {
		GenericMachineMaterialProfile.TankDefinition fuelTank = this.resolveFuelTankDefinition();
		GenericMachineMaterialProfile.TankState fuelState = this.resolveFuelTankState();
		if(fuelTank == null || fuelState == null || this.machineDefinition.containerInputSlotRole().isBlank()) {
			return;
		}

		for(int slotIndex = 0; slotIndex < this.machineSlots.size(); slotIndex++) {
			if(!this.machineDefinition.containerInputSlotRole().equalsIgnoreCase(this.getMachineSlotRole(slotIndex))) {
				continue;
			}

			class_1799 stack = this.machineSlots.get(slotIndex);
			if(stack.method_7960()) {
				continue;
			}

			NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(stack);
			if(container == null || !container.full()) {
				continue;
			}
			this.logContainerFuel("recognized slot=" + slotIndex + " item=" + class_7923.field_41178.method_10221(stack.method_7909())
					+ " material=" + container.materialId() + " amountMb=" + container.capacityMb());
			this.logContainerFuel("target tank=" + fuelTank.tankId() + " tankBefore=" + fuelState.amount() + "/" + fuelTank.capacity()
					+ " activeBefore=" + (this.activeMaterialId == null ? "<none>" : this.activeMaterialId));

			String containerRejection = explainContainerTankRejection(fuelTank, fuelState, container);
			if(!containerRejection.isBlank()) {
				this.logContainerFuel("rejected slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=" + containerRejection);
				continue;
			}

			class_1799 returnedShell = container.emptyShell().method_7972();
			// When the slot holds exactly one container, the shell may go back into that same slot
			// once it is emptied.
			boolean sourceWillBeEmpty = stack.method_7947() == 1;
			if(!this.canStoreReturnedStack(returnedShell, slotIndex, sourceWillBeEmpty)) {
				this.logContainerFuel("rejected slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=no_room_for_empty_shell");
				continue;
			}

			class_2960 tankMaterialBefore = fuelState.materialId();
			long tankAmountBefore = fuelState.amount();
			// Check on a copy of the tank whether a burn could start once the container is emptied into it.
			GenericMachineMaterialProfile.TankState simulatedFuelState = fuelState.copyCapped(fuelTank.capacity());
			simulatedFuelState.insert(container.materialId(), container.capacityMb());
			// A running burn needs no start check, so the container just tops up the tank.
			boolean shouldStartBurn = this.activeMaterialId == null;
			String burnBlocker = shouldStartBurn ? this.explainMaterialFuelBurnBlocker(simulatedFuelState) : "";
			if(shouldStartBurn && !burnBlocker.isBlank()) {
				this.logContainerFuel("rejected slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=burn_prep_failed blocker=" + burnBlocker);
				continue;
			}

			fuelState.insert(container.materialId(), container.capacityMb());
			this.logContainerFuel("accepted slot=" + slotIndex + " tank=" + fuelTank.tankId() + " tankAfterInsert=" + fuelState.amount() + "/" + fuelTank.capacity());
			if(this.shouldLogFuelModel()) {
				this.logFuelModel("tank_insert source=container slot=" + slotIndex + " snapshot=" + this.describeFuelRuntimeSnapshot());
			}
			// The container is used up only once the insert stands: with a burn already running
			// nothing more is needed, otherwise the burn must actually start.
			if(!shouldStartBurn || this.tryStartMaterialFuelBurn(fuelTank, fuelState)) {
				stack.method_7934(1);
				if(!returnedShell.method_7960()) {
					this.storeReturnedStack(returnedShell, slotIndex, sourceWillBeEmpty);
				}
				this.logContainerFuel("shell commit slot=" + slotIndex
						+ " returned=" + (returnedShell.method_7960() ? "<none>" : class_7923.field_41178.method_10221(returnedShell.method_7909()))
						+ " sourceNowEmpty=" + sourceWillBeEmpty
						+ " tankFinal=" + fuelState.amount() + "/" + fuelTank.capacity()
						+ " activeAfter=" + (this.activeMaterialId == null ? "<none>" : this.activeMaterialId));
				this.syncStateIfNeeded(true);
				return;
			}

			// The burn did not start despite the trial, so the tank is restored to its exact prior
			// material and amount and the container stays in its slot.
			fuelState.setContents(tankMaterialBefore, tankAmountBefore, fuelTank.capacity());
			this.logContainerFuel("rolled back slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=burn_start_failed_after_insert");
			if(this.shouldLogFuelModel()) {
				this.logFuelModel("tank_rollback source=container slot=" + slotIndex + " snapshot=" + this.describeFuelRuntimeSnapshot());
			}
		}
	}

	/**
	 * Uses the resolved fuel tank; either part may be null, which the blocker check reports.
	 */
	private boolean tryStartMaterialFuelBurn() {
		return this.tryStartMaterialFuelBurn(this.resolveFuelTankDefinition(), this.resolveFuelTankState());
	}

	/**
	 * Reserves fuelBurnAmount from the tank up front; the burn then runs on that reserve, which
	 * getActiveReservedFuelAmount prorates for display.
	 */
	private boolean tryStartMaterialFuelBurn(@Nullable GenericMachineMaterialProfile.TankDefinition fuelTank, @Nullable GenericMachineMaterialProfile.TankState fuelState) {
		String blocker = this.explainMaterialFuelBurnBlocker(fuelTank, fuelState);
		if(!blocker.isBlank()) {
			this.logContainerFuel("burn blocked reason=" + blocker + " active=" + (this.activeMaterialId == null ? "<none>" : this.activeMaterialId));
			return false;
		}

		class_2960 fuelMaterialId = fuelState.materialId();
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(fuelMaterialId);
		fuelState.extract(this.machineDefinition.fuelBurnAmount());
		this.activeRecipeId = "";
		this.activeMaterialId = fuelMaterialId;
		this.activeSourceOreGrade = null;
		this.activeSourceOutputRatio = 1.0D;
		this.activeRecipeTick = 0;
		this.activeBatchCount = 1;
		this.progress = 0;
		this.maxProgress = Math.max(1, this.materialFuelBurnTicks(material));
		if(this.shouldLogFuelModel()) {
			this.logFuelModel("burn_reserve material=" + fuelMaterialId + " reservedMb=" + this.machineDefinition.fuelBurnAmount() + " snapshot=" + this.describeFuelRuntimeSnapshot());
		}
		this.logContainerFuel("burn started material=" + fuelMaterialId + " tankAfterExtract=" + fuelState.amount() + " maxProgress=" + this.maxProgress);
		return true;
	}

	private int materialFuelBurnTicks(NltstMaterialRegistry.CompiledMaterial material) {
		if(material.fuel() == null) {
			return 1;
		}

		// Fuel values are given per bucket of 1000 mb.
		double bucketFraction = this.machineDefinition.fuelBurnAmount() / 1000.0D;
		// Example: burnTicks 2000 with a fuelBurnAmount of 250 gives round(2000 × 0.25) = 500
		// ticks; materials without fuel data burn for 1 tick.
		return Math.max(1, (int)Math.round(material.fuel().burnTicks() * bucketFraction));
	}

	/**
	 * Spreads the reserved portion's energy evenly: dePerBucket 8000 and fuelBurnAmount 250 give
	 * 2000 DE over 500 ticks, 4 DE per tick. tickIndex does not change the rate.
	 */
	private double materialFuelDePerTick(NltstMaterialRegistry.CompiledMaterial material, int tickIndex) {
		if(material.fuel() == null) {
			return 0.0D;
		}

		double bucketFraction = this.machineDefinition.fuelBurnAmount() / 1000.0D;
		double totalDe = material.fuel().dePerBucket() * bucketFraction;
		return totalDe / Math.max(1, this.materialFuelBurnTicks(material));
	}

	/**
	 * An explicit fuel_tank_id wins, and gives null if the profile has no tank with that id;
	 * otherwise the first tank with role fuel.
	 */
	@Nullable
	private GenericMachineMaterialProfile.TankDefinition resolveFuelTankDefinition() {
		if(!this.machineDefinition.fuelTankId().isBlank()) {
			return this.materialProfile.tank(this.machineDefinition.fuelTankId());
		}

		for(GenericMachineMaterialProfile.TankDefinition tankDefinition : this.materialProfile.tanks()) {
			if("fuel".equalsIgnoreCase(tankDefinition.role())) {
				return tankDefinition;
			}
		}
		return null;
	}

	@Nullable
	private GenericMachineMaterialProfile.TankState resolveFuelTankState() {
		GenericMachineMaterialProfile.TankDefinition definition = this.resolveFuelTankDefinition();
		return definition == null ? null : this.materialTanks.get(definition.tankId());
	}

	private String explainMaterialFuelBurnBlocker(@Nullable GenericMachineMaterialProfile.TankState fuelState) {
		return this.explainMaterialFuelBurnBlocker(this.resolveFuelTankDefinition(), fuelState);
	}

    /**
     * Returns blank when a burn can start, or the first failing reason in this order: tank,
     * material, amount, minimum energy, full buffer, registry lookup, burnability. Each branch
     * also logs its outcome.
     */
    private String explainMaterialFuelBurnBlocker(@Nullable GenericMachineMaterialProfile.TankDefinition fuelTank,
            @Nullable GenericMachineMaterialProfile.TankState fuelState) {
        String candidateTankId = fuelTank == null ? "<none>" : fuelTank.tankId();
        class_2960 candidateMaterialId = fuelState == null ? null : fuelState.materialId();
        long candidateAmount = fuelState == null ? 0L : fuelState.amount();
        NltstMaterialRegistry.CompiledMaterial candidateMaterial = candidateMaterialId == null ? null
                : NltstMaterialRegistry.get(candidateMaterialId);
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
        // The tank must be able to give a full fuelBurnAmount; partial portions are never burned.
        if (!fuelState.canExtract(machineDefinition.fuelBurnAmount())) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=" + resolvedBurnProfile + " branch=insufficient_fuel");
            return "insufficient_fuel";
        }
        if (dynamicEnergyStorage.getStored() + 1e-06 < machineDefinition.minimumEnergyToStart()) {
            logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                    + candidateAmount + " burnProfile=" + resolvedBurnProfile + " branch=minimum_energy_to_start");
            return "minimum_energy_to_start";
        }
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
            return "";
        }
        logContainerFuel("burn candidate tank=" + candidateTankId + " material=" + candidateMaterialId + " amount="
                + candidateAmount + " burnProfile=none branch=material_not_burnable");
        return "material_not_burnable";
    }

    /**
     * Only material_fuel and container_material_fuel emitters report a reserved material; any
     * other machine or mode gives null.
     */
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
        int totalTicks = Math.max(1, maxProgress);
        int remainingTicks = Math.max(0, totalTicks - Math.max(0, activeRecipeTick));
        // Example: 250 reserved over 500 ticks with 100 done shows round(250 × 400 / 500) = 200.
        return Math.max(0L, Math.round(machineDefinition.fuelBurnAmount() * ((double) remainingTicks / totalTicks)));
    }

    /**
     * Every id must name a known requirement that holds; an unknown id fails the whole list, and
     * an empty list passes.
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

    /**
     * Unknown requirement types count as unsatisfied.
     */
    private boolean isRequirementSatisfied(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        boolean tankMaterialRequirementSatisfied;
        switch (requirement.type()) {
            case "tank_material":
                tankMaterialRequirementSatisfied = isTankMaterialRequirementSatisfied(requirement);
                break;
            case "de_stored":
                // Compared with a 1e-6 tolerance so a buffer holding exactly minDe passes despite
                // rounding.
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
        if (tankState != null && tankState.materialId() != null && tankState.amount() >= requirement.minAmount()) {
            NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
            return material != null && requirement.condition().test(material);
        }
        return false;
    }

    /**
     * False when either the definition or the state of the tank is absent.
     */
    private boolean hasTankHeadroom(String tankId, long minHeadroom) {
        GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(tankId);
        GenericMachineMaterialProfile.TankState tankState = materialTanks.get(tankId);
        return tankDefinition != null && tankState != null && tankState.headroom(tankDefinition) >= minHeadroom;
    }

    /**
     * Checks each direction in class_2350.values() allowed by the side rule; one neighbour passing
     * both the block and the property check is enough. Without a world nothing matches.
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

    /**
     * blockId takes precedence over blockTag; with neither set no block matches.
     */
    private boolean matchesAdjacentBlockTarget(class_2680 state,
            GenericMachineMaterialProfile.RequirementDefinition requirement) {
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
     * Every expected property must exist on the state, and values compare case-insensitively with
     * the property's string for the current value; an empty map passes.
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
        return property.method_11901(currentValue).equalsIgnoreCase(expectedValue);
    }

    /**
     * Tank headroom and the slot check must both pass, each skipped when its field is blank. With
     * an item id or tag a sample of requirement.count items must be storable; otherwise one empty
     * matching slot is enough.
     */
    private boolean hasEmptyOutputSpace(GenericMachineMaterialProfile.RequirementDefinition requirement) {
        boolean tankOkay = requirement.tankId().isBlank()
                || hasTankHeadroom(requirement.tankId(), requirement.minHeadroom());
        boolean slotOkay = true;
        if (!requirement.slotRole().isBlank()) {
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
     * Activity is zeroed either way; under reset the cycle and its consumed inputs are dropped.
     */
    private void handleProcessStall() {
        activityPerTick = 0;
        if ("reset".equals(machineDefinition.progressBehavior())) {
            clearActiveCycle();
        }
    }

    /**
     * Checks against the running cycle's source material and reference.
     */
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
     * Tank and item outputs are checked per output, then all item outputs together, then resolved
     * outputs against the source; the source falls back to activeMaterialId when none is passed.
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
        if (storableItemOutputCopies(processDefinition, copies) < copies) {
            return false;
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

    /**
     * A process-level output_blocking_behavior overrides the machine-wide value.
     */
    private String resolveProcessOutputBlockingBehavior(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
        return processDefinition.outputBlockingBehavior().isBlank() ? machineDefinition.outputBlockingBehavior()
                : processDefinition.outputBlockingBehavior();
    }

    /**
     * Generic slots count too, since slotMatchesTransferRole lets them serve any role.
     */
    private int countMatchingItemsForRole(GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
        int total = 0;
        for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
            if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), itemInput.slotRole())) {
                class_1799 stack = machineSlots.get(slotIndex);
                if (matchesItemInputDefinition(stack, itemInput)) {
                    total += stack.method_7947();
                }
            }
        }
        return total;
    }

    /**
     * Example: headroom 900 with 250 per copy gives 3. A tank holding another material, a tank
     * rejecting the output material, or an unregistered output gives 0.
     */
    private int maxTankOutputCopies(GenericMachineMaterialProfile.OutputDefinition outputDefinition) {
        GenericMachineMaterialProfile.TankDefinition tankDefinition = materialProfile.tank(outputDefinition.tankId());
        GenericMachineMaterialProfile.TankState tankState = materialTanks.get(outputDefinition.tankId());
        NltstMaterialRegistry.CompiledMaterial outputMaterial = NltstMaterialRegistry.get(outputDefinition.materialId());
        if (tankDefinition != null && tankState != null && outputMaterial != null) {
            if (!tankState.isEmpty() && !outputDefinition.materialId().equals(tankState.materialId())) {
                return 0;
            }
            if (!tankDefinition.accepts().test(outputMaterial)) {
                return 0;
            }
            return (int) (tankState.headroom(tankDefinition) / Math.max(1L, outputDefinition.amount()));
        }
        return 0;
    }

    /**
     * Capacity for this one output alone, e.g. 70 free spaces at 16 per copy gives 4;
     * storableItemOutputCopies then checks all outputs together.
     */
    private int maxItemOutputCopies(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput) {
        class_1799 sample = resolveItemOutputStack(itemOutput);
        if (sample.method_7960()) {
            return 0;
        }
        return totalAdditionalCapacity(itemOutput.slotRole(), sample) / Math.max(1, sample.method_7947());
    }

    /**
     * How many whole copies, up to copies, fit when every item output of each copy goes in
     * together. The outputs are really inserted one copy after another, then the slots are put
     * back as they were.
     */
    private int storableItemOutputCopies(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
        // Each stack is copied so the trial inserts, which grow existing stacks in place, cannot
        // touch the saved state.
        class_2371<class_1799> savedSlots = class_2371.method_10213(machineSlots.size(), class_1799.field_8037);
        for (int i = 0; i < machineSlots.size(); i++) {
            savedSlots.set(i, machineSlots.get(i).method_7972());
        }
        int stored = 0;
        boolean fits = true;
        while (fits && stored < copies) {
            for (GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
                if (!insertIntoOutputRole(itemOutput.slotRole(), resolveItemOutputStack(itemOutput))) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                stored++;
            }
        }
        // Restoring from the copies undoes every trial insert, so the slots end as they began.
        for (int i = 0; i < savedSlots.size(); i++) {
            machineSlots.set(i, savedSlots.get(i));
        }
        return stored;
    }

    /**
     * An empty resolved list fails, as does any output with room for less than one unit.
     */
    private boolean canOutputResolvedProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            class_2960 sourceMaterialId, @Nullable NltstMaterialRegistry.ManifestationReference sourceReference) {
        List<MaterialProcessingGraphResolver.ResolvedMachineOutput> outputs = resolveMachineProcessingOutputs(processDefinition,
                sourceMaterialId);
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

    /**
     * The first slot, taken in item input order then slot order, whose stack matches a
     * materialSource input and resolves to a manifestation supplies the source.
     */
    @Nullable
    private ResolvedProcessSource findResolvedProcessSource(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
            if (!itemInput.materialSource()) {
                continue;
            }
            for (int slotIndex = 0; slotIndex < machineSlots.size(); slotIndex++) {
                if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), itemInput.slotRole())) {
                    class_1799 stack = machineSlots.get(slotIndex);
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

    /**
     * An unregistered source or an empty resolution is logged once per signature; the result is an
     * immutable copy.
     */
    private List<MaterialProcessingGraphResolver.ResolvedMachineOutput> resolveMachineProcessingOutputs(GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            class_2960 sourceMaterialId) {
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
        return List.copyOf(resolved);
    }

    /**
     * Takes one item at a time so each removal can hand back its shell or remainder, and returns
     * true only once requiredCount items are taken. It returns false when a returned item has
     * nowhere to go.
     */
    private boolean consumeItemInput(GenericMachineMaterialProfile.ItemInputDefinition itemInput, int requiredCount) {
        int remaining = requiredCount;
        for (int slotIndex = 0; slotIndex < machineSlots.size() && remaining > 0; slotIndex++) {
            if (slotMatchesTransferRole(getMachineSlotRole(slotIndex), itemInput.slotRole())) {
                class_1799 stack = machineSlots.get(slotIndex);
                do {
                    if (remaining <= 0 || !matchesItemInputDefinition(stack, itemInput)) {
                        break;
                    }
                    class_1799 returned = resolveReturnedInputStack(itemInput, stack);
                    boolean sourceWillBeEmpty = stack.method_7947() == 1;
                    if (!canStoreReturnedStack(returned, slotIndex, sourceWillBeEmpty)) {
                        return false;
                    }
                    stack.method_7934(1);
                    remaining--;
                    if (!returned.method_7960()) {
                        storeReturnedStack(returned.method_7972(), slotIndex, sourceWillBeEmpty);
                        // storeReturnedStack may have placed the returned stack into this slot, so
                        // the slot is read again before the loop continues.
                        stack = machineSlots.get(slotIndex);
                    }
                } while (!stack.method_7960());
            }
        }
        return remaining <= 0;
    }

    /**
     * An explicit registered item id wins; otherwise the first item found in the tag, or the empty
     * stack if neither resolves.
     */
    private class_1799 resolveItemOutputStack(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput) {
        if (!itemOutput.itemId().isBlank()) {
            class_2960 itemId = class_2960.method_12829(itemOutput.itemId());
            if (itemId != null && class_7923.field_41178.method_10250(itemId)) {
                return new class_1799((class_1935) class_7923.field_41178.method_10223(itemId), itemOutput.count());
            }
        }
        class_1792 taggedItem = resolveFirstItemInTag(itemOutput.itemTagKey());
        return taggedItem == null ? class_1799.field_8037 : new class_1799(taggedItem, itemOutput.count());
    }

    /**
     * Stores for real and shrinks the given stack; on false the stack holds what did not fit.
     */
    private boolean insertIntoOutputRole(String role, class_1799 stack) {
        return insertIntoRoleSlots(role, stack, false);
    }

    /**
     * Trial only, on a copy, so neither the slots nor the caller's stack change.
     */
    private boolean canStoreInRole(String role, class_1799 stack) {
        return insertIntoRoleSlots(role, stack.method_7972(), true);
    }

    /**
     * Fills partial matching stacks first, then empty slots of the role; an empty stack always
     * counts as stored.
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
            // Room is limited by both the stack's own maximum and method_5444().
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
     * A blank requested role never matches, and a generic slot matches any other role; both sides
     * are trimmed and lower-cased first.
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
     * Example: one empty role slot and one holding 40 of a 64-limit stack give 64 + 24 = 88,
     * assuming method_5444() is at least 64. Slots holding other items add nothing.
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
     * Checked in the same order storeReturnedStack stores: configured container output role,
     * container_output, output, then the source slot once it will be empty.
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

    /**
     * Tries the same roles as canStoreReturnedStack; as a last resort the returned stack replaces
     * the source slot's content when that slot is about to be emptied.
     */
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
        if (sourceWillBeEmpty) {
            machineSlots.set(fallbackSlot, returnedStack.method_7972());
        }
    }

    /**
     * empty_shell gives the container's empty shell, remainder_item a single registered remainder
     * item, and any other policy nothing.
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
     * Identity is matched by item id, else tag, else processing form; a definition with none of
     * these matches nothing. If it names a form, a material source or a predicate other than ANY,
     * the stack's material must then pass the predicate, and a full container may also be
     * required.
     */
    private boolean matchesItemInputDefinition(class_1799 stack, GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
        if (stack.method_7960()) {
            return false;
        }
        if (!itemInput.itemId().isBlank()) {
            class_2960 itemId = class_2960.method_12829(itemInput.itemId());
            boolean matchesExplicitItem = itemId != null && stack.method_7909() == class_7923.field_41178.method_10223(itemId);
            // The id nltst:iron_ingot also accepts the field_8620 item.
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
     * Only the latest signature is remembered, so two failures alternating tick by tick both keep
     * logging.
     */
    private void logProcessFailure(String signature, String detail) {
        if (signature.equals(lastProcessingFailureSignature)) {
            return;
        }
        lastProcessingFailureSignature = signature;
        Nltst.LOGGER.warn("[machine-process] machine={} pos={} {}", machineId, field_11867, detail);
    }

    /**
     * Lists each resolved output's requested form, "any" when none is set, with "[index]" appended
     * when an output index is given; "none" when there are no entries.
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
     * With neither item id nor tag set, every non-empty stack in the matching slots counts.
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
     * Same resolution as item outputs: explicit registered id, else first item in the tag, else
     * the empty stack.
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

    /**
     * Scans the whole item registry in its iteration order and returns the first item whose
     * default stack is in the tag, so which item wins depends on that order.
     */
    @Nullable
    private class_1792 resolveFirstItemInTag(@Nullable class_6862<class_1792> tagKey) {
        if (tagKey == null) {
            return null;
        }
        for (class_1792 item : class_7923.field_41178) {
            if (item.method_7854().method_31573(tagKey)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Same tokens as MachineDefinition.matchesRule; a blank rule matches no side and "none" is
     * skipped.
     */
    private boolean matchesSideRule(String rule, class_2350 side) {
        if (rule == null || rule.isBlank()) {
            return false;
        }
        // The front is getFacing(), as in MachineDefinition.matchesRule, and the back its opposite.
        // Left and right are rotations of the front.
        class_2350 front = getFacing();
        class_2350 back = getFacing().method_10153();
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
            // Remaining tokens, such as the compass names allowed by validateSideRule, are
            // compared with side.method_10151().
            if (trimmed.equals(side.method_10151())) {
                return true;
            }
        }
        return false;
    }

    private String normalizeRole(String rawRole) {
        return rawRole == null ? "" : rawRole.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Brings runtime state in line with the definition and gives the same result when repeated, so
     * it runs on every prepare and load. Stacks in slots beyond a smaller slotCount are discarded.
     */
    private void configureRuntimeFromDefinition() {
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
        // Iterates over a copy of the keys so entries can be removed during the loop.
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
        // Rebuilds the storage only when capacity differs by more than 1e-6; flow limits are
        // updated in place. The stored energy is carried into the new instance.
        boolean needsNewStorage = Math.abs(dynamicEnergyStorage.getCapacity() - machineDefinition.energyCapacity) > 1e-6;
        if (needsNewStorage) {
            double previousStored = dynamicEnergyStorage.getStored();
            dynamicEnergyStorage = new SimpleDynamicEnergyStorage(machineDefinition.energyCapacity, effectiveMaxInputFlow(), effectiveMaxOutputFlow());
            dynamicEnergyStorage.setStored(previousStored);
        } else {
            dynamicEnergyStorage.setTransferLimits(effectiveMaxInputFlow(), effectiveMaxOutputFlow());
        }
    }

    /**
     * Example: max input 400 while throttled with factor 0.35 gives 140; tripped or jammed gives
     * 0. The output limit follows the same rule.
     */
    private double effectiveMaxInputFlow() {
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

    /**
     * Jams and trip countdowns block transfer; a throttle only scales the limits.
     */
    private boolean gradeTransferSuppressed() {
        return gradeJammed || gradeFaultTicks > 0;
    }

    /**
     * Counters drop by one per tick and stress decays by stressRecoveryPerTick, never below 0;
     * stress 1.5 with recovery 0.25 takes 6 ticks. The status then reflects jam, trip, throttle or
     * idle, in that priority.
     */
    private void tickGradeRuntime(long tick) {
        if (gradeFaultTicks > 0) {
            gradeFaultTicks--;
        }
        if (gradeThrottleTicks > 0) {
            gradeThrottleTicks--;
        }
        gradeStress = Math.max(0.0, gradeStress - machineDefinition.gradeContract().overloadProfile().stressRecoveryPerTick());
        // On event ticks the text from onDynamicEnergyTransferCheck stays.
        if (lastGradeEventTick == tick) {
            return;
        }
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

    /**
     * Each violation adds stressPerViolation, and reaching stressLimit resets stress and applies
     * the failure mode. With readOverloadProfile's defaults, a violation every tick gives 1, 1.75,
     * then 2.5, so it fails on the third tick.
     */
    private void applyIllegalGradeTransfer(class_3218 world) {
        DynamicEnergyGrade.OverloadProfile overloadProfile = machineDefinition.gradeContract().overloadProfile();
        if (overloadProfile.failureMode() == DynamicEnergyGrade.FailureMode.NONE) {
            return;
        }
        gradeStress += overloadProfile.stressPerViolation();
        if (gradeStress + 1.0E-6D < overloadProfile.stressLimit()) {
            return;
        }
        gradeStress = 0.0D;
        switch (overloadProfile.failureMode()) {
            // TRIP blocks transfer for faultTicks, keeping a longer running countdown; the cycle
            // is cleared.
            case TRIP -> {
                gradeFaultTicks = Math.max(gradeFaultTicks, overloadProfile.faultTicks());
                lastGradeTransferState = "tripped";
                lastGradeDetail = "Machine tripped after unsafe input.";
                clearActiveCycle();
            }
            // JAM latches until clearLatchedGradeFault and clears the cycle.
            case JAM -> {
                gradeJammed = true;
                lastGradeTransferState = "jammed";
                lastGradeDetail = "Machine jammed after repeated unsafe input.";
                clearActiveCycle();
            }
            // THROTTLE keeps running but reconfigures at once so the reduced limits apply this
            // tick.
            case THROTTLE -> {
                gradeThrottleTicks = Math.max(gradeThrottleTicks, overloadProfile.faultTicks());
                lastGradeTransferState = "throttled";
                lastGradeDetail = "Machine throttled itself to survive overload.";
                configureRuntimeFromDefinition();
            }
            // BURN removes the machine through burnMachine, using the world passed in.
            case BURN -> {
                lastGradeTransferState = "burned";
                lastGradeDetail = "Machine burned out from overload.";
                burnMachine(world);
            }
            default -> {
            }
        }
    }

    /**
     * Runs only from the BURN failure mode: calls method_22352 on this position, then places
     * field_10036's default state there when method_26184 allows it.
     */
    private void burnMachine(class_3218 world) {
        world.method_22352(field_11867, true);
        if (class_2246.field_10036.method_9564().method_26184(world, field_11867)) {
            world.method_8652(field_11867, class_2246.field_10036.method_9564(), 3);
        }
    }

    /**
     * The fill drive is always set; regulated machines also get a target drive, and other machines
     * have any regulated drive cleared.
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

    /**
     * When the primary setting is target_drive, the player's setting is the target, e.g. 75 gives
     * 75; otherwise the definition's fixed targetDrive.
     */
    private double resolveTargetDrive() {
        if (!machineDefinition.primarySettingId.isBlank() && "target_drive".equals(machineDefinition.primarySettingId)) {
            return getPrimarySettingValue();
        }
        return machineDefinition.targetDrive;
    }

    /**
     * Every relative side rule turns with this; states without field_12481 count as facing
     * field_11043.
     */
    private class_2350 getFacing() {
        class_2680 state = method_11010();
        if (state.method_28498(class_2741.field_12481)) {
            return state.method_11654(class_2741.field_12481);
        }
        return class_2350.field_11043;
    }

    /**
     * Server only, and only for blocks with field_12548. Emitters are lit while a recipe or
     * material burn is active; the state is written only when the value changes.
     */
    private void syncLitPropertyIfPresent() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }
        class_2680 state = method_11010();
        if (!state.method_28498(class_2741.field_12548)) {
            return;
        }
        boolean lit = "emitter".equals(machineDefinition.processingTypeName) && (!activeRecipeId.isBlank() || activeMaterialId != null);
        if (state.method_11654(class_2741.field_12548) != lit) {
            field_11863.method_8652(field_11867, state.method_11657(class_2741.field_12548, lit), 3);
        }
    }

    /**
     * Sends only when forced, when a GUI reading or signature changed, or when 20 ticks have
     * passed since the last send. The new values are stored before the notifications so the next
     * call compares against them.
     */
    private void syncStateIfNeeded(boolean force) {
        if (field_11863 == null) {
            return;
        }

        int stored = getMachineGuiEnergyStored();
        int activity = getActivityPerTick();
        int setting = getPrimarySettingValue();
        int drive = (int) Math.round(getLastDrive() * 100.0);
        int incoming = getLastIncomingFlowRounded();
        int outgoing = getLastOutgoingFlowRounded();
        int loss = (int) Math.round(getLastLoss() * 100.0);
        String tankSignature = computeTankSyncSignature();
        String gradeSignature = computeGradeSyncSignature();
        // Readings are compared after the same rounding and ×100 scaling the property delegate
        // uses, so changes below one unit do not cause a send.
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
     * Holds the active recipe, material and tick counter plus each tank, e.g.
     * "|mod:fuel|12|fuel=mod:fuel@750;". The tick counter changes every tick while a cycle runs,
     * so running machines sync every tick.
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
     * Includes the raw stress double, so decaying stress also changes the signature each tick.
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
     * Blocks the registry does not map keep the current id, so a saved id survives on unmapped
     * blocks.
     */
    private void resolveMachineIdFromBlock(class_2248 block) {
        String mappedMachineId = GenericMachineRegistry.resolveMachineId(block);
        if (mappedMachineId != null && !mappedMachineId.equals(machineId)) {
            machineId = mappedMachineId;
        }
    }

    /**
     * Called from many getters; each call re-resolves the id, looks up the definition and
     * reconfigures. A blank id becomes "unknown", and an id without a definition gets a fallback.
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
     * Role names compare case-insensitively and exactly; generic slots count only when "generic"
     * is one of the listed roles.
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

    /**
     * Tanks whose role matches a listed role count when they are not empty; material and amount
     * are not checked.
     */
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

    /**
     * Blank rejection text means the container can go into this tank.
     */
    private boolean canAcceptContainerIntoTank(
            GenericMachineMaterialProfile.TankDefinition tankDefinition,
            GenericMachineMaterialProfile.TankState tankState,
            NltstMaterialRegistry.ContainerStackInfo container
    ) {
        return explainContainerTankRejection(tankDefinition, tankState, container).isBlank();
    }

    /**
     * Returns the first failing reason: not full, no material, container policy, then the tank's
     * own acceptance and capacity check.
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
     * An empty list means no restriction for that field. Forms match by exact serialized name or
     * the any_cell, any_liquid_container, any_gas_container and any_container wildcards, and the
     * container must carry every listed transport class, not just one.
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

    /**
     * SMALL_CELL, MEDIUM_CELL and LARGE_CELL count as cells for the any_cell wildcard.
     */
    private boolean isCellContainer(NltstMaterialRegistry.ManifestationType manifestationType) {
        return manifestationType == NltstMaterialRegistry.ManifestationType.SMALL_CELL
                || manifestationType == NltstMaterialRegistry.ManifestationType.MEDIUM_CELL
                || manifestationType == NltstMaterialRegistry.ManifestationType.LARGE_CELL;
    }

    /**
     * Logged at info level for every machine id, unlike the fuel-model and UI-sync logs.
     */
    private void logContainerFuel(String message) {
        Nltst.LOGGER.info("[machine-container-fuel] machine={} pos={} {}", machineId, field_11867, message);
    }

    /**
     * Fuel-model logging applies only to the oil_generator id, with or without the nltst: prefix;
     * shouldLogMachineUiSync below uses the same test.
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
     * An explicit fuel_tank_id decides on its own; otherwise a tank counts as fuel when its role
     * is fuel.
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

    /**
     * Formats getFuelRuntimeSnapshot for log lines, or "<no-fuel-runtime>" when no fuel tank
     * resolves.
     */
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
     * Maps a null from createFilledContainer to the empty stack so callers only test emptiness.
     */
    private class_1799 buildFilledContainerStack(class_2960 materialId, NltstMaterialRegistry.ManifestationType manifestationType) {
        class_1799 stack = NltstMaterialRegistry.createFilledContainer(materialId, manifestationType);
        return stack == null ? class_1799.field_8037 : stack;
    }

    /**
     * Output-type roles reject insertion; container_input takes only recognised containers. An
     * empty stack passes so isInsertRole can test the role alone.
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
     * Unknown kinds fall back to liquid.
     */
    private String normalizeTransportKind(String transportKind) {
        String normalized = transportKind == null ? "" : transportKind.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "liquid", "gas", "universal" -> normalized;
            default -> "liquid";
        };
    }

    /**
     * universal needs fluid or gas data; gas accepts gas data or the GAS state; everything else
     * counts as liquid and accepts fluid data or the LIQUID, MOLTEN or SLURRY states.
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

    private boolean isInsertRole(String slotRole) {
        return canInsertIntoRole(slotRole, class_1799.field_8037);
    }

    /**
     * generic is both an insert and an extract role, so logistics can move items both ways through
     * generic slots.
     */
    private boolean isExtractRole(String slotRole) {
        String normalizedRole = slotRole == null ? "" : slotRole.toLowerCase(Locale.ROOT);
        return "output".equals(normalizedRole)
                || "container_output".equals(normalizedRole)
                || "byproduct".equals(normalizedRole)
                || "generic".equals(normalizedRole);
    }

    /**
     * Pours the held full container into the first manual-insert tank that accepts it. One
     * container is used and its shell goes to the hand if that emptied it, else the inventory,
     * else is dropped; with method_31549().field_7477 set the held stack is left as is and the
     * tank is filled anyway.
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
            syncStateIfNeeded(true);
            return true;
        }
        return false;
    }

    /**
     * Fills one shell from the first manual-extract tank holding at least the shell's capacity.
     * The filled container is built and checked against the tank's container policy before
     * anything is taken.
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

            // The hand is read again after shrinking; if the shell stack emptied, the filled
            // container takes its place.
            class_1799 heldAfter = player.method_5998(hand);
            if (heldAfter.method_7960()) {
                player.method_6122(hand, filledContainer);
            } else if (!player.method_31548().method_7394(filledContainer)) {
                player.method_7328(filledContainer, false);
            }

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
     * Turns NaN and infinities into 0 and leaves finite values unchanged.
     */
    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

  /**
   * Read-only view of one tank for display, built by getMaterialTankSnapshots.
   */
  public record MaterialTankSnapshot(String tankId, String role, long amount, int capacity, @Nullable class_2960 materialId, int colorArgb, String translationKey) {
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

    /**
     * Result of extractMaterialForDynamicLogistics; a null id with amount 0 means nothing moved.
     */
    public record MaterialTransferSnapshot(@Nullable class_2960 materialId, long amount) {}

    /**
     * Read-only grade telemetry built by getGradeTelemetrySnapshot.
     */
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

    /**
	 * Source material and manifestation found for a process, used for output lookup.
     * Holds the fields of a manifestation reference so the source found in a slot can be rebuilt
     * as one later.
     */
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

	/**
	 * One item-burning recipe for item_fuel emitters. The constructor forces input count and burn
	 * ticks to at least 1, energies to at least 0 and byproduct count to at least 0.
	 */
	public static final class GeneratorRecipeDefinition {
		/**
		 * Any other key in a recipe object makes fromJson throw through requireKnownKeys.
		 */
		private static final Set<String> ALLOWED_GENERATOR_RECIPE_KEYS = Set.of("recipe_id", "enabled", "input_item", "input_item_tag", "input_count", "burn_ticks", "use_constant_de_per_tick", "use_constant_fe_per_tick", "total_de", "total_fe", "de_per_tick", "fe_per_tick", "consume_input_on_start", "pause_if_energy_full", "freeze_progress_if_energy_full", "require_room_for_full_output_before_start", "require_any_room_before_start", "byproduct_item", "byproduct_count", "byproduct_chance", "byproduct_chance_percent");
		private final String recipeId;
		private final boolean enabled;
		private final String inputItemId;
		private final String inputItemTag;
		private final int inputCount;
		private final int burnTicks;
		private final boolean useConstantDePerTick;
		private final double totalDe;
		private final double dePerTick;
		private final boolean consumeInputOnStart;
		private final boolean pauseIfEnergyFull;
		private final boolean freezeProgressIfEnergyFull;
		private final boolean requireRoomForFullOutputBeforeStart;
		private final boolean requireAnyRoomBeforeStart;
		private final String byproductItemId;
		private final int byproductCount;
		private final double byproductChanceFraction;
		/**
		 * -1 means unset, and getByproductChanceFraction then uses the fraction field instead.
		 */
		private final double byproductChancePercent;

		private GeneratorRecipeDefinition(String recipeId, boolean enabled, String inputItemId, String inputItemTag, int inputCount, int burnTicks, boolean useConstantDePerTick, double totalDe, double dePerTick, boolean consumeInputOnStart, boolean pauseIfEnergyFull, boolean freezeProgressIfEnergyFull, boolean requireRoomForFullOutputBeforeStart, boolean requireAnyRoomBeforeStart, String byproductItemId, int byproductCount, double byproductChanceFraction, double byproductChancePercent) {
			this.recipeId = recipeId;
			this.enabled = enabled;
			this.inputItemId = inputItemId;
			this.inputItemTag = inputItemTag;
			this.inputCount = Math.max(1, inputCount);
			this.burnTicks = Math.max(1, burnTicks);
			this.useConstantDePerTick = useConstantDePerTick;
			this.totalDe = Math.max(0.0D, totalDe);
			this.dePerTick = Math.max(0.0D, dePerTick);
			this.consumeInputOnStart = consumeInputOnStart;
			this.pauseIfEnergyFull = pauseIfEnergyFull;
			this.freezeProgressIfEnergyFull = freezeProgressIfEnergyFull;
			this.requireRoomForFullOutputBeforeStart = requireRoomForFullOutputBeforeStart;
			this.requireAnyRoomBeforeStart = requireAnyRoomBeforeStart;
			this.byproductItemId = byproductItemId;
			this.byproductCount = Math.max(0, byproductCount);
			// Both chances pass through class_3532.method_15363 with bounds 0..1 and -1..100, so
			// the -1 marker for the percent survives.
			this.byproductChanceFraction = class_3532.method_15363((float) byproductChanceFraction, 0.0F, 1.0F);
			this.byproductChancePercent = class_3532.method_15363((float) byproductChancePercent, -1.0F, 100.0F);
		}

		/**
		 * Ids default to machineId_recipe_index, where index counts only object elements. The fe_*
		 * keys are read only when the matching de_* key is absent.
		 */
		private static GeneratorRecipeDefinition fromJson(String machineId, int index, JsonObject recipeJson) {
			MachineDefinition.requireKnownKeys(recipeJson, ALLOWED_GENERATOR_RECIPE_KEYS, "machine " + machineId + " generator recipe " + index);
			String recipeId = MachineDefinition.readString(recipeJson, "recipe_id", machineId + "_recipe_" + index);
			return new GeneratorRecipeDefinition(
				recipeId,
				MachineDefinition.readBoolean(recipeJson, "enabled", true),
				MachineDefinition.readString(recipeJson, "input_item", ""),
				MachineDefinition.readString(recipeJson, "input_item_tag", ""),
				MachineDefinition.readInt(recipeJson, "input_count", 1),
				MachineDefinition.readInt(recipeJson, "burn_ticks", 20),
				MachineDefinition.readBoolean(recipeJson, "use_constant_de_per_tick", MachineDefinition.readBoolean(recipeJson, "use_constant_fe_per_tick", false)),
				MachineDefinition.readDouble(recipeJson, "total_de", MachineDefinition.readDouble(recipeJson, "total_fe", 0.0D)),
				MachineDefinition.readDouble(recipeJson, "de_per_tick", MachineDefinition.readDouble(recipeJson, "fe_per_tick", 0.0D)),
				MachineDefinition.readBoolean(recipeJson, "consume_input_on_start", true),
				MachineDefinition.readBoolean(recipeJson, "pause_if_energy_full", true),
				MachineDefinition.readBoolean(recipeJson, "freeze_progress_if_energy_full", true),
				MachineDefinition.readBoolean(recipeJson, "require_room_for_full_output_before_start", false),
				MachineDefinition.readBoolean(recipeJson, "require_any_room_before_start", true),
				MachineDefinition.readString(recipeJson, "byproduct_item", ""),
				MachineDefinition.readInt(recipeJson, "byproduct_count", 0),
				MachineDefinition.readDouble(recipeJson, "byproduct_chance", 0.0D),
				MachineDefinition.readDouble(recipeJson, "byproduct_chance_percent", -1.0D)
			);
		}

		/**
		 * The stack must hold at least inputCount. input_item wins over input_item_tag; an
		 * unregistered id or malformed tag fails, and a recipe with neither matches nothing.
		 */
		public boolean matchesInput(class_1799 stack) {
			if (stack.method_7960() || stack.method_7947() < this.inputCount) {
				return false;
			}
			if (!this.inputItemId.isBlank()) {
				class_2960 itemIdentifier = class_2960.method_12829(this.inputItemId);
				return itemIdentifier != null
					&& class_7923.field_41178.method_10250(itemIdentifier)
					&& stack.method_31574(class_7923.field_41178.method_10223(itemIdentifier));
			}
			if (!this.inputItemTag.isBlank()) {
				class_2960 tagIdentifier = class_2960.method_12829(this.inputItemTag);
				if (tagIdentifier == null) {
					return false;
				}
				class_6862<class_1792> itemTag = class_6862.method_40092(class_7923.field_41178.method_30517(), tagIdentifier);
				return stack.method_31573(itemTag);
			}
			return false;
		}

		/**
		 * Example: constant 5 per tick over 200 ticks gives 1000; otherwise total_de when above
		 * 1e-6, else de_per_tick × burn_ticks.
		 */
		public double getTotalDeProduced() {
			if (this.useConstantDePerTick) {
				return this.dePerTick * this.burnTicks;
			}
			return this.totalDe > 1.0E-6D ? this.totalDe : this.dePerTick * this.burnTicks;
		}

		// Spreads the total over the burn time in whole units, so the per-tick amounts sum to the floored total.
		public double getDeProducedOnTick(int tickNumberStartingAtOne) {
			if (tickNumberStartingAtOne <= 0 || tickNumberStartingAtOne > this.burnTicks) {
				return 0.0D;
			}
			if (this.useConstantDePerTick) {
				return this.dePerTick;
			}
			// Example: total 100 over 3 ticks gives 33, 33 and 34, since floor(33.3) - 0,
			// floor(66.7) - 33 and 100 - 66. Ticks outside 1..burnTicks give 0.
			double fullTotal = this.getTotalDeProduced();
			double producedUntilCurrent = Math.floor(((double) tickNumberStartingAtOne) / this.burnTicks * fullTotal);
			double producedUntilPrevious = Math.floor(((double) (tickNumberStartingAtOne - 1)) / this.burnTicks * fullTotal);
			return Math.max(0.0D, producedUntilCurrent - producedUntilPrevious);
		}

		/**
		 * A set percent wins, e.g. byproduct_chance_percent 25 gives 0.25 whatever
		 * byproduct_chance holds.
		 */
		public double getByproductChanceFraction() {
			if (this.byproductChancePercent >= 0.0D) {
				return class_3532.method_15363((float) (this.byproductChancePercent / 100.0D), 0.0F, 1.0F);
			}
			return class_3532.method_15363((float) this.byproductChanceFraction, 0.0F, 1.0F);
		}

		public String recipeId() {
			return this.recipeId;
		}

		public boolean enabled() {
			return this.enabled;
		}

		public String inputItemId() {
			return this.inputItemId;
		}

		public String inputItemTag() {
			return this.inputItemTag;
		}

		public int inputCount() {
			return this.inputCount;
		}

		public int burnTicks() {
			return this.burnTicks;
		}

		public boolean pauseIfEnergyFull() {
			return this.pauseIfEnergyFull;
		}

		public boolean freezeProgressIfEnergyFull() {
			return this.freezeProgressIfEnergyFull;
		}

		public String byproductItemId() {
			return this.byproductItemId;
		}

		public int byproductCount() {
			return this.byproductCount;
		}
	}

    /**
     * Immutable description of one machine type, built from a JSON definition or from fallback().
     * Every field is final, and the collection fields hold unmodifiable copies, so callers cannot
     * change a definition after it is built.
	 * The static readers and validators report bad configuration by throwing
	 * IllegalStateException, naming the machine and field.
     */
    public static final class MachineDefinition {
        /**
         * Any top-level key outside this set makes fromJson throw.
         */
        private static final Set<String> ALLOWED_MACHINE_KEYS = Set.of(
                "machine_id",
                "title_translation_key",
                "gui_layout_name",
                "slot_count",
                "slot_roles",
                "processing_type_name",
                "emitter_mode",
                "processor_mode",
                "process_grade",
                "energy_capacity",
                "default_max_progress",
                "network_input_sides",
                "network_output_sides",
                "external_sides",
                "item_input_sides",
                "item_output_sides",
                "material_input_sides",
                "material_output_sides",
                "drive_mode",
                "drive_base",
                "drive_stiffness",
                "target_drive",
                "max_input_flow",
                "max_output_flow",
                "primary_setting_id",
                "default_primary_setting",
                "max_primary_setting",
                "progress_behavior",
                "buffered_progress",
                "input_reservation_mode",
                "output_blocking_behavior",
                "parallel_process_count",
                "batch_size",
                "startup_threshold",
                "minimum_energy_to_start",
                "idle_drain",
                "active_drain",
                "fuel_tank_id",
                "fuel_slot_role",
                "container_input_slot_role",
                "container_output_slot_role",
                "fuel_burn_amount",
                "grade_contract",
                "generator_recipes",
                "inline_recipes",
                "scalar_import_ratios",
                "scalar_export_ratios",
                "material_tanks",
                "material_processes",
                "material_requirements"
        );
        private static final Set<String> ALLOWED_GRADE_CONTRACT_KEYS = Set.of(
                "native_grade",
                "max_input_grade",
                "output_grade",
                "output_mode",
                "require_regulated_input_above_native",
                "overload_profile"
        );
        private static final Set<String> ALLOWED_OVERLOAD_PROFILE_KEYS = Set.of(
                "failure_mode",
                "stress_limit",
                "stress_per_violation",
                "stress_recovery_per_tick",
                "fault_ticks",
                "throttle_factor"
        );
        /**
         * Tokens accepted by validateSideRule; matchesRule and matchesSideRule give each its
         * meaning.
         */
        private static final Set<String> ALLOWED_SIDE_RULE_TOKENS = Set.of(
                "all",
                "none",
                "front",
                "back",
                "left",
                "right",
                "sides",
                "up",
                "down",
                "horizontal",
                "vertical",
                "north",
                "south",
                "east",
                "west"
        );
        /**
         * Roles accepted in slot_roles; only the input-type ones pass canInsertIntoRole.
         */
        private static final Set<String> ALLOWED_SLOT_ROLE_TOKENS = Set.of(
                "input",
                "secondary",
                "output",
                "generic",
                "fuel",
                "battery",
                "upgrade",
                "catalyst",
                "container_input",
                "container_output",
                "byproduct"
        );
        /**
         * Emitter modes handled by tickEmitter; fromJson rejects others.
         */
        private static final Set<String> ALLOWED_EMITTER_MODES = Set.of(
                "item_fuel",
                "material_fuel",
                "container_material_fuel"
        );
        private static final Set<String> ALLOWED_PROCESSOR_MODES = Set.of(
                "generic",
                "mixer",
                "separator",
                "centrifuge",
                "washer",
                "refinery",
                "electrolyzer",
                "crystallizer",
                "compactor",
                "extruder",
                "alloyer",
                "macerator",
                "grinder",
                "crusher",
                "shaper",
                "press",
                "thermal",
                "reaction",
                "infuser",
                "phase_exchange",
                "phase_conversion",
                "filter",
                "sorter",
                "router"
        );
        /**
         * pause keeps progress through stalls and a full buffer; reset clears the cycle on a
         * process stall.
         */
        private static final Set<String> ALLOWED_PROGRESS_BEHAVIORS = Set.of(
                "pause",
                "reset"
        );
        /**
         * consume_on_start takes process inputs when a cycle starts, consume_on_finish when it
         * completes.
         */
        private static final Set<String> ALLOWED_RESERVATION_MODES = Set.of(
                "consume_on_start",
                "consume_on_finish"
        );
        private static final Set<String> ALLOWED_OUTPUT_BLOCKING_BEHAVIORS = Set.of(
                "wait",
                "reset"
        );

        /**
         * Final fields; numeric ones are clamped in the constructor, and the side rule strings are
         * read by matchesRule on each call.
         */
        private final String machineId;
        private final String titleTranslationKey;
        private final String guiLayoutName;
        private final int slotCount;
        private final String processingTypeName;
        private final String emitterMode;
        private final String processorMode;
        private final ProgressionGrade processGrade;
        private final double energyCapacity;
        private final int defaultMaxProgress;
        private final String networkInputSides;
        private final String networkOutputSides;
        private final String externalSides;
        private final String itemInputSides;
        private final String itemOutputSides;
        private final String materialInputSides;
        private final String materialOutputSides;
        private final String driveMode;
        private final double driveBase;
        private final double driveStiffness;
        private final double targetDrive;
        private final double maxInputFlow;
        private final double maxOutputFlow;
        private final String primarySettingId;
        private final int defaultPrimarySetting;
        private final int maxPrimarySetting;
        private final String progressBehavior;
        private final String inputReservationMode;
        private final String outputBlockingBehavior;
        private final int parallelProcessCount;
        private final int batchSize;
        private final int startupThreshold;
        private final double minimumEnergyToStart;
        private final double idleDrain;
        private final double activeDrain;
        private final String fuelTankId;
        private final String fuelSlotRole;
        private final String containerInputSlotRole;
        private final String containerOutputSlotRole;
        private final long fuelBurnAmount;
        private final Map<String, String> slotRoles;
        private final List<GeneratorRecipeDefinition> generatorRecipes;
        private final Map<String, Double> scalarImportRatios;
        private final Map<String, Double> scalarExportRatios;
        private final DynamicEnergyGrade.MachineContract gradeContract;
        private final GenericMachineMaterialProfile materialProfile;

        private MachineDefinition(String machineId, String titleTranslationKey, String guiLayoutName, int slotCount, String processingTypeName, String emitterMode, String processorMode, ProgressionGrade processGrade, double energyCapacity, int defaultMaxProgress, String networkInputSides, String networkOutputSides, String externalSides, String itemInputSides, String itemOutputSides, String materialInputSides, String materialOutputSides, String driveMode, double driveBase, double driveStiffness, double targetDrive, double maxInputFlow, double maxOutputFlow, String primarySettingId, int defaultPrimarySetting, int maxPrimarySetting, String progressBehavior, String inputReservationMode, String outputBlockingBehavior, int parallelProcessCount, int batchSize, int startupThreshold, double minimumEnergyToStart, double idleDrain, double activeDrain, String fuelTankId, String fuelSlotRole, String containerInputSlotRole, String containerOutputSlotRole, long fuelBurnAmount, Map<String, String> slotRoles, List<GeneratorRecipeDefinition> generatorRecipes, Map<String, Double> scalarImportRatios, Map<String, Double> scalarExportRatios, DynamicEnergyGrade.MachineContract gradeContract, GenericMachineMaterialProfile materialProfile) {
            this.machineId = machineId;
            this.titleTranslationKey = titleTranslationKey;
            this.guiLayoutName = guiLayoutName;
            // slotCount grows to cover the highest numeric slot_roles key, e.g. slot_count 2 with
            // a role for slot 4 gives 5 slots.
            this.slotCount = Math.max(0, Math.max(slotCount, highestDeclaredSlotIndex(slotRoles) + 1));
            this.processingTypeName = processingTypeName;
            this.emitterMode = emitterMode;
            this.processorMode = processorMode;
            this.processGrade = processGrade == null ? ProgressionGrade.F : processGrade;
            this.energyCapacity = Math.max(0.0D, energyCapacity);
            this.defaultMaxProgress = Math.max(1, defaultMaxProgress);
            this.networkInputSides = networkInputSides;
            this.networkOutputSides = networkOutputSides;
            this.externalSides = externalSides;
            this.itemInputSides = itemInputSides;
            this.itemOutputSides = itemOutputSides;
            this.materialInputSides = materialInputSides;
            this.materialOutputSides = materialOutputSides;
            this.driveMode = driveMode;
            this.driveBase = Math.max(0.0D, driveBase);
            this.driveStiffness = Math.max(0.0D, driveStiffness);
            this.targetDrive = Math.max(0.0D, targetDrive);
            this.maxInputFlow = Math.max(0.0D, maxInputFlow);
            this.maxOutputFlow = Math.max(0.0D, maxOutputFlow);
            this.primarySettingId = primarySettingId;
            this.maxPrimarySetting = Math.max(0, maxPrimarySetting);
            // Clamped after the max is set, e.g. a default of 300 with max 100 becomes 100.
            this.defaultPrimarySetting = class_3532.method_15340(defaultPrimarySetting, 0, this.maxPrimarySetting);
            this.progressBehavior = progressBehavior;
            this.inputReservationMode = inputReservationMode;
            this.outputBlockingBehavior = outputBlockingBehavior;
            this.parallelProcessCount = Math.max(1, parallelProcessCount);
            this.batchSize = Math.max(1, batchSize);
            this.startupThreshold = Math.max(1, startupThreshold);
            this.minimumEnergyToStart = Math.max(0.0D, minimumEnergyToStart);
            this.idleDrain = Math.max(0.0D, idleDrain);
            this.activeDrain = Math.max(0.0D, activeDrain);
            this.fuelTankId = fuelTankId;
            this.fuelSlotRole = fuelSlotRole;
            this.containerInputSlotRole = containerInputSlotRole;
            this.containerOutputSlotRole = containerOutputSlotRole;
            this.fuelBurnAmount = Math.max(1L, fuelBurnAmount);
            // Unmodifiable copies, so later changes to the caller's maps or lists do not reach the
            // definition.
            this.slotRoles = Collections.unmodifiableMap(new HashMap<>(slotRoles));
            this.generatorRecipes = List.copyOf(generatorRecipes);
            this.scalarImportRatios = Collections.unmodifiableMap(new HashMap<>(scalarImportRatios));
            this.scalarExportRatios = Collections.unmodifiableMap(new HashMap<>(scalarExportRatios));
            this.gradeContract = gradeContract;
            this.materialProfile = materialProfile;
        }

        /**
         * Parses and validates one machine file, throwing IllegalStateException on unknown keys or
         * values. The id defaults to the last path segment without ".json", e.g.
         * machines/press.json gives press.
         */
        public static MachineDefinition fromJson(class_2960 fileIdentifier, JsonObject jsonObject, @Nullable DynamicEnergyGrade defaultTierGrade) {
            requireKnownKeys(jsonObject, ALLOWED_MACHINE_KEYS, "machine definition " + fileIdentifier);
            String fileName = fileIdentifier.method_12832();
            String defaultMachineId = fileName.substring(fileName.lastIndexOf('/') + 1).replace(".json", "");
            String machineId = readString(jsonObject, "machine_id", defaultMachineId);
            String titleTranslationKey = readString(jsonObject, "title_translation_key", "screen.nltst." + machineId + ".title");
            String guiLayoutName = readString(jsonObject, "gui_layout_name", machineId);
            int slotCount = readInt(jsonObject, "slot_count", 0);
            String processingTypeName = normalizeToken(readString(jsonObject, "processing_type_name", "buffer"));
            String emitterMode = normalizeToken(readString(jsonObject, "emitter_mode", "item_fuel"));
            String processorMode = normalizeToken(readString(jsonObject, "processor_mode", "generic"));
            ProgressionGrade processGrade = ProgressionGrade.parse(readString(jsonObject, "process_grade", defaultTierGrade == null ? "F" : defaultTierGrade.displayString()), "machine " + machineId + " process_grade");
            double energyCapacity = readDouble(jsonObject, "energy_capacity", 0.0D);
            int defaultMaxProgress = readInt(jsonObject, "default_max_progress", 20);
            String networkInputSides = readString(jsonObject, "network_input_sides", "all");
            String networkOutputSides = readString(jsonObject, "network_output_sides", "all");
            String externalSides = readString(jsonObject, "external_sides", "none");
            // Item sides default to all only when slot_count is above 0; roles alone do not change
            // the default.
            String itemInputSides = readString(jsonObject, "item_input_sides", slotCount > 0 ? "all" : "none");
            String itemOutputSides = readString(jsonObject, "item_output_sides", slotCount > 0 ? "all" : "none");
            String materialInputSides = readString(jsonObject, "material_input_sides", "none");
            String materialOutputSides = readString(jsonObject, "material_output_sides", "none");
            String driveMode = readString(jsonObject, "drive_mode", "fill");
            double driveBase = readDouble(jsonObject, "drive_base", 0.0D);
            double driveStiffness = readDouble(jsonObject, "drive_stiffness", 0.0D);
            double targetDrive = readDouble(jsonObject, "target_drive", 0.0D);
            // Flow limits default to the capacity, so a definition giving only energy_capacity can
            // fill or empty in one tick.
            double maxInputFlow = readDouble(jsonObject, "max_input_flow", energyCapacity);
            double maxOutputFlow = readDouble(jsonObject, "max_output_flow", energyCapacity);
            String primarySettingId = readString(jsonObject, "primary_setting_id", "");
            int defaultPrimarySetting = readInt(jsonObject, "default_primary_setting", 0);
            int maxPrimarySetting = readInt(jsonObject, "max_primary_setting", 0);
            Map<String, String> slotRoles = readStringMap(jsonObject.get("slot_roles"));
            // buffered_progress is consulted only when progress_behavior is absent or blank.
            String progressBehavior = normalizeProgressBehavior(readString(jsonObject, "progress_behavior", ""), readBooleanObject(jsonObject, "buffered_progress"));
            String inputReservationMode = normalizeReservationMode(readString(jsonObject, "input_reservation_mode", "consume_on_start"));
            String outputBlockingBehavior = normalizeOutputBlockingBehavior(readString(jsonObject, "output_blocking_behavior", "wait"));
            int parallelProcessCount = readInt(jsonObject, "parallel_process_count", 1);
            int batchSize = readInt(jsonObject, "batch_size", 1);
            int startupThreshold = readInt(jsonObject, "startup_threshold", 1);
            double minimumEnergyToStart = readDouble(jsonObject, "minimum_energy_to_start", 0.0D);
            double idleDrain = readDouble(jsonObject, "idle_drain", 0.0D);
            double activeDrain = readDouble(jsonObject, "active_drain", 0.0D);
            String fuelTankId = normalizeToken(readString(jsonObject, "fuel_tank_id", ""));
            String fuelSlotRole = normalizeToken(readString(jsonObject, "fuel_slot_role", "fuel"));
            String containerInputSlotRole = normalizeToken(readString(jsonObject, "container_input_slot_role", "container_input"));
            String containerOutputSlotRole = normalizeToken(readString(jsonObject, "container_output_slot_role", "container_output"));
            // fuel_burn_amount is read directly and raised to at least 1.
            long fuelBurnAmount = Math.max(1L, jsonObject.has("fuel_burn_amount") ? jsonObject.get("fuel_burn_amount").getAsLong() : 1000L);
            List<GeneratorRecipeDefinition> generatorRecipes = readGeneratorRecipes(machineId, jsonObject);
            Map<String, Double> scalarImportRatios = readDoubleMap(jsonObject.get("scalar_import_ratios"));
            Map<String, Double> scalarExportRatios = readDoubleMap(jsonObject.get("scalar_export_ratios"));
            DynamicEnergyGrade.MachineContract gradeContract = readGradeContract(jsonObject.has("grade_contract") ? jsonObject.getAsJsonObject("grade_contract") : null, defaultTierGrade == null ? DynamicEnergyGrade.F : defaultTierGrade, machineId, driveMode);
            GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.fromJson(machineId, jsonObject, "consume_on_start".equals(inputReservationMode));
            // Validation runs after everything is parsed; each error names the machine and the
            // field.
            validateSideRule(machineId, "network_input_sides", networkInputSides);
            validateSideRule(machineId, "network_output_sides", networkOutputSides);
            validateSideRule(machineId, "external_sides", externalSides);
            validateSideRule(machineId, "item_input_sides", itemInputSides);
            validateSideRule(machineId, "item_output_sides", itemOutputSides);
            validateSideRule(machineId, "material_input_sides", materialInputSides);
            validateSideRule(machineId, "material_output_sides", materialOutputSides);
            validateSlotRoles(machineId, slotRoles);

            if (!ALLOWED_EMITTER_MODES.contains(emitterMode)) {
                throw new IllegalStateException("Machine " + machineId + " uses unsupported emitter_mode '" + emitterMode + "'");
            }
            if (!ALLOWED_PROCESSOR_MODES.contains(processorMode)) {
                throw new IllegalStateException("Machine " + machineId + " uses unsupported processor_mode '" + processorMode + "'");
            }

            return new MachineDefinition(machineId, titleTranslationKey, guiLayoutName, slotCount, processingTypeName, emitterMode, processorMode, processGrade, energyCapacity, defaultMaxProgress, networkInputSides, networkOutputSides, externalSides, itemInputSides, itemOutputSides, materialInputSides, materialOutputSides, driveMode, driveBase, driveStiffness, targetDrive, maxInputFlow, maxOutputFlow, primarySettingId, defaultPrimarySetting, maxPrimarySetting, progressBehavior, inputReservationMode, outputBlockingBehavior, parallelProcessCount, batchSize, startupThreshold, minimumEnergyToStart, idleDrain, activeDrain, fuelTankId, fuelSlotRole, containerInputSlotRole, containerOutputSlotRole, fuelBurnAmount, slotRoles, generatorRecipes, scalarImportRatios, scalarExportRatios, gradeContract, materialProfile);
        }

        /**
         * Uses grade F as the tier default.
         */
        public static MachineDefinition fromJson(class_2960 fileIdentifier, JsonObject jsonObject) {
            return fromJson(fileIdentifier, jsonObject, DynamicEnergyGrade.F);
        }

        /**
         * Inert buffer: no slots, tanks, capacity or flow, network sides all, item and material
         * sides none, and F grades throughout.
         */
        public static MachineDefinition fallback(String machineId) {
            return new MachineDefinition(
                    machineId,
                    "screen.nltst.generic_machine.title",
                    "basic_item_injector",
                    0,
                    "buffer",
                    "item_fuel",
                    "generic",
                    ProgressionGrade.F,
                    0.0D,
                    20,
                    "all",
                    "all",
                    "none",
                    "none",
                    "none",
                    "none",
                    "none",
                    "fill",
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    "",
                    0,
                    0,
                    "pause",
                    "consume_on_start",
                    "wait",
                    1,
                    1,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    "",
                    "fuel",
                    "container_input",
                    "container_output",
                    1000L,
                    Collections.emptyMap(),
                    Collections.emptyList(),
                    Collections.emptyMap(),
                    Collections.emptyMap(),
                    new DynamicEnergyGrade.MachineContract(DynamicEnergyGrade.F, DynamicEnergyGrade.F, DynamicEnergyGrade.F, DynamicEnergyGrade.OutputMode.RAW, false, DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE),
                    GenericMachineMaterialProfile.empty()
            );
        }

        /**
         * Any drive_mode other than "regulated", in any letter case, counts as fill.
         */
        public boolean usesRegulatedDrive() {
            return "regulated".equalsIgnoreCase(driveMode);
        }

        public String machineId() {
            return machineId;
        }

        public String titleTranslationKey() {
            return titleTranslationKey;
        }

        public String processingTypeName() {
            return processingTypeName;
        }

        public String emitterMode() {
            return emitterMode;
        }

        public String processorMode() {
            return processorMode;
        }

        public ProgressionGrade processGrade() {
            return processGrade;
        }

        public String guiLayoutName() {
            return guiLayoutName;
        }

        public int slotCount() {
            return slotCount;
        }

        public double energyCapacity() {
            return energyCapacity;
        }

        public int defaultMaxProgress() {
            return defaultMaxProgress;
        }

        public String networkInputSides() {
            return networkInputSides;
        }

        public String networkOutputSides() {
            return networkOutputSides;
        }

        public String externalSides() {
            return externalSides;
        }

        public String itemInputSides() {
            return itemInputSides;
        }

        public String itemOutputSides() {
            return itemOutputSides;
        }

        public String materialInputSides() {
            return materialInputSides;
        }

        public String materialOutputSides() {
            return materialOutputSides;
        }

        public String driveMode() {
            return driveMode;
        }

        public double driveBase() {
            return driveBase;
        }

        public double driveStiffness() {
            return driveStiffness;
        }

        public double targetDrive() {
            return targetDrive;
        }

        public double maxInputFlow() {
            return maxInputFlow;
        }

        public double maxOutputFlow() {
            return maxOutputFlow;
        }

        public String primarySettingId() {
            return primarySettingId;
        }

        public List<GeneratorRecipeDefinition> generatorRecipes() {
            return generatorRecipes;
        }

        public Map<String, Double> scalarImportRatios() {
            return scalarImportRatios;
        }

        public Map<String, Double> scalarExportRatios() {
            return scalarExportRatios;
        }

        public DynamicEnergyGrade.MachineContract gradeContract() {
            return gradeContract;
        }

        public GenericMachineMaterialProfile materialProfile() {
            return materialProfile;
        }

        public String progressBehavior() {
            return progressBehavior;
        }

        public String inputReservationMode() {
            return inputReservationMode;
        }

        public String outputBlockingBehavior() {
            return outputBlockingBehavior;
        }

        public int parallelProcessCount() {
            return parallelProcessCount;
        }

        public int batchSize() {
            return batchSize;
        }

        public int startupThreshold() {
            return startupThreshold;
        }

        public double minimumEnergyToStart() {
            return minimumEnergyToStart;
        }

        public double idleDrain() {
            return idleDrain;
        }

        public double activeDrain() {
            return activeDrain;
        }

        public String fuelTankId() {
            return fuelTankId;
        }

        public String fuelSlotRole() {
            return fuelSlotRole;
        }

        public String containerInputSlotRole() {
            return containerInputSlotRole;
        }

        public String containerOutputSlotRole() {
            return containerOutputSlotRole;
        }

        public long fuelBurnAmount() {
            return fuelBurnAmount;
        }

        /**
         * Compares roles after trimming and lower-casing.
         */
        public boolean hasSlotRole(String requiredRole) {
            String normalized = normalizeToken(requiredRole);
            return slotRoles.values().stream().map(MachineDefinition::normalizeToken).anyMatch(normalized::equals);
        }

        public boolean matchesNetworkInput(class_2350 side, class_2350 facing) {
            return matchesRule(networkInputSides, side, facing);
        }

        public boolean matchesNetworkOutput(class_2350 side, class_2350 facing) {
            return matchesRule(networkOutputSides, side, facing);
        }

        public boolean matchesExternal(class_2350 side, class_2350 facing) {
            return matchesRule(externalSides, side, facing);
        }

        public boolean matchesItemInput(class_2350 side, class_2350 facing) {
            return matchesRule(itemInputSides, side, facing);
        }

		public boolean matchesItemOutput(class_2350 side, class_2350 facing) {
			return matchesRule(this.itemOutputSides, side, facing);
		}

		public boolean matchesMaterialInput(class_2350 side, class_2350 facing) {
			return matchesRule(this.materialInputSides, side, facing);
		}

		public boolean matchesMaterialOutput(class_2350 side, class_2350 facing) {
			return matchesRule(this.materialOutputSides, side, facing);
		}

		/**
		 * A missing grade_contract gives all three grades equal to the tier grade. Inside it, max
		 * input and output grades default to the native grade, which defaults to the tier grade;
		 * output mode follows drive_mode unless given.
		 */
		private static DynamicEnergyGrade.MachineContract readGradeContract(@Nullable JsonObject defaultsJson, DynamicEnergyGrade tierGrade, String machineId, String driveMode) {
			if (defaultsJson == null) {
				return new DynamicEnergyGrade.MachineContract(tierGrade, tierGrade, tierGrade, "regulated".equalsIgnoreCase(driveMode) ? DynamicEnergyGrade.OutputMode.REGULATED : DynamicEnergyGrade.OutputMode.RAW, false, DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE);
			}
			requireKnownKeys(defaultsJson, ALLOWED_GRADE_CONTRACT_KEYS, "machine " + machineId + " grade_contract");
			DynamicEnergyGrade nativeGrade = defaultsJson.has("native_grade")
				? DynamicEnergyGrade.parse(readString(defaultsJson, "native_grade", ""), "machine " + machineId + " grade_contract.native_grade")
				: tierGrade;
			DynamicEnergyGrade maxInputGrade = defaultsJson.has("max_input_grade")
				? DynamicEnergyGrade.parse(readString(defaultsJson, "max_input_grade", ""), "machine " + machineId + " grade_contract.max_input_grade")
				: nativeGrade;
			DynamicEnergyGrade outputGrade = defaultsJson.has("output_grade")
				? DynamicEnergyGrade.parse(readString(defaultsJson, "output_grade", ""), "machine " + machineId + " grade_contract.output_grade")
				: nativeGrade;
			DynamicEnergyGrade.OutputMode outputMode = defaultsJson.has("output_mode")
				? DynamicEnergyGrade.OutputMode.parse(readString(defaultsJson, "output_mode", ""), "machine " + machineId + " grade_contract.output_mode")
				: ("regulated".equalsIgnoreCase(driveMode) ? DynamicEnergyGrade.OutputMode.REGULATED : DynamicEnergyGrade.OutputMode.RAW);
			boolean requireRegulatedInputAboveNative = readBoolean(defaultsJson, "require_regulated_input_above_native", false);
			DynamicEnergyGrade.OverloadProfile overloadProfile = readOverloadProfile(defaultsJson.has("overload_profile") ? defaultsJson.getAsJsonObject("overload_profile") : null, machineId);
			return new DynamicEnergyGrade.MachineContract(nativeGrade, maxInputGrade, outputGrade, outputMode, requireRegulatedInputAboveNative, overloadProfile);
		}

		/**
		 * Defaults: trip mode, stress limit 2, 1 per violation, 0.25 recovery per tick, 80 fault
		 * ticks and a throttle factor of 0.35.
		 */
		private static DynamicEnergyGrade.OverloadProfile readOverloadProfile(@Nullable JsonObject profileJson, String machineId) {
			if (profileJson == null) {
				return DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE;
			}
			requireKnownKeys(profileJson, ALLOWED_OVERLOAD_PROFILE_KEYS, "machine " + machineId + " grade_contract.overload_profile");
			return new DynamicEnergyGrade.OverloadProfile(
				DynamicEnergyGrade.FailureMode.parse(readString(profileJson, "failure_mode", "trip"), "machine " + machineId + " grade_contract.overload_profile.failure_mode"),
				readDouble(profileJson, "stress_limit", 2.0D),
				readDouble(profileJson, "stress_per_violation", 1.0D),
				readDouble(profileJson, "stress_recovery_per_tick", 0.25D),
				readInt(profileJson, "fault_ticks", 80),
				readDouble(profileJson, "throttle_factor", 0.35D)
			);
		}

		// Prefers "generator_recipes" and falls back to the legacy "inline_recipes" array.
		private static List<GeneratorRecipeDefinition> readGeneratorRecipes(String machineId, JsonObject defaultsJson) {
			JsonArray generatorArray = defaultsJson.has("generator_recipes") ? defaultsJson.getAsJsonArray("generator_recipes") : null;
			JsonArray legacyArray = defaultsJson.has("inline_recipes") ? defaultsJson.getAsJsonArray("inline_recipes") : null;
			// When both arrays exist only generator_recipes is read.
			JsonArray effectiveArray = generatorArray != null ? generatorArray : legacyArray;
			if (effectiveArray == null) {
				return Collections.emptyList();
			}
			List<GeneratorRecipeDefinition> recipes = new ArrayList<>();

			int index = 0;
			for (JsonElement jsonElement : effectiveArray) {
				// Non-object elements are skipped without using up an index.
				if (!jsonElement.isJsonObject()) {
					continue;
				}
				recipes.add(GeneratorRecipeDefinition.fromJson(machineId, index++, jsonElement.getAsJsonObject()));
			}

			return recipes;
		}

		/**
		 * Tokens are comma-separated and case-insensitive, and the rule passes when any token
		 * matches, e.g. "back,up" matches the side opposite the facing and the up side. A blank
		 * rule matches nothing.
		 */
		private static boolean matchesRule(String rule, class_2350 side, class_2350 facing) {
			if (rule == null || rule.isBlank()) {
				return false;
			}

			class_2350 front = facing;
			class_2350 back = facing.method_10153();
			class_2350 left = front.method_10160();
			class_2350 right = front.method_10170();

			for (String token : rule.toLowerCase(Locale.ROOT).split(",")) {
				String trimmed = token.trim();
				if (!trimmed.isBlank()) {
					if ("all".equals(trimmed)) {
						return true;
					}
					if ("none".equals(trimmed)) {
						continue;
					}
					if ("front".equals(trimmed) && side == front) {
						return true;
					}
					if ("back".equals(trimmed) && side == back) {
						return true;
					}
					if ("horizontal".equals(trimmed) && side.method_10166().method_10179()) {
						return true;
					}
					if ("vertical".equals(trimmed) && side.method_10166().method_10178()) {
						return true;
					}
					if ("sides".equals(trimmed) && side.method_10166().method_10179() && side != front && side != back) {
						return true;
					}
					if ("left".equals(trimmed) && side == left) {
						return true;
					}
					if ("right".equals(trimmed) && side == right) {
						return true;
					}
					if ("up".equals(trimmed) && side == class_2350.field_11036) {
						return true;
					}
					if ("down".equals(trimmed) && side == class_2350.field_11033) {
						return true;
					}
					if (trimmed.equals(side.method_10151())) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Throws on the first key not in the allowed set; the message names the key and the
		 * context.
		 */
		static void requireKnownKeys(JsonObject json, Set<String> allowedKeys, String context) {
			for (String key : json.keySet()) {
				if (!allowedKeys.contains(key)) {
					throw new IllegalStateException("Unknown key '" + key + "' in " + context);
				}
			}

		}

		/**
		 * Blank rules pass here and later match no side.
		 */
		private static void validateSideRule(String machineId, String fieldName, String rule) {
			if (rule == null || rule.isBlank()) {
				return;
			}

			for (String token : rule.toLowerCase(Locale.ROOT).split(",")) {
				String trimmed = token.trim();
				if (!trimmed.isBlank() && !ALLOWED_SIDE_RULE_TOKENS.contains(trimmed)) {
					throw new IllegalStateException("Machine " + machineId + " uses unsupported token '" + trimmed + "' in " + fieldName);
				}
			}

		}

		/**
		 * Role names are trimmed and lower-cased before the check; slot keys are not validated
		 * here.
		 */
		private static void validateSlotRoles(String machineId, Map<String, String> slotRoles) {
			for (Map.Entry<String, String> entry : slotRoles.entrySet()) {
				String normalized = normalizeToken(entry.getValue());
				if (!ALLOWED_SLOT_ROLE_TOKENS.contains(normalized)) {
					throw new IllegalStateException("Machine " + machineId + " uses unsupported slot role '" + entry.getValue() + "' for slot " + entry.getKey());
				}
			}

		}

		private static String normalizeToken(String rawValue) {
			return rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
		}

		@Nullable
		private static Boolean readBooleanObject(JsonObject json, String key) {
			return json.has(key) ? json.get(key).getAsBoolean() : null;
		}

		/**
		 * An explicit progress_behavior wins; otherwise buffered_progress true or absent gives
		 * pause and false gives reset.
		 */
		private static String normalizeProgressBehavior(String rawValue, @Nullable Boolean bufferedProgress) {
			String normalized = normalizeToken(rawValue);
			if (normalized.isBlank()) {
				normalized = bufferedProgress == null ? "pause" : (bufferedProgress ? "pause" : "reset");
			}

			if (!ALLOWED_PROGRESS_BEHAVIORS.contains(normalized)) {
				throw new IllegalStateException("Unsupported progress_behavior '" + rawValue + "'");
			} else {
				return normalized;
			}
		}

		private static String normalizeReservationMode(String rawValue) {
			String normalized = normalizeToken(rawValue);
			if (!ALLOWED_RESERVATION_MODES.contains(normalized)) {
				throw new IllegalStateException("Unsupported input_reservation_mode '" + rawValue + "'");
			} else {
				return normalized;
			}
		}

		private static String normalizeOutputBlockingBehavior(String rawValue) {
			String normalized = normalizeToken(rawValue);
			if (!ALLOWED_OUTPUT_BLOCKING_BEHAVIORS.contains(normalized)) {
				throw new IllegalStateException("Unsupported output_blocking_behavior '" + rawValue + "'");
			} else {
				return normalized;
			}
		}

		/**
		 * The readers use the fallback only when the key is absent; a present value of the wrong
		 * JSON type makes Gson throw.
		 */
		private static String readString(JsonObject json, String key, String fallback) {
			return json.has(key) ? json.get(key).getAsString() : fallback;
		}

		private static int readInt(JsonObject json, String key, int fallback) {
			return json.has(key) ? json.get(key).getAsInt() : fallback;
		}

		private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
			return json.has(key) ? json.get(key).getAsBoolean() : fallback;
		}

		private static double readDouble(JsonObject json, String key, double fallback) {
			return json.has(key) ? json.get(key).getAsDouble() : fallback;
		}

		/**
		 * A missing or non-object element gives an empty map; each value is read with getAsString.
		 */
		private static Map<String, String> readStringMap(@Nullable JsonElement element) {
			Map<String, String> output = new HashMap<>();
			if (element == null || !element.isJsonObject()) {
				return output;
			}

			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				output.put(entry.getKey(), entry.getValue().getAsString());
			}

			return output;
		}

		/**
		 * Keys are lower-cased to match the lower-cased units the scalar port methods look up, and
		 * negative ratios become 0.
		 */
		private static Map<String, Double> readDoubleMap(@Nullable JsonElement element) {
			Map<String, Double> output = new HashMap<>();
			if (element == null || !element.isJsonObject()) {
				return output;
			}

			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				output.put(entry.getKey().toLowerCase(Locale.ROOT), Math.max(0.0D, entry.getValue().getAsDouble()));
			}

			return output;
		}

		// Non-numeric slot keys are ignored.
		private static int highestDeclaredSlotIndex(Map<String, String> slotRoles) {
			// -1 when no key is numeric, so the slotCount adjustment in the constructor has no
			// effect.
			int highestIndex = -1;

			for (String key : slotRoles.keySet()) {
				try {
					highestIndex = Math.max(highestIndex, Integer.parseInt(key));
				} catch (NumberFormatException e) {
				}
			}

			return highestIndex;
		}
    }
}
