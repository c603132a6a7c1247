package com.elbelia.nltech.nltst.block.entity;

import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.material.ProgressionGrade;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

public class GenericMachineBlockEntity extends class_2586 implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
    private String machineId = "";
    private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
    /**
     * Immutable description of one machine type, built from a JSON definition or from fallback().
     * Every field is final, and the collection fields hold unmodifiable copies, so callers cannot
     * change a definition after it is built.
     */
    public static final class MachineDefinition {
        /**
         * requireKnownKeys rejects any top-level key not listed here. A new JSON field therefore
         * has to be added here as well as read in fromJson, or every definition that uses it fails
         * to load. "buffered_progress" has no field of its own; it feeds into progressBehavior.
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
         * Checked against the emitter_mode value after normalizeToken has been applied, so the
         * entries must be written in that token form.
         */
        private static final Set<String> ALLOWED_EMITTER_MODES = Set.of(
                "item_fuel",
                "material_fuel",
                "container_material_fuel"
        );
        /**
         * Checked in the same way as ALLOWED_EMITTER_MODES. A mode missing from this set makes
         * fromJson throw even if other code handles that mode.
         */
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
        private static final Set<String> ALLOWED_PROGRESS_BEHAVIORS = Set.of(
                "pause",
                "reset"
        );
        private static final Set<String> ALLOWED_RESERVATION_MODES = Set.of(
                "consume_on_start",
                "consume_on_finish"
        );
        private static final Set<String> ALLOWED_OUTPUT_BLOCKING_BEHAVIORS = Set.of(
                "wait",
                "reset"
        );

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
            // The slot count grows to cover every slot named in slot_roles. For example,
            // slot_count 2 with highestDeclaredSlotIndex returning 4 gives 5. The outer max keeps
            // the result at 0 or above when both inputs are negative.
            this.slotCount = Math.max(0, Math.max(slotCount, highestDeclaredSlotIndex(slotRoles) + 1));
            this.processingTypeName = processingTypeName;
            this.emitterMode = emitterMode;
            this.processorMode = processorMode;
            // A null grade becomes F, so processGrade() never returns null.
            this.processGrade = processGrade == null ? ProgressionGrade.F : processGrade;
            // Negative capacities, drives and flows are floored to 0 here, not rejected.
            this.energyCapacity = Math.max(0.0D, energyCapacity);
            // Never below 1, so a configured 0 or a negative value becomes 1.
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
            // This must be assigned before the next line, which reads this.maxPrimarySetting. If
            // the two lines were swapped, the next line would see the field's initial value of 0.
            this.maxPrimarySetting = Math.max(0, maxPrimarySetting);
            this.defaultPrimarySetting = class_3532.method_15340(defaultPrimarySetting, 0, this.maxPrimarySetting);
            this.progressBehavior = progressBehavior;
            this.inputReservationMode = inputReservationMode;
            this.outputBlockingBehavior = outputBlockingBehavior;
            // The parallel count, batch size and startup threshold are each at least 1.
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
            // fromJson already floors this value. Flooring again here also covers direct
            // construction, such as fallback().
            this.fuelBurnAmount = Math.max(1L, fuelBurnAmount);
            // Copies are taken so later changes to the caller's maps or list do not leak in. A
            // null map or list argument throws here, and List.copyOf also throws on null elements.
            this.slotRoles = Collections.unmodifiableMap(new HashMap<>(slotRoles));
            this.generatorRecipes = List.copyOf(generatorRecipes);
            this.scalarImportRatios = Collections.unmodifiableMap(new HashMap<>(scalarImportRatios));
            this.scalarExportRatios = Collections.unmodifiableMap(new HashMap<>(scalarExportRatios));
            // The grade contract and material profile are stored exactly as given, with no null
            // default, unlike processGrade.
            this.gradeContract = gradeContract;
            this.materialProfile = materialProfile;
        }

        /**
         * Parses one machine definition. Unknown keys are rejected before anything is read. Each
         * remaining field falls back to the default shown in its read call. Side rules, slot
         * roles, emitter mode and processor mode are validated only after every field has been
         * parsed. Parse errors from grade_contract or the material profile therefore surface
         * before side or mode errors. Rejections are thrown as IllegalStateException. A null
         * defaultTierGrade is treated as grade F.
         */
        public static MachineDefinition fromJson(class_2960 fileIdentifier, JsonObject jsonObject, @Nullable DynamicEnergyGrade defaultTierGrade) {
            requireKnownKeys(jsonObject, ALLOWED_MACHINE_KEYS, "machine definition " + fileIdentifier);
            String fileName = fileIdentifier.method_12832();
            // The default id is the last path segment without ".json". For example,
            // "machines/tier1/press.json" gives "press".
            String defaultMachineId = fileName.substring(fileName.lastIndexOf('/') + 1).replace(".json", "");
            String machineId = readString(jsonObject, "machine_id", defaultMachineId);
            // With the default id from the example above, this gives "screen.nltst.press.title".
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
            // The item side defaults depend on slot_count as written in the JSON. They do not use
            // the count the constructor later raises from slot_roles. A definition with only
            // slot_roles therefore gets "none" unless the item sides are set explicitly.
            String itemInputSides = readString(jsonObject, "item_input_sides", slotCount > 0 ? "all" : "none");
            String itemOutputSides = readString(jsonObject, "item_output_sides", slotCount > 0 ? "all" : "none");
            String materialInputSides = readString(jsonObject, "material_input_sides", "none");
            String materialOutputSides = readString(jsonObject, "material_output_sides", "none");
            String driveMode = readString(jsonObject, "drive_mode", "fill");
            double driveBase = readDouble(jsonObject, "drive_base", 0.0D);
            double driveStiffness = readDouble(jsonObject, "drive_stiffness", 0.0D);
            double targetDrive = readDouble(jsonObject, "target_drive", 0.0D);
            // The flow limits default to the raw energy_capacity. A negative capacity gives a
            // negative default, which the constructor then floors to 0.
            double maxInputFlow = readDouble(jsonObject, "max_input_flow", energyCapacity);
            double maxOutputFlow = readDouble(jsonObject, "max_output_flow", energyCapacity);
            String primarySettingId = readString(jsonObject, "primary_setting_id", "");
            int defaultPrimarySetting = readInt(jsonObject, "default_primary_setting", 0);
            int maxPrimarySetting = readInt(jsonObject, "max_primary_setting", 0);
            Map<String, String> slotRoles = readStringMap(jsonObject.get("slot_roles"));
            // The explicit progress_behavior and the buffered_progress flag are resolved together
            // by normalizeProgressBehavior, with an empty string meaning the key is absent.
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
            // This value is read directly from the JSON instead of through readInt or readDouble.
            // getAsLong throws if the value is not numeric. The default is 1000, and the floor is
            // 1.
            long fuelBurnAmount = Math.max(1L, jsonObject.has("fuel_burn_amount") ? jsonObject.get("fuel_burn_amount").getAsLong() : 1000L);
            List<GeneratorRecipeDefinition> generatorRecipes = readGeneratorRecipes(machineId, jsonObject);
            Map<String, Double> scalarImportRatios = readDoubleMap(jsonObject.get("scalar_import_ratios"));
            Map<String, Double> scalarExportRatios = readDoubleMap(jsonObject.get("scalar_export_ratios"));
            // A missing grade_contract is passed as null. driveMode is passed in so the contract
            // can depend on it.
            DynamicEnergyGrade.MachineContract gradeContract = readGradeContract(jsonObject.has("grade_contract") ? jsonObject.getAsJsonObject("grade_contract") : null, defaultTierGrade == null ? DynamicEnergyGrade.F : defaultTierGrade, machineId, driveMode);
            // The profile is told whether inputs are consumed on start. The comparison uses the
            // already normalized reservation mode.
            GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.fromJson(machineId, jsonObject, "consume_on_start".equals(inputReservationMode));
            validateSideRule(machineId, "network_input_sides", networkInputSides);
            validateSideRule(machineId, "network_output_sides", networkOutputSides);
            validateSideRule(machineId, "external_sides", externalSides);
            validateSideRule(machineId, "item_input_sides", itemInputSides);
            validateSideRule(machineId, "item_output_sides", itemOutputSides);
            validateSideRule(machineId, "material_input_sides", materialInputSides);
            validateSideRule(machineId, "material_output_sides", materialOutputSides);
            validateSlotRoles(machineId, slotRoles);

            // Only the emitter and processor modes are checked here. processingTypeName is
            // normalized but not checked against a set.
            if (!ALLOWED_EMITTER_MODES.contains(emitterMode)) {
                throw new IllegalStateException("Machine " + machineId + " uses unsupported emitter_mode '" + emitterMode + "'");
            }
            if (!ALLOWED_PROCESSOR_MODES.contains(processorMode)) {
                throw new IllegalStateException("Machine " + machineId + " uses unsupported processor_mode '" + processorMode + "'");
            }

            return new MachineDefinition(machineId, titleTranslationKey, guiLayoutName, slotCount, processingTypeName, emitterMode, processorMode, processGrade, energyCapacity, defaultMaxProgress, networkInputSides, networkOutputSides, externalSides, itemInputSides, itemOutputSides, materialInputSides, materialOutputSides, driveMode, driveBase, driveStiffness, targetDrive, maxInputFlow, maxOutputFlow, primarySettingId, defaultPrimarySetting, maxPrimarySetting, progressBehavior, inputReservationMode, outputBlockingBehavior, parallelProcessCount, batchSize, startupThreshold, minimumEnergyToStart, idleDrain, activeDrain, fuelTankId, fuelSlotRole, containerInputSlotRole, containerOutputSlotRole, fuelBurnAmount, slotRoles, generatorRecipes, scalarImportRatios, scalarExportRatios, gradeContract, materialProfile);
        }

        public static MachineDefinition fromJson(class_2960 fileIdentifier, JsonObject jsonObject) {
            // Uses grade F as the tier default. This takes the non-null branch at the
            // process_grade and grade_contract defaults, so the process grade default comes from
            // displayString() and not from the literal "F".
            return fromJson(fileIdentifier, jsonObject, DynamicEnergyGrade.F);
        }

        /**
         * Builds a definition without JSON or validation. Most values match the fromJson defaults,
         * but the title key and GUI layout are fixed and do not derive from machineId. The
         * contract is grade F throughout, with RAW output and no regulated-input requirement.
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
         * The comparison ignores case because driveMode is stored as read and is not passed
         * through normalizeToken.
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
         * Both the requested role and each stored role are normalized, because slotRoles keeps the
         * values exactly as written in the JSON. The result is false when no slot roles are
         * declared.
         */
        public boolean hasSlotRole(String requiredRole) {
            String normalized = normalizeToken(requiredRole);
            return slotRoles.values().stream().map(MachineDefinition::normalizeToken).anyMatch(normalized::equals);
        }

        /**
         * Passing facing lets relative tokens such as front, back, left and right resolve against
         * the block's orientation, alongside absolute directions.
         */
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
    }

}
