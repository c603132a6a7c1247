package com.elbelia.nltech.nltst.material;

import com.google.gson.Gson;
import com.elbelia.nltech.nltst.Nltst;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2404;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3611;

import org.jetbrains.annotations.Nullable;

/**
 * A single shared instance acts as the reload listener, while all lookup state lives in static
 * maps shared by every caller.
 */
public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {

    public record ManifestationReference(
            class_2960 materialId,
            ManifestationType type,
            @Nullable OreHost oreHost,
            @Nullable OreGrade oreGrade,
            double outputRatio
    ) {
        public ManifestationReference(class_2960 materialId, ManifestationType type) {
            // A type with no ore grade gets an output ratio of 1.0. Otherwise the grade's
            // defaultOutputRatio is used.
            this(materialId, type, type.oreHost(), type.oreGrade(), type.oreGrade() == null ? 1.0 : type.oreGrade().defaultOutputRatio());
        }

        public ManifestationReference withOreData(@Nullable OreHost oreHost, @Nullable OreGrade oreGrade, double outputRatio) {
            return new ManifestationReference(this.materialId, this.type, oreHost, oreGrade, outputRatio);
        }

        public @Nullable OreHost oreHost() {
            return this.oreHost;
        }

        public @Nullable OreGrade oreGrade() {
            return this.oreGrade;
        }
    }

    public record ContainerStackInfo(
            boolean full,
            ManifestationType containerType,
            long capacityMb,
            @Nullable class_2960 materialId,
            @Nullable CompiledMaterial material,
            String sourceKind,
            Set<String> transportClasses,
            class_1799 emptyShell
    ) {
        /**
         * This is always the inverse of full. Empty shells carry a null material and id.
         */
        public boolean empty() {
            return !this.full;
        }

        public @Nullable class_2960 materialId() {
            return this.materialId;
        }

        public @Nullable CompiledMaterial material() {
            return this.material;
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
        public @Nullable class_1792 item() {
            return this.item;
        }

        public @Nullable class_2248 block() {
            return this.block;
        }

        public @Nullable NltstMaterialFluid stillFluid() {
            return this.stillFluid;
        }

        public @Nullable NltstMaterialFluid flowingFluid() {
            return this.flowingFluid;
        }
    }

    public record RegisteredContent(
            @Nullable NltstMaterialFluid stillFluid,
            @Nullable NltstMaterialFluid flowingFluid,
            @Nullable class_2404 fluidBlock,
            @Nullable MaterialBucketItem bucketItem,
            int tickRate,
            int levelDecreasePerBlock,
            float blastResistance
    ) {
        public @Nullable NltstMaterialFluid stillFluid() {
            return this.stillFluid;
        }

        public @Nullable NltstMaterialFluid flowingFluid() {
            return this.flowingFluid;
        }

        public @Nullable class_2404 fluidBlock() {
            return this.fluidBlock;
        }

        public @Nullable MaterialBucketItem bucketItem() {
            return this.bucketItem;
        }
    }

    public record ElementAccessDefinition(
            String symbol,
            ProgressionGrade extractGrade,
            ProgressionGrade refineGrade,
            Set<String> groupTags,
            @Nullable String notes
    ) {
        public @Nullable String notes() {
            return this.notes;
        }
    }

    public record CompiledManifestation(
            ManifestationType type,
            String sourceModule,
            EmiVisibility visibility,
            Set<String> transportClasses,
            boolean generatedAssets,
            @Nullable ManifestationContent content
    ) {
        public boolean showsInEmi() {
            return this.visibility.showsInEmi();
        }

        public @Nullable ManifestationContent content() {
            return this.content;
        }
    }
    private static final Gson GSON = new Gson();
    /**
     * These two key strings are shared by the writer and the reader below. Renaming either one
     * leaves tags on existing stacks unread.
     */
    private static final String ORE_OUTPUT_RATIO_NBT_KEY = "NltstOreOutputRatio";
    private static final String ORE_GRADE_NBT_KEY = "NltstOreGrade";
    /**
     * Membership here gates isNaturalResourceManifestation(ManifestationReference).
     */
    private static final Set<class_2960> PRIMITIVE_ALPHA_MATERIALS = Set.of(new class_2960("nltst", "ash"), new class_2960("nltst", "azurite"), new class_2960("nltst", "bauxite"), new class_2960("nltst", "cassiterite"), new class_2960("nltst", "coke_residue"), new class_2960("nltst", "copper"), new class_2960("nltst", "crude_oil"), new class_2960("nltst", "galena"), new class_2960("nltst", "gold"), new class_2960("nltst", "gold_quartz"), new class_2960("nltst", "heavy_crude_oil"), new class_2960("nltst", "heavy_fuel_oil"), new class_2960("nltst", "hematite"), new class_2960("nltst", "iron"), new class_2960("nltst", "kerosene_cut"), new class_2960("nltst", "lead"), new class_2960("nltst", "light_crude_oil"), new class_2960("nltst", "light_gas_oil"), new class_2960("nltst", "limestone"), new class_2960("nltst", "magnetite"), new class_2960("nltst", "malachite"), new class_2960("nltst", "medium_crude_oil"), new class_2960("nltst", "native_copper"), new class_2960("nltst", "oil_residue"), new class_2960("nltst", "quartz"), new class_2960("nltst", "refined_naphtha"), new class_2960("nltst", "silver"), new class_2960("nltst", "silver_bearing_galena"), new class_2960("nltst", "sphalerite"), new class_2960("nltst", "steel"), new class_2960("nltst", "tin"), new class_2960("nltst", "unstable_naphtha"), new class_2960("nltst", "zinc"));
    private static final Set<String> RESOURCE_PROVINCE_FAMILIES = Set.of("laterite_weathering", "copper_carbonate_surface", "copper_sulfide", "native_copper_family", "tin_granite_pegmatite", "lead_zinc_silver", "iron_oxide", "quartz_gold", "manganese_sedimentary", "mafic_ultramafic", "titanium_heavy_mineral", "molybdenum_porphyry", "tungsten_skarn", "uranium_sedimentary_unconformity", "rare_earth_phosphate", "niobium_tantalum_pegmatite", "chemical_evaporite", "sulfur_fumarole_sedimentary", "fluorite_hydrothermal", "phosphate_sedimentary", "carbon_industrial", "lithium_pegmatite_brine", "zirconium_hafnium", "beryllium_pegmatite", "antimony_bismuth_arsenic_telluride", "industrial_rocks");
    private static final Set<String> PACKAGE_MODULE_FILES = Set.of("material.json", "fluid.json", "gas.json", "containers.json", "solids.json", "ore.json", "processing.json", "electrical.json", "logistics.json", "worldgen.json", "ui.json");
    private static final String ELEMENT_ACCESS_RESOURCE_PATH = "data/nltst/system/chemistry/element_access.json";
    public static final NltstMaterialRegistry INSTANCE = new NltstMaterialRegistry();
    /**
     * LinkedHashMap keeps insertion order, so all() and the bootstrap log reflect definition load
     * order.
     */
    private static final Map<class_2960, CompiledMaterial> MATERIALS = new LinkedHashMap<>();
    private static final Map<class_2960, RegisteredContent> REGISTERED_CONTENT = new LinkedHashMap<>();
    private static final Map<class_2960, Map<ManifestationType, ManifestationContent>> REGISTERED_MANIFESTATIONS = new LinkedHashMap<>();
    /**
     * Identity maps: a lookup matches only the exact instance that was stored, never an
     * equal-but-distinct object.
     */
    private static final Map<class_1792, ManifestationReference> ITEM_MANIFESTATIONS = new IdentityHashMap<>();
    private static final Map<class_2248, ManifestationReference> BLOCK_MANIFESTATIONS = new IdentityHashMap<>();
    private static final Map<class_3611, class_2960> MATERIAL_BY_FLUID = new IdentityHashMap<>();
    private static final Map<class_1792, class_2960> MATERIAL_BY_BUCKET_ITEM = new IdentityHashMap<>();
    private static final Map<String, ElementAccessDefinition> ELEMENT_ACCESS = new LinkedHashMap<>();
    private static boolean builtinRegistrationDone;

    private NltstMaterialRegistry() {
    }

    public static void registerReload(class_3264 type) {
        ResourceManagerHelper.get(type).registerReloadListener(INSTANCE);
    }

    public static void bootstrapBuiltinRegistration() {
        if (builtinRegistrationDone) {
            return;
        }
        // The flag is set before any loading, so a second call returns early even if the first one
        // threw partway through.
        builtinRegistrationDone = true;
        Map<class_2960, MaterialPackageDefinition> builtinDefinitions = loadBuiltinDefinitions();
        Map<String, ElementAccessDefinition> builtinElementAccess = loadBuiltinElementAccess();
        // Runtime content for every definition is registered before any compile runs, because
        // compile reads registeredManifestations for its own id.
        for (MaterialPackageDefinition definition : builtinDefinitions.values()) {
            registerBuiltinContent(definition);
        }
        ELEMENT_ACCESS.clear();
        ELEMENT_ACCESS.putAll(builtinElementAccess);
        MATERIALS.clear();
        // MATERIALS is rebuilt from scratch in definition order. Each compile sees the full set of
        // builtin definitions and element access entries.
        for (MaterialPackageDefinition definition : builtinDefinitions.values()) {
            MATERIALS.put(definition.id(), definition.compile(registeredManifestations(definition.id()), null, builtinDefinitions, builtinElementAccess));
        }
        Nltst.LOGGER.info("Bootstrapped {} material packages, {} fluid-content handles, and {} registered manifestations", MATERIALS.size(), REGISTERED_CONTENT.size(), REGISTERED_MANIFESTATIONS.values().stream().mapToInt(Map::size).sum());
    }

    public static void ensureLoaded(@Nullable class_3300 resourceManager) {
        // Loads only while no material is compiled. A null manager makes this a no-op, so get()
        // can still return null afterwards.
        if (MATERIALS.isEmpty() && resourceManager != null) {
            INSTANCE.method_14491(resourceManager);
        }
    }

    public static Collection<CompiledMaterial> all() {
        // This is a read-only view of the live map, so callers see the contents change after a
        // reload clears and refills MATERIALS.
        return Collections.unmodifiableCollection(MATERIALS.values());
    }

    public static boolean isPrimitiveAlphaMaterial(class_2960 materialId) {
        return PRIMITIVE_ALPHA_MATERIALS.contains(materialId);
    }

    public static @Nullable CompiledMaterial get(class_2960 materialId) {
        return MATERIALS.get(materialId);
    }

    public static CompiledMaterial require(class_2960 materialId) {
        CompiledMaterial material = get(materialId);
        if (material == null) {
            throw new IllegalStateException("Unknown NLTST material: " + String.valueOf(materialId));
        }
        return material;
    }

    public static @Nullable class_2960 getBucketMaterial(class_1792 item) {
        return MATERIAL_BY_BUCKET_ITEM.get(item);
    }

    /**
     * Returns -1 (no tint) when the item is not a bucket, or when its material is not currently
     * compiled.
     */
    public static int resolveBucketTint(class_1792 item) {
        class_2960 materialId = MATERIAL_BY_BUCKET_ITEM.get(item);
        if (materialId == null) {
            return -1;
        }
        CompiledMaterial material = MATERIALS.get(materialId);
        return material == null ? -1 : material.bucketTintArgb();
    }

    public static int resolveItemTint(class_1792 item) {
        return resolveItemTint(item, 1);
    }

    public static int resolveItemTint(class_1792 item, int tintIndex) {
        ManifestationReference reference = ITEM_MANIFESTATIONS.get(item);
        if (reference == null) {
            return -1;
        }
        CompiledMaterial material = MATERIALS.get(reference.materialId());
        if (material == null) {
            return -1;
        }
        // Cases follow the declaration order of ManifestationType.
        return switch (reference.type().ordinal()) {
            case 2, 3, 4, 5 -> tintIndex == 1 ? material.bucketTintArgb() : -1;
            case 8 -> tintIndex == 0 ? material.bucketTintArgb() : -1;
            case 17, 18, 19, 20, 21, 22 -> tintIndex == 1 ? material.bucketTintArgb() : -1;
            default -> -1;
        };
    }

    public static @Nullable class_2960 getFluidMaterial(class_3611 fluid) {
        return MATERIAL_BY_FLUID.get(fluid);
    }

    public static @Nullable class_1792 getBucketItem(class_2960 materialId) {
        ManifestationContent content = getManifestationContent(materialId, ManifestationType.BUCKET);
        return content == null ? null : content.item();
    }

    public static @Nullable ManifestationContent getManifestationContent(class_2960 materialId, ManifestationType manifestationType) {
        return registeredManifestations(materialId).get(manifestationType);
    }

    public static Map<ManifestationType, ManifestationContent> registeredManifestations(class_2960 materialId) {
        // Unknown materials get an immutable empty map, never null.
        return REGISTERED_MANIFESTATIONS.getOrDefault(materialId, Map.of());
    }

    public static List<ManifestationType> gradeOreManifestationTypes() {
        return List.of(
                ManifestationType.ORE_STONE_VERY_LOW,
                ManifestationType.ORE_STONE_LOW,
                ManifestationType.ORE_STONE_HIGH,
                ManifestationType.ORE_STONE_ULTRA,
                ManifestationType.ORE_DEEPSLATE_VERY_LOW,
                ManifestationType.ORE_DEEPSLATE_LOW,
                ManifestationType.ORE_DEEPSLATE_HIGH,
                ManifestationType.ORE_DEEPSLATE_ULTRA
        );
    }

    /**
     * The graded forms come first in the same order as gradeOreManifestationTypes, followed by the
     * ungraded stone, deepslate and moon forms.
     */
    public static List<ManifestationType> oreManifestationTypes() {
        return List.of(
                ManifestationType.ORE_STONE_VERY_LOW,
                ManifestationType.ORE_STONE_LOW,
                ManifestationType.ORE_STONE_HIGH,
                ManifestationType.ORE_STONE_ULTRA,
                ManifestationType.ORE_DEEPSLATE_VERY_LOW,
                ManifestationType.ORE_DEEPSLATE_LOW,
                ManifestationType.ORE_DEEPSLATE_HIGH,
                ManifestationType.ORE_DEEPSLATE_ULTRA,
                ManifestationType.ORE_STONE,
                ManifestationType.ORE_DEEPSLATE,
                ManifestationType.ORE_MOON
        );
    }

    public static RegisteredContent getRegisteredContent(class_2960 materialId) {
        RegisteredContent content = REGISTERED_CONTENT.get(materialId);
        // This is the throwing form. findRegisteredContent returns null for the same miss.
        if (content == null) {
            throw new IllegalStateException("Material " + String.valueOf(materialId) + " has no registered runtime content");
        }
        return content;
    }

    public static @Nullable RegisteredContent findRegisteredContent(class_2960 materialId) {
        return REGISTERED_CONTENT.get(materialId);
    }

    public static @Nullable ManifestationReference getItemManifestation(class_1792 item) {
        return ITEM_MANIFESTATIONS.get(item);
    }

    public static @Nullable ManifestationReference resolveStackManifestation(class_1799 stack) {
        if (stack.method_7960()) {
            return null;
        }
        ManifestationReference manifestation = getItemManifestation(stack.method_7909());
        // The item map is consulted first. The block map is only a fallback for class_1747 items
        // that have no item manifestation of their own.
        if (manifestation == null && stack.method_7909() instanceof class_1747 blockItem) {
            manifestation = getBlockManifestation(blockItem.method_7711());
        }
        return applyStackOreMetadata(stack, manifestation);
    }

    public static boolean isNaturalResourceManifestation(ManifestationReference reference) {
        CompiledMaterial material = get(reference.materialId());
        // Only materials in PRIMITIVE_ALPHA_MATERIALS can count as natural resources, whatever
        // their manifestation.
        return material != null && isPrimitiveAlphaMaterial(material.id()) && isNaturalResourceManifestation(material, reference.type());
    }

    public static boolean isNaturalResourceManifestation(CompiledMaterial material, ManifestationType manifestationType) {
        if (!material.showsInEmi()) {
            return false;
        }
        // A missing manifestation entry does not disqualify the type. Only one that is present and
        // hidden from EMI does.
        CompiledManifestation manifestation = material.manifestation(manifestationType);
        if (manifestation != null && !manifestation.showsInEmi()) {
            return false;
        }
        if (manifestationType.isOre()) {
            return true;
        }
        // Non-ore types qualify only as one of the four container types, and only when the
        // material is a reservoir fluid, surveyable, tagged well_fluid, or deposit-enabled.
        return isContainerManifestation(manifestationType)
                && (material.hasCategory("reservoir_fluid") || material.hasCategory("surveyable") || material.hasTag("well_fluid") || material.depositEnabled());
    }

    private static @Nullable ManifestationReference applyStackOreMetadata(class_1799 stack, @Nullable ManifestationReference manifestation) {
        if (manifestation == null || !stack.method_7985()) {
            return manifestation;
        }
        class_2487 nbt = stack.method_7969();
        // Either key alone is enough to take the override path. A key that is absent leaves that
        // field at the manifestation's default. The ore host is never read from the stack.
        if (nbt == null || !nbt.method_10545(ORE_GRADE_NBT_KEY) && !nbt.method_10545(ORE_OUTPUT_RATIO_NBT_KEY)) {
            return manifestation;
        }
        OreGrade grade = manifestation.oreGrade();
        if (nbt.method_10545(ORE_GRADE_NBT_KEY)) {
            grade = OreGrade.parse(nbt.method_10558(ORE_GRADE_NBT_KEY), "ore stack metadata");
        }
        double ratio = manifestation.outputRatio();
        if (nbt.method_10545(ORE_OUTPUT_RATIO_NBT_KEY)) {
            ratio = nbt.method_10574(ORE_OUTPUT_RATIO_NBT_KEY);
        }
        return manifestation.withOreData(manifestation.oreHost(), grade, ratio);
    }

    public static void applyOreProcessingMetadata(class_1799 stack, ManifestationReference source) {
        if (stack.method_7960()) {
            return;
        }
        if (source.oreGrade() == null) {
            return;
        }
        // Nothing is written when the ratio is exactly 1.0 or the grade is null. Such stacks carry
        // no tags and read back through applyStackOreMetadata with the type's own defaults.
        if (source.outputRatio() == 1.0) {
            return;
        }
        class_2487 nbt = stack.method_7948();
        nbt.method_10582(ORE_GRADE_NBT_KEY, source.oreGrade().serializedName());
        nbt.method_10549(ORE_OUTPUT_RATIO_NBT_KEY, source.outputRatio());
    }

    public static Map<String, ElementAccessDefinition> elementAccessDefinitions() {
        return Collections.unmodifiableMap(ELEMENT_ACCESS);
    }

    public static @Nullable ElementAccessDefinition getElementAccess(String symbol) {
        // The symbol is normalized before lookup, so only entries stored under the normalized form
        // are found.
        return ELEMENT_ACCESS.get(normalizeElementSymbol(symbol));
    }

    public static boolean isContainerManifestation(ManifestationType manifestationType) {
        return manifestationType == ManifestationType.BUCKET
                || manifestationType == ManifestationType.SMALL_CELL
                || manifestationType == ManifestationType.MEDIUM_CELL
                || manifestationType == ManifestationType.LARGE_CELL;
    }

    /**
     * Capacities are in millibuckets: BUCKET 1000, SMALL_CELL 4000, MEDIUM_CELL 16000, LARGE_CELL
     * 64000. Non-container types return 0.
     */
    public static long containerCapacityMb(ManifestationType manifestationType) {
        return switch (manifestationType) {
            case BUCKET -> 1000L;
            case SMALL_CELL -> 4000L;
            case MEDIUM_CELL -> 16000L;
            case LARGE_CELL -> 64000L;
            default -> 0L;
        };
    }

    public static long containerCapacityLiters(ManifestationType manifestationType) {
        // Integer division by 1000, e.g. SMALL_CELL 4000 mb gives 4 liters. Non-containers give 0.
        return containerCapacityMb(manifestationType) / 1000L;
    }

    public static @Nullable class_1799 createEmptyContainerShell(ManifestationType manifestationType) {
        return switch (manifestationType) {
            case BUCKET -> new class_1799(class_1802.field_8550);
            case SMALL_CELL -> new class_1799(Nltst.EMPTY_SMALL_CELL);
            case MEDIUM_CELL -> new class_1799(Nltst.EMPTY_MEDIUM_CELL);
            case LARGE_CELL -> new class_1799(Nltst.EMPTY_LARGE_CELL);
            default -> null;
        };
    }

    public static @Nullable class_1799 createFilledContainer(class_2960 materialId, ManifestationType manifestationType) {
        ManifestationContent content = getManifestationContent(materialId, manifestationType);
        // Null when the material has no content for this type, or when that content has no item.
        return content != null && content.item() != null ? new class_1799(content.item()) : null;
    }

    public static @Nullable ContainerStackInfo inspectContainer(class_1799 stack) {
        if (stack.method_7960()) {
            return null;
        }
        class_1792 item = stack.method_7909();
        // Empty shells are matched by identity before the manifestation lookup. They report
        // full=false, a null material and an empty source kind.
        if (item == class_1802.field_8550) {
            // The 1000L here must stay equal to containerCapacityMb(BUCKET).
            return new ContainerStackInfo(false, ManifestationType.BUCKET, 1000L, null, null, "", Set.of(), new class_1799(class_1802.field_8550));
        }
        if (item == Nltst.EMPTY_SMALL_CELL) {
            return new ContainerStackInfo(false, ManifestationType.SMALL_CELL, containerCapacityMb(ManifestationType.SMALL_CELL), null, null, "", Set.of(), new class_1799(Nltst.EMPTY_SMALL_CELL));
        }
        if (item == Nltst.EMPTY_MEDIUM_CELL) {
            return new ContainerStackInfo(false, ManifestationType.MEDIUM_CELL, containerCapacityMb(ManifestationType.MEDIUM_CELL), null, null, "", Set.of(), new class_1799(Nltst.EMPTY_MEDIUM_CELL));
        }
        if (item == Nltst.EMPTY_LARGE_CELL) {
            return new ContainerStackInfo(false, ManifestationType.LARGE_CELL, containerCapacityMb(ManifestationType.LARGE_CELL), null, null, "", Set.of(), new class_1799(Nltst.EMPTY_LARGE_CELL));
        }
        ManifestationReference reference = getItemManifestation(item);
        if (reference != null && isContainerManifestation(reference.type())) {
            CompiledMaterial material = get(reference.materialId());
            CompiledManifestation manifestation = material == null ? null : material.manifestation(reference.type());
            // A registered container item whose material or manifestation is not compiled yields
            // null rather than partial info.
            if (material == null || manifestation == null) {
                return null;
            }
            // This falls back to class_1799.field_8037 when the type has no shell mapping.
            class_1799 emptyShell = createEmptyContainerShell(reference.type());
            // The source kind is "gas" only when the transport classes contain "gas_container".
            // Everything else, including an empty set, reports "liquid".
            return new ContainerStackInfo(true, reference.type(), containerCapacityMb(reference.type()), reference.materialId(), material, manifestation.transportClasses().contains("gas_container") ? "gas" : "liquid", manifestation.transportClasses(), emptyShell == null ? class_1799.field_8037 : emptyShell);
        }
        return null;
    }
}
