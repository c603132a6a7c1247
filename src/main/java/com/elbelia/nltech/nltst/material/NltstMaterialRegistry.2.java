package com.elbelia.nltech.nltst.material;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.world.overworld.ResourceProvinceEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;

public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * This is the exact, case-sensitive list of module file names allowed inside a package folder.
     * Any other name stops loading.
     */
    private static final Set<String> PACKAGE_MODULE_FILES = Set.of(
            "material.json",
            "fluid.json",
            "gas.json",
            "containers.json",
            "solids.json",
            "ore.json",
            "processing.json",
            "electrical.json",
            "logistics.json",
            "worldgen.json",
            "ui.json"
    );
    /**
     * Insertion-ordered, so iteration follows package load order.
     */
    private static final Map<class_2960, CompiledMaterial> MATERIALS = new LinkedHashMap<>();
    private static final Map<class_2960, RegisteredContent> REGISTERED_CONTENT = new LinkedHashMap<>();
    private static final Map<class_2960, Map<ManifestationType, ManifestationContent>> REGISTERED_MANIFESTATIONS = new LinkedHashMap<>();
    /**
     * Keyed by block instance identity, not equals(), so each registered block object maps to
     * exactly one reference.
     */
    private static final Map<class_2248, ManifestationReference> BLOCK_MANIFESTATIONS = new IdentityHashMap<>();
    private static final Map<String, ElementAccessDefinition> ELEMENT_ACCESS = new LinkedHashMap<>();

    @Nullable
    public static ManifestationReference getBlockManifestation(class_2248 block) {
        // Returns null for any block that has no registered manifestation.
        return BLOCK_MANIFESTATIONS.get(block);
    }

    @Override
    public class_2960 getFabricId() {
        return new class_2960("nltst", "material_registry");
    }

    /**
     * Everything is loaded and compiled into locals before any static map is touched. If any file
     * fails to parse, validate or compile, the exception leaves the previously published materials
     * and element access in place.
     */
    @Override
    public void method_14491(class_3300 manager) {
        Map<class_2960, MaterialPackageDefinition> definitions = loadDefinitions(manager);
        Map<String, ElementAccessDefinition> elementAccess = loadElementAccess(manager);
        Map<class_2960, CompiledMaterial> compiled = new LinkedHashMap<>();
        // Each package is compiled against the full new definitions map and the new element access
        // table, not against the currently published ones.
        for (MaterialPackageDefinition definition : definitions.values()) {
            compiled.put(
                    definition.id(),
                    definition.compile(registeredManifestations(definition.id()), manager, definitions, elementAccess)
            );
        }
        // The static maps are cleared and refilled in place rather than reassigned, so code
        // holding these map references sees the new contents. The two maps are not swapped
        // together as one step.
        ELEMENT_ACCESS.clear();
        ELEMENT_ACCESS.putAll(elementAccess);
        MATERIALS.clear();
        MATERIALS.putAll(compiled);
        // Runs only after MATERIALS holds the new set, so anything the engine rebuilds after the
        // clear reads the reloaded materials.
        ResourceProvinceEngine.get().clearCaches();
        Nltst.LOGGER.info("Loaded {} compiled material packages", MATERIALS.size());
    }

    private static Map<class_2960, MaterialPackageDefinition> loadBuiltinDefinitions() {
        Map<class_2960, MaterialPackageDefinition> packages = new LinkedHashMap<>();
        packages.putAll(loadBuiltinPackageDefinitions());
        mergeLegacyDefinitions(packages, loadBuiltinLegacyDefinitions(), "built-in");
        return packages;
    }

    /**
     * Canonical packages go in first and legacy definitions are merged after them. A legacy id
     * equal to a package id throws rather than overriding it.
     */
    private static Map<class_2960, MaterialPackageDefinition> loadDefinitions(class_3300 manager) {
        Map<class_2960, MaterialPackageDefinition> packages = new LinkedHashMap<>();
        packages.putAll(loadPackageDefinitions(manager));
        mergeLegacyDefinitions(packages, loadLegacyDefinitions(manager), "reload");
        return packages;
    }

    private static Map<class_2960, MaterialPackageDefinition> loadBuiltinPackageDefinitions() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path root = modContainer.findPath("data/nltst/materials").orElse(null);
        if (root == null || !Files.exists(root)) {
            return Map.of();
        }

        Map<String, Map<String, JsonObject>> bundles = new LinkedHashMap<>();
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> root.relativize(path).toString()))
                    .toList();
            for (Path file : files) {
                // Windows separators are normalized so the split below works on every platform.
                String relative = root.relativize(file).toString().replace('\\', '/');
                String[] parts = relative.split("/");
                // Only materials/<material>/<module>.json is accepted. A file directly under the
                // root, or one nested deeper, stops the whole scan.
                if (parts.length != 2) {
                    throw new IllegalStateException(
                            "Material package file '" + relative + "' is illegal. Use data/nltst/materials/<material>/<module>.json"
                    );
                }
                String materialFolder = parts[0];
                String moduleFile = parts[1];
                validateModuleFileName(moduleFile, "built-in material package " + materialFolder);
                try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                    if (jsonObject == null) {
                        throw new IllegalStateException("Empty JSON in built-in material package file " + relative);
                    }
                    bundles.computeIfAbsent(materialFolder, ignored -> new LinkedHashMap<>()).put(moduleFile, jsonObject);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to scan built-in material packages", exception);
        }

        Map<class_2960, MaterialPackageDefinition> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, JsonObject>> entry : bundles.entrySet()) {
            class_2960 defaultId = new class_2960("nltst", entry.getKey());
            MaterialPackageDefinition definition = MaterialPackageDefinition.fromModules(
                    defaultId,
                    entry.getValue(),
                    false,
                    "built-in material package " + defaultId
            );
            // The duplicate check uses definition.id(), not the folder-derived default id. This is
            // because fromModules may return an id other than nltst:<folder>.
            if (definitions.put(definition.id(), definition) != null) {
                throw new IllegalStateException("Duplicate built-in material package id " + definition.id());
            }
        }
        return definitions;
    }

    private static Map<class_2960, MaterialPackageDefinition> loadPackageDefinitions(class_3300 manager) {
        Map<class_2960, class_3298> resources = manager.method_14488("materials", id -> id.method_12832().endsWith(".json"));
        // Sorting by the full id string ("namespace:path") keeps bundle and module order stable
        // regardless of the order the resource manager returns them in.
        List<Map.Entry<class_2960, class_3298>> files = resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)))
                .toList();

        Map<String, Map<String, JsonObject>> bundles = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> file : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                // An empty resource file is skipped here. The built-in scan at 127 treats the same
                // case as an error.
                if (jsonObject == null) {
                    continue;
                }
                // method_14488 returns paths that start with "materials/", so stripping that
                // prefix leaves "<material>/<module>.json".
                String relative = file.getKey().method_12832().substring("materials/".length());
                String[] parts = relative.split("/");
                if (parts.length != 2) {
                    throw new IllegalStateException(
                            "Material package resource '" + file.getKey() + "' is illegal. Use materials/<material>/<module>.json"
                    );
                }
                String materialFolder = parts[0];
                String moduleFile = parts[1];
                validateModuleFileName(moduleFile, "material package " + materialFolder);
                // The bundle key is "namespace:folder", so equal folder names in different
                // namespaces form separate packages. Namespaces cannot contain ':', so the split
                // at 185 on the first colon recovers both parts exactly.
                bundles.computeIfAbsent(file.getKey().method_12836() + ":" + materialFolder, ignored -> new LinkedHashMap<>())
                        .put(moduleFile, jsonObject);
            } catch (Exception exception) {
                throw new IllegalStateException("Failed to parse material package resource " + file.getKey(), exception);
            }
        }

        Map<class_2960, MaterialPackageDefinition> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, JsonObject>> entry : bundles.entrySet()) {
            String[] namespaceAndFolder = entry.getKey().split(":", 2);
            class_2960 defaultId = new class_2960(namespaceAndFolder[0], namespaceAndFolder[1]);
            MaterialPackageDefinition definition = MaterialPackageDefinition.fromModules(
                    defaultId,
                    entry.getValue(),
                    false,
                    "material package " + defaultId
            );
            if (definitions.put(definition.id(), definition) != null) {
                throw new IllegalStateException("Duplicate material package id " + definition.id());
            }
        }
        return definitions;
    }

    /**
     * Unlike material packages, element access is mandatory. A missing or empty file throws
     * instead of producing an empty table.
     */
    private static Map<String, ElementAccessDefinition> loadBuiltinElementAccess() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path path = modContainer.findPath("data/nltst/system/chemistry/element_access.json").orElse(null);
        if (path == null || !Files.exists(path)) {
            throw new IllegalStateException("Missing global element access authority data/nltst/system/chemistry/element_access.json");
        }

        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
            if (jsonObject == null) {
                throw new IllegalStateException("Empty JSON in global element access authority data/nltst/system/chemistry/element_access.json");
            }
            return parseElementAccessDefinitions(jsonObject, "built-in element access authority");
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read global element access authority data/nltst/system/chemistry/element_access.json", exception);
        }
    }

    private static Map<String, ElementAccessDefinition> loadElementAccess(class_3300 manager) {
        class_2960 resourceId = new class_2960("nltst", "system/chemistry/element_access.json");
        // method_14486 yields an empty Optional when no pack supplies the file, which is turned
        // into a hard failure here.
        class_3298 resource = manager.method_14486(resourceId)
                .orElseThrow(() -> new IllegalStateException("Missing global element access authority " + resourceId));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8))) {
            JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
            if (jsonObject == null) {
                throw new IllegalStateException("Empty JSON in global element access authority " + resourceId);
            }
            return parseElementAccessDefinitions(jsonObject, "element access authority " + resourceId);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read global element access authority " + resourceId, exception);
        }
    }

    private static Map<String, ElementAccessDefinition> parseElementAccessDefinitions(JsonObject jsonObject, String context) {
        requireKnownKeys(jsonObject, Set.of("elements"), context);
        if (!jsonObject.has("elements") || !jsonObject.get("elements").isJsonArray()) {
            throw new IllegalStateException(context + " must declare an elements array");
        }

        Map<String, ElementAccessDefinition> output = new LinkedHashMap<>();
        JsonArray elements = jsonObject.getAsJsonArray("elements");
        for (int index = 0; index < elements.size(); index++) {
            // Gson throws if an entry is not a JSON object, so a stray string or number in the
            // array fails the load.
            JsonObject elementObject = elements.get(index).getAsJsonObject();
            requireKnownKeys(elementObject, Set.of("symbol", "extract_grade", "refine_grade", "group_tags", "notes"), context + " elements[" + index + "]");
            // The blank check that follows rejects any symbol that is absent or normalizes to
            // blank.
            String symbol = normalizeElementSymbol(readString(elementObject, "symbol", ""));
            if (symbol.isBlank()) {
                throw new IllegalStateException(context + " elements[" + index + "] is missing a valid symbol");
            }
            ElementAccessDefinition definition = new ElementAccessDefinition(
                    symbol,
                    ProgressionGrade.parse(readString(elementObject, "extract_grade", ""), context + " " + symbol + " extract_grade"),
                    ProgressionGrade.parse(readString(elementObject, "refine_grade", ""), context + " " + symbol + " refine_grade"),
                    readStringSet(elementObject, "group_tags"),
                    trimmedOrNull(readString(elementObject, "notes", ""))
            );
            // An element must never be refinable at a lower grade than it can be extracted.
            if (definition.refineGrade().lowerThan(definition.extractGrade())) {
                throw new IllegalStateException(context + " " + symbol + " refine_grade cannot be below extract_grade");
            }
            // Duplicates are detected after normalization. Two entries whose raw symbols normalize
            // to the same text therefore collide.
            if (output.put(symbol, definition) != null) {
                throw new IllegalStateException("Duplicate element access entry for symbol " + symbol + " in " + context);
            }
        }
        // The caller receives a read-only view.
        return Collections.unmodifiableMap(output);
    }

    private static Map<class_2960, MaterialPackageDefinition> loadBuiltinLegacyDefinitions() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path root = modContainer.findPath("data/nltst/material_definitions").orElse(null);
        if (root == null || !Files.exists(root)) {
            return Map.of();
        }

        Map<class_2960, MaterialPackageDefinition> definitions = new LinkedHashMap<>();
        try (Stream<Path> stream = Files.walk(root)) {
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> root.relativize(path).toString()))
                    .toList();
            for (Path file : files) {
                try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                    if (jsonObject == null) {
                        continue;
                    }
                    // The id becomes "material_definitions/<relative path without .json>" in the
                    // nltst namespace. Files may sit at any depth under the root.
                    class_2960 fileId = new class_2960(
                            "nltst",
                            "material_definitions/" + trimJsonExtension(root.relativize(file).toString().replace('\\', '/'))
                    );
                    MaterialPackageDefinition definition = MaterialPackageDefinition.fromLegacyJson(
                            fileId,
                            jsonObject,
                            "built-in legacy material definition " + fileId
                    );
                    if (definitions.put(definition.id(), definition) != null) {
                        throw new IllegalStateException("Duplicate built-in legacy material id " + definition.id());
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to scan built-in legacy material definitions", exception);
        }
        return definitions;
    }

    private static Map<class_2960, MaterialPackageDefinition> loadLegacyDefinitions(class_3300 manager) {
        Map<class_2960, MaterialPackageDefinition> definitions = new LinkedHashMap<>();
        Map<class_2960, class_3298> resources = manager.method_14488("material_definitions", id -> id.method_12832().endsWith(".json"));
        List<Map.Entry<class_2960, class_3298>> files = resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)))
                .toList();

        for (Map.Entry<class_2960, class_3298> file : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                if (jsonObject == null) {
                    continue;
                }
                // The resource id is passed unchanged and still includes the .json extension.
                MaterialPackageDefinition definition = MaterialPackageDefinition.fromLegacyJson(
                        file.getKey(),
                        jsonObject,
                        "legacy material definition " + file.getKey()
                );
                if (definitions.put(definition.id(), definition) != null) {
                    throw new IllegalStateException("Duplicate legacy material id " + definition.id());
                }
            } catch (Exception exception) {
                throw new IllegalStateException("Failed to parse legacy material definition " + file.getKey(), exception);
            }
        }
        return definitions;
    }

    private static void mergeLegacyDefinitions(
            Map<class_2960, MaterialPackageDefinition> packages,
            Map<class_2960, MaterialPackageDefinition> legacyDefinitions,
            String phase
    ) {
        for (Map.Entry<class_2960, MaterialPackageDefinition> entry : legacyDefinitions.entrySet()) {
            // A collision fails the whole phase instead of letting either definition win. The
            // phase label tells the built-in pass apart from the reload pass.
            if (packages.containsKey(entry.getKey())) {
                throw new IllegalStateException(
                        "Legacy material definition for " + entry.getKey() + " conflicts with canonical materials/<material>/ package during " + phase
                );
            }
            packages.put(entry.getKey(), entry.getValue());
        }
    }

    private static void validateModuleFileName(String moduleFileName, String context) {
        if (!PACKAGE_MODULE_FILES.contains(moduleFileName)) {
            throw new IllegalStateException("Unknown module file '" + moduleFileName + "' in " + context);
        }
    }

    /**
     * computeIfAbsent reuses a material's existing manifestation map, so repeated calls add to it
     * rather than starting over. Each optional section registers only when present.
     */
    private static void registerBuiltinContent(MaterialPackageDefinition definition) {
        Map<ManifestationType, ManifestationContent> manifestationContent = REGISTERED_MANIFESTATIONS.computeIfAbsent(
                definition.id(),
                ignored -> new EnumMap<>(ManifestationType.class)
        );
        if (definition.fluid() != null) {
            registerBuiltinFluid(definition, manifestationContent);
        }
        if (definition.containers() != null) {
            registerBuiltinContainers(definition, manifestationContent);
        }
        if (definition.solids() != null) {
            registerBuiltinSolidForms(definition, manifestationContent);
        }
        if (definition.ore() != null) {
            registerBuiltinOreForms(definition, manifestationContent);
        }
        if (definition.electrical() != null) {
            registerBuiltinElectricalForms(definition, manifestationContent);
        }
        if (definition.logistics() != null) {
            registerBuiltinLogisticsForms(definition, manifestationContent);
        }
        // This must come after the section registrations, because buildRegisteredContent reads the
        // manifestation map they fill. Any earlier entry for the id is replaced.
        REGISTERED_CONTENT.put(definition.id(), buildRegisteredContent(definition, manifestationContent));
    }

    public record ManifestationReference(class_2960 materialId, ManifestationType type, @Nullable OreHost oreHost, @Nullable OreGrade oreGrade, double outputRatio) {
        public ManifestationReference(class_2960 materialId, ManifestationType type) {
            // Ore host and grade are derived from the type. With no grade the output ratio is 1.0;
            // otherwise it is the grade's default ratio.
            this(materialId, type, type.oreHost(), type.oreGrade(), type.oreGrade() == null ? 1.0 : type.oreGrade().defaultOutputRatio());
        }

        /**
         * Keeps materialId and type, and replaces only the ore fields.
         */
        public ManifestationReference withOreData(@Nullable OreHost oreHost, @Nullable OreGrade oreGrade, double outputRatio) {
            return new ManifestationReference(this.materialId, this.type, oreHost, oreGrade, outputRatio);
        }

        @Nullable
        public OreHost oreHost() {
            return this.oreHost;
        }

        @Nullable
        public OreGrade oreGrade() {
            return this.oreGrade;
        }
    }

    public record ElementAccessDefinition(String symbol, ProgressionGrade extractGrade, ProgressionGrade refineGrade, Set<String> groupTags, @Nullable String notes) {
        @Nullable
        public String notes() {
            return notes;
        }
    }

    public record ManifestationContent(
            class_2960 registryId,
            @Nullable class_1792 item,
            @Nullable class_2248 block,
            @Nullable NltstMaterialFluid stillFluid,
            @Nullable NltstMaterialFluid flowingFluid,
            boolean generatedAssets
    ) {
        @Nullable
        public class_1792 item() {
            return item;
        }

        @Nullable
        public class_2248 block() {
            return block;
        }

        @Nullable
        public NltstMaterialFluid stillFluid() {
            return stillFluid;
        }

        @Nullable
        public NltstMaterialFluid flowingFluid() {
            return flowingFluid;
        }
    }
}
