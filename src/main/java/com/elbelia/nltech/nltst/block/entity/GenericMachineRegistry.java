/*
 * Builds the machine catalogue from JSON. Tier files define a shell kind, an energy grade,
 * textures and block defaults, and each machine package is compiled against one tier into a
 * runtime MachineDefinition. On first use, bootstrapBuiltinRegistration reads the tiers and
 * packages bundled in the mod's own data folder, registers one block and one item per machine, and
 * records them in three lookup maps that never change afterwards. On a resource reload the same
 * compile and validation path runs against the resource manager's tiers, canonical packages and
 * legacy definitions, but only to recompile definitions for machines already registered. The tier
 * and definition maps are replaced only after every machine compiles, so a failing reload throws
 * and leaves the previous state in place.
 */
package com.elbelia.nltech.nltst.block.entity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.GenericMachineShellBlock;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Serves as the reload listener through INSTANCE, while all loaded state lives in static maps, so
 * the listener callback and the static accessors read and write the same data.
 */
public final class GenericMachineRegistry implements SimpleSynchronousResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Top-level keys a tier file may contain. requireKnownKeys rejects any other key, so a
     * misspelled key fails loading instead of being ignored.
     */
    private static final Set<String> MACHINE_TIER_KEYS = Set.of(
            "tier_id",
            "shell_kind",
            "grade",
            "textures",
            "defaults"
    );
    /**
     * Texture keys of a tier. MachineTierDefinition.fromJson rejects extra keys and also requires
     * all five to be present with non-blank values.
     */
    private static final Set<String> MACHINE_TIER_TEXTURE_KEYS = Set.of(
            "front",
            "back",
            "sides",
            "top",
            "bottom"
    );
    /**
     * Keys allowed inside a tier's optional defaults object. The first four feed into the machine
     * runtime JSON through buildRuntimeJson; the last four configure block settings in
     * registerBuiltinMachine.
     */
    private static final Set<String> MACHINE_TIER_DEFAULT_KEYS = Set.of(
            "gui_layout_name",
            "network_input_sides",
            "network_output_sides",
            "external_sides",
            "map_color",
            "strength",
            "requires_tool",
            "sound_group"
    );
    /**
     * Keys a canonical machine.json may contain. It is CANONICAL_RUNTIME_KEYS plus block_id, tier,
     * face_texture, lit_face_texture and block_model_source, which are consumed here for
     * registration and are never copied into the runtime JSON.
     */
    private static final Set<String> MACHINE_PACKAGE_KEYS = Set.of(
            "machine_id",
            "block_id",
            "tier",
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
            "face_texture",
            "lit_face_texture",
            "block_model_source",
            "generator_recipes",
            "scalar_import_ratios",
            "scalar_export_ratios",
            "material_tanks",
            "material_processes",
            "material_requirements"
    );
    /**
     * Package keys copied into the JSON handed to MachineDefinition.fromJson. A new runtime field
     * needs an entry both here and in MACHINE_PACKAGE_KEYS: listed only there, it is dropped from
     * the runtime JSON; listed only here, requireKnownKeys rejects the package.
     */
    private static final Set<String> CANONICAL_RUNTIME_KEYS = Set.of(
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
            "scalar_import_ratios",
            "scalar_export_ratios",
            "material_tanks",
            "material_processes",
            "material_requirements"
    );
    /**
     * The processing_type_name values validateMachineDefinition accepts. Its switch has a case for
     * each entry and a throwing default, so a family added here without a matching case still
     * fails validation.
     */
    private static final Set<String> FIXED_RUNTIME_FAMILIES = Set.of(
            "emitter",
            "consumer",
            "regulator",
            "scalar_port",
            "material_processor",
            "buffer"
    );
    /**
     * The only instance, because the constructor is private. It is the object handed to
     * ResourceManagerHelper and the one ensureLoaded reloads through.
     */
    public static final GenericMachineRegistry INSTANCE = new GenericMachineRegistry();

    /**
     * Live tier table keyed by the normalized tier id. Bootstrap fills it, and each successful
     * reload replaces its contents wholesale. Insertion order follows the sorted file order.
     */
    private static final Map<String, MachineTierDefinition> TIERS = new LinkedHashMap<>();
    /**
     * Runtime definitions keyed by normalized machine id. Unlike the registration maps, this one
     * is swapped on reload. getLoadedMachineDefinitions returns a read-only view of it, so a
     * caller holding that view sees the reloaded contents.
     */
    private static final Map<String, GenericMachineBlockEntity.MachineDefinition> MACHINE_DEFINITIONS = new LinkedHashMap<>();
    /**
     * The three registration indexes are written together, and only in registerBuiltinMachine, so
     * they hold the same records under different keys. None of them is cleared on reload.
     */
    private static final Map<String, BuiltinMachineRegistration> REGISTRATIONS_BY_MACHINE_ID = new LinkedHashMap<>();
    private static final Map<class_2960, BuiltinMachineRegistration> REGISTRATIONS_BY_BLOCK_ID = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so lookups match the exact block instance that was registered.
     */
    private static final Map<class_2248, BuiltinMachineRegistration> REGISTRATIONS_BY_BLOCK = new IdentityHashMap<>();

    /**
     * Guards bootstrapBuiltinRegistration so the built-in blocks and items go into the registries
     * at most once.
     */
    private static boolean builtinRegistrationDone;

    private GenericMachineRegistry() {
    }

    public static void bootstrapBuiltinRegistration() {
        if (builtinRegistrationDone) {
            return;
        }

        // The flag is set before loading starts, so a call that reaches bootstrap again while
        // loading is in progress returns immediately instead of registering twice.
        builtinRegistrationDone = true;
        NltstMaterialRegistry.bootstrapBuiltinRegistration();
        // Every package is parsed, compiled and validated before the first block is registered, so
        // a bad package throws before anything reaches the registries.
        MachineLoadResult loadResult = loadBuiltinMachineSet();
        for (MachineBlueprint machine : loadResult.machines().values()) {
            registerBuiltinMachine(machine);
        }

        // The tier and definition maps are filled only after all registrations succeed. Until
        // then, lookups see them empty.
        TIERS.clear();
        TIERS.putAll(loadResult.tiers());
        MACHINE_DEFINITIONS.clear();
        // The definitions come from the same blueprints that were registered, so
        // MACHINE_DEFINITIONS and REGISTRATIONS_BY_MACHINE_ID start with the same key set in the
        // same order.
        loadResult.machines().values().forEach(blueprint -> MACHINE_DEFINITIONS.put(blueprint.machineId(), blueprint.machineDefinition()));
        Nltst.LOGGER.info("Bootstrapped {} machine tiers and {} built-in machines", TIERS.size(), MACHINE_DEFINITIONS.size());
    }

    /**
     * Bootstrap runs before the listener is added, so the registrations that the reload callback
     * checks against already exist when the first reload fires.
     */
    public static void registerReload(class_3264 type) {
        bootstrapBuiltinRegistration();
        ResourceManagerHelper.get(type).registerReloadListener(INSTANCE);
    }

    /**
     * Bootstrap fills MACHINE_DEFINITIONS, so the resource-manager pass here runs only when the
     * built-in set produced no definitions and a manager is supplied. A null manager only triggers
     * the bootstrap.
     */
    public static void ensureLoaded(@Nullable class_3300 resourceManager) {
        bootstrapBuiltinRegistration();
        if (resourceManager != null && MACHINE_DEFINITIONS.isEmpty()) {
            INSTANCE.method_14491(resourceManager);
        }
    }

    /**
     * Returns an immutable snapshot in registration order, which is the sorted package-folder
     * order.
     */
    public static Collection<BuiltinMachineRegistration> allRegistrations() {
        bootstrapBuiltinRegistration();
        return List.copyOf(REGISTRATIONS_BY_MACHINE_ID.values());
    }

    public static Collection<class_2248> getRegisteredBlocks() {
        bootstrapBuiltinRegistration();
        // Both lists are built in registration order, so index i of getRegisteredBlocks and index
        // i of getRegisteredItems belong to the same machine.
        return REGISTRATIONS_BY_MACHINE_ID.values().stream().map(BuiltinMachineRegistration::block).toList();
    }

    public static Collection<class_1792> getRegisteredItems() {
        bootstrapBuiltinRegistration();
        return REGISTRATIONS_BY_MACHINE_ID.values().stream().map(BuiltinMachineRegistration::item).toList();
    }

    /**
     * Builds a fresh ordered map on each call and wraps it read-only, so later changes are not
     * reflected. The registration maps never change after bootstrap anyway.
     */
    public static Map<String, class_2248> getRegisteredBlocksByMachineId() {
        bootstrapBuiltinRegistration();
        Map<String, class_2248> output = new LinkedHashMap<>();
        for (BuiltinMachineRegistration registration : REGISTRATIONS_BY_MACHINE_ID.values()) {
            output.put(registration.machineId(), registration.block());
        }
        return Collections.unmodifiableMap(output);
    }

    /**
     * Accepts either a bare tier name or one prefixed with "nltst:". A blank id or a foreign
     * namespace throws inside normalizeTierReference rather than returning null; null means only
     * that no tier has that id.
     */
    @Nullable
    public static MachineTierDefinition getTierDefinition(String tierId) {
        bootstrapBuiltinRegistration();
        return TIERS.get(normalizeTierReference(tierId, "machine tier lookup"));
    }

    public static Map<String, GenericMachineBlockEntity.MachineDefinition> getLoadedMachineDefinitions() {
        bootstrapBuiltinRegistration();
        return Collections.unmodifiableMap(MACHINE_DEFINITIONS);
    }

    /**
     * Goes through normalizeMachineReference, so "crusher" and "nltst:crusher" find the same
     * entry, while a blank or non-nltst id throws instead of returning null.
     */
    @Nullable
    public static GenericMachineBlockEntity.MachineDefinition getMachineDefinition(String machineId) {
        bootstrapBuiltinRegistration();
        return MACHINE_DEFINITIONS.get(normalizeMachineReference(machineId, "machine definition lookup"));
    }

    @Nullable
    public static BuiltinMachineRegistration getRegistration(String machineId) {
        bootstrapBuiltinRegistration();
        return REGISTRATIONS_BY_MACHINE_ID.get(normalizeMachineReference(machineId, "machine registration lookup"));
    }

    /**
     * Null for any block not registered through this class, because the identity map only holds
     * blocks created in registerBuiltinMachine.
     */
    @Nullable
    public static String resolveMachineId(class_2248 block) {
        bootstrapBuiltinRegistration();
        BuiltinMachineRegistration registration = REGISTRATIONS_BY_BLOCK.get(block);
        return registration == null ? null : registration.machineId();
    }

    /**
     * Throwing variant of getRegistration for callers that treat an unknown id as a setup error. A
     * blank id throws earlier, from normalization.
     */
    public static class_2248 requireBlock(String machineId) {
        BuiltinMachineRegistration registration = getRegistration(machineId);
        if (registration == null) {
            throw new IllegalStateException("Unknown machine block for machine id '" + machineId + "'");
        }
        return registration.block();
    }

    public static class_1792 requireItem(String machineId) {
        BuiltinMachineRegistration registration = getRegistration(machineId);
        if (registration == null) {
            throw new IllegalStateException("Unknown machine item for machine id '" + machineId + "'");
        }
        return registration.item();
    }

    /**
     * Strict form of normalizeMachinePath: the path helper returns an empty string for blank
     * input, and this wrapper turns that case into an exception.
     */
    public static String normalizeMachineReference(String rawValue, String context) {
        String normalized = normalizeMachinePath(rawValue, context);
        if (normalized.isBlank()) {
            throw new IllegalStateException("Blank machine id in " + context);
        }
        return normalized;
    }

    /**
     * Identifier under which Fabric tracks this reload listener.
     */
    @Override
    public class_2960 getFabricId() {
        return new class_2960("nltst", "machine_registry");
    }

    /**
     * Recompiles definitions only. Blocks and items stay as registered at startup, and each
     * registered machine must come from exactly one source: a canonical package or a legacy
     * definition. Material data is loaded before any machine is compiled.
     */
    @Override
    public void method_14491(class_3300 manager) {
        bootstrapBuiltinRegistration();
        NltstMaterialRegistry.ensureLoaded(manager);
        // All three resource sets are fully parsed before anything is compared, so a malformed
        // file aborts the reload before any state changes.
        Map<String, MachineTierDefinition> tiers = loadTierDefinitions(manager);
        Map<String, CanonicalPackageResource> canonicalPackages = loadPackageResources(manager);
        Map<String, LegacyMachineResource> legacyMachines = loadLegacyDefinitions(manager);
        Map<String, GenericMachineBlockEntity.MachineDefinition> recompiledDefinitions = new LinkedHashMap<>();

        // Entries are removed as they are matched, so whatever remains in the two local maps
        // afterwards is an id with no registration.
        for (BuiltinMachineRegistration registration : REGISTRATIONS_BY_MACHINE_ID.values()) {
            CanonicalPackageResource canonicalPackage = canonicalPackages.remove(registration.machineId());
            LegacyMachineResource legacyMachine = legacyMachines.remove(registration.machineId());
            // A machine defined in both forms is rejected rather than silently preferring one of
            // them.
            if (canonicalPackage != null && legacyMachine != null) {
                throw new IllegalStateException("Machine " + registration.machineId() + " has both canonical machines/<machine>/machine.json and legacy machine_definitions JSON on reload");
            }

            if (canonicalPackage != null) {
                // Passing the registration makes compileCanonicalMachine reject any change to
                // block id, tier or face textures, which are fixed at startup.
                MachineBlueprint blueprint = compileCanonicalMachine(
                        canonicalPackage.sourceId(),
                        canonicalPackage.folderName(),
                        canonicalPackage.jsonObject(),
                        tiers,
                        registration
                );
                recompiledDefinitions.put(blueprint.machineId(), blueprint.machineDefinition());
                continue;
            }

            if (legacyMachine != null) {
                recompiledDefinitions.put(
                        registration.machineId(),
                        compileLegacyMachine(legacyMachine.sourceId(), legacyMachine.jsonObject(), registration, tiers)
                );
                continue;
            }

            // Reload resources must cover every registered machine. Dropping a package from a data
            // pack therefore fails the reload instead of leaving a block without a definition.
            throw new IllegalStateException("Registered machine " + registration.machineId() + " is missing from reload resources");
        }

        // Leftover ids would need new blocks and items, which only the startup bootstrap can
        // register.
        if (!canonicalPackages.isEmpty()) {
            throw new IllegalStateException("New startup-only machine ids are not allowed on reload: " + canonicalPackages.keySet());
        }
        if (!legacyMachines.isEmpty()) {
            throw new IllegalStateException("Legacy machine definitions cannot introduce new startup-only machine ids on reload: " + legacyMachines.keySet());
        }

        // Reached only when every check above passed; this is the single point where reload state
        // becomes visible.
        TIERS.clear();
        TIERS.putAll(tiers);
        MACHINE_DEFINITIONS.clear();
        MACHINE_DEFINITIONS.putAll(recompiledDefinitions);
        Nltst.LOGGER.info("Reloaded {} machine tiers and recompiled {} registered machines", TIERS.size(), MACHINE_DEFINITIONS.size());
    }

    /**
     * Compiles every bundled package with no existing registration, so the reload-only consistency
     * checks are skipped and only structural validation applies.
     */
    private static MachineLoadResult loadBuiltinMachineSet() {
        Map<String, MachineTierDefinition> tiers = loadBuiltinTierDefinitions();
        Map<String, CanonicalPackageResource> packages = loadBuiltinPackageResources();
        Map<String, MachineBlueprint> machines = new LinkedHashMap<>();

        for (CanonicalPackageResource canonicalPackage : packages.values()) {
            MachineBlueprint machine = compileCanonicalMachine(
                    canonicalPackage.sourceId(),
                    canonicalPackage.folderName(),
                    canonicalPackage.jsonObject(),
                    tiers,
                    null
            );
            // Guards against two packages compiling to the same machine id, which would otherwise
            // overwrite one blueprint silently.
            if (machines.put(machine.machineId(), machine) != null) {
                throw new IllegalStateException("Duplicate built-in machine id " + machine.machineId());
            }
        }

        // Both maps are wrapped read-only, and the tier map is copied first, so the result cannot
        // be changed through the loader's local map.
        return new MachineLoadResult(Collections.unmodifiableMap(new LinkedHashMap<>(tiers)), Collections.unmodifiableMap(machines));
    }

    /**
     * Reads straight from the mod's own files through FabricLoader rather than a resource manager,
     * so at startup only bundled tiers are seen and data packs play no part.
     */
    private static Map<String, MachineTierDefinition> loadBuiltinTierDefinitions() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path root = modContainer.findPath("data/nltst/machine_tiers").orElse(null);
        if (root == null || !Files.exists(root)) {
            throw new IllegalStateException("Missing canonical machine tier root data/nltst/machine_tiers");
        }

        Map<String, MachineTierDefinition> tiers = new LinkedHashMap<>();
        // Non-JSON files are ignored. Sorting by relative path makes the load order, and therefore
        // duplicate detection and map order, the same on every run.
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> root.relativize(path).toString()))
                    .toList();
            for (Path file : files) {
                // Backslashes are converted so the subfolder check below also works where the
                // filesystem separator is a backslash.
                String relative = root.relativize(file).toString().replace('\\', '/');
                // Tier files must sit directly in the root: "basic.json" is accepted, while
                // "extra/basic.json" throws.
                if (relative.contains("/")) {
                    throw new IllegalStateException("Machine tier file '" + relative + "' is illegal. Use data/nltst/machine_tiers/<tier>.json");
                }

                try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                    // Gson yields null for an empty file. The built-in loader treats that as an
                    // error, whereas the reload loader skips the file.
                    if (jsonObject == null) {
                        throw new IllegalStateException("Empty JSON in built-in machine tier file " + relative);
                    }
                    // Builds a source id without the extension, e.g. "basic.json" becomes
                    // "machine_tiers/basic", from which fromJson derives the default tier id
                    // "basic".
                    class_2960 sourceId = new class_2960("nltst", "machine_tiers/" + trimJsonExtension(relative));
                    MachineTierDefinition tier = MachineTierDefinition.fromJson(sourceId, jsonObject, "built-in machine tier " + sourceId);
                    // A clash is possible when a tier_id key overrides the file name, for example
                    // two files both declaring tier_id "basic".
                    if (tiers.put(tier.tierId(), tier) != null) {
                        throw new IllegalStateException("Duplicate built-in machine tier id " + tier.tierId());
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to scan built-in machine tiers", exception);
        }

        return tiers;
    }

    /**
     * Reload counterpart of loadBuiltinTierDefinitions. It reads every .json under machine_tiers
     * from the resource manager, nested folders included, so it does not enforce the flat layout
     * the built-in loader demands.
     */
    private static Map<String, MachineTierDefinition> loadTierDefinitions(class_3300 manager) {
        Map<class_2960, class_3298> resources = manager.method_14488("machine_tiers", identifier -> identifier.method_12832().endsWith(".json"));
        // Sorted by the full id string so load order does not depend on the map order the manager
        // returns.
        List<Map.Entry<class_2960, class_3298>> files = resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)))
                .toList();
        Map<String, MachineTierDefinition> tiers = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                if (jsonObject == null) {
                    // Empty files are skipped silently on reload.
                    continue;
                }
                MachineTierDefinition tier = MachineTierDefinition.fromJson(entry.getKey(), jsonObject, "machine tier " + entry.getKey());
                if (tiers.put(tier.tierId(), tier) != null) {
                    throw new IllegalStateException("Duplicate machine tier id " + tier.tierId());
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Failed to parse machine tier " + entry.getKey(), exception);
            }
        }
        return tiers;
    }

    /**
     * Keyed by folder name, not by machine_id. compileCanonicalMachine later requires the two to
     * match.
     */
    private static Map<String, CanonicalPackageResource> loadBuiltinPackageResources() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path root = modContainer.findPath("data/nltst/machines").orElse(null);
        if (root == null || !Files.exists(root)) {
            throw new IllegalStateException("Missing canonical machine package root data/nltst/machines");
        }

        Map<String, CanonicalPackageResource> packages = new LinkedHashMap<>();
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> root.relativize(path).toString()))
                    .toList();

            for (Path file : files) {
                String relative = root.relativize(file).toString().replace('\\', '/');
                // Exactly one folder level is allowed, and the file must be named machine.json:
                // "crusher/machine.json" passes, while "crusher.json" or
                // "crusher/extra/machine.json" throws.
                String[] parts = relative.split("/");
                if (parts.length != 2 || !"machine.json".equals(parts[1])) {
                    throw new IllegalStateException("Machine package file '" + relative + "' is illegal. Use data/nltst/machines/<machine>/machine.json");
                }

                try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                    if (jsonObject == null) {
                        throw new IllegalStateException("Empty JSON in built-in machine package file " + relative);
                    }
                    // The folder name goes into the source id, e.g. "machines/crusher/machine",
                    // which error messages and MachineDefinition.fromJson receive.
                    class_2960 sourceId = new class_2960("nltst", "machines/" + parts[0] + "/machine");
                    if (packages.put(parts[0], new CanonicalPackageResource(sourceId, parts[0], jsonObject)) != null) {
                        throw new IllegalStateException("Duplicate built-in machine package folder " + parts[0]);
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to scan built-in machine packages", exception);
        }

        return packages;
    }

    /**
     * Reload counterpart of the package loader. The predicate already restricts matches to paths
     * ending in "/machine.json", and entries are keyed by normalized machine id so they can be
     * matched against registrations.
     */
    private static Map<String, CanonicalPackageResource> loadPackageResources(class_3300 manager) {
        Map<class_2960, class_3298> resources = manager.method_14488("machines", identifier -> identifier.method_12832().endsWith("/machine.json"));
        List<Map.Entry<class_2960, class_3298>> files = resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)))
                .toList();

        Map<String, CanonicalPackageResource> packages = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                if (jsonObject == null) {
                    continue;
                }

                // Strips the search prefix, e.g. "machines/crusher/machine.json" becomes
                // "crusher/machine.json", so the same two-part layout rule as at startup can be
                // applied.
                String relative = entry.getKey().method_12832().substring("machines/".length());
                String[] parts = relative.split("/");
                if (parts.length != 2 || !"machine.json".equals(parts[1])) {
                    throw new IllegalStateException("Machine package resource '" + entry.getKey() + "' is illegal. Use machines/<machine>/machine.json");
                }

                String machineFolder = parts[0];
                // The fallback uses the resource's own namespace plus the folder. A package
                // without machine_id in any namespace other than nltst therefore fails
                // normalization.
                String machineId = normalizeMachinePath(
                        readString(jsonObject, "machine_id", entry.getKey().method_12836() + ":" + machineFolder),
                        "machine package " + entry.getKey()
                );
                if (packages.put(machineId, new CanonicalPackageResource(entry.getKey(), machineFolder, jsonObject)) != null) {
                    throw new IllegalStateException("Duplicate canonical machine package id " + machineId);
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Failed to parse machine package " + entry.getKey(), exception);
            }
        }

        return packages;
    }

    /**
     * Each file is parsed into a full MachineDefinition only to read and check its machine id. The
     * raw JSON is kept so compileLegacyMachine can parse it again with the owning tier's grade.
     */
    private static Map<String, LegacyMachineResource> loadLegacyDefinitions(class_3300 manager) {
        Map<class_2960, class_3298> resources = manager.method_14488("machine_definitions", identifier -> identifier.method_12832().endsWith(".json"));
        List<Map.Entry<class_2960, class_3298>> files = resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)))
                .toList();

        Map<String, LegacyMachineResource> legacy = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> entry : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(entry.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                if (jsonObject == null) {
                    continue;
                }

                GenericMachineBlockEntity.MachineDefinition machineDefinition = GenericMachineBlockEntity.MachineDefinition.fromJson(entry.getKey(), jsonObject);
                String machineId = normalizeMachineReference(machineDefinition.machineId(), "legacy machine definition " + entry.getKey());
                if (legacy.put(machineId, new LegacyMachineResource(entry.getKey(), jsonObject)) != null) {
                    throw new IllegalStateException("Duplicate legacy machine definition id " + machineId);
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Failed to parse legacy machine definition " + entry.getKey(), exception);
            }
        }

        return legacy;
    }

    /**
     * Turns one machine.json into a blueprint: it checks keys, resolves id, block id and tier,
     * reads face textures, builds the runtime JSON with tier defaults and validates the result.
     * With existingRegistration set, which happens only on reload, the registration-bound fields
     * must equal the startup values.
     */
    private static MachineBlueprint compileCanonicalMachine(
            class_2960 sourceId,
            String folderName,
            JsonObject jsonObject,
            Map<String, MachineTierDefinition> tiers,
            @Nullable BuiltinMachineRegistration existingRegistration
    ) {
        requireKnownKeys(jsonObject, MACHINE_PACKAGE_KEYS, "machine package " + sourceId);

        // For folder "crusher", the values "crusher", "nltst:crusher" or an omitted key all
        // normalize to "crusher" and pass. "nltst:grinder" fails the folder match, and
        // "other:crusher" fails the namespace check.
        String machineId = normalizeMachinePath(readString(jsonObject, "machine_id", "nltst:" + folderName), "machine package " + sourceId);
        if (!machineId.equals(folderName)) {
            throw new IllegalStateException("Built-in machine package " + sourceId + " must use machine_id nltst:" + folderName + " or omit it entirely");
        }

        // Without block_id, the block id defaults to the machine id, e.g. "crusher" becomes
        // "nltst:crusher".
        class_2960 blockId = normalizeBlockId(readString(jsonObject, "block_id", machineId), "machine package " + sourceId + " block_id");
        // The tier is mandatory: the empty fallback makes normalizeTierReference throw when the
        // key is missing.
        String tierId = normalizeTierReference(readString(jsonObject, "tier", ""), "machine package " + sourceId + " tier");
        MachineTierDefinition tier = tiers.get(tierId);
        if (tier == null) {
            throw new IllegalStateException("Machine package " + sourceId + " references unknown machine tier '" + tierId + "'");
        }

        // face_texture is required, because its blank fallback throws. A trailing ".png" is
        // stripped, so "crusher_front.png" and "crusher_front" are stored the same way.
        String faceTexture = normalizeTextureBasename(readString(jsonObject, "face_texture", ""), "machine package " + sourceId + " face_texture");
        // lit_face_texture is optional. When absent it is stored as an empty string, and on reload
        // that value is compared with the registration.
        String litFaceTexture = jsonObject.has("lit_face_texture")
                ? normalizeTextureBasename(readString(jsonObject, "lit_face_texture", ""), "machine package " + sourceId + " lit_face_texture")
                : "";
        // Any non-blank block_model_source turns on customBlockModel. Its content is not read
        // here.
        boolean customBlockModel = !readString(jsonObject, "block_model_source", "").isBlank();

        // A lit face texture is allowed only on a tier whose shell kind supports the lit state,
        // i.e. FRONT_FACING_LIT.
        if (!litFaceTexture.isBlank() && !tier.shellKind().supportsLitState()) {
            throw new IllegalStateException("Machine package " + sourceId + " declares lit_face_texture, but tier " + tierId + " is not a lit shell");
        }

        // These four values were baked into the registered block and registration record at
        // startup, so a reload may not alter them.
        if (existingRegistration != null) {
            if (!existingRegistration.blockId().equals(blockId)) {
                throw new IllegalStateException("Registered machine " + machineId + " cannot change block id on reload from " + existingRegistration.blockId() + " to " + blockId);
            }
            if (!existingRegistration.tierId().equals(tierId)) {
                throw new IllegalStateException("Registered machine " + machineId + " cannot change tier on reload from " + existingRegistration.tierId() + " to " + tierId);
            }
            if (!existingRegistration.faceTexture().equals(faceTexture)) {
                throw new IllegalStateException("Registered machine " + machineId + " cannot change face_texture on reload");
            }
            if (!existingRegistration.litFaceTexture().equals(litFaceTexture)) {
                throw new IllegalStateException("Registered machine " + machineId + " cannot change lit_face_texture on reload");
            }
        }

        // The tier's grade is passed into parsing, and validation then checks the parsed grade
        // contract against that same tier.
        JsonObject runtimeJson = buildRuntimeJson(machineId, jsonObject, tier.defaults());
        GenericMachineBlockEntity.MachineDefinition machineDefinition = GenericMachineBlockEntity.MachineDefinition.fromJson(sourceId, runtimeJson, tier.grade());
        validateMachineDefinition(machineDefinition, machineId, tier);
        return new MachineBlueprint(machineId, blockId, tier, faceTexture, litFaceTexture, customBlockModel, machineDefinition);
    }

    /**
     * Compiles a legacy definition for an already-registered machine. The tier comes from the
     * registration rather than from the JSON, the JSON is parsed with that tier's grade, and its
     * machine id must equal the registered one.
     */
    private static GenericMachineBlockEntity.MachineDefinition compileLegacyMachine(
            class_2960 sourceId,
            JsonObject jsonObject,
            BuiltinMachineRegistration registration,
            Map<String, MachineTierDefinition> tiers
    ) {
        // This reads the given tier map, so a reload checks the machine against the tiers it is
        // about to install.
        MachineTierDefinition tier = tiers.get(registration.tierId());
        if (tier == null) {
            throw new IllegalStateException("Registered machine " + registration.machineId() + " references missing tier " + registration.tierId());
        }

        GenericMachineBlockEntity.MachineDefinition machineDefinition = GenericMachineBlockEntity.MachineDefinition.fromJson(sourceId, jsonObject, tier.grade());
        String machineId = normalizeMachineReference(machineDefinition.machineId(), "legacy machine definition " + sourceId);
        if (!registration.machineId().equals(machineId)) {
            throw new IllegalStateException("Legacy machine definition " + sourceId + " does not match registered machine id " + registration.machineId());
        }
        validateMachineDefinition(machineDefinition, machineId, tier);
        return machineDefinition;
    }

    /**
     * Starts from an empty object and copies only runtime keys, deep-copied so the runtime JSON
     * shares no elements with the package JSON. Registration-only keys such as tier and
     * face_texture never reach MachineDefinition.fromJson.
     */
    private static JsonObject buildRuntimeJson(String machineId, JsonObject sourceJson, TierDefaults defaults) {
        JsonObject runtimeJson = new JsonObject();
        for (String key : CANONICAL_RUNTIME_KEYS) {
            if (sourceJson.has(key)) {
                runtimeJson.add(key, sourceJson.get(key).deepCopy());
            }
        }

        // Overwrites any machine_id with the normalized form, which equals the folder name, e.g.
        // "nltst:crusher" becomes "crusher".
        runtimeJson.addProperty("machine_id", machineId);
        maybeApplyDefault(runtimeJson, "gui_layout_name", defaults.guiLayoutName());
        maybeApplyDefault(runtimeJson, "network_input_sides", defaults.networkInputSides());
        maybeApplyDefault(runtimeJson, "network_output_sides", defaults.networkOutputSides());
        maybeApplyDefault(runtimeJson, "external_sides", defaults.externalSides());
        return runtimeJson;
    }

    /**
     * A value from the package always wins. A tier default is added only when the key is absent
     * and the default is non-blank, so empty defaults leave the key for MachineDefinition's own
     * fallback.
     */
    private static void maybeApplyDefault(JsonObject runtimeJson, String key, String value) {
        if (!runtimeJson.has(key) && value != null && !value.isBlank()) {
            runtimeJson.addProperty(key, value);
        }
    }

    /**
     * Enforces cross-field rules after parsing: the family must be known, the grade contract must
     * fit the tier, side and content declarations must fit the family, lit shells must hold
     * emitters, and the GUI layout must accept the slot count, tanks and primary setting.
     */
    private static void validateMachineDefinition(GenericMachineBlockEntity.MachineDefinition machineDefinition, String machineId, MachineTierDefinition tier) {
        String processingType = machineDefinition.processingTypeName();
        if (!FIXED_RUNTIME_FAMILIES.contains(processingType)) {
            throw new IllegalStateException("Machine " + machineId + " uses unsupported processing_type_name '" + processingType + "'");
        }

        DynamicEnergyGrade.MachineContract gradeContract = machineDefinition.gradeContract();
        // The native grade must equal the tier's grade exactly; being above or below it both fail.
        if (!gradeContract.nativeGrade().equals(tier.grade())) {
            throw new IllegalStateException("Machine " + machineId + " declares native grade " + gradeContract.nativeGrade().displayString() + " but shell tier " + tier.tierId() + " implies " + tier.grade().displayString());
        }
        // Output may be at or below native grade but never higher.
        if (gradeContract.outputGrade().higherThan(gradeContract.nativeGrade())) {
            throw new IllegalStateException("Machine " + machineId + " emits grade " + gradeContract.outputGrade().displayString() + " above shell/native grade " + gradeContract.nativeGrade().displayString());
        }
        // Requiring regulated input above native only makes sense if the maximum input grade
        // exceeds native; otherwise the machine could never accept valid input.
        if (gradeContract.requireRegulatedInputAboveNative() && !gradeContract.maxInputGrade().higherThan(gradeContract.nativeGrade())) {
            throw new IllegalStateException("Machine " + machineId + " requires regulated input above native grade but does not accept any grade above " + gradeContract.nativeGrade().displayString());
        }

        // External sides carry FE/RF/EU exchange. Scalar ports must declare at least one
        // non-"none" side, and every other family must declare none.
        if ("scalar_port".equals(processingType)) {
            if (isNoneSideRule(machineDefinition.externalSides())) {
                throw new IllegalStateException("Scalar-port machine " + machineId + " must declare external_sides for FE/RF/EU exchange");
            }
        } else if (!isNoneSideRule(machineDefinition.externalSides())) {
            throw new IllegalStateException("Only scalar-port machines may declare external_sides, but machine " + machineId + " uses processing_type_name '" + processingType + "'");
        }

        // Each flag records whether the definition declares that feature, so the family rules
        // below are plain combinations of these flags.
        boolean hasGeneratorRecipes = !machineDefinition.generatorRecipes().isEmpty();
        boolean hasScalarRatios = !machineDefinition.scalarImportRatios().isEmpty() || !machineDefinition.scalarExportRatios().isEmpty();
        boolean hasTanks = !machineDefinition.materialProfile().tanks().isEmpty();
        boolean hasProcesses = !machineDefinition.materialProfile().processes().isEmpty();
        boolean hasRequirements = !machineDefinition.materialProfile().requirements().isEmpty();
        boolean hasFuelTankReference = !machineDefinition.fuelTankId().isBlank();
        // The container flags check that the named slot role actually appears among the machine's
        // slot roles, not merely that a role name is set.
        boolean hasContainerInputRole = machineDefinition.hasSlotRole(machineDefinition.containerInputSlotRole());
        boolean hasContainerOutputRole = machineDefinition.hasSlotRole(machineDefinition.containerOutputSlotRole());

        // A fuel tank id must name one of the machine's own material tanks, whatever the family.
        if (hasFuelTankReference && machineDefinition.materialProfile().tank(machineDefinition.fuelTankId()) == null) {
            throw new IllegalStateException("Machine " + machineId + " references unknown fuel_tank_id '" + machineDefinition.fuelTankId() + "'");
        }

        // Per-family content rules. For example, an emitter in "item_fuel" mode needs
        // generator_recipes and no tanks, while "material_fuel" needs tanks plus fuel_tank_id and
        // no generator recipes.
        switch (processingType) {
            case "emitter" -> {
                if (hasScalarRatios || hasProcesses) {
                    throw new IllegalStateException("Emitter machine " + machineId + " may not declare scalar ratios or material_processes");
                }
                switch (machineDefinition.emitterMode()) {
                    case "item_fuel" -> {
                        if (!hasGeneratorRecipes) {
                            throw new IllegalStateException("Item-fuel emitter machine " + machineId + " requires generator_recipes");
                        }
                        if (hasTanks || hasRequirements || hasFuelTankReference) {
                            throw new IllegalStateException("Item-fuel emitter machine " + machineId + " may not declare material tanks/requirements or fuel_tank_id");
                        }
                    }
                    case "material_fuel" -> {
                        if (hasGeneratorRecipes) {
                            throw new IllegalStateException("Material-fuel emitter machine " + machineId + " may not declare generator_recipes");
                        }
                        if (!hasTanks || !hasFuelTankReference) {
                            throw new IllegalStateException("Material-fuel emitter machine " + machineId + " requires material tanks and fuel_tank_id");
                        }
                    }
                    case "container_material_fuel" -> {
                        if (hasGeneratorRecipes) {
                            throw new IllegalStateException("Container-fed material emitter machine " + machineId + " may not declare generator_recipes");
                        }
                        if (!hasTanks || !hasFuelTankReference) {
                            throw new IllegalStateException("Container-fed material emitter machine " + machineId + " requires material tanks and fuel_tank_id");
                        }
                        if (!hasContainerInputRole) {
                            throw new IllegalStateException("Container-fed material emitter machine " + machineId + " requires a container input slot role '" + machineDefinition.containerInputSlotRole() + "'");
                        }
                        if (!hasContainerOutputRole) {
                            throw new IllegalStateException("Container-fed material emitter machine " + machineId + " requires a container output slot role '" + machineDefinition.containerOutputSlotRole() + "'");
                        }
                    }
                    default -> throw new IllegalStateException("Unsupported emitter_mode '" + machineDefinition.emitterMode() + "' on machine " + machineId);
                }
            }
            case "material_processor" -> {
                if (!hasProcesses) {
                    throw new IllegalStateException("Material processor machine " + machineId + " requires material_processes");
                }
                if (hasGeneratorRecipes || hasScalarRatios) {
                    throw new IllegalStateException("Material processor machine " + machineId + " may not declare generator_recipes or scalar ratios");
                }
            }
            case "scalar_port" -> {
                if (!hasScalarRatios) {
                    throw new IllegalStateException("Scalar-port machine " + machineId + " requires scalar_import_ratios or scalar_export_ratios");
                }
                if (hasGeneratorRecipes || hasTanks || hasProcesses || hasRequirements || hasFuelTankReference) {
                    throw new IllegalStateException("Scalar-port machine " + machineId + " may not declare generator_recipes or material tanks/processes/requirements in v1");
                }
            }
            case "consumer" -> {
                if (hasGeneratorRecipes || hasScalarRatios || hasTanks || hasProcesses || hasRequirements || hasFuelTankReference) {
                    throw new IllegalStateException("Consumer machine " + machineId + " may only declare DE sink settings in v1");
                }
            }
            case "regulator" -> {
                if (hasGeneratorRecipes || hasScalarRatios || hasProcesses) {
                    throw new IllegalStateException("Regulator machine " + machineId + " may not declare generator_recipes, scalar ratios, or material_processes");
                }
                // A regulator's grade contract must use REGULATED output mode.
                if (!gradeContract.outputMode().equals(DynamicEnergyGrade.OutputMode.REGULATED)) {
                    throw new IllegalStateException("Regulator machine " + machineId + " must declare regulated grade output");
                }
            }
            case "buffer" -> {
                if (hasGeneratorRecipes || hasScalarRatios || hasProcesses) {
                    throw new IllegalStateException("Buffer machine " + machineId + " may not declare generator_recipes, scalar ratios, or material_processes");
                }
            }
            default -> throw new IllegalStateException("Unsupported fixed runtime family '" + processingType + "' on machine " + machineId + "'");
        }

        // Runs after the family switch, so a lit tier holding a non-emitter still throws even when
        // its family rules passed.
        if (tier.shellKind().supportsLitState() && !"emitter".equals(processingType)) {
            throw new IllegalStateException("Lit shell tier '" + tier.tierId() + "' is only supported for emitter machines in v1");
        }

        // Delegates the layout check to the screen handler, passing the declared tank ids so the
        // named layout can be matched against slots and tanks.
        GenericMachineScreenHandler.validateBuiltinLayout(
                machineDefinition.guiLayoutName(),
                machineDefinition.slotCount(),
                machineDefinition.materialProfile().tanks().stream().map(GenericMachineMaterialProfile.TankDefinition::tankId).toList(),
                machineDefinition.primarySettingId(),
                "machine " + machineId
        );
    }

    /**
     * A rule counts as "none" when it is null, blank, or made only of comma-separated blanks and
     * "none" tokens, compared case-insensitively. For example, " None, ," gives true, while
     * "north,none" gives false at the first real token.
     */
    private static boolean isNoneSideRule(String rule) {
        if (rule == null || rule.isBlank()) {
            return true;
        }
        for (String token : rule.toLowerCase(Locale.ROOT).split(",")) {
            String trimmed = token.trim();
            if (trimmed.isBlank() || "none".equals(trimmed)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Both duplicate checks run before any registry call, so a clash throws without leaving a
     * half-registered machine behind.
     */
    private static void registerBuiltinMachine(MachineBlueprint machine) {
        class_2960 blockId = machine.blockId();
        if (REGISTRATIONS_BY_BLOCK_ID.containsKey(blockId)) {
            throw new IllegalStateException("Duplicate built-in machine block id " + blockId);
        }
        if (REGISTRATIONS_BY_MACHINE_ID.containsKey(machine.machineId())) {
            throw new IllegalStateException("Duplicate built-in machine id " + machine.machineId());
        }

        // Block settings come entirely from the tier defaults, so all machines of one tier share
        // map color, strength, sound group and tool requirement.
        class_4970.class_2251 settings = class_4970.class_2251.method_9637()
                .method_31710(machine.tier().defaults().mapColor())
                .method_9632(machine.tier().defaults().strength())
                .method_9626(machine.tier().defaults().soundGroup());
        if (machine.tier().defaults().requiresTool()) {
            settings.method_29292();
        }
        // Applied only when the package names a block_model_source.
        if (machine.customBlockModel()) {
            settings.method_22488();
        }

        // The block and its item are registered under the same id, and the block is told its
        // machine id and whether its tier supports a lit state.
        class_2248 block = class_2378.method_10230(
                class_7923.field_41175,
                blockId,
                GenericMachineShellBlock.create(settings, machine.machineId(), machine.tier().shellKind().supportsLitState())
        );
        class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                blockId,
                new class_1747(block, new class_1792.class_1793())
        );

        BuiltinMachineRegistration registration = new BuiltinMachineRegistration(
                machine.machineId(),
                blockId,
                machine.tier().tierId(),
                machine.faceTexture(),
                machine.litFaceTexture(),
                block,
                item
        );
        // The lookup maps are updated only after both registry calls return, so a registry failure
        // leaves them without a partial entry.
        REGISTRATIONS_BY_MACHINE_ID.put(machine.machineId(), registration);
        REGISTRATIONS_BY_BLOCK_ID.put(blockId, registration);
        REGISTRATIONS_BY_BLOCK.put(block, registration);
    }

    /**
     * Only key names are checked. Value types and the presence of required keys are left to the
     * individual readers.
     */
    private static void requireKnownKeys(JsonObject jsonObject, Set<String> allowedKeys, String context) {
        for (String key : jsonObject.keySet()) {
            if (!allowedKeys.contains(key)) {
                throw new IllegalStateException("Unknown key '" + key + "' in " + context);
            }
        }
    }

    /**
     * The fallback applies only when the key is absent. A present key goes through getAsString, so
     * a value that cannot be read as a string makes Gson throw.
     */
    private static String readString(JsonObject jsonObject, String key, String fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsString() : fallback;
    }

    private static float readFloat(JsonObject jsonObject, String key, float fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsFloat() : fallback;
    }

    private static boolean readBoolean(JsonObject jsonObject, String key, boolean fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsBoolean() : fallback;
    }

    /**
     * Lenient machine id parser: a null or blank input returns an empty string so callers can
     * decide. A value without a colon gets "nltst:" prepended, and any other namespace, or text
     * that fails to parse, throws.
     */
    private static String normalizeMachinePath(String rawValue, String context) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isBlank()) {
            return "";
        }
        class_2960 identifier = class_2960.method_12829(trimmed.contains(":") ? trimmed : "nltst:" + trimmed);
        if (identifier == null || !"nltst".equals(identifier.method_12836())) {
            throw new IllegalStateException("Machine ids in " + context + " must be in the nltst namespace");
        }
        return identifier.method_12832();
    }

    /**
     * Same parsing as normalizeMachinePath, except that a blank input throws because a tier is
     * always required.
     */
    private static String normalizeTierReference(String rawValue, String context) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isBlank()) {
            throw new IllegalStateException("Missing machine tier in " + context);
        }
        class_2960 identifier = class_2960.method_12829(trimmed.contains(":") ? trimmed : "nltst:" + trimmed);
        if (identifier == null || !"nltst".equals(identifier.method_12836())) {
            throw new IllegalStateException("Machine tiers in " + context + " must be in the nltst namespace");
        }
        return identifier.method_12832();
    }

    /**
     * Parses like the other normalizers but returns the whole parsed id, keeping the namespace,
     * because it is used as a registry key.
     */
    private static class_2960 normalizeBlockId(String rawValue, String context) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isBlank()) {
            throw new IllegalStateException("Missing block id in " + context);
        }
        class_2960 identifier = class_2960.method_12829(trimmed.contains(":") ? trimmed : "nltst:" + trimmed);
        if (identifier == null || !"nltst".equals(identifier.method_12836())) {
            throw new IllegalStateException("Machine block ids in " + context + " must be in the nltst namespace");
        }
        return identifier;
    }

    /**
     * Only strips one trailing ".png", e.g. "front.png" becomes "front". No other path validation
     * happens, and blank input throws.
     */
    private static String normalizeTextureBasename(String rawValue, String context) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isBlank()) {
            throw new IllegalStateException("Blank texture basename in " + context);
        }
        return trimmed.endsWith(".png") ? trimmed.substring(0, trimmed.length() - 4) : trimmed;
    }

    /**
     * Removes a trailing ".json", e.g. "basic.json" becomes "basic". Other strings come back
     * unchanged.
     */
    private static String trimJsonExtension(String relativePath) {
        return relativePath.endsWith(".json") ? relativePath.substring(0, relativePath.length() - 5) : relativePath;
    }

    /**
     * Maps a case-insensitive, trimmed name onto one of six class_3620 constants. A null input
     * uses "iron_gray", and an unknown name throws with the given context.
     */
    private static class_3620 parseMapColor(String rawValue, String context) {
        String normalized = rawValue == null ? "iron_gray" : rawValue.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "iron_gray" -> class_3620.field_16005;
            case "black" -> class_3620.field_16009;
            case "stone_gray" -> class_3620.field_16023;
            case "gold" -> class_3620.field_15994;
            case "diamond_blue" -> class_3620.field_15983;
            case "raw_iron_pink" -> class_3620.field_33533;
            default -> throw new IllegalStateException("Unsupported map_color '" + rawValue + "' in " + context);
        };
    }

    /**
     * Accepts only "metal" or "stone", case-insensitively. A null input means "metal", and
     * anything else throws.
     */
    private static class_2498 parseSoundGroup(String rawValue, String context) {
        String normalized = rawValue == null ? "metal" : rawValue.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "metal" -> class_2498.field_11533;
            case "stone" -> class_2498.field_11544;
            default -> throw new IllegalStateException("Unsupported sound_group '" + rawValue + "' in " + context);
        };
    }

    /**
     * Shell kind of a tier. The lit flag controls whether a machine may declare lit_face_texture
     * and is passed to the shell block when it is created.
     */
    public enum MachineShellKind {
        FRONT_FACING(false),
        FRONT_FACING_LIT(true);

        private final boolean supportsLitState;

        MachineShellKind(boolean supportsLitState) {
            this.supportsLitState = supportsLitState;
        }

        public boolean supportsLitState() {
            return supportsLitState;
        }

        /**
         * Trimmed and lower-cased before matching. A missing shell_kind reaches this method as an
         * empty string and throws, so each tier must declare one.
         */
        private static MachineShellKind fromToken(String rawValue, String context) {
            return switch (rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT)) {
                case "front_facing" -> FRONT_FACING;
                case "front_facing_lit" -> FRONT_FACING_LIT;
                default -> throw new IllegalStateException("Unsupported shell_kind '" + rawValue + "' in " + context);
            };
        }
    }

    /**
     * Texture basenames of the five tier faces, each already stripped of ".png" and guaranteed
     * non-blank by MachineTierDefinition.fromJson.
     */
    public record MachineTierTextures(
            String front,
            String back,
            String sides,
            String top,
            String bottom
    ) {
    }

    /**
     * Defaults from a tier file. The four string fields are empty when unset, and the remaining
     * fields have already been parsed and defaulted in fromJson.
     */
    public record TierDefaults(
            String guiLayoutName,
            String networkInputSides,
            String networkOutputSides,
            String externalSides,
            class_3620 mapColor,
            float strength,
            boolean requiresTool,
            class_2498 soundGroup
    ) {
    }

    /**
     * Parsed tier. It is keyed in TIERS by tierId, which is the normalized form without namespace.
     */
    public record MachineTierDefinition(
            String tierId,
            MachineShellKind shellKind,
            DynamicEnergyGrade grade,
            MachineTierTextures textures,
            TierDefaults defaults
    ) {
        /**
         * Validates and parses one tier file. Unknown keys anywhere throw, the textures object and
         * its five entries are mandatory, and the defaults object may be absent.
         */
        private static MachineTierDefinition fromJson(class_2960 sourceId, JsonObject jsonObject, String context) {
            requireKnownKeys(jsonObject, MACHINE_TIER_KEYS, context);

            // The default tier id is the last path segment without ".json". For the reload id
            // "machine_tiers/basic.json" and for the built-in id "machine_tiers/basic", both give
            // "basic".
            String defaultTierId = trimJsonExtension(sourceId.method_12832().substring(sourceId.method_12832().lastIndexOf('/') + 1));
            String tierId = normalizeTierReference(readString(jsonObject, "tier_id", "nltst:" + defaultTierId), context + " tier_id");
            MachineShellKind shellKind = MachineShellKind.fromToken(readString(jsonObject, "shell_kind", ""), context + " shell_kind");
            // An explicit grade is parsed. Otherwise the grade is inferred from the tier id, so
            // renaming a tier can change its grade when the key is omitted.
            DynamicEnergyGrade grade = jsonObject.has("grade")
                    ? DynamicEnergyGrade.parse(readString(jsonObject, "grade", ""), context + " grade")
                    : DynamicEnergyGrade.inferMachineTierGrade(tierId, context + " grade");

            // A textures value that is not a JSON object is treated the same as a missing one.
            JsonObject texturesObject = jsonObject.has("textures") && jsonObject.get("textures").isJsonObject()
                    ? jsonObject.getAsJsonObject("textures")
                    : null;
            if (texturesObject == null) {
                throw new IllegalStateException("Missing textures object in " + context);
            }
            requireKnownKeys(texturesObject, MACHINE_TIER_TEXTURE_KEYS, context + " textures");
            for (String textureKey : MACHINE_TIER_TEXTURE_KEYS) {
                if (!texturesObject.has(textureKey)) {
                    throw new IllegalStateException("Missing tier texture key '" + textureKey + "' in " + context);
                }
            }

            MachineTierTextures textures = new MachineTierTextures(
                    normalizeTextureBasename(readString(texturesObject, "front", ""), context + " textures.front"),
                    normalizeTextureBasename(readString(texturesObject, "back", ""), context + " textures.back"),
                    normalizeTextureBasename(readString(texturesObject, "sides", ""), context + " textures.sides"),
                    normalizeTextureBasename(readString(texturesObject, "top", ""), context + " textures.top"),
                    normalizeTextureBasename(readString(texturesObject, "bottom", ""), context + " textures.bottom")
            );

            // A missing or non-object defaults value becomes an empty object, so every default
            // below falls back to its built-in value.
            JsonObject defaultsObject = jsonObject.has("defaults") && jsonObject.get("defaults").isJsonObject()
                    ? jsonObject.getAsJsonObject("defaults")
                    : new JsonObject();
            requireKnownKeys(defaultsObject, MACHINE_TIER_DEFAULT_KEYS, context + " defaults");

            // strength defaults to 5.0 and is clamped to at least 0.1, so 0 or a negative value
            // becomes 0.1. requires_tool defaults to true.
            TierDefaults defaults = new TierDefaults(
                    readString(defaultsObject, "gui_layout_name", ""),
                    readString(defaultsObject, "network_input_sides", ""),
                    readString(defaultsObject, "network_output_sides", ""),
                    readString(defaultsObject, "external_sides", ""),
                    parseMapColor(readString(defaultsObject, "map_color", "iron_gray"), context + " defaults.map_color"),
                    Math.max(0.1F, readFloat(defaultsObject, "strength", 5.0F)),
                    readBoolean(defaultsObject, "requires_tool", true),
                    parseSoundGroup(readString(defaultsObject, "sound_group", "metal"), context + " defaults.sound_group")
            );

            return new MachineTierDefinition(tierId, shellKind, grade, textures, defaults);
        }
    }

    /**
     * Startup-fixed facts about a machine. Reload compares the block id, tier id and both face
     * textures against these values and rejects any change.
     */
    public record BuiltinMachineRegistration(
            String machineId,
            class_2960 blockId,
            String tierId,
            String faceTexture,
            String litFaceTexture,
            class_2248 block,
            class_1792 item
    ) {
    }

    /**
     * Result of the startup load. Both maps are wrapped read-only by loadBuiltinMachineSet.
     */
    private record MachineLoadResult(
            Map<String, MachineTierDefinition> tiers,
            Map<String, MachineBlueprint> machines
    ) {
    }

    /**
     * Unparsed package JSON with its source id and folder name. The folder name must match the
     * machine id at compile time.
     */
    private record CanonicalPackageResource(
            class_2960 sourceId,
            String folderName,
            JsonObject jsonObject
    ) {
    }

    /**
     * Raw legacy JSON kept until the owning registration's tier is known, so it can be parsed with
     * that tier's grade.
     */
    private record LegacyMachineResource(
            class_2960 sourceId,
            JsonObject jsonObject
    ) {
    }

    /**
     * Compiled machine carrying everything needed to register its block and item, plus its runtime
     * definition.
     */
    private record MachineBlueprint(
            String machineId,
            class_2960 blockId,
            MachineTierDefinition tier,
            String faceTexture,
            String litFaceTexture,
            boolean customBlockModel,
            GenericMachineBlockEntity.MachineDefinition machineDefinition
    ) {
    }
}
