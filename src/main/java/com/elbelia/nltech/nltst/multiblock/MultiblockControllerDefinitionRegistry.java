/*
 * Loads multiblock controller definitions from JSON resources on each reload and keeps them in a
 * static map keyed by an id taken from each file's location. Each definition names a multiblock
 * pattern and a list of machine links. Parsing resolves the pattern through
 * MultiblockPatternRegistry and checks every link against GenericMachineRegistry, so both of those
 * registries are loaded first. Any definition that fails to parse or validate aborts the whole
 * reload, leaving the previous map as it was. Callers read through get and all, and ensureLoaded
 * fills the map on demand when no reload has run yet.
 */
package com.elbelia.nltech.nltst.multiblock;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.material.MaterialPredicate;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;

public final class MultiblockControllerDefinitionRegistry implements SimpleSynchronousResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Shared static state, replaced wholesale at the end of each successful reload; the
     * LinkedHashMap keeps definitions in the order the resource manager returned them.
     */
    private static final Map<class_2960, ControllerDefinition> DEFINITIONS = new LinkedHashMap<>();

    public static final MultiblockControllerDefinitionRegistry INSTANCE = new MultiblockControllerDefinitionRegistry();

    private MultiblockControllerDefinitionRegistry() {
    }

    public static void register(class_3264 type) {
        ResourceManagerHelper.get(type).registerReloadListener(INSTANCE);
    }

    public static ControllerDefinition get(class_2960 id) {
        return DEFINITIONS.get(id);
    }

    public static Collection<ControllerDefinition> all() {
        // Returns a snapshot, so later reloads do not change a collection a caller already holds.
        return List.copyOf(DEFINITIONS.values());
    }

    /**
     * Does nothing when the map already holds anything or no manager is given, so a reload that
     * found zero files will be retried on every call.
     */
    public static void ensureLoaded(@Nullable class_3300 resourceManager) {
        if (resourceManager == null || !DEFINITIONS.isEmpty()) {
            return;
        }
        INSTANCE.method_14491(resourceManager);
    }

    @Override
    public class_2960 getFabricId() {
        return new class_2960("nltst", "multiblock_controller_definitions");
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Definitions are validated against loaded machines and patterns, so these two calls must
        // come before any parsing; each is itself a no-op once its registry holds entries.
        GenericMachineRegistry.ensureLoaded(manager);
        MultiblockPatternRegistry.ensureLoaded(manager);

        // Results go into a local map first so that a failure part way through never leaves
        // DEFINITIONS half filled.
        Map<class_2960, ControllerDefinition> loaded = new LinkedHashMap<>();

        Map<class_2960, class_3298> resources = manager.method_14488("multiblock_controller_definitions", id -> id.method_12832().endsWith(".json"));
        for (var entry : resources.entrySet()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                // Gson returns null for an empty file, which is skipped instead of treated as an
                // error.
                if (jsonObject == null) {
                    continue;
                }

                // Keeps method_12836 of the key and strips the folder prefix and .json suffix from
                // method_12832, so a key whose method_12832 is
                // multiblock_controller_definitions/foo/bar.json yields foo/bar.
                class_2960 definitionId = new class_2960(
                        entry.getKey().method_12836(),
                        entry.getKey().method_12832().substring("multiblock_controller_definitions/".length(), entry.getKey().method_12832().length() - ".json".length())
                );
                loaded.put(definitionId, ControllerDefinition.fromJson(definitionId, jsonObject));
            } catch (Exception exception) {
                // Any parse or validation problem, including the IllegalStateExceptions from
                // fromJson, is rethrown with the offending resource named and stops the reload.
                throw new IllegalStateException("Failed to parse multiblock controller definition " + entry.getKey(), exception);
            }
        }

        // Reached only after every file parsed, so the old definitions survive any failed reload.
        DEFINITIONS.clear();
        DEFINITIONS.putAll(loaded);
        Nltst.LOGGER.info("Loaded {} multiblock controller definitions", DEFINITIONS.size());
    }

    public record ControllerDefinition(class_2960 id, class_2960 patternId, List<MachineLinkDefinition> machineLinks) {
        private static ControllerDefinition fromJson(class_2960 id, JsonObject jsonObject) {
            // The pattern key is required; if it is absent, get returns null and getAsString
            // throws, which the reload loop wraps.
            class_2960 patternId = class_2960.method_12829(jsonObject.get("pattern").getAsString());
            if (patternId == null) {
                throw new IllegalStateException("Controller definition " + id + " is missing a valid pattern id");
            }

            // machine_links is optional; without it the controller has no links and validation
            // passes trivially.
            JsonArray machineLinkArray = jsonObject.has("machine_links") ? jsonObject.getAsJsonArray("machine_links") : new JsonArray();
            List<MachineLinkDefinition> machineLinks = new ArrayList<>(machineLinkArray.size());
            for (int index = 0; index < machineLinkArray.size(); index++) {
                JsonObject machineLinkObject = machineLinkArray.get(index).getAsJsonObject();
                // Only the first character of symbol is kept, so "AB" links to symbol A and an
                // empty string throws; optional fields default to an empty string, 1000 for
                // min_material_amount and false for require_payload.
                machineLinks.add(new MachineLinkDefinition(
                        machineLinkObject.get("symbol").getAsString().charAt(0),
                        machineLinkObject.get("connection_id").getAsString(),
                        GenericMachineRegistry.normalizeMachineReference(machineLinkObject.get("machine_id").getAsString(), "multiblock controller " + id + " machine link " + index),
                        machineLinkObject.has("material_requirement_id") ? machineLinkObject.get("material_requirement_id").getAsString() : "",
                        machineLinkObject.has("material_tank") ? machineLinkObject.get("material_tank").getAsString() : "",
                        machineLinkObject.has("min_material_amount") ? machineLinkObject.get("min_material_amount").getAsLong() : 1000L,
                        MaterialPredicate.fromJson(
                                machineLinkObject.get("material_condition"),
                                MaterialPredicate.MaterialPredicateDomain.MULTIBLOCK,
                                "multiblock controller " + id + " link " + index
                        ),
                        machineLinkObject.has("require_payload") && machineLinkObject.get("require_payload").getAsBoolean()
                ));
            }

            // Looked up after links are built, so a link syntax error is reported before an
            // unknown pattern id.
            MultiblockPattern pattern = MultiblockPatternRegistry.get(patternId);
            if (pattern == null) {
                throw new IllegalStateException("Controller definition " + id + " references unknown multiblock pattern " + patternId);
            }
            validateLinks(id, pattern, machineLinks);
            return new ControllerDefinition(id, patternId, List.copyOf(machineLinks));
        }

        /**
         * Each link must name a registered machine whose block is exactly the block the pattern's
         * legend gives its symbol, and any material requirement or tank it names must exist in
         * that machine's material profile.
         */
        private static void validateLinks(class_2960 controllerId, MultiblockPattern pattern, List<MachineLinkDefinition> links) {
            for (MachineLinkDefinition link : links) {
                GenericMachineRegistry.BuiltinMachineRegistration registration = GenericMachineRegistry.getRegistration(link.machineId());
                GenericMachineRegistry.normalizeMachineReference(link.machineId(), "multiblock controller " + controllerId + " link '" + link.connectionId() + "'");
                if (registration == null) {
                    throw new IllegalStateException("Multiblock controller " + controllerId + " references unknown machine id '" + link.machineId() + "'");
                }
                if (!pattern.legend().containsKey(link.symbol())) {
                    throw new IllegalStateException("Multiblock controller " + controllerId + " references unknown pattern symbol '" + link.symbol() + "'");
                }
                // Compared by reference, so the legend entry must be the very block object the
                // machine registration holds.
                if (pattern.legend().get(link.symbol()) != registration.block()) {
                    throw new IllegalStateException("Multiblock controller " + controllerId + " symbol '" + link.symbol() + "' must resolve to block id " + registration.blockId() + " for machine '" + registration.machineId() + "'");
                }
                GenericMachineBlockEntity.MachineDefinition machineDefinition = GenericMachineRegistry.getMachineDefinition(link.machineId());
                if (machineDefinition == null) {
                    throw new IllegalStateException("Multiblock controller " + controllerId + " references unknown machine id '" + link.machineId() + "'");
                }
                if (!link.materialRequirementId().isBlank()) {
                    GenericMachineMaterialProfile.RequirementDefinition requirement = machineDefinition.materialProfile().requirement(link.materialRequirementId());
                    if (requirement == null) {
                        throw new IllegalStateException("Multiblock controller " + controllerId + " link '" + link.connectionId() + "' references unknown machine material requirement '" + link.materialRequirementId() + "'");
                    }
                }
                if (!link.materialTankId().isBlank() && machineDefinition.materialProfile().tank(link.materialTankId()) == null) {
                    throw new IllegalStateException("Multiblock controller " + controllerId + " link '" + link.connectionId() + "' references unknown machine tank '" + link.materialTankId() + "'");
                }
                // A payload link may still name a tank only if it also leaves the condition at
                // ANY; any tank or non-ANY condition counts as a direct material check and is
                // rejected here.
                if (link.requirePayload() && (!link.materialRequirementId().isBlank() || link.usesDirectMaterialCondition())) {
                    throw new IllegalStateException("Multiblock controller " + controllerId + " payload link '" + link.connectionId() + "' may not also declare material checks");
                }
            }
        }
    }

    public record MachineLinkDefinition(
            char symbol,
            String connectionId,
            String machineId,
            String materialRequirementId,
            String materialTankId,
            long minMaterialAmount,
            MaterialPredicate materialCondition,
            boolean requirePayload
    ) {
        /**
         * True when a tank is named or the condition is anything but the shared
         * MaterialPredicate.ANY instance, which is compared by reference.
         */
        public boolean usesDirectMaterialCondition() {
            return !this.materialTankId.isBlank() || this.materialCondition != MaterialPredicate.ANY;
        }
    }
}
