package com.elbelia.nltech.nltst.material;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeSize;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2404;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.Nullable;

/**
 * Turns material packages, made of per-module JSON files or a single legacy file, into
 * definitions. It then compiles them against the registered item, block and fluid content.
 */
public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {
    /**
     * Registered content is keyed by material id and read by compile(); a missing entry yields
     * null. The map keeps insertion order.
     */
    private static final Map<class_2960, RegisteredContent> REGISTERED_CONTENT = new LinkedHashMap<>();
    /**
     * This element access table is used by the single-argument compile().
     */
    private static final Map<String, ElementAccessDefinition> ELEMENT_ACCESS = new LinkedHashMap<>();

    /**
     * Holds registered game objects for one manifestation. Any of them may be null, depending on
     * the form.
     */
    public record ManifestationContent(
        class_2960 registryId,
        @Nullable class_1792 item,
        @Nullable class_2248 block,
        @Nullable NltstMaterialFluid stillFluid,
        @Nullable NltstMaterialFluid flowingFluid,
        boolean generatedAssets
    ) {
    }

    /**
     * Holds registered fluid content for one material together with the fluid settings it was
     * built with.
     */
    public record RegisteredContent(
        @Nullable NltstMaterialFluid stillFluid,
        @Nullable NltstMaterialFluid flowingFluid,
        @Nullable class_2404 fluidBlock,
        @Nullable MaterialBucketItem bucketItem,
        int tickRate,
        int levelDecreasePerBlock,
        float blastResistance
    ) {
    }

    public enum MaterialState {
        SOLID("solid"),
        LIQUID("liquid"),
        GAS("gas"),
        MOLTEN("molten"),
        SLURRY("slurry");

        private final String serializedName;

        MaterialState(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * The input is normalized before matching, and unknown states throw.
         */
        public static MaterialState parse(String rawValue) {
            String normalized = normalizeToken(rawValue);
            for (MaterialState value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return value;
                }
            }

            throw new IllegalStateException("Unsupported material state '" + rawValue + "'");
        }
    }

    public enum OreHost {
        STONE("stone", "Stone"),
        DEEPSLATE("deepslate", "Deepslate"),
        MOON("moon", "Moon");

        private final String serializedName;
        private final String displayName;

        OreHost(String serializedName, String displayName) {
            this.serializedName = serializedName;
            this.displayName = displayName;
        }

        public String serializedName() {
            return serializedName;
        }

        public String displayName() {
            return displayName;
        }

        /**
         * Works like MaterialState.parse, but adds the context to the error message.
         */
        public static OreHost parse(String rawValue, String context) {
            String normalized = normalizeToken(rawValue);
            for (OreHost value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return value;
                }
            }

            throw new IllegalStateException("Unsupported ore host '" + rawValue + "' in " + context);
        }
    }

    /**
     * Module records are null when their JSON file is absent. The thermal, render and UI profiles
     * are always present because they fall back to defaults.
     */
    public record MaterialPackageDefinition(
        class_2960 id,
        String translationKey,
        Set<String> categories,
        Set<String> tags,
        Set<String> families,
        MaterialState state,
        boolean visible,
        @Nullable FluidDefinition fluid,
        @Nullable GasDefinition gas,
        ThermalProfile thermal,
        @Nullable ToolingProfile tooling,
        @Nullable FuelProfile fuel,
        @Nullable ChemistryProfile chemistry,
        @Nullable StorageProfile storage,
        RenderProfile render,
        @Nullable ContainerModule containers,
        @Nullable SolidModule solids,
        @Nullable OreModule ore,
        @Nullable ProcessingModule processing,
        @Nullable ElectricalProfile electrical,
        @Nullable LogisticsProfile logistics,
        @Nullable WorldgenProfile worldgen,
        UiProfile ui
    ) {
        /**
         * material.json is parsed first, because the other modules need its id, state, visibility,
         * tags and categories. A missing material.json is an error.
         */
        public static MaterialPackageDefinition fromModules(
            class_2960 defaultMaterialId,
            Map<String, JsonObject> modules,
            boolean legacySource,
            String sourceDescription
        ) {
            JsonObject materialModule = modules.get("material.json");
            if (materialModule == null) {
                throw new IllegalStateException("Material package " + defaultMaterialId + " is missing required material.json");
            }

            ParsedMaterialCore core = parseMaterialCore(defaultMaterialId, materialModule, legacySource, sourceDescription);
            FluidDefinition fluid = modules.containsKey("fluid.json")
                ? parseFluid(core.materialId(), core.state(), core.visible(), modules.get("fluid.json"))
                : null;
            GasDefinition gas = modules.containsKey("gas.json")
                ? parseGas(core.materialId(), modules.get("gas.json"))
                : null;
            ContainerModule containers = modules.containsKey("containers.json")
                ? parseContainers(core.materialId(), modules.get("containers.json"), fluid != null, gas != null)
                : null;
            SolidModule solids = modules.containsKey("solids.json")
                ? parseSolids(core.materialId(), modules.get("solids.json"))
                : null;
            OreModule ore = modules.containsKey("ore.json")
                ? parseOre(core.materialId(), modules.get("ore.json"))
                : null;
            ProcessingModule processing = modules.containsKey("processing.json")
                ? parseProcessing(core.materialId(), modules.get("processing.json"))
                : null;
            ElectricalProfile electrical = modules.containsKey("electrical.json")
                ? parseElectrical(core.materialId(), modules.get("electrical.json"))
                : null;
            LogisticsProfile logistics = modules.containsKey("logistics.json")
                ? parseLogistics(core.materialId(), core.tags(), core.categories(), modules.get("logistics.json"))
                : null;
            WorldgenProfile worldgen = modules.containsKey("worldgen.json")
                ? parseWorldgen(core.materialId(), modules.get("worldgen.json"))
                : null;
            UiProfile ui = modules.containsKey("ui.json")
                ? parseUi(modules.get("ui.json"))
                : new UiProfile(EmiVisibility.PUBLIC);

            ToolingProfile tooling = core.tooling();
            if (ore != null) {
                // Ore materials get their solid forms and processing outputs forced on before the
                // logistics default below is checked. The forced forms include PLATE and ROD, so
                // every ore material also gets the default item pipe unless it ships
                // logistics.json. Moving this block below the logistics step would change that.
                solids = ensureUniformOreSolidModule(core.materialId(), solids);
                processing = ensureUniformOreProcessing(core.materialId(), processing);
                if (tooling == null) {
                    // Ore materials without authored tooling get a durability of 60, so their
                    // forced tool forms pass compile().
                    tooling = new ToolingProfile(60);
                }
            }

            // The default pipe applies only when logistics.json is absent and both PLATE and ROD
            // are enabled. An authored logistics.json, even a disabled one, suppresses it.
            if (logistics == null && canUseDefaultItemPipeLogistics(solids)) {
                logistics = defaultItemPipeLogistics(core.materialId());
            }

            return new MaterialPackageDefinition(
                core.materialId(),
                core.translationKey(),
                core.categories(),
                core.tags(),
                core.families(),
                core.state(),
                core.visible(),
                fluid,
                gas,
                core.thermal(),
                tooling,
                core.fuel(),
                core.chemistry(),
                core.storage(),
                core.render(),
                containers,
                solids,
                ore,
                processing,
                electrical,
                logistics,
                worldgen,
                ui
            );
        }

        /**
         * Forces every uniform ore solid form and the storage block on. Authored forms that are
         * already enabled are kept.
         */
        private static SolidModule ensureUniformOreSolidModule(class_2960 materialId, @Nullable SolidModule solids) {
            Map<ManifestationType, SolidFormDefinition> itemForms = new EnumMap<>(ManifestationType.class);
            if (solids != null) {
                itemForms.putAll(solids.itemForms());
            }

            for (ManifestationType type : uniformOreSolidForms()) {
                SolidFormDefinition existing = itemForms.get(type);
                // An authored form that is disabled is replaced by an enabled default. For ore
                // materials, writing false in solids.json therefore cannot switch off any of these
                // forms. An authored form that is already enabled keeps its own path and
                // visibility.
                if (existing == null || !existing.enabled()) {
                    itemForms.put(type, new SolidFormDefinition(true, defaultSolidFormPath(materialId, type), EmiVisibility.PUBLIC));
                }
            }

            BlockFormDefinition storageBlock = solids == null ? null : solids.storageBlock();
            if (storageBlock == null || !storageBlock.enabled()) {
                // The default storage block path is method_12832() + "_block", so a path of x
                // gives x_block.
                storageBlock = new BlockFormDefinition(true, materialId.method_12832() + "_block", EmiVisibility.PUBLIC);
            }

            return new SolidModule(Collections.unmodifiableMap(itemForms), storageBlock);
        }

        private static boolean canUseDefaultItemPipeLogistics(@Nullable SolidModule solids) {
            return hasEnabledSolidForm(solids, ManifestationType.PLATE)
                && hasEnabledSolidForm(solids, ManifestationType.ROD);
        }

        private static boolean hasEnabledSolidForm(@Nullable SolidModule solids, ManifestationType type) {
            if (solids == null) {
                return false;
            }
            SolidFormDefinition form = solids.itemForms().get(type);
            return form != null && form.enabled();
        }

        /**
         * The default is one small item pipe with transfer 16, packet 8, base latency 4 and
         * latency per block 1. Its gradient is empty.
         */
        private static LogisticsProfile defaultItemPipeLogistics(class_2960 materialId) {
            Map<ManifestationType, LogisticsPipeDefinition> pipes = new EnumMap<>(ManifestationType.class);
            pipes.put(
                ManifestationType.ITEM_PIPE_SMALL,
                new LogisticsPipeDefinition(
                    true,
                    DynamicLogisticsTransportKind.ITEM,
                    DynamicLogisticsPipeSize.SMALL,
                    16,
                    8,
                    4,
                    1,
                    OperatingEnvelope.DEFAULT
                )
            );
            return new LogisticsProfile(
                materialId.method_12832() + "_pipe",
                List.of(),
                Collections.unmodifiableMap(pipes)
            );
        }

        /**
         * These forms are forced on for every ore material. Each one needs a case in
         * defaultSolidFormPath, or that method throws.
         */
        private static List<ManifestationType> uniformOreSolidForms() {
            return List.of(
                ManifestationType.INGOT,
                ManifestationType.DUST,
                ManifestationType.IMPURE_DUST,
                ManifestationType.TINY_DUST,
                ManifestationType.NUGGET,
                ManifestationType.CRUSHED,
                ManifestationType.BOLT,
                ManifestationType.ROD,
                ManifestationType.PLATE,
                ManifestationType.DOUBLE_PLATE,
                ManifestationType.REINFORCEMENT,
                ManifestationType.HAMMER,
                ManifestationType.FILE,
                ManifestationType.DIE,
                ManifestationType.DRAWPLATE,
                ManifestationType.WRENCH,
                ManifestationType.KNIFE,
                ManifestationType.CRUSHING_SHARD
            );
        }

        private static String defaultSolidFormPath(class_2960 materialId, ManifestationType type) {
            String basePath = materialId.method_12832();
            String suffix = switch (type) {
                case INGOT -> "ingot";
                case DUST -> "dust";
                case IMPURE_DUST -> "impure_dust";
                case TINY_DUST -> "tiny_dust";
                case NUGGET -> "nugget";
                case CRUSHED -> "crushed";
                case BOLT -> "bolt";
                case ROD -> "rod";
                case PLATE -> "plate";
                case DOUBLE_PLATE -> "double_plate";
                case REINFORCEMENT -> "reinforcement";
                case HAMMER -> "hammer";
                case FILE -> "file";
                case DIE -> "die";
                case DRAWPLATE -> "drawplate";
                case WRENCH -> "wrench";
                case KNIFE -> "knife";
                case CRUSHING_SHARD -> "crushing_shard";
                // Types outside the uniform list have no default path.
                default -> throw new IllegalArgumentException("No default solid item path for " + type.serializedName());
            };
            return basePath + "_" + suffix;
        }

        /**
         * Adds the ore feed tags and any missing uniform ore outputs while keeping the authored
         * module.
         */
        private static ProcessingModule ensureUniformOreProcessing(class_2960 materialId, @Nullable ProcessingModule processing) {
            // A blank feed class can occur only when processing.json is absent, because
            // parseProcessing rejects blank values. In that case the feed class becomes "ore".
            String feedClass = processing == null || processing.feedClass().isBlank() ? "ore" : processing.feedClass();
            LinkedHashSet<String> processTags = new LinkedHashSet<>();
            if (processing != null) {
                processTags.addAll(processing.processTags());
            }
            // The uniform tags are appended after the authored ones. Duplicates collapse and
            // insertion order is kept.
            processTags.add("ore_feedstock");
            processTags.add("early_feed");

            List<ProcessingCandidateDefinition> outputs = new ArrayList<>();
            Set<ProcessingForm> existingForms = EnumSet.noneOf(ProcessingForm.class);
            if (processing != null) {
                outputs.addAll(processing.candidateOutputs());
                // Only outputs that target this same material count as already covering a form.
                // Outputs for other targets never suppress the uniform defaults.
                for (ProcessingCandidateDefinition candidate : processing.candidateOutputs()) {
                    if (candidate.target().materialId().equals(materialId)) {
                        existingForms.addAll(candidate.legalForms());
                    }
                }
            }

            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.CRUSHED_ORE, Set.of("primitive_crusher", "crusher"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.IMPURE_DUST, Set.of("sieve", "separator", "grinder"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.DUST, Set.of("washer", "refinery", "heat_refine"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.TINY_DUST, Set.of("crusher", "grinder"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.NUGGET, Set.of("thermal"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.INGOT, Set.of("thermal"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.PLATE, Set.of("press"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.DOUBLE_PLATE, Set.of("press"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.REINFORCEMENT, Set.of("press"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.ROD, Set.of("shaper"));
            addUniformOreProcessingCandidate(materialId, outputs, existingForms, ProcessingForm.BOLT, Set.of("shaper"));

            return new ProcessingModule(feedClass, Collections.unmodifiableSet(processTags), List.copyOf(outputs));
        }

        private static void addUniformOreProcessingCandidate(
            class_2960 materialId,
            List<ProcessingCandidateDefinition> outputs,
            Set<ProcessingForm> existingForms,
            ProcessingForm form,
            Set<String> processFamilies
        ) {
            // Set.add returns false when the form is already covered, so authored outputs win.
            // Adding the form here also stops a later call from adding it twice.
            if (!existingForms.add(form)) {
                return;
            }
            // Uniform outputs are FEEDSTOCK at grade F with count 1 and chance 1.0. They target
            // this material itself, so compile() checks their forms against this material's own
            // solid forms.
            outputs.add(new ProcessingCandidateDefinition(
                ProcessingOutputClass.FEEDSTOCK,
                new ProcessingTargetDefinition(materialId, null),
                ProgressionGrade.F,
                Set.of(form),
                1,
                1.0D,
                processFamilies
            ));
        }

        public static MaterialPackageDefinition fromLegacyJson(class_2960 fileIdentifier, JsonObject jsonObject, String sourceDescription) {
            // Legacy files do not accept tooling. Their fluid, deposit and ui keys are split into
            // module files below.
            requireKnownKeys(
                jsonObject,
                Set.of("material_id", "translation_key", "categories", "tags", "families", "state", "visible", "fluid", "thermal", "fuel", "deposit", "chemistry", "storage", "render", "ui"),
                sourceDescription
            );
            // The file path must start with "material_definitions/". The prefix is cut by length,
            // so a shorter path throws and a different prefix yields a wrong id.
            class_2960 defaultMaterialId = new class_2960(
                fileIdentifier.method_12836(),
                trimJsonExtension(fileIdentifier.method_12832().substring("material_definitions/".length()))
            );

            Map<String, JsonObject> modules = new LinkedHashMap<>();
            JsonObject materialModule = new JsonObject();
            copyIfPresent(jsonObject, materialModule, "material_id");
            copyIfPresent(jsonObject, materialModule, "translation_key");
            copyIfPresent(jsonObject, materialModule, "categories");
            copyIfPresent(jsonObject, materialModule, "tags");
            copyIfPresent(jsonObject, materialModule, "families");
            copyIfPresent(jsonObject, materialModule, "state");
            copyIfPresent(jsonObject, materialModule, "visible");
            copyIfPresent(jsonObject, materialModule, "thermal");
            copyIfPresent(jsonObject, materialModule, "fuel");
            copyIfPresent(jsonObject, materialModule, "chemistry");
            copyIfPresent(jsonObject, materialModule, "storage");
            copyIfPresent(jsonObject, materialModule, "render");
            modules.put("material.json", materialModule);

            if (jsonObject.has("fluid")) {
                JsonObject fluidModule = jsonObject.getAsJsonObject("fluid").deepCopy();
                JsonObject containersModule = new JsonObject();

                // Legacy bucket flags become a bucket entry in containers.json sourced from
                // liquid, and bucket_item_id is carried over as item_id.
                if (fluidModule.has("bucket_enabled") && fluidModule.get("bucket_enabled").getAsBoolean()) {
                    JsonObject bucket = new JsonObject();
                    bucket.addProperty("enabled", true);
                    bucket.addProperty("source", "liquid");
                    if (fluidModule.has("bucket_item_id")) {
                        bucket.add("item_id", fluidModule.get("bucket_item_id").deepCopy());
                    }
                    containersModule.add("bucket", bucket);
                }

                // These keys are stripped from the copy because parseFluid rejects unknown keys.
                // The deep copy leaves the caller's JSON unchanged.
                fluidModule.remove("bucket_enabled");
                fluidModule.remove("bucket_item_id");
                modules.put("fluid.json", fluidModule);

                // containers.json is written only when a bucket was requested.
                if (!containersModule.entrySet().isEmpty()) {
                    modules.put("containers.json", containersModule);
                }
            }

            // A legacy deposit becomes the worldgen reservoir.
            if (jsonObject.has("deposit")) {
                JsonObject worldgenModule = new JsonObject();
                worldgenModule.add("reservoir", jsonObject.getAsJsonObject("deposit").deepCopy());
                modules.put("worldgen.json", worldgenModule);
            }

            if (jsonObject.has("ui")) {
                modules.put("ui.json", jsonObject.getAsJsonObject("ui").deepCopy());
            }

            // The legacy flag lets material_id differ from the file-derived id and makes the state
            // default to liquid.
            return fromModules(defaultMaterialId, modules, true, sourceDescription);
        }

        public CompiledMaterial compile(
            Map<ManifestationType, ManifestationContent> registeredManifestations
        ) {
            // Only this definition is visible as a processing target or secondary ore, and
            // resourceManager is null, so placed features are not checked against server data. Any
            // processing output or secondary ore naming another material fails here with an
            // unknown-material error.
            return compile(registeredManifestations, null, Map.of(id, this), ELEMENT_ACCESS);
        }

        /**
         * Validates cross-module rules and builds the compiled manifestations. Throws
         * IllegalStateException on the first violation found.
         */
        public CompiledMaterial compile(
            Map<ManifestationType, ManifestationContent> registeredManifestations,
            @Nullable class_3300 resourceManager,
            Map<class_2960, MaterialPackageDefinition> allDefinitions,
            Map<String, ElementAccessDefinition> elementAccess
        ) {
            // These rules repeat the checks in parseFluid so that definitions built without the
            // parser are held to the same rules.
            if (fluid != null && fluid.placeable() && state != MaterialState.LIQUID && state != MaterialState.MOLTEN && state != MaterialState.SLURRY) {
                throw new IllegalStateException("Material " + id + " is placeable but state '" + state.serializedName() + "' cannot produce a world fluid");
            }

            if (fluid != null && fluid.placeable() && !visible) {
                throw new IllegalStateException("Material " + id + " cannot be placeable while marked invisible");
            }

            // Each declared module must enable at least one real form. A module that enables
            // nothing is an authoring error rather than being silently ignored.
            if (containers != null && containers.forms().isEmpty()) {
                throw new IllegalStateException("Material " + id + " declares containers.json but enables no real container forms");
            }
            // A solids module passes if either an item form or the storage block is enabled. The
            // ore normalization always enables both.
            if (solids != null && solids.itemForms().values().stream().noneMatch(SolidFormDefinition::enabled) && !solids.storageBlock().enabled()) {
                throw new IllegalStateException("Material " + id + " declares solids.json but enables no real solid forms");
            }
            if (ore != null && ore.hostForms().values().stream().noneMatch(BlockFormDefinition::enabled)) {
                throw new IllegalStateException("Material " + id + " declares ore.json but enables no ore host variants");
            }
            if (electrical != null && electrical.enabledWireSizes().isEmpty()) {
                throw new IllegalStateException("Material " + id + " declares electrical.json but enables no wire sizes");
            }
            if (logistics != null && logistics.enabledPipeClasses().isEmpty()) {
                throw new IllegalStateException("Material " + id + " declares logistics.json but enables no pipe classes");
            }
            boolean hasResourceProvince = worldgen != null
                && worldgen.resourceProvince() != null
                && worldgen.resourceProvince().enabled();
            // worldgen.json must carry a reservoir, at least one ore feature or an enabled
            // resource province.
            if (worldgen != null
                && worldgen.reservoir() == null
                && worldgen.oreFeatures().isEmpty()
                && !hasResourceProvince) {
                throw new IllegalStateException("Material " + id + " declares worldgen.json but no real worldgen sections are enabled");
            }
            // Reservoirs need fluid.json, and ore features need ore.json.
            if (worldgen != null && worldgen.reservoir() != null && fluid == null) {
                throw new IllegalStateException("Material " + id + " declares a reservoir but has no fluid.json manifestation");
            }
            if (worldgen != null && !worldgen.oreFeatures().isEmpty() && ore == null) {
                throw new IllegalStateException("Material " + id + " declares ore_features in worldgen.json but has no ore.json host variants");
            }
            // Fluid overrides are applied to the render first because the wire and pipe gradients
            // are resolved from this adjusted render.
            RenderProfile effectiveRender = render.withFluidOverrides(fluid, state);
            ElectricalProfile effectiveElectrical = electrical == null
                ? null
                : electrical.withGradient(resolveWireGradient(id, electrical, effectiveRender));
            LogisticsProfile effectiveLogistics = logistics == null
                ? null
                : logistics.withGradient(resolveLogisticsGradient(id, logistics, effectiveRender));
            // Processing targets are resolved against every known definition, not only this one.
            CompiledProcessingProfile effectiveProcessing = processing == null ? null : compileProcessing(id, processing, allDefinitions, elementAccess);

            Map<ManifestationType, CompiledManifestation> compiledManifestations = new EnumMap<>(ManifestationType.class);
            if (fluid != null) {
                ManifestationContent content = registeredManifestations.get(ManifestationType.LIQUID);
                // Only placeable fluids must have a registered LIQUID. A non-placeable fluid
                // compiles with null content.
                if (fluid.placeable() && content == null) {
                    throw new IllegalStateException(
                        "Material " + id + " is placeable but has no registered LIQUID manifestation. "
                            + "Registrable manifestations must come from built-in material packages."
                    );
                }
                // A non-placeable fluid can be stored here with null content.
                compiledManifestations.put(
                    ManifestationType.LIQUID,
                    new CompiledManifestation(
                        ManifestationType.LIQUID,
                        "fluid.json",
                        ui.emiVisibility(),
                        fluidTransportClasses(fluid),
                        true,
                        content
                    )
                );
            }
            // Gas is never backed by registered content and is flagged false, unlike every other
            // manifestation.
            if (gas != null) {
                compiledManifestations.put(
                    ManifestationType.GAS,
                    new CompiledManifestation(
                        ManifestationType.GAS,
                        "gas.json",
                        ui.emiVisibility(),
                        Set.of("gas", "tank"),
                        false,
                        null
                    )
                );
            }

            if (containers != null) {
                for (Map.Entry<ManifestationType, ContainerDefinition> entry : containers.forms().entrySet()) {
                    if (!entry.getValue().enabled()) {
                        continue;
                    }
                    ContainerDefinition container = entry.getValue();
                    // Containers are compiled after LIQUID and GAS so this lookup sees them. It
                    // also catches containers enabled by a bare true in containers.json, which
                    // skip the fluid.json and gas.json checks in parseContainerForm.
                    if (!compiledManifestations.containsKey(container.sourceManifestation())) {
                        throw new IllegalStateException(
                            "Material " + id + " declares container " + entry.getKey().serializedName()
                                + " from " + container.sourceManifestation().serializedName()
                                + " but that source manifestation is not enabled"
                        );
                    }
                    ManifestationContent content = registeredManifestations.get(entry.getKey());
                    if (content == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares " + entry.getKey().serializedName()
                                + " but it has no registered item manifestation"
                        );
                    }
                    compiledManifestations.put(
                        entry.getKey(),
                        new CompiledManifestation(
                            entry.getKey(),
                            "containers.json",
                            container.visibility(),
                            containerTransportClasses(container, fluid),
                            true,
                            content
                        )
                    );
                }
            }

            if (solids != null) {
                for (Map.Entry<ManifestationType, SolidFormDefinition> entry : solids.itemForms().entrySet()) {
                    if (!entry.getValue().enabled()) {
                        continue;
                    }
                    ManifestationContent content = registeredManifestations.get(entry.getKey());
                    if (content == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares solid form " + entry.getKey().serializedName()
                                + " but it has no registered item manifestation"
                        );
                    }
                    // Durability-bearing tools need material.json tooling. Any ore material
                    // already has tooling through the default of 60 set in fromModules.
                    if (entry.getKey().isDurabilityBearingTool()) {
                        if (tooling == null) {
                            throw new IllegalStateException(
                                "Material " + id + " enables " + entry.getKey().serializedName()
                                    + " but material.json is missing tooling.durability"
                            );
                        }
                        // A missing INGOT entry counts as disabled. Durability tools therefore
                        // need an enabled ingot in this same material as well as tooling.
                        if (!solids.itemForms().getOrDefault(ManifestationType.INGOT, new SolidFormDefinition(false, "", EmiVisibility.PUBLIC)).enabled()) {
                            throw new IllegalStateException(
                                "Material " + id + " enables " + entry.getKey().serializedName()
                                    + " but has no NLTST ingot manifestation"
                            );
                        }
                    }
                    Set<String> transportClasses = entry.getKey().isDurabilityBearingTool()
                        ? Set.of("solid", "item", "durability_tool")
                        : Set.of("solid", "item");
                    compiledManifestations.put(
                        entry.getKey(),
                        new CompiledManifestation(
                            entry.getKey(),
                            "solids.json",
                            entry.getValue().visibility(),
                            transportClasses,
                            true,
                            content
                        )
                    );
                }

                if (solids.storageBlock().enabled()) {
                    ManifestationContent content = registeredManifestations.get(ManifestationType.STORAGE_BLOCK);
                    if (content == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares storage_block but it has no registered block manifestation"
                        );
                    }
                    compiledManifestations.put(
                        ManifestationType.STORAGE_BLOCK,
                        new CompiledManifestation(
                            ManifestationType.STORAGE_BLOCK,
                            "solids.json",
                            solids.storageBlock().visibility(),
                            Set.of("solid", "block", "storage_block"),
                            true,
                            content
                        )
                    );
                }
            }

            if (ore != null) {
                for (Map.Entry<ManifestationType, BlockFormDefinition> entry : ore.hostForms().entrySet()) {
                    if (!entry.getValue().enabled()) {
                        continue;
                    }
                    ManifestationContent content = registeredManifestations.get(entry.getKey());
                    if (content == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares ore host " + entry.getKey().serializedName()
                                + " but it has no registered block manifestation"
                        );
                    }
                    LinkedHashSet<String> oreClasses = new LinkedHashSet<>();
                    oreClasses.add("solid");
                    oreClasses.add("block");
                    oreClasses.add("ore");
                    // A host or grade tag is added only when the manifestation type reports one.
                    if (entry.getKey().oreHost() != null) {
                        oreClasses.add("ore_host:" + entry.getKey().oreHost().serializedName());
                    }
                    if (entry.getKey().oreGrade() != null) {
                        oreClasses.add("ore_grade:" + entry.getKey().oreGrade().serializedName());
                    }
                    compiledManifestations.put(
                        entry.getKey(),
                        new CompiledManifestation(entry.getKey(), "ore.json", entry.getValue().visibility(), Set.copyOf(oreClasses), true, content)
                    );
                }
            }

            if (effectiveElectrical != null) {
                for (Map.Entry<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> entry : effectiveElectrical.sizes().entrySet()) {
                    if (!entry.getValue().enabled()) {
                        continue;
                    }
                    ManifestationType type = ManifestationType.fromWireSize(entry.getKey());
                    ManifestationContent content = registeredManifestations.get(type);
                    if (content == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares electrical wire size " + entry.getKey().id()
                                + " but it has no registered block manifestation"
                        );
                    }
                    compiledManifestations.put(
                        type,
                        new CompiledManifestation(
                            type,
                            "electrical.json",
                            ui.emiVisibility(),
                            Set.of("conductor", "wire", "block"),
                            true,
                            content
                        )
                    );

                    // Each enabled wire size needs both a plain and an insulated registered
                    // manifestation, or compile fails.
                    ManifestationType insulatedType = ManifestationType.fromInsulatedWireSize(entry.getKey());
                    ManifestationContent insulatedContent = registeredManifestations.get(insulatedType);
                    if (insulatedContent == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares insulated electrical wire size " + entry.getKey().id()
                                + " but it has no registered item manifestation"
                        );
                    }
                    compiledManifestations.put(
                        insulatedType,
                        new CompiledManifestation(
                            insulatedType,
                            "electrical.json",
                            ui.emiVisibility(),
                            Set.of("wire", "insulated_wire", "item"),
                            true,
                            insulatedContent
                        )
                    );
                }
            }

            if (effectiveLogistics != null) {
                for (Map.Entry<ManifestationType, LogisticsPipeDefinition> entry : effectiveLogistics.pipes().entrySet()) {
                    if (!entry.getValue().enabled()) {
                        continue;
                    }
                    ManifestationContent content = registeredManifestations.get(entry.getKey());
                    if (content == null) {
                        throw new IllegalStateException(
                            "Material " + id + " declares logistics pipe " + entry.getKey().serializedName()
                                + " but it has no registered block manifestation"
                        );
                    }
                    // The transport kind is also exposed as a class prefixed with "dl_".
                    compiledManifestations.put(
                        entry.getKey(),
                        new CompiledManifestation(
                            entry.getKey(),
                            "logistics.json",
                            ui.emiVisibility(),
                            Set.of("logistics", "pipe", "block", "dl_" + entry.getValue().kind().id()),
                            true,
                            content
                        )
                    );
                }
            }

            if (worldgen != null) {
                if (resourceManager != null) {
                    for (OreFeatureDefinition feature : worldgen.oreFeatures()) {
                        // The placed feature id becomes a resource path. For example, ns:foo
                        // becomes ns:worldgen/placed_feature/foo.json in the same namespace.
                        class_2960 resourceId = new class_2960(
                            feature.placedFeature().method_12836(),
                            "worldgen/placed_feature/" + feature.placedFeature().method_12832() + ".json"
                        );
                        // An empty lookup result means the feature file is not in the loaded data.
                        if (resourceManager.method_14486(resourceId).isEmpty()) {
                            throw new IllegalStateException(
                                "Material " + id + " worldgen feature " + feature.placedFeature() + " does not exist in server data"
                            );
                        }
                    }
                }
                for (OreFeatureDefinition feature : worldgen.oreFeatures()) {
                    for (String host : feature.hosts()) {
                        // Stone and deepslate are matched by the host of any compiled ore
                        // manifestation, so any enabled grade on that host satisfies the feature.
                        // Moon has a single manifestation type, which is checked by key. These
                        // checks rely on the ore manifestations having been compiled above.
                        if ("stone".equals(host) && compiledManifestations.keySet().stream().noneMatch(manifestation -> manifestation.oreHost() == OreHost.STONE)) {
                            throw new IllegalStateException(
                                "Material " + id + " worldgen feature " + feature.placedFeature() + " targets stone ore, but ore.json does not enable stone"
                            );
                        }
                        if ("deepslate".equals(host) && compiledManifestations.keySet().stream().noneMatch(manifestation -> manifestation.oreHost() == OreHost.DEEPSLATE)) {
                            throw new IllegalStateException(
                                "Material " + id + " worldgen feature " + feature.placedFeature() + " targets deepslate ore, but ore.json does not enable deepslate"
                            );
                        }
                        if ("moon".equals(host) && !compiledManifestations.containsKey(ManifestationType.ORE_MOON)) {
                            throw new IllegalStateException(
                                "Material " + id + " worldgen feature " + feature.placedFeature() + " targets moon ore, but ore.json does not enable moon"
                            );
                        }
                    }
                }
                ResourceProvinceProfile province = worldgen.resourceProvince();
                if (province != null && province.enabled()) {
                    if (ore == null) {
                        throw new IllegalStateException(
                            "Material " + id + " enables resource_province worldgen without ore.json"
                        );
                    }
                    // A resource province needs at least one graded stone or deepslate ore; the
                    // moon host alone does not qualify.
                    boolean hasGradeHost = compiledManifestations.keySet().stream().anyMatch(ManifestationType::isGradeOre);
                    if (!hasGradeHost) {
                        throw new IllegalStateException(
                            "Material " + id + " resource_province requires at least one stone/deepslate ore grade manifestation"
                        );
                    }
                    if (!province.primaryOre().equals(id)) {
                        throw new IllegalStateException(
                            "Material " + id + " resource_province primary_ore must match the material id"
                        );
                    }
                    for (class_2960 secondary : province.secondaryOres()) {
                        // Secondary ores must be known package ids. With the single-argument
                        // compile, any secondary other than this material fails.
                        if (!allDefinitions.containsKey(secondary)) {
                            throw new IllegalStateException(
                                "Material " + id + " resource_province secondary ore " + secondary + " is not a known material package"
                            );
                        }
                    }
                }
            }

            // This is null when no content was registered for this id. The compiled material then
            // carries no registered fluid or bucket content.
            RegisteredContent effectiveRegisteredContent = REGISTERED_CONTENT.get(id);
            // The manifestation map is copied before being wrapped, so later changes to the
            // working map do not show through.
            return new CompiledMaterial(
                id,
                translationKey,
                categories,
                tags,
                families,
                state,
                visible,
                fluid,
                gas,
                thermal,
                tooling,
                fuel,
                worldgen == null ? null : worldgen.reservoir(),
                chemistry,
                storage,
                effectiveRender,
                ui,
                effectiveProcessing,
                effectiveElectrical,
                effectiveLogistics,
                worldgen,
                Collections.unmodifiableMap(new EnumMap<>(compiledManifestations)),
                effectiveRegisteredContent
            );
        }

        private static ParsedMaterialCore parseMaterialCore(
            class_2960 defaultMaterialId,
            JsonObject jsonObject,
            boolean legacySource,
            String sourceDescription
        ) {
            // These are the only keys allowed in material.json.
            requireKnownKeys(
                jsonObject,
                Set.of("material_id", "translation_key", "categories", "tags", "families", "state", "visible", "thermal", "tooling", "fuel", "chemistry", "storage", "render"),
                sourceDescription + " material.json"
            );

            class_2960 materialId = readIdentifier(jsonObject, "material_id", defaultMaterialId);
            // Module packages must compile to their folder id. Only legacy files may rename a
            // material through material_id.
            if (!materialId.equals(defaultMaterialId) && !legacySource) {
                throw new IllegalStateException(
                    "Material package folder " + defaultMaterialId + " must compile to the same material id. Found " + materialId
                );
            }

            String translationKey = readString(
                jsonObject,
                "translation_key",
                "material." + materialId.method_12836() + "." + materialId.method_12832()
            );
            Set<String> categories = readStringSet(jsonObject, "categories");
            Set<String> tags = readStringSet(jsonObject, "tags");
            Set<String> families = readStringSet(jsonObject, "families");
            // The default state is liquid for legacy files and solid for module packages.
            MaterialState state = MaterialState.parse(readString(jsonObject, "state", legacySource ? "liquid" : "solid"));
            boolean visible = readBoolean(jsonObject, "visible", true);
            ThermalProfile thermal = jsonObject.has("thermal")
                ? parseThermal(jsonObject.getAsJsonObject("thermal"))
                : new ThermalProfile(295, 1.0D, "medium", "medium", 520, 240, 0);
            ToolingProfile tooling = jsonObject.has("tooling")
                ? parseTooling(materialId, jsonObject.getAsJsonObject("tooling"))
                : null;
            FuelProfile fuel = jsonObject.has("fuel")
                ? parseFuel(jsonObject.getAsJsonObject("fuel"))
                : null;
            ChemistryProfile chemistry = jsonObject.has("chemistry")
                ? parseChemistry(jsonObject.getAsJsonObject("chemistry"))
                : null;
            StorageProfile storage = jsonObject.has("storage")
                ? parseStorage(jsonObject.getAsJsonObject("storage"))
                : null;
            RenderProfile render = jsonObject.has("render")
                ? parseRender(state, jsonObject.getAsJsonObject("render"))
                : defaultRender(state);

            return new ParsedMaterialCore(
                materialId,
                translationKey,
                categories,
                tags,
                families,
                state,
                visible,
                thermal,
                tooling,
                fuel,
                chemistry,
                storage,
                render
            );
        }

        private static ToolingProfile parseTooling(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("durability"), "material " + materialId + " material.json tooling");
            // A missing durability reads as 0 and is rejected.
            int durability = readInt(jsonObject, "durability", 0);
            if (durability <= 0) {
                throw new IllegalStateException("Material " + materialId + " tooling.durability must be positive");
            }
            return new ToolingProfile(durability);
        }

        private static FluidDefinition parseFluid(class_2960 materialId, MaterialState state, boolean visible, JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("placeable", "kind", "fluid_id", "tick_rate", "level_decrease_per_block", "blast_resistance", "template", "still_texture", "flowing_texture"),
                "material " + materialId + " fluid.json"
            );
            boolean placeable = readBoolean(jsonObject, "placeable", false);
            if (placeable && state != MaterialState.LIQUID && state != MaterialState.MOLTEN && state != MaterialState.SLURRY) {
                throw new IllegalStateException("Only liquid-like states can be placeable right now (" + materialId + ")");
            }
            if (placeable && !visible) {
                throw new IllegalStateException("Placeable material " + materialId + " must stay visible");
            }

            // MOLTEN and SLURRY states get matching fluid kinds. Every other state falls back to
            // LIQUID.
            String fallbackKind = state == MaterialState.MOLTEN
                ? FluidKind.MOLTEN.serializedName()
                : state == MaterialState.SLURRY
                    ? FluidKind.SLURRY.serializedName()
                    : FluidKind.LIQUID.serializedName();

            // tick_rate and level_decrease_per_block are floored at 1, and blast resistance at 0
            // with a default of 100. Texture overrides stay null unless authored.
            return new FluidDefinition(
                placeable,
                FluidKind.parse(readString(jsonObject, "kind", fallbackKind)),
                readString(jsonObject, "fluid_id", materialId.method_12832()),
                Math.max(1, readInt(jsonObject, "tick_rate", 20)),
                Math.max(1, readInt(jsonObject, "level_decrease_per_block", 1)),
                (float) Math.max(0.0D, readDouble(jsonObject, "blast_resistance", 100.0D)),
                normalizeToken(readString(jsonObject, "template", "")),
                jsonObject.has("still_texture") ? readIdentifier(jsonObject, "still_texture", null) : null,
                jsonObject.has("flowing_texture") ? readIdentifier(jsonObject, "flowing_texture", null) : null
            );
        }

        private static GasDefinition parseGas(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("contained_only"), "material " + materialId + " gas.json");
            return new GasDefinition(readBoolean(jsonObject, "contained_only", true));
        }

        private static ContainerModule parseContainers(class_2960 materialId, JsonObject jsonObject, boolean hasFluid, boolean hasGas) {
            requireKnownKeys(jsonObject, Set.of("bucket", "small_cell", "medium_cell", "large_cell"), "material " + materialId + " containers.json");
            Map<ManifestationType, ContainerDefinition> forms = new EnumMap<>(ManifestationType.class);
            forms.put(
                ManifestationType.BUCKET,
                parseContainerForm(materialId, jsonObject, "bucket", ManifestationType.BUCKET, materialId.method_12832() + "_bucket", hasFluid, hasGas)
            );
            forms.put(
                ManifestationType.SMALL_CELL,
                parseContainerForm(materialId, jsonObject, "small_cell", ManifestationType.SMALL_CELL, materialId.method_12832() + "_small_cell", hasFluid, hasGas)
            );
            forms.put(
                ManifestationType.MEDIUM_CELL,
                parseContainerForm(materialId, jsonObject, "medium_cell", ManifestationType.MEDIUM_CELL, materialId.method_12832() + "_medium_cell", hasFluid, hasGas)
            );
            forms.put(
                ManifestationType.LARGE_CELL,
                parseContainerForm(materialId, jsonObject, "large_cell", ManifestationType.LARGE_CELL, materialId.method_12832() + "_large_cell", hasFluid, hasGas)
            );
            return new ContainerModule(Collections.unmodifiableMap(forms));
        }

        private static ContainerDefinition parseContainerForm(
            class_2960 materialId,
            JsonObject parent,
            String key,
            ManifestationType manifestationType,
            String fallbackId,
            boolean hasFluid,
            boolean hasGas
        ) {
            // A container that is not mentioned compiles as disabled with a LIQUID source.
            if (!parent.has(key)) {
                return new ContainerDefinition(false, fallbackId, ManifestationType.LIQUID, EmiVisibility.PUBLIC);
            }

            JsonElement raw = parent.get(key);
            // A bare boolean always sources from LIQUID and skips the hasFluid and hasGas checks
            // below. A missing liquid then surfaces only when compile() looks up the source
            // manifestation.
            if (raw.isJsonPrimitive()) {
                if (!raw.getAsBoolean()) {
                    return new ContainerDefinition(false, fallbackId, ManifestationType.LIQUID, EmiVisibility.PUBLIC);
                }

                return new ContainerDefinition(true, fallbackId, ManifestationType.LIQUID, EmiVisibility.PUBLIC);
            }

            JsonObject jsonObject = raw.getAsJsonObject();
            requireKnownKeys(jsonObject, Set.of("enabled", "item_id", "source", "visibility"), "material " + materialId + " containers.json " + key);
            boolean enabled = readBoolean(jsonObject, "enabled", true);
            String rawSource = normalizeToken(readString(jsonObject, "source", "liquid"));
            ManifestationType source = switch (rawSource) {
                case "liquid" -> ManifestationType.LIQUID;
                case "gas" -> ManifestationType.GAS;
                default -> throw new IllegalStateException(
                    "Unsupported container source '" + rawSource + "' for " + materialId + " " + key
                );
            };

            // Buckets may only hold liquid. This is enforced even for disabled buckets, whereas
            // the source checks below apply only to enabled containers.
            if (manifestationType == ManifestationType.BUCKET && source != ManifestationType.LIQUID) {
                throw new IllegalStateException("Material " + materialId + " bucket containers may only source from liquid");
            }
            if (enabled && source == ManifestationType.LIQUID && !hasFluid) {
                throw new IllegalStateException(
                    "Material " + materialId + " container " + key + " sources from liquid but fluid.json is absent"
                );
            }
            if (enabled && source == ManifestationType.GAS && !hasGas) {
                throw new IllegalStateException(
                    "Material " + materialId + " container " + key + " sources from gas but gas.json is absent"
                );
            }

            return new ContainerDefinition(
                enabled,
                readString(jsonObject, "item_id", fallbackId),
                source,
                jsonObject.has("visibility")
                    ? EmiVisibility.parse(readString(jsonObject, "visibility", "public"))
                    : EmiVisibility.PUBLIC
            );
        }

        private static SolidModule parseSolids(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("ingot", "dust", "impure_dust", "tiny_dust", "nugget", "crushed", "bolt", "rod", "plate", "double_plate", "reinforcement", "hammer", "file", "die", "drawplate", "wrench", "knife", "crushing_shard", "storage_block"),
                "material " + materialId + " solids.json"
            );
            Map<ManifestationType, SolidFormDefinition> itemForms = new EnumMap<>(ManifestationType.class);
            itemForms.put(ManifestationType.INGOT, parseSolidForm(materialId, jsonObject, "ingot", materialId.method_12832() + "_ingot"));
            itemForms.put(ManifestationType.DUST, parseSolidForm(materialId, jsonObject, "dust", materialId.method_12832() + "_dust"));
            itemForms.put(ManifestationType.IMPURE_DUST, parseSolidForm(materialId, jsonObject, "impure_dust", materialId.method_12832() + "_impure_dust"));
            itemForms.put(ManifestationType.TINY_DUST, parseSolidForm(materialId, jsonObject, "tiny_dust", materialId.method_12832() + "_tiny_dust"));
            itemForms.put(ManifestationType.NUGGET, parseSolidForm(materialId, jsonObject, "nugget", materialId.method_12832() + "_nugget"));
            itemForms.put(ManifestationType.CRUSHED, parseSolidForm(materialId, jsonObject, "crushed", materialId.method_12832() + "_crushed"));
            itemForms.put(ManifestationType.BOLT, parseSolidForm(materialId, jsonObject, "bolt", materialId.method_12832() + "_bolt"));
            itemForms.put(ManifestationType.ROD, parseSolidForm(materialId, jsonObject, "rod", materialId.method_12832() + "_rod"));
            itemForms.put(ManifestationType.PLATE, parseSolidForm(materialId, jsonObject, "plate", materialId.method_12832() + "_plate"));
            itemForms.put(ManifestationType.DOUBLE_PLATE, parseSolidForm(materialId, jsonObject, "double_plate", materialId.method_12832() + "_double_plate"));
            itemForms.put(ManifestationType.REINFORCEMENT, parseSolidForm(materialId, jsonObject, "reinforcement", materialId.method_12832() + "_reinforcement"));
            itemForms.put(ManifestationType.HAMMER, parseSolidForm(materialId, jsonObject, "hammer", materialId.method_12832() + "_hammer"));
            itemForms.put(ManifestationType.FILE, parseSolidForm(materialId, jsonObject, "file", materialId.method_12832() + "_file"));
            itemForms.put(ManifestationType.DIE, parseSolidForm(materialId, jsonObject, "die", materialId.method_12832() + "_die"));
            itemForms.put(ManifestationType.DRAWPLATE, parseSolidForm(materialId, jsonObject, "drawplate", materialId.method_12832() + "_drawplate"));
            itemForms.put(ManifestationType.WRENCH, parseSolidForm(materialId, jsonObject, "wrench", materialId.method_12832() + "_wrench"));
            itemForms.put(ManifestationType.KNIFE, parseSolidForm(materialId, jsonObject, "knife", materialId.method_12832() + "_knife"));
            itemForms.put(ManifestationType.CRUSHING_SHARD, parseSolidForm(materialId, jsonObject, "crushing_shard", materialId.method_12832() + "_crushing_shard"));
            return new SolidModule(
                Collections.unmodifiableMap(itemForms),
                parseBlockForm(materialId, jsonObject, "storage_block", materialId.method_12832() + "_block")
            );
        }

        private static SolidFormDefinition parseSolidForm(class_2960 materialId, JsonObject parent, String key, String fallbackPath) {
            if (!parent.has(key)) {
                return new SolidFormDefinition(false, fallbackPath, EmiVisibility.PUBLIC);
            }

            JsonElement raw = parent.get(key);
            if (raw.isJsonPrimitive()) {
                // A bare boolean enables or disables the form with its fallback path and public
                // visibility.
                return new SolidFormDefinition(raw.getAsBoolean(), fallbackPath, EmiVisibility.PUBLIC);
            }

            JsonObject jsonObject = raw.getAsJsonObject();
            requireKnownKeys(jsonObject, Set.of("enabled", "item_id", "visibility"), "material " + materialId + " solids.json " + key);
            return new SolidFormDefinition(
                readBoolean(jsonObject, "enabled", true),
                readString(jsonObject, "item_id", fallbackPath),
                jsonObject.has("visibility")
                    ? EmiVisibility.parse(readString(jsonObject, "visibility", "public"))
                    : EmiVisibility.PUBLIC
            );
        }

        private static BlockFormDefinition parseBlockForm(class_2960 materialId, JsonObject parent, String key, String fallbackPath) {
            if (!parent.has(key)) {
                return new BlockFormDefinition(false, fallbackPath, EmiVisibility.PUBLIC);
            }

            JsonElement raw = parent.get(key);
            if (raw.isJsonPrimitive()) {
                return new BlockFormDefinition(raw.getAsBoolean(), fallbackPath, EmiVisibility.PUBLIC);
            }

            JsonObject jsonObject = raw.getAsJsonObject();
            requireKnownKeys(jsonObject, Set.of("enabled", "block_id", "visibility"), "material " + materialId + " block form " + key);
            return new BlockFormDefinition(
                readBoolean(jsonObject, "enabled", true),
                readString(jsonObject, "block_id", fallbackPath),
                jsonObject.has("visibility")
                    ? EmiVisibility.parse(readString(jsonObject, "visibility", "public"))
                    : EmiVisibility.PUBLIC
            );
        }

        private static OreModule parseOre(class_2960 materialId, JsonObject jsonObject) {
            // The hosts key selects per-grade hosts. Without it, a stone or deepslate entry
            // enables every grade at once.
            requireKnownKeys(jsonObject, Set.of("stone", "deepslate", "moon", "hosts", "grade_ratios"), "material " + materialId + " ore.json");
            Map<OreGrade, Double> gradeRatios = parseOreGradeRatios(materialId, jsonObject);
            Map<ManifestationType, BlockFormDefinition> hostForms = new EnumMap<>(ManifestationType.class);
            if (jsonObject.has("hosts")) {
                JsonObject hostsObject = jsonObject.getAsJsonObject("hosts");
                requireKnownKeys(hostsObject, Set.of("stone", "deepslate"), "material " + materialId + " ore.json hosts");
                parseGradeAwareHost(materialId, hostsObject, OreHost.STONE, hostForms);
                parseGradeAwareHost(materialId, hostsObject, OreHost.DEEPSLATE, hostForms);
            } else {
                addLegacyGradeHostForms(materialId, jsonObject, OreHost.STONE, "stone", hostForms);
                addLegacyGradeHostForms(materialId, jsonObject, OreHost.DEEPSLATE, "deepslate", hostForms);
            }

            // A moon host is stored only when enabled. Its default path is "moon_" +
            // method_12832() + "_ore", so a path of x gives moon_x_ore.
            BlockFormDefinition moon = parseBlockForm(materialId, jsonObject, "moon", "moon_" + materialId.method_12832() + "_ore");
            if (moon.enabled()) {
                hostForms.put(ManifestationType.ORE_MOON, moon);
            }

            // Only enabled forms are ever put into hostForms, so this rejects an ore.json that
            // enables no host at all.
            if (hostForms.values().stream().noneMatch(BlockFormDefinition::enabled)) {
                throw new IllegalStateException("Material " + materialId + " ore.json enables no ore hosts or grades");
            }
            return new OreModule(Collections.unmodifiableMap(hostForms), Collections.unmodifiableMap(gradeRatios));
        }

        private static Map<OreGrade, Double> parseOreGradeRatios(class_2960 materialId, JsonObject jsonObject) {
            // Every grade is seeded with its default ratio, so the map always has all grades.
            // Authored entries only override.
            Map<OreGrade, Double> ratios = new EnumMap<>(OreGrade.class);
            for (OreGrade grade : OreGrade.values()) {
                ratios.put(grade, grade.defaultOutputRatio());
            }

            if (!jsonObject.has("grade_ratios")) {
                return ratios;
            }

            JsonObject ratioObject = jsonObject.getAsJsonObject("grade_ratios");
            requireKnownKeys(ratioObject, oreGradeKeys(), "material " + materialId + " ore.json grade_ratios");
            for (Map.Entry<String, JsonElement> entry : ratioObject.entrySet()) {
                OreGrade grade = OreGrade.parse(entry.getKey(), "material " + materialId + " ore.json grade_ratios");
                double ratio = entry.getValue().getAsDouble();
                // NaN, infinities, zero and negative ratios are rejected. Unknown grade keys were
                // already rejected by requireKnownKeys.
                if (!Double.isFinite(ratio) || ratio <= 0.0D) {
                    throw new IllegalStateException(
                        "Material " + materialId + " ore grade ratio for " + grade.serializedName() + " must be positive"
                    );
                }
                ratios.put(grade, ratio);
            }
            return ratios;
        }

        private static Set<String> oreGradeKeys() {
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            for (OreGrade grade : OreGrade.values()) {
                keys.add(grade.serializedName());
            }
            return keys;
        }

        /**
         * Adds one block form per declared grade for an enabled host. Authored block ids override
         * the default grade paths.
         */
        private static void parseGradeAwareHost(
            class_2960 materialId,
            JsonObject hostsObject,
            OreHost host,
            Map<ManifestationType, BlockFormDefinition> hostForms
        ) {
            String hostKey = host.serializedName();
            if (!hostsObject.has(hostKey)) {
                return;
            }

            JsonObject hostObject = hostsObject.getAsJsonObject(hostKey);
            requireKnownKeys(hostObject, Set.of("enabled", "grades", "visibility", "block_ids"), "material " + materialId + " ore.json hosts." + hostKey);
            boolean enabled = readBoolean(hostObject, "enabled", true);
            if (!enabled) {
                return;
            }
            // An enabled host needs a non-empty grades array. A disabled host returns above
            // without checking grades.
            if (!hostObject.has("grades") || !hostObject.get("grades").isJsonArray() || hostObject.getAsJsonArray("grades").isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " ore.json hosts." + hostKey + " must declare at least one grade");
            }

            EmiVisibility visibility = hostObject.has("visibility")
                ? EmiVisibility.parse(readString(hostObject, "visibility", "public"))
                : EmiVisibility.PUBLIC;
            JsonObject blockIds = null;
            if (hostObject.has("block_ids")) {
                blockIds = hostObject.getAsJsonObject("block_ids");
                requireKnownKeys(blockIds, oreGradeKeys(), "material " + materialId + " ore.json hosts." + hostKey + ".block_ids");
            }

            LinkedHashSet<OreGrade> grades = new LinkedHashSet<>();
            for (JsonElement rawGrade : hostObject.getAsJsonArray("grades")) {
                OreGrade grade = OreGrade.parse(rawGrade.getAsString(), "material " + materialId + " ore.json hosts." + hostKey + ".grades");
                // A grade listed twice is an error rather than being collapsed.
                if (!grades.add(grade)) {
                    throw new IllegalStateException(
                        "Material " + materialId + " ore.json hosts." + hostKey + " declares duplicate grade " + grade.serializedName()
                    );
                }
            }

            for (OreGrade grade : grades) {
                ManifestationType type = ManifestationType.forOre(host, grade);
                if (type == null) {
                    throw new IllegalStateException("Material " + materialId + " cannot create graded ore for host " + host.serializedName());
                }
                // A per-grade block id overrides the default path only for the grades it names.
                String path = blockIds != null && blockIds.has(grade.serializedName())
                    ? blockIds.get(grade.serializedName()).getAsString()
                    : defaultOreBlockPath(materialId, host, grade);
                hostForms.put(type, new BlockFormDefinition(true, path, visibility));
            }
        }

        /**
         * Enables every grade of a host from a single legacy stone or deepslate entry.
         */
        private static void addLegacyGradeHostForms(
            class_2960 materialId,
            JsonObject jsonObject,
            OreHost host,
            String key,
            Map<ManifestationType, BlockFormDefinition> hostForms
        ) {
            // Only the enabled flag and visibility of the legacy entry are used. Every grade gets
            // the default grade path, so an authored block_id here does not reach any grade.
            BlockFormDefinition legacy = parseBlockForm(materialId, jsonObject, key, defaultOreBlockPath(materialId, host, OreGrade.LOW));
            if (!legacy.enabled()) {
                return;
            }

            for (OreGrade grade : OreGrade.values()) {
                ManifestationType type = ManifestationType.forOre(host, grade);
                hostForms.put(type, new BlockFormDefinition(
                    true,
                    defaultOreBlockPath(materialId, host, grade),
                    legacy.visibility()
                ));
            }
        }

        /**
         * Builds the default ore block path from host and grade. A deepslate host with the second
         * grade and path x gives deepslate_low_grade_x_ore; stone hosts get no host prefix.
         */
        private static String defaultOreBlockPath(class_2960 materialId, OreHost host, OreGrade grade) {
            // Grades in declaration order, lowest first.
            String gradePrefix = switch (grade.ordinal()) {
                case 0 -> "very_low_grade_";
                case 1 -> "low_grade_";
                case 2 -> "high_grade_";
                case 3 -> "ultra_grade_";
                // Only four grades are mapped. Adding a fifth OreGrade constant makes this throw
                // until a prefix is added.
                default -> throw new IncompatibleClassChangeError();
            };
            String prefix = host == OreHost.DEEPSLATE ? "deepslate_" : "";
            return prefix + gradePrefix + materialId.method_12832() + "_ore";
        }

        private static ProcessingModule parseProcessing(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("feed_class", "process_tags", "candidate_outputs"), "material " + materialId + " processing.json");
            // The feed class is normalized first, so whitespace-only values fail the blank check.
            String feedClass = normalizeToken(readString(jsonObject, "feed_class", ""));
            if (feedClass.isBlank()) {
                throw new IllegalStateException("Material " + materialId + " processing.json requires a non-blank feed_class");
            }

            Set<String> processTags = readStringSet(jsonObject, "process_tags");
            // A missing candidate_outputs is treated as empty and rejected.
            JsonArray outputArray = jsonObject.has("candidate_outputs") ? jsonObject.getAsJsonArray("candidate_outputs") : new JsonArray();
            if (outputArray.isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " processing.json requires at least one candidate_outputs entry");
            }

            List<ProcessingCandidateDefinition> outputs = new ArrayList<>(outputArray.size());
            for (int index = 0; index < outputArray.size(); index++) {
                JsonObject outputObject = outputArray.get(index).getAsJsonObject();
                String context = "material " + materialId + " processing.json candidate_outputs[" + index + "]";
                requireKnownKeys(
                    outputObject,
                    Set.of("output_class", "target", "minimum_process_grade", "forms", "count", "chance", "process_families"),
                    context
                );

                ProcessingOutputClass outputClass = ProcessingOutputClass.parse(readString(outputObject, "output_class", ""), context + " output_class");
                if (!outputObject.has("target") || !outputObject.get("target").isJsonObject()) {
                    throw new IllegalStateException(context + " requires a target object");
                }

                JsonObject targetObject = outputObject.getAsJsonObject("target");
                requireKnownKeys(targetObject, Set.of("material", "element"), context + " target");
                class_2960 targetMaterialId = readIdentifier(targetObject, "material", null);
                if (targetMaterialId == null) {
                    throw new IllegalStateException(context + " target.material must be a valid material id");
                }

                // Element-access output classes must name an element. All other classes must not.
                String elementSymbol = targetObject.has("element") ? normalizeElementSymbol(readString(targetObject, "element", "")) : null;
                if (outputClass.requiresElementAccess() && (elementSymbol == null || elementSymbol.isBlank())) {
                    throw new IllegalStateException(context + " must declare target.element for " + outputClass.serializedName() + " outputs");
                }
                if (!outputClass.requiresElementAccess() && elementSymbol != null && !elementSymbol.isBlank()) {
                    throw new IllegalStateException(context + " may not declare target.element on feedstock outputs");
                }

                Set<ProcessingForm> legalForms = parseProcessingForms(outputObject, context);
                // The count is floored at 1, and the chance passes through clampChance.
                outputs.add(new ProcessingCandidateDefinition(
                    outputClass,
                    new ProcessingTargetDefinition(targetMaterialId, elementSymbol == null || elementSymbol.isBlank() ? null : elementSymbol),
                    ProgressionGrade.parse(readString(outputObject, "minimum_process_grade", ""), context + " minimum_process_grade"),
                    legalForms,
                    Math.max(1, readInt(outputObject, "count", 1)),
                    clampChance(readDouble(outputObject, "chance", 1.0D)),
                    readStringSet(outputObject, "process_families")
                ));
            }

            return new ProcessingModule(feedClass, processTags, List.copyOf(outputs));
        }

        private static Set<ProcessingForm> parseProcessingForms(JsonObject outputObject, String context) {
            // forms must be a non-empty array without repeats. A missing or non-array value is
            // rejected below.
            if (outputObject.has("forms") && outputObject.get("forms").isJsonArray()) {
                JsonArray formArray = outputObject.getAsJsonArray("forms");
                if (formArray.isEmpty()) {
                    throw new IllegalStateException(context + " requires at least one forms entry");
                }

                LinkedHashSet<ProcessingForm> forms = new LinkedHashSet<>();
                for (int formIndex = 0; formIndex < formArray.size(); formIndex++) {
                    ProcessingForm form = ProcessingForm.parse(formArray.get(formIndex).getAsString(), context + " forms[" + formIndex + "]");
                    if (!forms.add(form)) {
                        throw new IllegalStateException(context + " declares duplicate form '" + form.serializedName() + "'");
                    }
                }

                return Collections.unmodifiableSet(forms);
            }

            throw new IllegalStateException(context + " requires a non-empty forms array");
        }

        private static ElectricalProfile parseElectrical(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("wire_id", "gradient", "sizes"), "material " + materialId + " electrical.json");
            String wireId = readString(jsonObject, "wire_id", materialId.method_12832() + "_wire");
            // Unparseable colors fall back to opaque white. The gradient is validated only when it
            // is non-empty.
            List<Integer> gradient = jsonObject.has("gradient")
                ? readStringList(jsonObject, "gradient").stream().map(raw -> parseColor(raw, 0xFFFFFFFF)).toList()
                : List.of();
            if (!gradient.isEmpty()) {
                validateWireGradient(materialId, gradient, "electrical.gradient");
            }
            // A missing or non-object sizes value still yields an entry for every wire size. Each
            // entry is then disabled, because enabled defaults to false.
            JsonObject sizesObject = jsonObject.has("sizes") && jsonObject.get("sizes").isJsonObject()
                ? jsonObject.getAsJsonObject("sizes")
                : new JsonObject();
            Map<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> sizes = new EnumMap<>(DynamicEnergyWireRegistry.WireSize.class);
            for (DynamicEnergyWireRegistry.WireSize wireSize : DynamicEnergyWireRegistry.WireSize.values()) {
                JsonObject sizeObject = sizesObject.has(wireSize.id()) && sizesObject.get(wireSize.id()).isJsonObject()
                    ? sizesObject.getAsJsonObject(wireSize.id())
                    : new JsonObject();
                sizes.put(wireSize, parseWireSize(materialId, wireSize, sizeObject));
            }
            return new ElectricalProfile(wireId, List.copyOf(gradient), Collections.unmodifiableMap(sizes));
        }

        private static WireSizeDefinition parseWireSize(
            class_2960 materialId,
            DynamicEnergyWireRegistry.WireSize wireSize,
            JsonObject jsonObject
        ) {
            requireKnownKeys(
                jsonObject,
                Set.of("enabled", "capacity", "max_de_per_tick", "drag", "loss_per_block", "grade", "overload_margin", "overload_behavior"),
                "material " + materialId + " electrical.json size " + wireSize.id()
            );
            // capacity falls back to max_de_per_tick, then to 1, and is floored at 1. With neither
            // key present the capacity is 1.
            double capacity = Math.max(1, readInt(jsonObject, "capacity", readInt(jsonObject, "max_de_per_tick", 1)));
            double drag = readDouble(jsonObject, "drag", -1.0D);
            // A drag of -1 marks it as absent. Zero or negative authored values also take this
            // path, deriving drag as loss_per_block × 8 with a floor of 0.05. For example,
            // loss_per_block 0.02 gives 0.16, and an absent loss_per_block gives 0.05 × 8 = 0.4.
            if (drag <= 0.0D) {
                drag = Math.max(0.05D, readDouble(jsonObject, "loss_per_block", 0.05D) * 8.0D);
            }
            DynamicEnergyGrade grade = jsonObject.has("grade")
                ? DynamicEnergyGrade.parse(readString(jsonObject, "grade", ""), "material " + materialId + " electrical.json size " + wireSize.id() + " grade")
                : DynamicEnergyGrade.inferWireGrade(wireSize);
            // Wire sizes are disabled unless enabled is set. The overload margin is floored at 1.0
            // and defaults to 1.25.
            return new WireSizeDefinition(
                readBoolean(jsonObject, "enabled", false),
                (int) capacity,
                drag,
                grade,
                Math.max(1.0D, readDouble(jsonObject, "overload_margin", 1.25D)),
                DynamicEnergyCableBlock.OverloadBehavior.parse(readString(jsonObject, "overload_behavior", "none"))
            );
        }

        private static LogisticsProfile parseLogistics(
            class_2960 materialId,
            Set<String> materialTags,
            Set<String> materialCategories,
            JsonObject jsonObject
        ) {
            requireKnownKeys(
                jsonObject,
                Set.of("enabled", "pipe_id", "gradient", "pipe_classes", "pipe_sizes", "transfer_rate", "packet_size", "base_latency", "latency_per_block", "environment"),
                "material " + materialId + " logistics.json"
            );
            // Unlike wire sizes, logistics is enabled unless stated otherwise.
            boolean enabled = readBoolean(jsonObject, "enabled", true);
            String pipeId = readString(jsonObject, "pipe_id", materialId.method_12832() + "_pipe");
            List<Integer> gradient = jsonObject.has("gradient")
                ? readStringList(jsonObject, "gradient").stream().map(raw -> parseColor(raw, 0xFFFFFFFF)).toList()
                : List.of();
            if (!gradient.isEmpty()) {
                validateWireGradient(materialId, gradient, "logistics.gradient");
            }
            Set<DynamicLogisticsTransportKind> pipeClasses = parsePipeClasses(materialId, jsonObject);
            Set<DynamicLogisticsPipeSize> pipeSizes = parsePipeSizes(materialId, jsonObject);
            int transferRate = Math.max(1, readInt(jsonObject, "transfer_rate", 16));
            // The packet size defaults to the transfer rate capped at 16. Transfer rate 8 gives a
            // packet of 8, and transfer rate 32 gives 16.
            int packetSize = Math.max(1, readInt(jsonObject, "packet_size", Math.min(16, transferRate)));
            int baseLatency = Math.max(0, readInt(jsonObject, "base_latency", 4));
            int latencyPerBlock = Math.max(0, readInt(jsonObject, "latency_per_block", 1));
            OperatingEnvelope environment = jsonObject.has("environment")
                ? OperatingEnvelope.fromJson(jsonObject.getAsJsonObject("environment"), "material " + materialId + " logistics.json environment")
                : OperatingEnvelope.DEFAULT;
            Map<ManifestationType, LogisticsPipeDefinition> pipes = new EnumMap<>(ManifestationType.class);
            // pipe_classes and pipe_sizes are still required and validated when logistics is
            // disabled, but no pipes are produced. Each enabled class is paired with every size,
            // so 2 classes and 3 sizes give 6 pipe manifestations.
            if (enabled) {
                for (DynamicLogisticsTransportKind pipeClass : pipeClasses) {
                    // Universal pipes require universal_logistics or advanced_logistics among the
                    // material's tags or categories.
                    if (pipeClass == DynamicLogisticsTransportKind.UNIVERSAL && !mayAuthorUniversalLogistics(materialTags, materialCategories)) {
                        throw new IllegalStateException(
                            "Material " + materialId + " enables universal logistics before declaring universal_logistics material tag/category"
                        );
                    }
                    for (DynamicLogisticsPipeSize pipeSize : pipeSizes) {
                        ManifestationType manifestationType = ManifestationType.fromLogisticsPipe(pipeClass, pipeSize);
                        pipes.put(
                            manifestationType,
                            new LogisticsPipeDefinition(
                                true,
                                pipeClass,
                                pipeSize,
                                transferRate,
                                packetSize,
                                baseLatency,
                                latencyPerBlock,
                                environment
                            )
                        );
                    }
                }
            }
            return new LogisticsProfile(pipeId, List.copyOf(gradient), Collections.unmodifiableMap(pipes));
        }

        private static Set<DynamicLogisticsTransportKind> parsePipeClasses(class_2960 materialId, JsonObject jsonObject) {
            LinkedHashSet<DynamicLogisticsTransportKind> values = new LinkedHashSet<>();
            if (jsonObject.has("pipe_classes") && jsonObject.get("pipe_classes").isJsonArray()) {
                for (JsonElement element : jsonObject.getAsJsonArray("pipe_classes")) {
                    DynamicLogisticsTransportKind kind = DynamicLogisticsTransportKind.parse(
                        element.getAsString(),
                        "material " + materialId + " logistics.json pipe_classes"
                    );
                    // Duplicate pipe classes or sizes are errors.
                    if (!values.add(kind)) {
                        throw new IllegalStateException(
                            "Material " + materialId + " logistics.json duplicates pipe class " + kind.id()
                        );
                    }
                }
                if (values.isEmpty()) {
                    throw new IllegalStateException("Material " + materialId + " logistics.json requires at least one pipe class");
                }
                return Collections.unmodifiableSet(values);
            }

            throw new IllegalStateException("Material " + materialId + " logistics.json requires pipe_classes array");
        }

        private static Set<DynamicLogisticsPipeSize> parsePipeSizes(class_2960 materialId, JsonObject jsonObject) {
            LinkedHashSet<DynamicLogisticsPipeSize> values = new LinkedHashSet<>();
            if (jsonObject.has("pipe_sizes") && jsonObject.get("pipe_sizes").isJsonArray()) {
                for (JsonElement element : jsonObject.getAsJsonArray("pipe_sizes")) {
                    DynamicLogisticsPipeSize size = DynamicLogisticsPipeSize.parse(
                        element.getAsString(),
                        "material " + materialId + " logistics.json pipe_sizes"
                    );
                    if (!values.add(size)) {
                        throw new IllegalStateException(
                            "Material " + materialId + " logistics.json duplicates pipe size " + size.id()
                        );
                    }
                }
                if (values.isEmpty()) {
                    throw new IllegalStateException("Material " + materialId + " logistics.json requires at least one pipe size");
                }
                return Collections.unmodifiableSet(values);
            }

            throw new IllegalStateException("Material " + materialId + " logistics.json requires pipe_sizes array");
        }

        private static boolean mayAuthorUniversalLogistics(Set<String> materialTags, Set<String> materialCategories) {
            return materialTags.contains("universal_logistics")
                || materialTags.contains("advanced_logistics")
                || materialCategories.contains("universal_logistics")
                || materialCategories.contains("advanced_logistics");
        }

        private static WorldgenProfile parseWorldgen(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("reservoir", "ore_features", "resource_province"), "material " + materialId + " worldgen.json");
            DepositProfile reservoir = jsonObject.has("reservoir")
                ? parseDeposit(jsonObject.getAsJsonObject("reservoir"))
                : null;
            List<OreFeatureDefinition> oreFeatures = new ArrayList<>();
            if (jsonObject.has("ore_features")) {
                JsonArray array = jsonObject.getAsJsonArray("ore_features");
                for (int i = 0; i < array.size(); i++) {
                    JsonObject featureObject = array.get(i).getAsJsonObject();
                    requireKnownKeys(
                        featureObject,
                        Set.of("placed_feature", "dimensions", "survey_band", "prospector_name_key", "hosts"),
                        "material " + materialId + " worldgen.json ore_features[" + i + "]"
                    );
                    class_2960 placedFeature = class_2960.method_12829(readString(featureObject, "placed_feature", ""));
                    if (placedFeature == null) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + i + " is missing a valid placed_feature id");
                    }

                    Set<String> dimensions = readStringSet(featureObject, "dimensions");
                    if (dimensions.isEmpty()) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " requires at least one dimension");
                    }

                    String surveyBand = normalizeToken(readString(featureObject, "survey_band", ""));
                    // Only shallow, mid and deep bands are accepted.
                    if (!Set.of("shallow", "mid", "deep").contains(surveyBand)) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " uses unsupported survey_band '" + surveyBand + "'");
                    }

                    Set<String> hosts = readStringSet(featureObject, "hosts");
                    if (hosts.isEmpty()) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " requires at least one ore host");
                    }

                    for (String host : hosts) {
                        // These host names are checked against the enabled ore hosts in compile().
                        if (!Set.of("stone", "deepslate", "moon").contains(host)) {
                            throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " uses unsupported ore host '" + host + "'");
                        }
                    }

                    // The prospector name key defaults to the same key pattern as the material
                    // translation key.
                    oreFeatures.add(new OreFeatureDefinition(
                        placedFeature,
                        dimensions,
                        surveyBand,
                        readString(featureObject, "prospector_name_key", "material." + materialId.method_12836() + "." + materialId.method_12832()),
                        hosts
                    ));
                }
            }
            ResourceProvinceProfile resourceProvince = jsonObject.has("resource_province")
                ? parseResourceProvince(materialId, jsonObject.getAsJsonObject("resource_province"))
                : null;

            return new WorldgenProfile(reservoir, List.copyOf(oreFeatures), resourceProvince);
        }

        private static ResourceProvinceProfile parseResourceProvince(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("enabled", "dimensions", "sector_size", "province_families", "primary_ore", "secondary_ores", "pattern", "shape_power", "density", "score_weights", "depth", "terrain_weights", "biome_weights"),
                "material " + materialId + " worldgen.json resource_province"
            );
            boolean enabled = readBoolean(jsonObject, "enabled", true);
            Set<String> dimensions = readStringSet(jsonObject, "dimensions");
            // Dimensions and families are required only when the province is enabled. Family names
            // and sector_size are validated either way.
            if (enabled && dimensions.isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " resource_province requires at least one dimension");
            }
            int sectorSize = readInt(jsonObject, "sector_size", 500);
            if (sectorSize <= 0) {
                throw new IllegalStateException("Material " + materialId + " resource_province sector_size must be positive");
            }
            List<String> families = readStringList(jsonObject, "province_families").stream().map(NltstMaterialRegistry::normalizeToken).toList();
            if (enabled && families.isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " resource_province requires at least one province family");
            }
            for (String family : families) {
                if (!RESOURCE_PROVINCE_FAMILIES.contains(family)) {
                    throw new IllegalStateException("Material " + materialId + " resource_province uses unknown province family '" + family + "'");
                }
            }
            // primary_ore defaults to the owning material id and must equal it.
            class_2960 primaryOre = readIdentifier(jsonObject, "primary_ore", materialId);
            if (primaryOre == null) {
                throw new IllegalStateException("Material " + materialId + " resource_province primary_ore must be a valid material id");
            }
            if (!primaryOre.equals(materialId)) {
                throw new IllegalStateException("Material " + materialId + " resource_province primary_ore must match the owning material id");
            }
            String pattern = normalizeToken(readString(jsonObject, "pattern", "radial_core"));
            if (!"radial_core".equals(pattern)) {
                throw new IllegalStateException("Material " + materialId + " resource_province uses unsupported pattern '" + pattern + "'");
            }
            double shapePower = readDouble(jsonObject, "shape_power", 2.5D);
            // NaN and values below 1.0 are rejected. The default is 2.5.
            if (!Double.isFinite(shapePower) || shapePower < 1.0D) {
                throw new IllegalStateException("Material " + materialId + " resource_province shape_power must be >= 1.0");
            }

            return new ResourceProvinceProfile(
                enabled,
                dimensions,
                sectorSize,
                List.copyOf(families),
                primaryOre,
                parseIdentifierArray(jsonObject, "secondary_ores", "material " + materialId + " resource_province secondary_ores"),
                pattern,
                shapePower,
                parseDensityProfile(materialId, jsonObject),
                parseScoreWeights(materialId, jsonObject),
                parseDepthProfile(materialId, jsonObject),
                parseTerrainWeights(materialId, jsonObject),
                parseBiomeWeights(materialId, jsonObject)
            );
        }

        private static DensityProfile parseDensityProfile(class_2960 materialId, JsonObject parent) {
            // A missing density block takes the defaults 0.015, 0.045 and 1.5, which sit exactly
            // on the three-times rule.
            JsonObject jsonObject = parent.has("density") ? parent.getAsJsonObject("density") : new JsonObject();
            requireKnownKeys(jsonObject, Set.of("outer", "core", "curve_power"), "material " + materialId + " resource_province density");
            double outer = readDouble(jsonObject, "outer", 0.015D);
            double core = readDouble(jsonObject, "core", 0.045D);
            double curvePower = readDouble(jsonObject, "curve_power", 1.5D);
            if (!Double.isFinite(outer) || !Double.isFinite(core) || outer < 0.0D || core < 0.0D || outer > 1.0D || core > 1.0D) {
                throw new IllegalStateException("Material " + materialId + " resource_province density values must be finite [0,1]");
            }
            if (core < outer) {
                throw new IllegalStateException("Material " + materialId + " resource_province density core cannot be below outer");
            }
            // Core density may be at most three times the outer density. The small tolerance lets
            // values such as the defaults 0.015 and 0.045 sit exactly on the boundary despite
            // double rounding. An outer density of 0 switches this ratio rule off.
            if (outer > 0.0D && core > outer * 3.0D + 0.000000001D) {
                throw new IllegalStateException("Material " + materialId + " resource_province density core cannot exceed 3x outer density");
            }
            if (!Double.isFinite(curvePower) || curvePower <= 0.0D) {
                throw new IllegalStateException("Material " + materialId + " resource_province density curve_power must be positive");
            }

            return new DensityProfile(outer, core, curvePower);
        }

        private static ScoreWeights parseScoreWeights(class_2960 materialId, JsonObject parent) {
            JsonObject jsonObject = parent.has("score_weights") ? parent.getAsJsonObject("score_weights") : new JsonObject();
            requireKnownKeys(jsonObject, Set.of("radial", "depth", "biome", "terrain"), "material " + materialId + " resource_province score_weights");
            ScoreWeights weights = new ScoreWeights(
                readDouble(jsonObject, "radial", 0.65D),
                readDouble(jsonObject, "depth", 0.2D),
                readDouble(jsonObject, "biome", 0.1D),
                readDouble(jsonObject, "terrain", 0.05D)
            );
            // The weights need not sum to 1, only above zero. The defaults 0.65 + 0.2 + 0.1 + 0.05
            // sum to 1.0.
            if (weights.radial() < 0.0D || weights.depth() < 0.0D || weights.biome() < 0.0D || weights.terrain() < 0.0D || weights.total() <= 0.0D) {
                throw new IllegalStateException("Material " + materialId + " resource_province score_weights must be non-negative and sum above zero");
            }

            return weights;
        }

        private static DepthProfile parseDepthProfile(class_2960 materialId, JsonObject parent) {
            JsonObject jsonObject = parent.has("depth") ? parent.getAsJsonObject("depth") : new JsonObject();
            requireKnownKeys(jsonObject, Set.of("preferred_y", "spread", "min_y", "max_y"), "material " + materialId + " resource_province depth");
            int preferredY = readInt(jsonObject, "preferred_y", 48);
            int spread = readInt(jsonObject, "spread", 24);
            // When min_y and max_y are not authored they span two spreads either side of
            // preferred_y. With the defaults 48 and 24 that is 0 to 96. Spread is validated only
            // after these defaults are computed.
            int minY = readInt(jsonObject, "min_y", preferredY - spread * 2);
            int maxY = readInt(jsonObject, "max_y", preferredY + spread * 2);
            if (spread <= 0) {
                throw new IllegalStateException("Material " + materialId + " resource_province depth spread must be positive");
            }
            if (minY > maxY) {
                throw new IllegalStateException("Material " + materialId + " resource_province depth min_y cannot exceed max_y");
            }

            return new DepthProfile(preferredY, spread, minY, maxY);
        }

        private static Map<String, Double> parseTerrainWeights(class_2960 materialId, JsonObject parent) {
            if (!parent.has("terrain_weights")) {
                return Map.of();
            }
            return parseWeightMap(
                materialId,
                parent.getAsJsonObject("terrain_weights"),
                terrainKeys(),
                "resource_province terrain_weights"
            );
        }

        private static Map<String, Double> parseBiomeWeights(class_2960 materialId, JsonObject parent) {
            if (!parent.has("biome_weights")) {
                return Map.of();
            }

            JsonObject jsonObject = parent.getAsJsonObject("biome_weights");
            Map<String, Double> weights = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                String key = entry.getKey();
                // A leading # marks a tag id. It is stripped only for validation, and the stored
                // key keeps the # and its original spelling.
                String idText = key.startsWith("#") ? key.substring(1) : key;
                if (class_2960.method_12829(idText) == null) {
                    throw new IllegalStateException(
                        "Material " + materialId + " resource_province biome weight uses invalid biome/tag id '" + key + "'"
                    );
                }
                weights.put(key, parseWeightValue(materialId, entry.getValue(), "resource_province biome_weights " + key));
            }
            return Collections.unmodifiableMap(weights);
        }

        private static Map<String, Double> parseWeightMap(
            class_2960 materialId,
            JsonObject jsonObject,
            Set<String> allowedKeys,
            String context
        ) {
            Map<String, Double> weights = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
                // Terrain keys are normalized before lookup and stored in that normalized form.
                String key = normalizeToken(entry.getKey());
                if (!allowedKeys.contains(key)) {
                    throw new IllegalStateException(
                        "Material " + materialId + " " + context + " uses unknown key '" + key + "'"
                    );
                }
                weights.put(key, parseWeightValue(materialId, entry.getValue(), context + " " + key));
            }
            return Collections.unmodifiableMap(weights);
        }

        private static double parseWeightValue(class_2960 materialId, JsonElement value, String context) {
            double weight = value.getAsDouble();
            if (!Double.isFinite(weight) || weight < 0.0D) {
                throw new IllegalStateException("Material " + materialId + " " + context + " must be a finite non-negative number");
            }
            return weight;
        }

        private static Set<String> terrainKeys() {
            return Set.of(
                "mountain",
                "highland",
                "plateau",
                "plains",
                "forest",
                "badlands",
                "desert",
                "dry_plateau",
                "swamp",
                "riverbed",
                "beach",
                "shallow_ocean_floor",
                "deep_ocean_floor",
                "volcanic_or_basaltic",
                "sedimentary_basin",
                "generic_underground",
                "deep_underground"
            );
        }

        private static List<class_2960> parseIdentifierArray(JsonObject jsonObject, String key, String context) {
            if (!jsonObject.has(key)) {
                return List.of();
            }
            JsonArray array = jsonObject.getAsJsonArray(key);
            List<class_2960> ids = new ArrayList<>(array.size());
            for (int index = 0; index < array.size(); index++) {
                // An id that cannot be parsed throws, and the message names its array index.
                class_2960 id = class_2960.method_12829(array.get(index).getAsString());
                if (id == null) {
                    throw new IllegalStateException(context + "[" + index + "] must be a valid identifier");
                }
                ids.add(id);
            }
            return List.copyOf(ids);
        }

        private static ThermalProfile parseThermal(JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("temperature", "pressure", "viscosity_class", "density_class", "boiling_point", "freezing_point", "luminosity"),
                "material thermal profile"
            );
            int temperature = readInt(jsonObject, "temperature", 295);
            double pressure = readDouble(jsonObject, "pressure", 1.0D);
            String viscosityClass = normalizeToken(readString(jsonObject, "viscosity_class", "medium"));
            String densityClass = normalizeToken(readString(jsonObject, "density_class", "medium"));
            // The boiling point defaults to temperature + 225 and the freezing point to
            // temperature - 55, floored at 0. At the default 295 these give 520 and 240, matching
            // the fallback profile used when thermal is absent.
            int boilingPoint = readInt(jsonObject, "boiling_point", temperature + 225);
            int freezingPoint = readInt(jsonObject, "freezing_point", Math.max(0, temperature - 55));
            // Luminosity is floored at 0.
            int luminosity = Math.max(0, readInt(jsonObject, "luminosity", 0));
            return new ThermalProfile(temperature, pressure, viscosityClass, densityClass, boilingPoint, freezingPoint, luminosity);
        }

        private static FuelProfile parseFuel(JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("family", "ignition_temperature", "de_per_bucket", "burn_ticks", "byproduct_material"),
                "material fuel profile"
            );
            // de_per_bucket is floored at 0 and burn_ticks at 1.
            return new FuelProfile(
                normalizeToken(readString(jsonObject, "family", "generic_fuel")),
                readInt(jsonObject, "ignition_temperature", 500),
                Math.max(0L, readLong(jsonObject, "de_per_bucket", 0L)),
                Math.max(1, readInt(jsonObject, "burn_ticks", 20)),
                jsonObject.has("byproduct_material")
                    ? class_2960.method_12829(jsonObject.get("byproduct_material").getAsString())
                    : null
            );
        }

        private static DepositProfile parseDeposit(JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("dimensions", "rarity", "min_depth", "max_depth", "radius_min", "radius_max", "thickness_min", "thickness_max", "yield_per_block", "yield_random_bonus", "respawnable", "extraction_family"),
                "material deposit profile"
            );
            Set<String> dimensions = readStringSet(jsonObject, "dimensions");
            if (dimensions.isEmpty()) {
                throw new IllegalStateException("Material deposits require at least one dimension id");
            }
            double rarity = readDouble(jsonObject, "rarity", 0.02D);
            int minDepth = readInt(jsonObject, "min_depth", 8);
            int maxDepth = readInt(jsonObject, "max_depth", 64);
            // The radius minimum is floored at 4, and each maximum at its minimum. Authored
            // radius_min 2 and radius_max 3 become 4 and 4.
            int radiusMin = Math.max(4, readInt(jsonObject, "radius_min", 16));
            int radiusMax = Math.max(radiusMin, readInt(jsonObject, "radius_max", radiusMin));
            int thicknessMin = Math.max(1, readInt(jsonObject, "thickness_min", 3));
            int thicknessMax = Math.max(thicknessMin, readInt(jsonObject, "thickness_max", thicknessMin));
            long yieldPerBlock = Math.max(1L, readLong(jsonObject, "yield_per_block", 320L));
            long yieldRandomBonus = Math.max(0L, readLong(jsonObject, "yield_random_bonus", 0L));
            return new DepositProfile(
                dimensions,
                rarity,
                minDepth,
                maxDepth,
                radiusMin,
                radiusMax,
                thicknessMin,
                thicknessMax,
                yieldPerBlock,
                yieldRandomBonus,
                readBoolean(jsonObject, "respawnable", false),
                normalizeToken(readString(jsonObject, "extraction_family", "generic_well"))
            );
        }

        private static ChemistryProfile parseChemistry(JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("formula", "family", "elements", "component_tags", "contaminants", "purity", "decomposition_products", "phase_note", "facts"),
                "material chemistry profile"
            );
            String formula = readString(jsonObject, "formula", "").trim();
            String family = normalizeToken(readString(jsonObject, "family", ""));
            List<String> elements = sanitizeTextList(readStringList(jsonObject, "elements"), "material chemistry elements");
            Set<String> componentTags = readStringSet(jsonObject, "component_tags");
            Set<String> contaminants = readStringSet(jsonObject, "contaminants");
            Double purity = jsonObject.has("purity")
                ? Double.valueOf(readDouble(jsonObject, "purity", 1.0D))
                : null;
            // An authored purity must lie in (0, 1]. A missing purity stays null.
            if (purity != null && (purity <= 0.0D || purity > 1.0D)) {
                throw new IllegalStateException("Material chemistry purity must be within (0, 1] when authored");
            }
            Set<String> decompositionProducts = readStringSet(jsonObject, "decomposition_products");
            String phaseNote = readString(jsonObject, "phase_note", "").trim();
            List<String> facts = sanitizeTextList(readStringList(jsonObject, "facts"), "material chemistry facts");
            // A chemistry block with every field empty is rejected.
            if (formula.isBlank()
                && family.isBlank()
                && elements.isEmpty()
                && componentTags.isEmpty()
                && contaminants.isEmpty()
                && purity == null
                && decompositionProducts.isEmpty()
                && phaseNote.isBlank()
                && facts.isEmpty()) {
                throw new IllegalStateException("Material chemistry profile must define at least one real field");
            }
            // Blank strings are stored as null.
            return new ChemistryProfile(
                formula.isBlank() ? null : formula,
                family.isBlank() ? null : family,
                elements,
                componentTags,
                contaminants,
                purity,
                decompositionProducts,
                phaseNote.isBlank() ? null : phaseNote,
                facts
            );
        }

        private static StorageProfile parseStorage(JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("compatibility_tags", "requirements", "hazards", "pipe_tier", "pump_tier"),
                "material storage profile"
            );
            return new StorageProfile(
                readStringSet(jsonObject, "compatibility_tags"),
                readStringSet(jsonObject, "requirements"),
                readStringSet(jsonObject, "hazards"),
                normalizeToken(readString(jsonObject, "pipe_tier", "standard")),
                normalizeToken(readString(jsonObject, "pump_tier", "standard"))
            );
        }

        private static RenderProfile parseRender(MaterialState state, JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("template", "color", "gradient", "still_texture", "flowing_texture"),
                "material render profile"
            );
            String template = normalizeToken(readString(jsonObject, "template", "material"));
            // The base color defaults to -1, which is 0xFFFFFFFF as an int. Gradient entries that
            // fail to parse fall back to the base color.
            int color = parseColor(readString(jsonObject, "color", "#FFFFFFFF"), -1);
            List<Integer> gradient = jsonObject.has("gradient")
                ? readStringList(jsonObject, "gradient").stream().map(raw -> parseColor(raw, color)).toList()
                : List.of();
            class_2960 stillTexture = jsonObject.has("still_texture")
                ? readIdentifier(jsonObject, "still_texture", defaultStillTexture(template, state, null))
                : defaultStillTexture(template, state, null);
            class_2960 flowingTexture = jsonObject.has("flowing_texture")
                ? readIdentifier(jsonObject, "flowing_texture", defaultFlowingTexture(template, state, null))
                : defaultFlowingTexture(template, state, null);
            return new RenderProfile(template, color, List.copyOf(gradient), stillTexture, flowingTexture);
        }

        /**
         * Null or blank entries throw, and all other entries are trimmed.
         */
        private static List<String> sanitizeTextList(List<String> values, String fieldName) {
            if (values.isEmpty()) {
                return List.of();
            }
            List<String> sanitized = new ArrayList<>(values.size());
            for (String value : values) {
                String trimmed = value == null ? "" : value.trim();
                if (trimmed.isBlank()) {
                    throw new IllegalStateException("Blank entries are not allowed in " + fieldName);
                }
                sanitized.add(trimmed);
            }
            return List.copyOf(sanitized);
        }

        private static RenderProfile defaultRender(MaterialState state) {
            return new RenderProfile(
                "material",
                -1,
                List.of(),
                defaultStillTexture("material", state, null),
                defaultFlowingTexture("material", state, null)
            );
        }

        private static UiProfile parseUi(JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("emi_visibility"), "material ui profile");
            return new UiProfile(
                EmiVisibility.parse(readString(jsonObject, "emi_visibility", EmiVisibility.PUBLIC.serializedName()))
            );
        }

        private static CompiledProcessingProfile compileProcessing(
            class_2960 materialId,
            ProcessingModule module,
            Map<class_2960, MaterialPackageDefinition> allDefinitions,
            Map<String, ElementAccessDefinition> elementAccess
        ) {
            // This guards modules built without parseProcessing, which already requires at least
            // one output.
            if (module.candidateOutputs().isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " processing.json enables no candidate outputs");
            }

            List<CompiledProcessingOutput> outputs = new ArrayList<>(module.candidateOutputs().size());
            Set<String> outputMaterials = new LinkedHashSet<>();
            Set<String> outputElements = new LinkedHashSet<>();
            Set<String> outputClasses = new LinkedHashSet<>();
            Set<String> outputForms = new LinkedHashSet<>();
            List<ProgressionGrade> minimumGrades = new ArrayList<>();
            List<ProgressionGrade> extractGrades = new ArrayList<>();
            List<ProgressionGrade> refineGrades = new ArrayList<>();

            for (ProcessingCandidateDefinition candidate : module.candidateOutputs()) {
                // Every output target must be a known package.
                MaterialPackageDefinition targetDefinition = allDefinitions.get(candidate.target().materialId());
                if (targetDefinition == null) {
                    throw new IllegalStateException(
                        "Material " + materialId + " processing.json references unknown target material " + candidate.target().materialId()
                    );
                }

                Set<String> surfacedElements = resolveSurfacedElements(materialId, candidate, targetDefinition);
                for (ProcessingForm legalForm : candidate.legalForms()) {
                    if (!supportsProcessingForm(targetDefinition, legalForm)) {
                        throw new IllegalStateException(
                            "Material " + materialId + " processing output " + candidate.target().materialId()
                                + " requires form " + legalForm.serializedName() + ", but target material does not manifest that form"
                        );
                    }
                }

                if (candidate.outputClass().requiresElementAccess()) {
                    for (String surfacedElement : surfacedElements) {
                        ElementAccessDefinition accessDefinition = elementAccess.get(surfacedElement);
                        if (accessDefinition == null) {
                            throw new IllegalStateException(
                                "Material " + materialId + " processing.json references unknown element symbol " + surfacedElement + " for target " + candidate.target().materialId()
                            );
                        }

                        for (ProcessingForm legalForm : candidate.legalForms()) {
                            // The refine grade is required for REFINE outputs or for forms that
                            // need refine access; every other case needs the extract grade. The
                            // candidate's minimum grade may not be below whichever one applies.
                            ProgressionGrade requiredGrade = candidate.outputClass() == ProcessingOutputClass.REFINE || legalForm.requiresRefineAccess()
                                ? accessDefinition.refineGrade()
                                : accessDefinition.extractGrade();
                            if (candidate.minimumProcessGrade().lowerThan(requiredGrade)) {
                                throw new IllegalStateException(
                                    "Material " + materialId + " processing output " + candidate.target().materialId()
                                        + " would surface element " + surfacedElement + " as " + legalForm.serializedName()
                                        + " at " + candidate.minimumProcessGrade().displayString() + ", below required "
                                        + requiredGrade.displayString()
                                );
                            }
                        }
                    }
                }

                outputs.add(new CompiledProcessingOutput(
                    candidate.outputClass(),
                    candidate.target().materialId(),
                    candidate.target().elementSymbol(),
                    surfacedElements,
                    candidate.minimumProcessGrade(),
                    candidate.legalForms(),
                    candidate.count(),
                    candidate.chance(),
                    candidate.processFamilies()
                ));

                outputMaterials.add(candidate.target().materialId().toString());
                outputElements.addAll(surfacedElements);
                outputClasses.add(candidate.outputClass().serializedName());
                for (ProcessingForm legalForm : candidate.legalForms()) {
                    outputForms.add(legalForm.serializedName());
                }

                // Grades are gathered per purpose, and the weakest of each list is recorded: all
                // outputs, element-access outputs, and refine outputs.
                minimumGrades.add(candidate.minimumProcessGrade());
                if (candidate.outputClass().requiresElementAccess()) {
                    extractGrades.add(candidate.minimumProcessGrade());
                }
                if (candidate.outputClass() == ProcessingOutputClass.REFINE || candidate.legalForms().stream().anyMatch(ProcessingForm::requiresRefineAccess)) {
                    refineGrades.add(candidate.minimumProcessGrade());
                }
            }

            return new CompiledProcessingProfile(
                module.feedClass(),
                module.processTags(),
                List.copyOf(outputs),
                Collections.unmodifiableSet(outputMaterials),
                Collections.unmodifiableSet(outputElements),
                Collections.unmodifiableSet(outputClasses),
                Collections.unmodifiableSet(outputForms),
                ProgressionGrade.weakest(minimumGrades),
                ProgressionGrade.weakest(extractGrades),
                ProgressionGrade.weakest(refineGrades)
            );
        }

        private static Set<String> resolveSurfacedElements(
            class_2960 sourceMaterialId,
            ProcessingCandidateDefinition candidate,
            MaterialPackageDefinition targetDefinition
        ) {
            if (!candidate.outputClass().requiresElementAccess()) {
                return Set.of();
            }

            // An explicit element must appear in the target's chemistry elements or formula.
            // Without one, every element of the target plus its normalized formula is surfaced,
            // and an empty result is rejected.
            if (candidate.target().elementSymbol() != null && !candidate.target().elementSymbol().isBlank()) {
                String explicitSymbol = candidate.target().elementSymbol();
                if (!materialContainsElement(targetDefinition, explicitSymbol)) {
                    throw new IllegalStateException(
                        "Material " + sourceMaterialId + " processing.json targets " + targetDefinition.id()
                            + " for element " + explicitSymbol + ", but that material does not expose that element in its chemistry profile"
                    );
                }
                return Set.of(explicitSymbol);
            }

            Set<String> surfaced = new LinkedHashSet<>();
            if (targetDefinition.chemistry() != null) {
                for (String element : targetDefinition.chemistry().elements()) {
                    String symbol = normalizeElementSymbol(element);
                    if (!symbol.isBlank()) {
                        surfaced.add(symbol);
                    }
                }

                // The formula is also offered as a symbol after the same normalization as the
                // element list.
                String formulaSymbol = normalizeElementSymbol(targetDefinition.chemistry().formula());
                if (!formulaSymbol.isBlank()) {
                    surfaced.add(formulaSymbol);
                }
            }

            if (surfaced.isEmpty()) {
                throw new IllegalStateException(
                    "Material " + sourceMaterialId + " processing output " + targetDefinition.id() + " must declare target.element"
                );
            }

            return Collections.unmodifiableSet(surfaced);
        }

        private static boolean materialContainsElement(MaterialPackageDefinition targetDefinition, String symbol) {
            if (targetDefinition.chemistry() == null) {
                return false;
            }

            for (String element : targetDefinition.chemistry().elements()) {
                if (normalizeElementSymbol(element).equals(symbol)) {
                    return true;
                }
            }

            return normalizeElementSymbol(targetDefinition.chemistry().formula()).equals(symbol);
        }

        private static boolean supportsProcessingForm(MaterialPackageDefinition definition, ProcessingForm form) {
            // Cases follow the declaration order of ProcessingForm: ore, solid forms, then the three wire gauges.
            return switch (form.ordinal()) {
                case 0 -> definition.ore() != null && definition.ore().hostForms().values().stream().anyMatch(BlockFormDefinition::enabled);
                case 1 -> solidFormEnabled(definition, ManifestationType.CRUSHED);
                case 2 -> solidFormEnabled(definition, ManifestationType.IMPURE_DUST);
                case 3 -> solidFormEnabled(definition, ManifestationType.TINY_DUST);
                case 4 -> solidFormEnabled(definition, ManifestationType.DUST);
                case 5 -> solidFormEnabled(definition, ManifestationType.NUGGET);
                case 6 -> solidFormEnabled(definition, ManifestationType.INGOT);
                case 7 -> solidFormEnabled(definition, ManifestationType.ROD);
                case 8 -> solidFormEnabled(definition, ManifestationType.BOLT);
                case 9 -> solidFormEnabled(definition, ManifestationType.PLATE);
                case 10 -> solidFormEnabled(definition, ManifestationType.DOUBLE_PLATE);
                case 11 -> solidFormEnabled(definition, ManifestationType.REINFORCEMENT);
                case 12 -> wireFormEnabled(definition, DynamicEnergyWireRegistry.WireSize.SMALL);
                case 13 -> wireFormEnabled(definition, DynamicEnergyWireRegistry.WireSize.MEDIUM);
                case 14 -> wireFormEnabled(definition, DynamicEnergyWireRegistry.WireSize.LARGE);
                default -> throw new IncompatibleClassChangeError();
            };
        }

        private static boolean solidFormEnabled(MaterialPackageDefinition definition, ManifestationType type) {
            // Forms missing from the map count as disabled.
            return definition.solids() != null
                && definition.solids().itemForms().containsKey(type)
                && definition.solids().itemForms().get(type).enabled();
        }

        private static boolean wireFormEnabled(MaterialPackageDefinition definition, DynamicEnergyWireRegistry.WireSize wireSize) {
            return definition.electrical() != null
                && definition.electrical().sizes().containsKey(wireSize)
                && definition.electrical().sizes().get(wireSize).enabled();
        }

        @Nullable
        public FluidDefinition fluid() {
            return fluid;
        }

        @Nullable
        public GasDefinition gas() {
            return gas;
        }

        @Nullable
        public ToolingProfile tooling() {
            return tooling;
        }

        @Nullable
        public FuelProfile fuel() {
            return fuel;
        }

        @Nullable
        public ChemistryProfile chemistry() {
            return chemistry;
        }

        @Nullable
        public StorageProfile storage() {
            return storage;
        }

        @Nullable
        public ContainerModule containers() {
            return containers;
        }

        @Nullable
        public SolidModule solids() {
            return solids;
        }

        @Nullable
        public OreModule ore() {
            return ore;
        }

        @Nullable
        public ProcessingModule processing() {
            return processing;
        }

        @Nullable
        public ElectricalProfile electrical() {
            return electrical;
        }

        @Nullable
        public LogisticsProfile logistics() {
            return logistics;
        }

        @Nullable
        public WorldgenProfile worldgen() {
            return worldgen;
        }
    }

    public record ThermalProfile(
        int temperature,
        double pressure,
        String viscosityClass,
        String densityClass,
        int boilingPoint,
        int freezingPoint,
        int luminosity
    ) {
    }

    public record ToolingProfile(int durability) {
    }

    public record FuelProfile(
        String family,
        int ignitionTemperature,
        long dePerBucket,
        int burnTicks,
        @Nullable class_2960 byproductMaterial
    ) {
    }

    public record DepositProfile(
        Set<String> dimensions,
        double rarity,
        int minDepth,
        int maxDepth,
        int radiusMin,
        int radiusMax,
        int thicknessMin,
        int thicknessMax,
        long yieldPerBlock,
        long yieldRandomBonus,
        boolean respawnable,
        String extractionFamily
    ) {
        /**
         * Dimension ids are compared after normalizeToken, so the stored set must hold the same
         * normalized spelling.
         */
        public boolean containsDimension(class_2960 dimensionId) {
            return dimensions.contains(normalizeToken(dimensionId.toString()));
        }
    }

    public record OreFeatureDefinition(
        class_2960 placedFeature,
        Set<String> dimensions,
        String surveyBand,
        String prospectorNameKey,
        Set<String> hosts
    ) {
        public boolean targetsDimension(class_2960 dimensionId) {
            return dimensions.contains(normalizeToken(dimensionId.toString()));
        }
    }

    public record DensityProfile(double outer, double core, double curvePower) {
    }

    public record ScoreWeights(double radial, double depth, double biome, double terrain) {
        /**
         * parseScoreWeights requires this sum to be above zero.
         */
        public double total() {
            return radial + depth + biome + terrain;
        }
    }

    public record DepthProfile(int preferredY, int spread, int minY, int maxY) {
        /**
         * Both bounds are inclusive.
         */
        public boolean contains(int y) {
            return y >= minY && y <= maxY;
        }
    }

    public record WorldgenProfile(
        @Nullable DepositProfile reservoir,
        List<OreFeatureDefinition> oreFeatures,
        @Nullable ResourceProvinceProfile resourceProvince
    ) {
    }
}
