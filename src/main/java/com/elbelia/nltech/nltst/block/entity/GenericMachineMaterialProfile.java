/*
 * Parses a machine's JSON definition into an immutable profile of material tanks, processes and
 * named requirements, and cross-checks it before handing it out. fromJson runs parseTanks,
 * parseProcesses and parseRequirements, builds the profile (which indexes tanks by id and rejects
 * duplicates), then runs validate. validate resolves every tank id, requirement gate, output
 * material and item id against the built profile and the registries. Unknown keys inside tank,
 * process, input, output and requirement objects, unsupported tokens and broken references all
 * throw IllegalStateException naming the machine. TankState is the mutable fill level of one tank,
 * checked with canAccept or canExtract before insert or extract.
 */
package com.elbelia.nltech.nltst.block.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.material.MaterialPredicate;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class GenericMachineMaterialProfile {
    /**
     * Whitelist for requireKnownKeys, so a misspelled tank key fails loading instead of silently
     * falling back to its default.
     */
    private static final Set<String> ALLOWED_TANK_KEYS = Set.of(
            "tank_id", "role", "capacity", "allow_manual_insert", "allow_manual_extract", "accepts",
            "accepted_container_forms", "accepted_container_transport_classes",
            "accepted_container_sources", "require_full_container"
    );
    /**
     * "inputs" and "outputs" move material through tanks, while the item_* lists work on slots;
     * validate forbids combining resolved_item_outputs with either outputs or item_outputs.
     */
    private static final Set<String> ALLOWED_PROCESS_KEYS = Set.of(
            "process_id", "duration_ticks", "de_per_tick", "inputs", "outputs", "item_inputs", "item_outputs", "resolved_item_outputs",
            "requirement_gates", "output_blocking_behavior", "consume_inputs_on_start"
    );
    private static final Set<String> ALLOWED_PROCESS_INPUT_KEYS = Set.of(
            "tank", "amount", "condition"
    );
    private static final Set<String> ALLOWED_PROCESS_OUTPUT_KEYS = Set.of(
            "tank", "material", "amount", "chance"
    );
    private static final Set<String> ALLOWED_PROCESS_ITEM_INPUT_KEYS = Set.of(
            "slot_role", "item", "item_tag", "processing_form",
            "material_source", "material_predicate",
            "count", "consume", "consume_contents_not_shell", "return_policy", "remainder_item",
            "require_full_container"
    );
    private static final Set<String> ALLOWED_PROCESS_ITEM_OUTPUT_KEYS = Set.of(
            "slot_role", "item", "item_tag", "count", "chance"
    );
    private static final Set<String> ALLOWED_RESOLVED_ITEM_OUTPUT_KEYS = Set.of(
            "slot_role", "requested_form", "output_index"
    );
    private static final Set<String> ALLOWED_REQUIREMENT_KEYS = Set.of(
            "requirement_id", "type", "tank", "min_amount", "condition",
            "min_de", "slot_role", "item", "item_tag", "count",
            "min_headroom", "side", "block", "block_tag", "state"
    );
    /**
     * Tokens are compared after readNormalizedTokenSet trims and lowercases them, so " Bucket"
     * passes as "bucket".
     */
    private static final Set<String> ALLOWED_CONTAINER_FORM_TOKENS = Set.of(
            "bucket", "small_cell", "medium_cell", "large_cell", "any_cell",
            "any_liquid_container", "any_gas_container", "any_container"
    );
    private static final Set<String> ALLOWED_CONTAINER_SOURCE_TOKENS = Set.of("liquid", "gas");

    /**
     * "wait" is the default that parseProcesses applies when output_blocking_behavior is omitted.
     */
    private static final Set<String> ALLOWED_OUTPUT_BLOCKING_BEHAVIORS = Set.of("wait", "reset");
    /**
     * "none" is the default; validateItemInput ties consume_contents_not_shell and remainder_item
     * to these values.
     */
    private static final Set<String> ALLOWED_RETURN_POLICIES = Set.of("none", "empty_shell", "remainder_item");
    /**
     * validateRequirement has one switch case for each of these types. parseRequirements picks
     * "de_stored" or "tank_material" when type is omitted.
     */
    private static final Set<String> ALLOWED_REQUIREMENT_TYPES = Set.of(
            "tank_material", "de_stored", "slot_item", "tank_headroom", "adjacent_block", "connected_signal", "empty_output_space"
    );

    /**
     * Declaration order from the JSON array is kept.
     */
    private final List<TankDefinition> tanks;
    /**
     * Built from tanks in the constructor and used by tank() for reference checks; keys are the
     * raw tank_id strings, so lookups are case-sensitive.
     */
    private final Map<String, TankDefinition> tankById;
    private final List<ProcessDefinition> processes;
    /**
     * Keys are normalized requirement ids in declaration order, which lets the normalized
     * requirement_gates of processes match them.
     */
    private final Map<String, RequirementDefinition> requirements;

    /**
     * Freezes the collections and builds the tank index. Only tank ids are checked for duplicates
     * here, because parseRequirements already rejects duplicate requirement ids.
     */
    private GenericMachineMaterialProfile(List<TankDefinition> tanks, List<ProcessDefinition> processes, Map<String, RequirementDefinition> requirements) {
        this.tanks = List.copyOf(tanks);
        this.processes = List.copyOf(processes);
        this.requirements = Collections.unmodifiableMap(new LinkedHashMap<>(requirements));
        Map<String, TankDefinition> mappedTanks = new LinkedHashMap<>();
        for (TankDefinition tank : tanks) {
            // Map.put returns the previous value, so non-null means a second tank with the same
            // id. For example, an unnamed first tank gets "tank_0", and a later tank declared as
            // "tank_0" then collides.
            if (mappedTanks.put(tank.tankId(), tank) != null) {
                throw new IllegalStateException("Duplicate machine tank id '" + tank.tankId() + "'");
            }
        }
        this.tankById = Collections.unmodifiableMap(mappedTanks);
    }

    /**
     * Has nothing to cross-check, so it skips validate.
     */
    public static GenericMachineMaterialProfile empty() {
        return new GenericMachineMaterialProfile(List.of(), List.of(), Map.of());
    }

    /**
     * validate runs only after construction because it looks up tanks and requirements through the
     * finished profile. defaultConsumeInputsOnStart is used only by processes that omit
     * consume_inputs_on_start.
     */
    public static GenericMachineMaterialProfile fromJson(String machineId, JsonObject jsonObject, boolean defaultConsumeInputsOnStart) {
        List<TankDefinition> tanks = parseTanks(machineId, jsonObject);
        List<ProcessDefinition> processes = parseProcesses(machineId, jsonObject, defaultConsumeInputsOnStart);
        Map<String, RequirementDefinition> requirements = parseRequirements(machineId, jsonObject);
        GenericMachineMaterialProfile profile = new GenericMachineMaterialProfile(tanks, processes, requirements);
        validate(machineId, profile);
        return profile;
    }

    public List<TankDefinition> tanks() {
        return tanks;
    }

    public List<ProcessDefinition> processes() {
        return processes;
    }

    public Map<String, RequirementDefinition> requirements() {
        return requirements;
    }

    /**
     * Returns null for an id no tank declared; validate relies on that null to report unknown tank
     * references.
     */
    @Nullable
    public TankDefinition tank(String tankId) {
        return tankById.get(tankId);
    }

    /**
     * Expects an already normalized id, since the map keys are trimmed and lowercased.
     */
    @Nullable
    public RequirementDefinition requirement(String requirementId) {
        return requirements.get(requirementId);
    }

    /**
     * A missing "material_tanks" key yields no tanks. A non-array value or a non-object element
     * fails inside Gson's accessors rather than with a message from here.
     */
    private static List<TankDefinition> parseTanks(String machineId, JsonObject jsonObject) {
        if (!jsonObject.has("material_tanks")) {
            return List.of();
        }
        JsonArray tankArray = jsonObject.getAsJsonArray("material_tanks");
        List<TankDefinition> tanks = new ArrayList<>(tankArray.size());
        for (JsonElement tankElement : tankArray) {
            JsonObject tankObject = tankElement.getAsJsonObject();
            requireKnownKeys(tankObject, ALLOWED_TANK_KEYS, "machine " + machineId + " material tank " + tanks.size());
            // The fallback id comes from the tank's position in the array, so the third unnamed
            // tank becomes "tank_2".
            String tankId = readString(tankObject, "tank_id", "tank_" + tanks.size());
            String role = normalize(readString(tankObject, "role", "buffer"));
            // Non-positive capacities are raised to 1; for example, 0 or -5 both become 1, and the
            // default is 1000.
            int capacity = Math.max(1, readInt(tankObject, "capacity", 1000));
            // Without explicit flags, an "output" tank blocks manual insert and an "input" tank
            // blocks manual extract, while any other role such as "buffer" allows both.
            boolean allowManualInsert = tankObject.has("allow_manual_insert")
                    ? tankObject.get("allow_manual_insert").getAsBoolean()
                    : !"output".equals(role);
            boolean allowManualExtract = tankObject.has("allow_manual_extract")
                    ? tankObject.get("allow_manual_extract").getAsBoolean()
                    : !"input".equals(role);
            MaterialPredicate accepts = MaterialPredicate.fromJson(tankObject.get("accepts"), MaterialPredicate.MaterialPredicateDomain.MACHINE, "machine " + machineId + " tank " + tankId);
            Set<String> acceptedContainerForms = readNormalizedTokenSet(tankObject.get("accepted_container_forms"), ALLOWED_CONTAINER_FORM_TOKENS,
                    "machine " + machineId + " tank " + tankId + " accepted_container_forms");
            // A null allowed set means any non-blank token is accepted for transport classes.
            Set<String> acceptedContainerTransportClasses = readNormalizedTokenSet(tankObject.get("accepted_container_transport_classes"), null,
                    "machine " + machineId + " tank " + tankId + " accepted_container_transport_classes");
            Set<String> acceptedContainerSources = readNormalizedTokenSet(tankObject.get("accepted_container_sources"), ALLOWED_CONTAINER_SOURCE_TOKENS,
                    "machine " + machineId + " tank " + tankId + " accepted_container_sources");
            boolean requireFullContainer = readBoolean(tankObject, "require_full_container", true);
            tanks.add(new TankDefinition(
                    tankId,
                    role,
                    capacity,
                    accepts,
                    allowManualInsert,
                    allowManualExtract,
                    acceptedContainerForms,
                    acceptedContainerTransportClasses,
                    acceptedContainerSources,
                    requireFullContainer
            ));
        }
        return tanks;
    }

    /**
     * A missing "material_processes" key yields no processes. Each element is parsed into one
     * ProcessDefinition in array order.
     */
    private static List<ProcessDefinition> parseProcesses(String machineId, JsonObject jsonObject, boolean defaultConsumeInputsOnStart) {
        if (!jsonObject.has("material_processes")) {
            return List.of();
        }
        JsonArray processArray = jsonObject.getAsJsonArray("material_processes");
        List<ProcessDefinition> processes = new ArrayList<>(processArray.size());
        for (JsonElement processElement : processArray) {
            JsonObject processObject = processElement.getAsJsonObject();
            requireKnownKeys(processObject, ALLOWED_PROCESS_KEYS, "machine " + machineId + " material process " + processes.size());
            // The fallback id is built from the machine id and the array position, e.g.
            // "press_process_1" for the second unnamed process of machine "press".
            String processId = readString(processObject, "process_id", machineId + "_process_" + processes.size());
            // Duration is at least 1 tick with a default of 20. Energy per tick is clamped to at
            // least 0, so a negative value costs nothing.
            int durationTicks = Math.max(1, readInt(processObject, "duration_ticks", 20));
            int dePerTick = Math.max(0, readInt(processObject, "de_per_tick", 0));
            String outputBlockingBehavior = normalize(readString(processObject, "output_blocking_behavior", "wait"));
            // Checked at parse time because later code reads the string directly, without
            // consulting the allowed set.
            if (!ALLOWED_OUTPUT_BLOCKING_BEHAVIORS.contains(outputBlockingBehavior)) {
                throw new IllegalStateException("Machine " + machineId + " process " + processId + " uses unsupported output_blocking_behavior '" + outputBlockingBehavior + "'");
            }
            boolean consumeInputsOnStart = readBoolean(processObject, "consume_inputs_on_start", defaultConsumeInputsOnStart);

            List<InputDefinition> inputs = new ArrayList<>();
            // Absent sub-arrays are treated as empty, so a process may declare only the lists it
            // needs.
            JsonArray inputArray = processObject.has("inputs") ? processObject.getAsJsonArray("inputs") : new JsonArray();
            for (JsonElement inputElement : inputArray) {
                JsonObject inputObject = inputElement.getAsJsonObject();
                requireKnownKeys(inputObject, ALLOWED_PROCESS_INPUT_KEYS, "machine " + machineId + " process " + processId + " input");
                // An omitted tank becomes the empty string, which validate then reports as an
                // unknown input tank unless some tank really has that id.
                String tankId = readString(inputObject, "tank", "");
                // Unlike most fields, amount is read without a fallback, so it must be present;
                // values below 1 are raised to 1.
                long amount = Math.max(1L, inputObject.get("amount").getAsLong());
                MaterialPredicate condition = MaterialPredicate.fromJson(inputObject.get("condition"), MaterialPredicate.MaterialPredicateDomain.MACHINE, "machine " + machineId + " process " + processId);
                inputs.add(new InputDefinition(tankId, amount, condition));
            }

            List<OutputDefinition> outputs = new ArrayList<>();
            JsonArray outputArray = processObject.has("outputs") ? processObject.getAsJsonArray("outputs") : new JsonArray();
            for (JsonElement outputElement : outputArray) {
                JsonObject outputObject = outputElement.getAsJsonObject();
                requireKnownKeys(outputObject, ALLOWED_PROCESS_OUTPUT_KEYS, "machine " + machineId + " process " + processId + " output");
                String tankId = readString(outputObject, "tank", "");
                // The output material must resolve in NltstMaterialRegistry already during
                // parsing; the message deliberately does not echo the raw string, and validate
                // repeats the lookup for its own tank check.
                class_2960 materialId = class_2960.method_12829(readString(outputObject, "material", ""));
                if (materialId == null || NltstMaterialRegistry.get(materialId) == null) {
                    throw new IllegalStateException("Machine " + machineId + " process " + processId + " references unknown output material");
                }
                long amount = Math.max(1L, outputObject.get("amount").getAsLong());
                // Chance is clamped to [0, 1]; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0,
                // with 1.0 as the default.
                double chance = clampChance(readDouble(outputObject, "chance", 1.0D));
                outputs.add(new OutputDefinition(tankId, materialId, amount, chance));
            }

            List<ItemInputDefinition> itemInputs = new ArrayList<>();
            JsonArray itemInputArray = processObject.has("item_inputs") ? processObject.getAsJsonArray("item_inputs") : new JsonArray();
            for (JsonElement itemInputElement : itemInputArray) {
                JsonObject itemInputObject = itemInputElement.getAsJsonObject();
                requireKnownKeys(itemInputObject, ALLOWED_PROCESS_ITEM_INPUT_KEYS, "machine " + machineId + " process " + processId + " item input");
                // Slot roles and processing forms are normalized, but item and item_tag strings
                // are kept exactly as written and checked later in validateItemInput.
                String slotRole = normalize(readString(itemInputObject, "slot_role", ""));
                String itemId = readString(itemInputObject, "item", "");
                String itemTag = readString(itemInputObject, "item_tag", "");
                String processingForm = normalize(readString(itemInputObject, "processing_form", ""));
                boolean materialSource = readBoolean(itemInputObject, "material_source", false);
                // The context string includes the slot role so predicate errors point at the
                // specific item input.
                MaterialPredicate materialPredicate = MaterialPredicate.fromJson(itemInputObject.get("material_predicate"), MaterialPredicate.MaterialPredicateDomain.MACHINE, "machine " + machineId + " process " + processId + " item input " + slotRole);
                int count = Math.max(1, readInt(itemInputObject, "count", 1));
                boolean consume = readBoolean(itemInputObject, "consume", true);
                boolean consumeContentsNotShell = readBoolean(itemInputObject, "consume_contents_not_shell", false);
                // Checked here rather than in validate so an unsupported policy fails before the
                // item input is built.
                String returnPolicy = normalize(readString(itemInputObject, "return_policy", "none"));
                if (!ALLOWED_RETURN_POLICIES.contains(returnPolicy)) {
                    throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input uses unsupported return_policy '" + returnPolicy + "'");
                }
                String remainderItemId = readString(itemInputObject, "remainder_item", "");
                boolean requireFullContainer = readBoolean(itemInputObject, "require_full_container", true);
                itemInputs.add(new ItemInputDefinition(
                        slotRole,
                        itemId,
                        itemTag,
                        processingForm,
                        materialSource,
                        materialPredicate,
                        count,
                        consume,
                        consumeContentsNotShell,
                        returnPolicy,
                        remainderItemId,
                        requireFullContainer
                ));
            }

            List<ItemOutputDefinition> itemOutputs = new ArrayList<>();
            JsonArray itemOutputArray = processObject.has("item_outputs") ? processObject.getAsJsonArray("item_outputs") : new JsonArray();
            for (JsonElement itemOutputElement : itemOutputArray) {
                JsonObject itemOutputObject = itemOutputElement.getAsJsonObject();
                requireKnownKeys(itemOutputObject, ALLOWED_PROCESS_ITEM_OUTPUT_KEYS, "machine " + machineId + " process " + processId + " item output");
                // The same normalization rules as item inputs apply: slot role lowercased, item
                // and tag left verbatim, count at least 1, chance clamped.
                String slotRole = normalize(readString(itemOutputObject, "slot_role", ""));
                String itemId = readString(itemOutputObject, "item", "");
                String itemTag = readString(itemOutputObject, "item_tag", "");
                int count = Math.max(1, readInt(itemOutputObject, "count", 1));
                double chance = clampChance(readDouble(itemOutputObject, "chance", 1.0D));
                itemOutputs.add(new ItemOutputDefinition(slotRole, itemId, itemTag, count, chance));
            }

            List<ResolvedItemOutputDefinition> resolvedItemOutputs = new ArrayList<>();
            JsonArray resolvedItemOutputArray = processObject.has("resolved_item_outputs") ? processObject.getAsJsonArray("resolved_item_outputs") : new JsonArray();
            for (JsonElement resolvedItemOutputElement : resolvedItemOutputArray) {
                JsonObject resolvedItemOutputObject = resolvedItemOutputElement.getAsJsonObject();
                requireKnownKeys(resolvedItemOutputObject, ALLOWED_RESOLVED_ITEM_OUTPUT_KEYS, "machine " + machineId + " process " + processId + " resolved item output");
                String slotRole = normalize(readString(resolvedItemOutputObject, "slot_role", ""));
                String requestedFormToken = readString(resolvedItemOutputObject, "requested_form", "");
                // A blank requested_form stays null, so output_index must then be given, which
                // validateResolvedItemOutput enforces. A non-blank value is parsed immediately
                // with a context string for error messages.
                NltstMaterialRegistry.ProcessingForm requestedForm = requestedFormToken.isBlank()
                        ? null
                        : NltstMaterialRegistry.ProcessingForm.parse(requestedFormToken, "machine " + machineId + " process " + processId + " resolved_item_outputs requested_form");
                // -1 marks "not set". An explicit negative index is rejected, so -1 can only come
                // from omitting the key.
                int outputIndex = -1;
                if (resolvedItemOutputObject.has("output_index")) {
                    outputIndex = readInt(resolvedItemOutputObject, "output_index", -1);
                    if (outputIndex < 0) {
                        throw new IllegalStateException("Machine " + machineId + " process " + processId + " resolved item output " + slotRole + " uses negative output_index");
                    }
                }
                resolvedItemOutputs.add(new ResolvedItemOutputDefinition(slotRole, requestedForm, outputIndex));
            }

            List<String> requirementGates = new ArrayList<>();
            JsonArray requirementArray = processObject.has("requirement_gates") ? processObject.getAsJsonArray("requirement_gates") : new JsonArray();
            for (JsonElement requirementElement : requirementArray) {
                // Gate names are normalized to match the normalized requirement ids; for example,
                // " Heat_Check" becomes "heat_check".
                requirementGates.add(normalize(requirementElement.getAsString()));
            }

            // Each nested list is frozen with List.copyOf so the record cannot be changed through
            // its accessors.
            processes.add(new ProcessDefinition(
                    processId,
                    durationTicks,
                    dePerTick,
                    List.copyOf(inputs),
                    List.copyOf(outputs),
                    List.copyOf(itemInputs),
                    List.copyOf(itemOutputs),
                    List.copyOf(resolvedItemOutputs),
                    List.copyOf(requirementGates),
                    outputBlockingBehavior,
                    consumeInputsOnStart
            ));
        }
        return processes;
    }

    /**
     * A missing "material_requirements" key yields an empty map. The LinkedHashMap keeps
     * declaration order and detects duplicate ids.
     */
    private static Map<String, RequirementDefinition> parseRequirements(String machineId, JsonObject jsonObject) {
        if (!jsonObject.has("material_requirements")) {
            return Map.of();
        }
        JsonArray requirementArray = jsonObject.getAsJsonArray("material_requirements");
        Map<String, RequirementDefinition> requirements = new LinkedHashMap<>();
        for (JsonElement requirementElement : requirementArray) {
            JsonObject requirementObject = requirementElement.getAsJsonObject();
            requireKnownKeys(requirementObject, ALLOWED_REQUIREMENT_KEYS, "machine " + machineId + " material requirement " + requirements.size());
            // The fallback id uses the current map size, so the first unnamed requirement is
            // "requirement_0".
            String requirementId = normalize(readString(requirementObject, "requirement_id", "requirement_" + requirements.size()));
            // When type is omitted, the presence of min_de selects "de_stored"; otherwise it is
            // "tank_material". For example, {"min_de": 50} becomes a de_stored requirement.
            String type = normalize(readString(requirementObject, "type", requirementObject.has("min_de") ? "de_stored" : "tank_material"));
            if (!ALLOWED_REQUIREMENT_TYPES.contains(type)) {
                throw new IllegalStateException("Machine " + machineId + " requirement " + requirementId + " uses unsupported type '" + type + "'");
            }

            // Every field is read whatever the type; fields the type does not use simply keep
            // their defaults.
            String tankId = readString(requirementObject, "tank", "");
            // min_amount, count and min_headroom are raised to at least 1, while min_de is only
            // kept non-negative, so 0 means no energy threshold.
            long minAmount = Math.max(1L, readLong(requirementObject, "min_amount", 1L));
            MaterialPredicate condition = MaterialPredicate.fromJson(requirementObject.get("condition"), MaterialPredicate.MaterialPredicateDomain.MACHINE, "machine " + machineId + " requirement " + requirementId);
            double minDe = Math.max(0.0D, readDouble(requirementObject, "min_de", 0.0D));
            String slotRole = normalize(readString(requirementObject, "slot_role", ""));
            String itemId = readString(requirementObject, "item", "");
            String itemTag = readString(requirementObject, "item_tag", "");
            int count = Math.max(1, readInt(requirementObject, "count", 1));
            long minHeadroom = Math.max(1L, readLong(requirementObject, "min_headroom", 1L));
            // Side defaults to "front" and is normalized but not checked against a fixed set here.
            String sideRule = normalize(readString(requirementObject, "side", "front"));
            String blockId = readString(requirementObject, "block", "");
            String blockTag = readString(requirementObject, "block_tag", "");
            Map<String, String> blockStateMatches = readStringMap(requirementObject.get("state"));

            RequirementDefinition definition = new RequirementDefinition(
                    requirementId,
                    type,
                    tankId,
                    minAmount,
                    condition,
                    minDe,
                    slotRole,
                    itemId,
                    itemTag,
                    count,
                    minHeadroom,
                    sideRule,
                    blockId,
                    blockTag,
                    blockStateMatches
            );
            // Ids are compared after normalization, so "Heat" and "heat " collide and fail
            // loading.
            if (requirements.put(requirementId, definition) != null) {
                throw new IllegalStateException("Duplicate machine material requirement id '" + requirementId + "' in " + machineId);
            }
        }
        return requirements;
    }

    /**
     * Cross-checks each process's output mode, tank references, item entries and requirement
     * gates, then checks every requirement, including ones no process gates.
     */
    private static void validate(String machineId, GenericMachineMaterialProfile profile) {
        for (ProcessDefinition process : profile.processes()) {
            boolean usesResolvedOutputs = !process.resolvedItemOutputs().isEmpty();
            boolean usesDirectOutputs = !process.outputs().isEmpty() || !process.itemOutputs().isEmpty();
            // An item input counts as a processing selector if it names a processing_form or is
            // marked material_source.
            boolean usesProcessingSelectors = process.itemInputs().stream()
                    .anyMatch(itemInput -> !itemInput.processingForm().isBlank() || itemInput.materialSource());
            // A process must draw its outputs either from resolved_item_outputs or from declared
            // outputs and item_outputs, not from both.
            if (usesResolvedOutputs && usesDirectOutputs) {
                throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                        + " may not mix resolved_item_outputs with direct outputs or item_outputs");
            }
            // Selector inputs only make sense when outputs are resolved from the selected
            // material. Together with the check below, this forces a resolved process to have
            // exactly one material_source input.
            if (usesProcessingSelectors && !usesResolvedOutputs) {
                throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                        + " uses processing_form or material_source inputs but does not resolve outputs from compiled material processing truth");
            }
            for (InputDefinition input : process.inputs()) {
                TankDefinition tank = profile.tank(input.tankId());
                if (tank == null) {
                    throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                            + " references unknown input tank '" + input.tankId() + "'");
                }
            }
            for (OutputDefinition output : process.outputs()) {
                TankDefinition tank = profile.tank(output.tankId());
                if (tank == null) {
                    throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                            + " references unknown output tank '" + output.tankId() + "'");
                }
                NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(output.materialId());
                if (material == null) {
                    throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                            + " references unknown output material " + output.materialId());
                }
                // Rejects at load time an output that its target tank's accepts predicate would
                // refuse at run time.
                if (!tank.accepts().test(material)) {
                    throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                            + " outputs " + output.materialId() + " into tank '" + output.tankId() + "', but that tank rejects the material");
                }
            }
            for (ItemInputDefinition itemInput : process.itemInputs()) {
                validateItemInput(machineId, process.processId(), itemInput);
            }
            for (ItemOutputDefinition itemOutput : process.itemOutputs()) {
                validateItemOutput(machineId, process.processId(), itemOutput);
            }
            for (ResolvedItemOutputDefinition resolvedItemOutput : process.resolvedItemOutputs()) {
                validateResolvedItemOutput(machineId, process.processId(), resolvedItemOutput);
            }
            // Counts the flagged inputs. Zero or two or more material_source inputs both fail when
            // resolved outputs are used.
            long materialSourceInputs = process.itemInputs().stream()
                    .filter(ItemInputDefinition::materialSource)
                    .count();
            if (usesResolvedOutputs && materialSourceInputs != 1L) {
                throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                        + " requires exactly one material_source item input when using resolved_item_outputs");
            }
            // Gates are already normalized and are looked up against normalized requirement ids.
            for (String requirementGate : process.requirementGates()) {
                if (profile.requirement(requirementGate) == null) {
                    throw new IllegalStateException("Machine " + machineId + " process " + process.processId()
                            + " references unknown requirement '" + requirementGate + "'");
                }
            }
        }
        for (RequirementDefinition requirement : profile.requirements().values()) {
            validateRequirement(machineId, profile, requirement);
        }
    }

    /**
     * Enforces per-input rules: a slot role is required, exactly one item source kind is declared,
     * and the return and consume flags must agree.
     */
    private static void validateItemInput(String machineId, String processId, ItemInputDefinition itemInput) {
        if (itemInput.slotRole().isBlank()) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input is missing slot_role");
        }
        boolean hasItem = !itemInput.itemId().isBlank();
        boolean hasTag = !itemInput.itemTag().isBlank();
        boolean hasProcessingForm = !itemInput.processingForm().isBlank();
        // Counts the source kinds declared; for example, item plus item_tag gives 2 and nothing
        // gives 0, and both fail.
        int declaredKinds = (hasItem ? 1 : 0) + (hasTag ? 1 : 0) + (hasProcessingForm ? 1 : 0);
        if (declaredKinds != 1) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input " + itemInput.slotRole()
                    + " must declare exactly one of item, item_tag, or processing_form");
        }
        if (hasItem) {
            // Items must parse and be present in the field_41178 registry, whereas tags below are
            // only checked to parse, not to have members.
            class_2960 itemId = class_2960.method_12829(itemInput.itemId());
            if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                throw new IllegalStateException("Machine " + machineId + " process " + processId + " references unknown item '" + itemInput.itemId() + "'");
            }
        } else if (hasTag) {
            class_2960 tagId = class_2960.method_12829(itemInput.itemTag());
            if (tagId == null) {
                throw new IllegalStateException("Machine " + machineId + " process " + processId + " references invalid item tag '" + itemInput.itemTag() + "'");
            }
        } else {
            // The parse result is discarded; the call is made only so that an unknown form fails
            // here.
            NltstMaterialRegistry.ProcessingForm.parse(itemInput.processingForm(), "machine " + machineId + " process " + processId + " item input processing_form");
        }
        // Draining the contents needs a policy that hands back the shell or a remainder item.
        if (itemInput.consumeContentsNotShell() && "none".equals(itemInput.returnPolicy())) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input " + itemInput.slotRole()
                    + " cannot consume contents but discard the shell");
        }
        if (!"remainder_item".equals(itemInput.returnPolicy()) && !itemInput.remainderItemId().isBlank()) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input " + itemInput.slotRole()
                    + " declares remainder_item without return_policy remainder_item");
        }
        // With this policy, remainder_item must name a registered item, so leaving it blank fails
        // the lookup.
        if ("remainder_item".equals(itemInput.returnPolicy())) {
            class_2960 remainderId = class_2960.method_12829(itemInput.remainderItemId());
            if (remainderId == null || !class_7923.field_41178.method_10250(remainderId)) {
                throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input " + itemInput.slotRole()
                        + " references unknown remainder item '" + itemInput.remainderItemId() + "'");
            }
        }
        // Keeping the input (consume false) while draining its contents is contradictory and
        // rejected.
        if (!itemInput.consume() && itemInput.consumeContentsNotShell()) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input " + itemInput.slotRole()
                    + " cannot both preserve the input and drain its contents");
        }
        // Compares by identity with MaterialPredicate.ANY, so a tag-based material source must
        // narrow the matched material with a real predicate.
        if (itemInput.materialSource() && hasTag && itemInput.materialPredicate() == MaterialPredicate.ANY) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item input " + itemInput.slotRole()
                    + " cannot mark a broad item_tag as material_source without a material_predicate");
        }
    }

    /**
     * Requires at least one of requested_form or output_index; declaring both is allowed.
     */
    private static void validateResolvedItemOutput(String machineId, String processId, ResolvedItemOutputDefinition resolvedItemOutput) {
        if (resolvedItemOutput.slotRole().isBlank()) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " resolved item output is missing slot_role");
        }
        if (resolvedItemOutput.requestedForm() == null && resolvedItemOutput.outputIndex() < 0) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " resolved item output "
                    + resolvedItemOutput.slotRole() + " must declare requested_form or output_index");
        }
    }

    private static void validateItemOutput(String machineId, String processId, ItemOutputDefinition itemOutput) {
        if (itemOutput.slotRole().isBlank()) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item output is missing slot_role");
        }
        boolean hasItem = !itemOutput.itemId().isBlank();
        boolean hasTag = !itemOutput.itemTag().isBlank();
        // Equal flags mean both or neither are set, and exactly one is required.
        if (hasItem == hasTag) {
            throw new IllegalStateException("Machine " + machineId + " process " + processId + " item output " + itemOutput.slotRole()
                    + " must declare exactly one of item or item_tag");
        }
        if (hasItem) {
            class_2960 itemId = class_2960.method_12829(itemOutput.itemId());
            if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                throw new IllegalStateException("Machine " + machineId + " process " + processId + " references unknown output item '" + itemOutput.itemId() + "'");
            }
        } else {
            class_2960 tagId = class_2960.method_12829(itemOutput.itemTag());
            if (tagId == null) {
                throw new IllegalStateException("Machine " + machineId + " process " + processId + " references invalid output item tag '" + itemOutput.itemTag() + "'");
            }
        }
    }

    /**
     * Applies the type-specific reference checks. de_stored and connected_signal have no
     * cross-references to check here.
     */
    private static void validateRequirement(String machineId, GenericMachineMaterialProfile profile, RequirementDefinition requirement) {
        switch (requirement.type()) {
            case "tank_material" -> {
                if (profile.tank(requirement.tankId()) == null) {
                    throw new IllegalStateException("Machine " + machineId + " requirement " + requirement.requirementId()
                            + " references unknown tank '" + requirement.tankId() + "'");
                }
            }
            case "de_stored" -> {
            }
            case "slot_item" -> {
                if (requirement.slotRole().isBlank()) {
                    throw new IllegalStateException("Machine " + machineId + " requirement " + requirement.requirementId() + " is missing slot_role");
                }
                validateItemOrTag(machineId, requirement.requirementId(), requirement.itemId(), requirement.itemTag());
            }
            case "tank_headroom" -> {
                if (profile.tank(requirement.tankId()) == null) {
                    throw new IllegalStateException("Machine " + machineId + " requirement " + requirement.requirementId()
                            + " references unknown tank '" + requirement.tankId() + "'");
                }
            }
            // Exactly one of block or block_tag is required; neither is looked up in any registry
            // here.
            case "adjacent_block" -> {
                if (requirement.blockId().isBlank() == requirement.blockTag().isBlank()) {
                    throw new IllegalStateException("Machine " + machineId + " requirement " + requirement.requirementId()
                            + " must declare exactly one of block or block_tag");
                }
            }
            case "connected_signal" -> {
            }
            case "empty_output_space" -> {
                // An empty_output_space check needs a target: a tank, a slot role, or both.
                if (requirement.tankId().isBlank() && requirement.slotRole().isBlank()) {
                    throw new IllegalStateException("Machine " + machineId + " requirement " + requirement.requirementId()
                            + " must target a tank or slot_role");
                }
                if (!requirement.tankId().isBlank() && profile.tank(requirement.tankId()) == null) {
                    throw new IllegalStateException("Machine " + machineId + " requirement " + requirement.requirementId()
                            + " references unknown tank '" + requirement.tankId() + "'");
                }
                // An item filter is optional here and is only validated when a slot role is set
                // and an item or tag was given.
                if (!requirement.slotRole().isBlank() && (!requirement.itemId().isBlank() || !requirement.itemTag().isBlank())) {
                    validateItemOrTag(machineId, requirement.requirementId(), requirement.itemId(), requirement.itemTag());
                }
            }
            // parseRequirements already rejects other types, so this branch only fires if
            // ALLOWED_REQUIREMENT_TYPES gains a value this switch lacks.
            default -> throw new IllegalStateException("Unsupported requirement type '" + requirement.type() + "' in machine " + machineId);
        }
    }

    /**
     * Shared item-or-tag rule for requirements: exactly one must be set, the item must be
     * registered, and the tag must parse.
     */
    private static void validateItemOrTag(String machineId, String contextId, String itemId, String itemTag) {
        boolean hasItem = !itemId.isBlank();
        boolean hasTag = !itemTag.isBlank();
        if (hasItem == hasTag) {
            throw new IllegalStateException("Machine " + machineId + " requirement " + contextId
                    + " must declare exactly one of item or item_tag");
        }
        if (hasItem) {
            class_2960 parsedItemId = class_2960.method_12829(itemId);
            if (parsedItemId == null || !class_7923.field_41178.method_10250(parsedItemId)) {
                throw new IllegalStateException("Machine " + machineId + " requirement " + contextId
                        + " references unknown item '" + itemId + "'");
            }
        } else {
            class_2960 parsedTagId = class_2960.method_12829(itemTag);
            if (parsedTagId == null) {
                throw new IllegalStateException("Machine " + machineId + " requirement " + contextId
                        + " references invalid item tag '" + itemTag + "'");
            }
        }
    }

    /**
     * These readers use the fallback only when the key is absent. A key present with JSON null
     * still counts as present and goes to Gson's conversion.
     */
    private static String readString(JsonObject jsonObject, String key, String fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsString() : fallback;
    }

    private static int readInt(JsonObject jsonObject, String key, int fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsInt() : fallback;
    }

    private static long readLong(JsonObject jsonObject, String key, long fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsLong() : fallback;
    }

    private static double readDouble(JsonObject jsonObject, String key, double fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsDouble() : fallback;
    }

    private static boolean readBoolean(JsonObject jsonObject, String key, boolean fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsBoolean() : fallback;
    }

    /**
     * Maps null to "" and uses Locale.ROOT so lowercasing does not depend on the server's default
     * locale.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static double clampChance(double rawValue) {
        return Math.max(0.0D, Math.min(1.0D, rawValue));
    }

    /**
     * Null or JSON null yields an empty set, and a non-array value fails. Blank entries are
     * skipped and duplicates collapse in first-seen order; for example, ["Bucket", " bucket ", ""]
     * becomes {"bucket"}.
     */
    private static Set<String> readNormalizedTokenSet(@Nullable JsonElement jsonElement, @Nullable Set<String> allowedTokens, String context) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return Set.of();
        }
        if (!jsonElement.isJsonArray()) {
            throw new IllegalStateException("Expected JSON array in " + context);
        }
        Set<String> output = new LinkedHashSet<>();
        for (JsonElement child : jsonElement.getAsJsonArray()) {
            String normalized = normalize(child.getAsString());
            if (normalized.isBlank()) {
                continue;
            }
            if (allowedTokens != null && !allowedTokens.contains(normalized)) {
                throw new IllegalStateException("Unsupported token '" + normalized + "' in " + context);
            }
            output.add(normalized);
        }
        return Collections.unmodifiableSet(output);
    }


    /**
     * Reads a block-state matcher; keys are kept verbatim and each value is converted with
     * getAsString. Null or absent yields an empty map.
     */
    private static Map<String, String> readStringMap(@Nullable JsonElement jsonElement) {
        if (jsonElement == null || jsonElement.isJsonNull()) {
            return Map.of();
        }
        if (!jsonElement.isJsonObject()) {
            throw new IllegalStateException("Expected JSON object for requirement state matcher");
        }
        Map<String, String> output = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
            output.put(entry.getKey(), entry.getValue().getAsString());
        }
        return Collections.unmodifiableMap(output);
    }

    /**
     * Rejects the first key not in the whitelist; context names the machine and the object being
     * read.
     */
    private static void requireKnownKeys(JsonObject jsonObject, Set<String> allowedKeys, String context) {
        for (String key : jsonObject.keySet()) {
            if (!allowedKeys.contains(key)) {
                throw new IllegalStateException("Unknown key '" + key + "' in " + context);
            }
        }
    }

    /**
     * Static description of one tank; its live contents are kept separately in a TankState.
     */
    public record TankDefinition(
            String tankId,
            String role,
            int capacity,
            MaterialPredicate accepts,
            boolean allowManualInsert,
            boolean allowManualExtract,
            Set<String> acceptedContainerForms,
            Set<String> acceptedContainerTransportClasses,
            Set<String> acceptedContainerSources,
            boolean requireFullContainer
    ) {
    }

    /**
     * One recipe-like process. Either outputs and itemOutputs or resolvedItemOutputs are
     * populated, never both, as enforced by validate.
     */
    public record ProcessDefinition(
            String processId,
            int durationTicks,
            int dePerTick,
            List<InputDefinition> inputs,
            List<OutputDefinition> outputs,
            List<ItemInputDefinition> itemInputs,
            List<ItemOutputDefinition> itemOutputs,
            List<ResolvedItemOutputDefinition> resolvedItemOutputs,
            List<String> requirementGates,
            String outputBlockingBehavior,
            boolean consumeInputsOnStart
    ) {
        public boolean usesResolvedItemOutputs() {
            return !resolvedItemOutputs.isEmpty();
        }
    }

    public record InputDefinition(
            String tankId,
            long amount,
            MaterialPredicate condition
    ) {
    }


    public record OutputDefinition(
            String tankId,
            class_2960 materialId,
            long amount,
            double chance
    ) {
    }

    public record ItemInputDefinition(
            String slotRole,
            String itemId,
            String itemTag,
            String processingForm,
            boolean materialSource,
            MaterialPredicate materialPredicate,
            int count,
            boolean consume,
            boolean consumeContentsNotShell,
            String returnPolicy,
            String remainderItemId,
            boolean requireFullContainer
    ) {
        /**
         * Returns null when the tag is blank or does not parse. The key is rebuilt on every call
         * rather than cached.
         */
        @Nullable
        public class_6862<class_1792> itemTagKey() {
            if (itemTag.isBlank()) {
                return null;
            }
            class_2960 tagId = class_2960.method_12829(itemTag);
            return tagId == null ? null : class_6862.method_40092(class_7923.field_41178.method_30517(), tagId);
        }
    }

    /**
     * requestedForm is null when not declared, and outputIndex is -1 when not declared; validate
     * guarantees at least one is set.
     */
    public record ResolvedItemOutputDefinition(
            String slotRole,
            @Nullable NltstMaterialRegistry.ProcessingForm requestedForm,
            int outputIndex
    ) {
    }

    public record ItemOutputDefinition(
            String slotRole,
            String itemId,
            String itemTag,
            int count,
            double chance
    ) {
        @Nullable
        public class_6862<class_1792> itemTagKey() {
            if (itemTag.isBlank()) {
                return null;
            }
            class_2960 tagId = class_2960.method_12829(itemTag);
            return tagId == null ? null : class_6862.method_40092(class_7923.field_41178.method_30517(), tagId);
        }
    }

    /**
     * A flat record covering every requirement type; only the fields relevant to type are
     * meaningful, and the rest hold parse defaults.
     */
    public record RequirementDefinition(
            String requirementId,
            String type,
            String tankId,
            long minAmount,
            MaterialPredicate condition,
            double minDe,
            String slotRole,
            String itemId,
            String itemTag,
            int count,
            long minHeadroom,
            String sideRule,
            String blockId,
            String blockTag,
            Map<String, String> blockStateMatches
    ) {
        @Nullable
        public class_6862<class_1792> itemTagKey() {
            if (itemTag.isBlank()) {
                return null;
            }
            class_2960 tagId = class_2960.method_12829(itemTag);
            return tagId == null ? null : class_6862.method_40092(class_7923.field_41178.method_30517(), tagId);
        }
    }

    /**
     * Mutable contents of one tank. When cleared it holds a null material and 0, and isEmpty also
     * treats a non-positive amount or a null material as empty.
     */
    static final class TankState {
        @Nullable
        private class_2960 materialId;
        private long amount;

        @Nullable
        public class_2960 materialId() {
            return materialId;
        }

        public long amount() {
            return amount;
        }

        public boolean isEmpty() {
            return amount <= 0L || materialId == null;
        }

        /**
         * Space left in the tank, never negative; for example, capacity 1000 with 250 stored gives
         * 750, and an amount above capacity gives 0.
         */
        public long headroom(TankDefinition definition) {
            return Math.max(0L, (long) definition.capacity() - amount);
        }

        public void clear() {
            this.materialId = null;
            this.amount = 0L;
        }

        /**
         * Checks in order: a positive amount, the tank's predicate, a material match when not
         * empty, and capacity. For example, 800 stored plus 300 incoming in a 1000 tank returns
         * false.
         */
        public boolean canAccept(TankDefinition definition, NltstMaterialRegistry.CompiledMaterial material, long incomingAmount) {
            if (incomingAmount <= 0L) {
                return false;
            }
            if (!definition.accepts().test(material)) {
                return false;
            }
            if (!isEmpty() && !material.id().equals(this.materialId)) {
                return false;
            }
            return amount + incomingAmount <= definition.capacity();
        }

        /**
         * Performs no capacity or material check, so callers must call canAccept first. The
         * material id is only set when the tank was empty, and otherwise the existing id is kept.
         */
        public void insert(class_2960 insertedMaterialId, long insertedAmount) {
            if (insertedAmount <= 0L) {
                return;
            }
            if (isEmpty()) {
                this.materialId = insertedMaterialId;
            }
            this.amount += insertedAmount;
        }

        /**
         * Returns true for any amount up to what is stored, including 0, as long as the tank is
         * not empty.
         */
        public boolean canExtract(long extractAmount) {
            return !isEmpty() && amount >= extractAmount;
        }

        /**
         * Never goes below zero, and clears the material once drained; for example, extracting 150
         * from 100 leaves an empty tank with no material.
         */
        public void extract(long extractAmount) {
            this.amount = Math.max(0L, this.amount - extractAmount);
            if (this.amount <= 0L) {
                clear();
            }
        }

        /**
         * Clamps the loaded amount into [0, capacity] and clears the state if it ends up empty or
         * has no material; for example, 1500 with capacity 1000 loads as 1000.
         */
        public void setContents(@Nullable class_2960 loadedMaterialId, long loadedAmount, int capacity) {
            this.materialId = loadedMaterialId;
            this.amount = Math.min(Math.max(0L, loadedAmount), capacity);
            if (this.amount <= 0L || this.materialId == null) {
                clear();
            }
        }

        /**
         * Returns an independent state with the amount capped at capacity, leaving this one
         * unchanged; a result with nothing in it is cleared.
         */
        public TankState copyCapped(int capacity) {
            TankState copy = new TankState();
            copy.materialId = this.materialId;
            copy.amount = Math.min(this.amount, capacity);
            if (copy.amount <= 0L || copy.materialId == null) {
                copy.clear();
            }
            return copy;
        }
    }
}
