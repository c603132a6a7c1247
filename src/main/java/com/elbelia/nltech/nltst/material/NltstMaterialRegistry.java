/*
 * Reads material packages from JSON, checks them and compiles each into an immutable
 * CompiledMaterial, and keeps static lookup tables that map registered items, blocks and fluids
 * back to their material and form. At startup, bootstrapBuiltinRegistration runs once: it reads
 * the packages bundled in the mod, registers each package's fluids, containers, solid items, ore
 * blocks, wires and pipes, and then compiles every package against what it has just registered.
 * Each data reload reads the packages again through the resource manager and compiles them against
 * that same registered content, which is filled only during bootstrap. A reloaded package that
 * enables a form with no registered object therefore fails. MaterialPackageDefinition does the
 * parsing, defaulting and cross-checking, while the static helpers answer tint, container,
 * ore-metadata and processing-output queries from the shared maps.
 */
package com.elbelia.nltech.nltst.material;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeBlock;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeSize;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import com.elbelia.nltech.nltst.world.overworld.ResourceProvinceEngine;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributeHandler;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2404;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3611;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {
    /**
     * One Gson instance turns each whole file into a JsonObject tree; the read* helpers below read
     * every field after that, so Gson never binds to a typed class here.
     */
    private static final Gson GSON = new Gson();
    /**
     * NBT key that applyOreProcessingMetadata writes and applyStackOreMetadata reads, so a
     * processed stack carries the output ratio of the ore it came from; the grade key below
     * travels with it.
     */
    private static final String ORE_OUTPUT_RATIO_NBT_KEY = "NltstOreOutputRatio";
    private static final String ORE_GRADE_NBT_KEY = "NltstOreGrade";
    /**
     * Fixed set of material ids accepted by isPrimitiveAlphaMaterial.
     * isNaturalResourceManifestation(ManifestationReference) requires membership in this set on
     * top of its EMI and resource checks, so a new natural material only counts once its id is
     * added here.
     */
    private static final Set<class_2960> PRIMITIVE_ALPHA_MATERIALS = Set.of(new class_2960("nltst", "ash"), new class_2960("nltst", "azurite"), new class_2960("nltst", "bauxite"), new class_2960("nltst", "cassiterite"), new class_2960("nltst", "coke_residue"), new class_2960("nltst", "copper"), new class_2960("nltst", "crude_oil"), new class_2960("nltst", "galena"), new class_2960("nltst", "gold"), new class_2960("nltst", "gold_quartz"), new class_2960("nltst", "heavy_crude_oil"), new class_2960("nltst", "heavy_fuel_oil"), new class_2960("nltst", "hematite"), new class_2960("nltst", "iron"), new class_2960("nltst", "kerosene_cut"), new class_2960("nltst", "lead"), new class_2960("nltst", "light_crude_oil"), new class_2960("nltst", "light_gas_oil"), new class_2960("nltst", "limestone"), new class_2960("nltst", "magnetite"), new class_2960("nltst", "malachite"), new class_2960("nltst", "medium_crude_oil"), new class_2960("nltst", "native_copper"), new class_2960("nltst", "oil_residue"), new class_2960("nltst", "quartz"), new class_2960("nltst", "refined_naphtha"), new class_2960("nltst", "silver"), new class_2960("nltst", "silver_bearing_galena"), new class_2960("nltst", "sphalerite"), new class_2960("nltst", "steel"), new class_2960("nltst", "tin"), new class_2960("nltst", "unstable_naphtha"), new class_2960("nltst", "zinc"));
    /**
     * Allowed province family names. parseResourceProvince lowercases each authored family and
     * rejects any that is not in this set, so adding a family means adding it here.
     */
    private static final Set<String> RESOURCE_PROVINCE_FAMILIES = Set.of("laterite_weathering", "copper_carbonate_surface", "copper_sulfide", "native_copper_family", "tin_granite_pegmatite", "lead_zinc_silver", "iron_oxide", "quartz_gold", "manganese_sedimentary", "mafic_ultramafic", "titanium_heavy_mineral", "molybdenum_porphyry", "tungsten_skarn", "uranium_sedimentary_unconformity", "rare_earth_phosphate", "niobium_tantalum_pegmatite", "chemical_evaporite", "sulfur_fumarole_sedimentary", "fluorite_hydrothermal", "phosphate_sedimentary", "carbon_industrial", "lithium_pegmatite_brine", "zirconium_hafnium", "beryllium_pegmatite", "antimony_bismuth_arsenic_telluride", "industrial_rocks");
    /**
     * The only file names a package folder may hold. validateModuleFileName rejects every other
     * name, so a new module needs an entry here as well as a branch in fromModules to be read.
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
     * Location of the global element access file inside the mod jar; on reload the same file is
     * looked up instead as nltst:system/chemistry/element_access.json through the resource
     * manager.
     */
    private static final String ELEMENT_ACCESS_RESOURCE_PATH = "data/nltst/system/chemistry/element_access.json";
    /**
     * The single listener instance: registerReload hands it to Fabric, and ensureLoaded calls its
     * reload method directly.
     */
    public static final NltstMaterialRegistry INSTANCE = new NltstMaterialRegistry();
    /**
     * Compiled materials in load order (packages first, then legacy definitions). Bootstrap and
     * every reload clear and refill it; get, all, the tint helpers and the fluid attribute
     * handlers all read it at call time.
     */
    private static final Map<class_2960, CompiledMaterial> MATERIALS = new LinkedHashMap<>();
    /**
     * Runtime fluid handles per material, built once during bootstrap registration. compile copies
     * the entry for its own id into CompiledMaterial.registeredContent, so a package that exists
     * only in reloaded data gets null there.
     */
    private static final Map<class_2960, RegisteredContent> REGISTERED_CONTENT = new LinkedHashMap<>();
    /**
     * Per-material map of every form registered at bootstrap, keyed by ManifestationType. compile
     * looks up each enabled form here and throws when one is missing, which is why registration
     * must finish before the first compile.
     */
    private static final Map<class_2960, Map<ManifestationType, ManifestationContent>> REGISTERED_MANIFESTATIONS = new LinkedHashMap<>();
    /**
     * Maps each registered item object to its material and form, keyed by object identity rather
     * than equals; it is filled only by the registerBuiltin* methods.
     */
    private static final Map<class_1792, ManifestationReference> ITEM_MANIFESTATIONS = new IdentityHashMap<>();
    /**
     * Same identity lookup for registered blocks: fluid blocks, storage blocks, ore blocks, cable
     * blocks and pipe blocks.
     */
    private static final Map<class_2248, ManifestationReference> BLOCK_MANIFESTATIONS = new IdentityHashMap<>();
    /**
     * Both the still and the flowing fluid of a material map to the same material id.
     */
    private static final Map<class_3611, class_2960> MATERIAL_BY_FLUID = new IdentityHashMap<>();
    /**
     * Holds only BUCKET items; cell items are found through ITEM_MANIFESTATIONS instead.
     */
    private static final Map<class_1792, class_2960> MATERIAL_BY_BUCKET_ITEM = new IdentityHashMap<>();
    /**
     * Normalized element symbol to its access grades. Bootstrap and reload replace the whole map,
     * and isOutputLegalAtRuntime reads it on every processing query.
     */
    private static final Map<String, ElementAccessDefinition> ELEMENT_ACCESS = new LinkedHashMap<>();
    /**
     * Set before any loading starts, so bootstrapBuiltinRegistration does its work at most once,
     * and a first attempt that throws is not retried.
     */
    private static boolean builtinRegistrationDone;

    private NltstMaterialRegistry() {
    }

    /**
     * Each call adds the same instance for the given resource type, so after registering for
     * several types every one of those reloads recompiles MATERIALS.
     */
    public static void registerReload(class_3264 type) {
        ResourceManagerHelper.get(type).registerReloadListener(INSTANCE);
    }

    public static void bootstrapBuiltinRegistration() {
        if (builtinRegistrationDone) {
            return;
        }
        // The flag is raised before loading so that a call made again while loading is under way
        // returns at once.
        builtinRegistrationDone = true;
        // Bundled packages are read straight from the mod container rather than through a resource
        // manager, because none exists yet at this point.
        Map<class_2960, MaterialPackageDefinition> builtinDefinitions = loadBuiltinDefinitions();
        Map<String, ElementAccessDefinition> builtinElementAccess = loadBuiltinElementAccess();
        // Every package is registered before any is compiled, because compile looks up the
        // registered forms in REGISTERED_MANIFESTATIONS and REGISTERED_CONTENT and throws on a
        // missing one.
        for (MaterialPackageDefinition definition : builtinDefinitions.values()) {
            registerBuiltinContent(definition);
        }
        // The element table is installed before compiling. compile receives builtinElementAccess
        // directly, but runtime legality checks read the static ELEMENT_ACCESS.
        ELEMENT_ACCESS.clear();
        ELEMENT_ACCESS.putAll(builtinElementAccess);
        // Unlike the reload path, MATERIALS is emptied first and then filled one package at a
        // time. Passing a null resource manager to compile skips the check that placed features
        // exist in server data.
        MATERIALS.clear();
        for (MaterialPackageDefinition definition : builtinDefinitions.values()) {
            MATERIALS.put(definition.id(), definition.compile(registeredManifestations(definition.id()), null, builtinDefinitions, builtinElementAccess));
        }
        Nltst.LOGGER.info("Bootstrapped {} material packages, {} fluid-content handles, and {} registered manifestations", MATERIALS.size(), REGISTERED_CONTENT.size(), REGISTERED_MANIFESTATIONS.values().stream().mapToInt(Map::size).sum());
    }

    /**
     * Compiles on demand only when nothing is loaded yet and a manager is supplied; a null manager
     * or an already filled MATERIALS makes this a no-op.
     */
    public static void ensureLoaded(@Nullable class_3300 resourceManager) {
        if (MATERIALS.isEmpty() && resourceManager != null) {
            // method_14491 is this class's own reload override, defined below, so this runs the
            // full load-compile-swap sequence.
            INSTANCE.method_14491(resourceManager);
        }
    }

    /**
     * Returns a read-only view of the live map values, so a later reload changes what an earlier
     * caller sees while iterating.
     */
    public static Collection<CompiledMaterial> all() {
        return Collections.unmodifiableCollection(MATERIALS.values());
    }

    public static boolean isPrimitiveAlphaMaterial(class_2960 materialId) {
        return PRIMITIVE_ALPHA_MATERIALS.contains(materialId);
    }

    public static @Nullable CompiledMaterial get(class_2960 materialId) {
        // Null for unknown ids, and also for any id before the first bootstrap or reload has
        // filled MATERIALS.
        return MATERIALS.get(materialId);
    }

    /**
     * Same lookup as get, but an unknown id throws IllegalStateException instead of returning
     * null.
     */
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
     * Returns -1 for items that are not registered buckets or whose material is no longer
     * compiled. Otherwise it returns the render color forced to full alpha by bucketTintArgb.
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
        // Defaults to tint layer 1, the layer that the container and tool cases below color.
        return resolveItemTint(item, 1);
    }

    public static int resolveItemTint(class_1792 item, int tintIndex) {
        // Items that are not registered material forms get -1, meaning no tint.
        ManifestationReference reference = ITEM_MANIFESTATIONS.get(item);
        if (reference == null) {
            return -1;
        }
        CompiledMaterial material = MATERIALS.get(reference.materialId());
        // The item may be registered while its material is missing from MATERIALS, for example
        // after a reload dropped the package; that case is also left untinted.
        if (material == null) {
            return -1;
        }
        // Cases follow the declaration order of ManifestationType.
        return switch (reference.type().ordinal()) {
            // Ordinals 2 to 5 are BUCKET, SMALL_CELL, MEDIUM_CELL and LARGE_CELL; only their layer
            // 1 takes the material color.
            case 2, 3, 4, 5 -> tintIndex == 1 ? material.bucketTintArgb() : -1;
            // Ordinal 8 is IMPURE_DUST, which is colored on layer 0 instead of layer 1.
            case 8 -> tintIndex == 0 ? material.bucketTintArgb() : -1;
            // Ordinals 17 to 22 are HAMMER, FILE, DIE, DRAWPLATE, WRENCH and KNIFE; CRUSHING_SHARD
            // is ordinal 23 and goes to the default branch.
            case 17, 18, 19, 20, 21, 22 -> tintIndex == 1 ? material.bucketTintArgb() : -1;
            // Every other form, including ingots, dusts, ores, wires and pipes, returns -1 here on
            // every layer.
            default -> -1;
        };
    }

    public static @Nullable class_2960 getFluidMaterial(class_3611 fluid) {
        return MATERIAL_BY_FLUID.get(fluid);
    }

    public static @Nullable class_1792 getBucketItem(class_2960 materialId) {
        // Reads the BUCKET form from the bootstrap registration map, not from MATERIALS, so it
        // answers even before any compile.
        ManifestationContent content = getManifestationContent(materialId, ManifestationType.BUCKET);
        return content == null ? null : content.item();
    }

    public static @Nullable ManifestationContent getManifestationContent(class_2960 materialId, ManifestationType manifestationType) {
        return registeredManifestations(materialId).get(manifestationType);
    }

    public static Map<ManifestationType, ManifestationContent> registeredManifestations(class_2960 materialId) {
        // Unknown ids get an empty immutable map rather than null, so callers can call get on the
        // result directly.
        return REGISTERED_MANIFESTATIONS.getOrDefault(materialId, Map.of());
    }

    /**
     * The eight graded ore forms, stone before deepslate and lowest grade first.
     * firstOreManifestationType returns the first one in this order that a material has.
     */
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
     * The graded list followed by the three ungraded host forms, eleven entries in all.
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
        // Unlike findRegisteredContent, a material with no bootstrap registration is treated as an
        // error.
        RegisteredContent content = REGISTERED_CONTENT.get(materialId);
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
        // Empty stacks resolve to null before any lookup is made.
        if (stack.method_7960()) {
            return null;
        }
        // Item forms are looked up first; block items whose item has no entry fall back to the
        // block their class_1747 reports through method_7711.
        ManifestationReference manifestation = getItemManifestation(stack.method_7909());
        if (manifestation == null && stack.method_7909() instanceof class_1747 blockItem) {
            manifestation = getBlockManifestation(blockItem.method_7711());
        }
        // Any ore metadata written on the stack overrides the grade and ratio that the registered
        // reference carries.
        return applyStackOreMetadata(stack, manifestation);
    }

    public static boolean isNaturalResourceManifestation(ManifestationReference reference) {
        // Requires three things: the material is compiled, its id is in PRIMITIVE_ALPHA_MATERIALS,
        // and the form passes the overload below.
        CompiledMaterial material = get(reference.materialId());
        return material != null && isPrimitiveAlphaMaterial(material.id()) && isNaturalResourceManifestation(material, reference.type());
    }

    public static boolean isNaturalResourceManifestation(CompiledMaterial material, ManifestationType manifestationType) {
        // A material hidden from EMI is never treated as a natural resource, whatever form is
        // asked about.
        if (!material.showsInEmi()) {
            return false;
        }
        CompiledManifestation manifestation = material.manifestation(manifestationType);
        // A form that was not compiled passes this check, because only an existing but hidden
        // manifestation excludes it.
        if (manifestation != null && !manifestation.showsInEmi()) {
            return false;
        }
        // Any form with an ore host counts, including ORE_STONE, ORE_DEEPSLATE and ORE_MOON.
        if (manifestationType.isOre()) {
            return true;
        }
        // Containers count only for materials marked as well or reservoir sources; for example, a
        // bucket of a fluid with a worldgen reservoir qualifies through depositEnabled. Every
        // other form returns false.
        return isContainerManifestation(manifestationType)
                && (material.hasCategory("reservoir_fluid") || material.hasCategory("surveyable") || material.hasTag("well_fluid") || material.depositEnabled());
    }

    private static @Nullable ManifestationReference applyStackOreMetadata(class_1799 stack, @Nullable ManifestationReference manifestation) {
        // Stacks without a tag keep the registered reference, and so does a null reference.
        if (manifestation == null || !stack.method_7985()) {
            return manifestation;
        }
        class_2487 nbt = stack.method_7969();
        // The reference is rebuilt only when at least one of the two keys is present on the tag.
        if (nbt == null || !nbt.method_10545(ORE_GRADE_NBT_KEY) && !nbt.method_10545(ORE_OUTPUT_RATIO_NBT_KEY)) {
            return manifestation;
        }
        OreGrade grade = manifestation.oreGrade();
        if (nbt.method_10545(ORE_GRADE_NBT_KEY)) {
            // The stored grade goes through OreGrade.parse, so an unknown grade string on a stack
            // throws instead of being ignored.
            grade = OreGrade.parse(nbt.method_10558(ORE_GRADE_NBT_KEY), "ore stack metadata");
        }
        double ratio = manifestation.outputRatio();
        if (nbt.method_10545(ORE_OUTPUT_RATIO_NBT_KEY)) {
            // The ratio is taken as written. For example, a stored 0.5 replaces the registered
            // ratio of a HIGH ore, which would otherwise be 1.5.
            ratio = nbt.method_10574(ORE_OUTPUT_RATIO_NBT_KEY);
        }
        // The ore host always comes from the registered reference; only grade and ratio can come
        // from the stack.
        return manifestation.withOreData(manifestation.oreHost(), grade, ratio);
    }

    public static void applyOreProcessingMetadata(class_1799 stack, ManifestationReference source) {
        if (stack.method_7960()) {
            return;
        }
        // Sources without a grade, such as plain items or moon ore, write nothing.
        if (source.oreGrade() == null) {
            return;
        }
        // A ratio of exactly 1.0 writes nothing either, so stacks of neutral ore output stay
        // tagless and can still stack with untagged ones.
        if (source.outputRatio() == 1.0) {
            return;
        }
        class_2487 nbt = stack.method_7948();
        // Both keys are written together, so a later applyStackOreMetadata on this stack restores
        // the grade and ratio as a pair.
        nbt.method_10582(ORE_GRADE_NBT_KEY, source.oreGrade().serializedName());
        nbt.method_10549(ORE_OUTPUT_RATIO_NBT_KEY, source.outputRatio());
    }

    public static Map<String, ElementAccessDefinition> elementAccessDefinitions() {
        // A read-only view of the live table, so it reflects the next reload.
        return Collections.unmodifiableMap(ELEMENT_ACCESS);
    }

    public static @Nullable ElementAccessDefinition getElementAccess(String symbol) {
        // The symbol is normalized first, so "fe", " Fe " and "FE" all find the Fe entry; invalid
        // symbols normalize to "" and find nothing.
        return ELEMENT_ACCESS.get(normalizeElementSymbol(symbol));
    }

    public static boolean isContainerManifestation(ManifestationType manifestationType) {
        // Exactly four forms count as containers: the bucket and the three cell sizes.
        return manifestationType == ManifestationType.BUCKET
                || manifestationType == ManifestationType.SMALL_CELL
                || manifestationType == ManifestationType.MEDIUM_CELL
                || manifestationType == ManifestationType.LARGE_CELL;
    }

    public static long containerCapacityMb(ManifestationType manifestationType) {
        // Capacities grow by a factor of four per size: 1000, 4000, 16000 and 64000. Any
        // non-container form returns 0.
        return switch (manifestationType) {
            case BUCKET -> 1000L;
            case SMALL_CELL -> 4000L;
            case MEDIUM_CELL -> 16000L;
            case LARGE_CELL -> 64000L;
            default -> 0L;
        };
    }

    public static long containerCapacityLiters(ManifestationType manifestationType) {
        // Integer division by 1000; for example, SMALL_CELL gives 4000 / 1000 = 4, and
        // non-containers give 0.
        return containerCapacityMb(manifestationType) / 1000L;
    }

    public static @Nullable class_1799 createEmptyContainerShell(ManifestationType manifestationType) {
        // Returns a new stack on each call, so callers may change it freely; non-container forms
        // get null.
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
        // Null when the material never registered that container form or the form has no item.
        return content != null && content.item() != null ? new class_1799(content.item()) : null;
    }

    public static @Nullable ContainerStackInfo inspectContainer(class_1799 stack) {
        // Empty stacks are not containers.
        if (stack.method_7960()) {
            return null;
        }
        class_1792 item = stack.method_7909();
        // The item class_1802.field_8550 is treated as the empty BUCKET shell with 1000 mB
        // capacity and no material.
        if (item == class_1802.field_8550) {
            return new ContainerStackInfo(false, ManifestationType.BUCKET, 1000L, null, null, "", Set.of(), new class_1799(class_1802.field_8550));
        }
        // The three empty cell items are matched by identity with the Nltst constants; each
        // returns full=false, a blank source kind and a new empty shell stack.
        if (item == Nltst.EMPTY_SMALL_CELL) {
            return new ContainerStackInfo(false, ManifestationType.SMALL_CELL, containerCapacityMb(ManifestationType.SMALL_CELL), null, null, "", Set.of(), new class_1799(Nltst.EMPTY_SMALL_CELL));
        }
        if (item == Nltst.EMPTY_MEDIUM_CELL) {
            return new ContainerStackInfo(false, ManifestationType.MEDIUM_CELL, containerCapacityMb(ManifestationType.MEDIUM_CELL), null, null, "", Set.of(), new class_1799(Nltst.EMPTY_MEDIUM_CELL));
        }
        if (item == Nltst.EMPTY_LARGE_CELL) {
            return new ContainerStackInfo(false, ManifestationType.LARGE_CELL, containerCapacityMb(ManifestationType.LARGE_CELL), null, null, "", Set.of(), new class_1799(Nltst.EMPTY_LARGE_CELL));
        }
        // Filled containers are recognized only through ITEM_MANIFESTATIONS, so only containers
        // registered at bootstrap are found.
        ManifestationReference reference = getItemManifestation(item);
        if (reference != null && isContainerManifestation(reference.type())) {
            CompiledMaterial material = get(reference.materialId());
            CompiledManifestation manifestation = material == null ? null : material.manifestation(reference.type());
            // A registered container whose material is not compiled, or whose compile produced no
            // such form, gives null rather than partial info.
            if (material == null || manifestation == null) {
                return null;
            }
            class_1799 emptyShell = createEmptyContainerShell(reference.type());
            // The source kind is "gas" only when the compiled transport classes include
            // gas_container; every other container reports "liquid". When a form has no empty
            // shell, class_1799.field_8037 is stored instead.
            return new ContainerStackInfo(true, reference.type(), containerCapacityMb(reference.type()), reference.materialId(), material, manifestation.transportClasses().contains("gas_container") ? "gas" : "liquid", manifestation.transportClasses(), emptyShell == null ? class_1799.field_8037 : emptyShell);
        }
        return null;
    }

    @Nullable
    public static ManifestationReference getBlockManifestation(class_2248 block) {
        // Only blocks registered at bootstrap are found; every other block gives null.
        return BLOCK_MANIFESTATIONS.get(block);
    }

    @Override
    public class_2960 getFabricId() {
        // The listener's id is nltst:material_registry.
        return new class_2960("nltst", "material_registry");
    }

    @Override
    public void method_14491(class_3300 manager) {
        // Both inputs are fully read before anything shared is touched, so a parse error leaves
        // the previous state in place.
        Map<class_2960, MaterialPackageDefinition> definitions = loadDefinitions(manager);
        Map<String, ElementAccessDefinition> elementAccess = loadElementAccess(manager);
        // Compiled into a local map first; any compile exception escapes before the clears below,
        // so MATERIALS and ELEMENT_ACCESS keep their old contents.
        Map<class_2960, CompiledMaterial> compiled = new LinkedHashMap<>();
        for (MaterialPackageDefinition definition : definitions.values()) {
            compiled.put(
                    definition.id(),
                    definition.compile(registeredManifestations(definition.id()), manager, definitions, elementAccess)
            );
        }
        // The swap happens only after every package has compiled, which keeps readers from seeing
        // a half-built table when a reload fails.
        ELEMENT_ACCESS.clear();
        ELEMENT_ACCESS.putAll(elementAccess);
        MATERIALS.clear();
        MATERIALS.putAll(compiled);
        // Province caches are cleared after MATERIALS is swapped, so any value recomputed
        // afterwards is based on the new materials.
        ResourceProvinceEngine.get().clearCaches();
        Nltst.LOGGER.info("Loaded {} compiled material packages", MATERIALS.size());
    }

    private static Map<class_2960, MaterialPackageDefinition> loadBuiltinDefinitions() {
        Map<class_2960, MaterialPackageDefinition> packages = new LinkedHashMap<>();
        // Package folders go in first; legacy files are appended after them, and an id that
        // appears in both throws.
        packages.putAll(loadBuiltinPackageDefinitions());
        mergeLegacyDefinitions(packages, loadBuiltinLegacyDefinitions(), "built-in");
        return packages;
    }

    private static Map<class_2960, MaterialPackageDefinition> loadDefinitions(class_3300 manager) {
        Map<class_2960, MaterialPackageDefinition> packages = new LinkedHashMap<>();
        packages.putAll(loadPackageDefinitions(manager));
        // Same merge order as the built-in path; the phase string only changes the error message.
        mergeLegacyDefinitions(packages, loadLegacyDefinitions(manager), "reload");
        return packages;
    }

    private static Map<class_2960, MaterialPackageDefinition> loadBuiltinPackageDefinitions() {
        // Throws NoSuchElementException if the nltst container is absent, because orElseThrow is
        // called with no argument.
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path root = modContainer.findPath("data/nltst/materials").orElse(null);
        // A mod with no data/nltst/materials folder yields no packages instead of an error.
        if (root == null || !Files.exists(root)) {
            return Map.of();
        }

        Map<String, Map<String, JsonObject>> bundles = new LinkedHashMap<>();
        try (Stream<Path> stream = Files.walk(root)) {
            // Sorted by relative path so module maps and package order are the same on every run;
            // for example, copper/fluid.json comes before copper/material.json.
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .filter(path -> path.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing(path -> root.relativize(path).toString()))
                    .toList();
            for (Path file : files) {
                // Backslashes are changed to '/' so the split below works with Windows-style
                // relative paths too.
                String relative = root.relativize(file).toString().replace('\\', '/');
                String[] parts = relative.split("/");
                // Exactly two segments are required, a folder and a file; a deeper path such as
                // copper/extra/ore.json or a file directly under materials throws.
                if (parts.length != 2) {
                    throw new IllegalStateException(
                            "Material package file '" + relative + "' is illegal. Use data/nltst/materials/<material>/<module>.json"
                    );
                }
                String materialFolder = parts[0];
                String moduleFile = parts[1];
                // Unknown module file names stop the bootstrap here with the folder named in the
                // message.
                validateModuleFileName(moduleFile, "built-in material package " + materialFolder);
                try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                    // For built-in files, an empty file is an error; the reload path skips empty
                    // files instead.
                    if (jsonObject == null) {
                        throw new IllegalStateException("Empty JSON in built-in material package file " + relative);
                    }
                    // Modules are grouped by folder name, keeping the sorted file order.
                    bundles.computeIfAbsent(materialFolder, ignored -> new LinkedHashMap<>()).put(moduleFile, jsonObject);
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to scan built-in material packages", exception);
        }

        Map<class_2960, MaterialPackageDefinition> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, JsonObject>> entry : bundles.entrySet()) {
            // Every built-in package uses the nltst namespace, with the folder name as the path;
            // parseMaterialCore then demands that material_id, if authored, equals this id.
            class_2960 defaultId = new class_2960("nltst", entry.getKey());
            MaterialPackageDefinition definition = MaterialPackageDefinition.fromModules(
                    defaultId,
                    entry.getValue(),
                    false,
                    "built-in material package " + defaultId
            );
            // Because fromModules demands the id match the folder, this duplicate check can only
            // fire if two folder names produce the same id.
            if (definitions.put(definition.id(), definition) != null) {
                throw new IllegalStateException("Duplicate built-in material package id " + definition.id());
            }
        }
        return definitions;
    }

    private static Map<class_2960, MaterialPackageDefinition> loadPackageDefinitions(class_3300 manager) {
        // Lists every .json under materials in all namespaces; the predicate tests the resource
        // path of each file.
        Map<class_2960, class_3298> resources = manager.method_14488("materials", id -> id.method_12832().endsWith(".json"));
        // Sorting by the full id string makes bundle and package order deterministic across data
        // packs.
        List<Map.Entry<class_2960, class_3298>> files = resources.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)))
                .toList();

        Map<String, Map<String, JsonObject>> bundles = new LinkedHashMap<>();
        for (Map.Entry<class_2960, class_3298> file : files) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getValue().method_14482(), StandardCharsets.UTF_8))) {
                JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
                // An empty resource is skipped here before its path is checked, so an empty file
                // in a badly nested folder passes silently.
                if (jsonObject == null) {
                    continue;
                }
                // Strips the leading "materials/" so that "materials/tin/ore.json" leaves
                // "tin/ore.json" to split.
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
                // Bundles are keyed by namespace plus folder, so a folder named tin in two
                // namespaces becomes two separate packages.
                bundles.computeIfAbsent(file.getKey().method_12836() + ":" + materialFolder, ignored -> new LinkedHashMap<>())
                        .put(moduleFile, jsonObject);
            } catch (Exception exception) {
                throw new IllegalStateException("Failed to parse material package resource " + file.getKey(), exception);
            }
        }

        Map<class_2960, MaterialPackageDefinition> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, JsonObject>> entry : bundles.entrySet()) {
            // Splits at the first colon only, the namespace, because folder names cannot contain
            // one.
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

    private static Map<String, ElementAccessDefinition> loadBuiltinElementAccess() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        Path path = modContainer.findPath("data/nltst/system/chemistry/element_access.json").orElse(null);
        // The built-in element table is mandatory: without it, bootstrap throws instead of running
        // with no element rules.
        if (path == null || !Files.exists(path)) {
            throw new IllegalStateException("Missing global element access authority data/nltst/system/chemistry/element_access.json");
        }

        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            JsonObject jsonObject = GSON.fromJson(reader, JsonObject.class);
            if (jsonObject == null) {
                throw new IllegalStateException("Empty JSON in global element access authority data/nltst/system/chemistry/element_access.json");
            }
            // The context string appears in every validation message raised for this file.
            return parseElementAccessDefinitions(jsonObject, "built-in element access authority");
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read global element access authority data/nltst/system/chemistry/element_access.json", exception);
        }
    }

    private static Map<String, ElementAccessDefinition> loadElementAccess(class_3300 manager) {
        class_2960 resourceId = new class_2960("nltst", "system/chemistry/element_access.json");
        // During reload the element file is mandatory too; a data setup that lacks it makes the
        // whole reload throw before anything is swapped.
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
        // The only top-level key allowed is "elements"; any other key throws.
        requireKnownKeys(jsonObject, Set.of("elements"), context);
        if (!jsonObject.has("elements") || !jsonObject.get("elements").isJsonArray()) {
            throw new IllegalStateException(context + " must declare an elements array");
        }

        Map<String, ElementAccessDefinition> output = new LinkedHashMap<>();
        JsonArray elements = jsonObject.getAsJsonArray("elements");
        for (int index = 0; index < elements.size(); index++) {
            // Each entry must be an object; getAsJsonObject throws on anything else.
            JsonObject elementObject = elements.get(index).getAsJsonObject();
            // Entries may hold only these five keys; a typo such as "extract" throws instead of
            // being ignored.
            requireKnownKeys(elementObject, Set.of("symbol", "extract_grade", "refine_grade", "group_tags", "notes"), context + " elements[" + index + "]");
            // A missing, too long or non-letter symbol normalizes to "" and is rejected just
            // below.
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
            // A refine grade lower than the extract grade is rejected; equal grades are allowed.
            if (definition.refineGrade().lowerThan(definition.extractGrade())) {
                throw new IllegalStateException(context + " " + symbol + " refine_grade cannot be below extract_grade");
            }
            // Duplicates are found after normalization, so "fe" and "Fe" in the same file collide.
            if (output.put(symbol, definition) != null) {
                throw new IllegalStateException("Duplicate element access entry for symbol " + symbol + " in " + context);
            }
        }
        // The returned map is read-only; callers copy it into ELEMENT_ACCESS instead of keeping
        // it.
        return Collections.unmodifiableMap(output);
    }

    private static Map<class_2960, MaterialPackageDefinition> loadBuiltinLegacyDefinitions() {
        ModContainer modContainer = FabricLoader.getInstance().getModContainer("nltst").orElseThrow();
        // Legacy single-file definitions are optional; a missing folder adds nothing.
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
                    // Empty legacy files are skipped, not rejected.
                    if (jsonObject == null) {
                        continue;
                    }
                    // The file id is rebuilt to look like a resource id, for example
                    // nltst:material_definitions/crude_oil; fromLegacyJson then strips the prefix
                    // again to get nltst:crude_oil as the default material id.
                    class_2960 fileId = new class_2960(
                            "nltst",
                            "material_definitions/" + trimJsonExtension(root.relativize(file).toString().replace('\\', '/'))
                    );
                    MaterialPackageDefinition definition = MaterialPackageDefinition.fromLegacyJson(
                            fileId,
                            jsonObject,
                            "built-in legacy material definition " + fileId
                    );
                    // Two legacy files that declare the same material_id throw here.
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
        // Legacy files are listed under material_definitions in every namespace, parallel to the
        // package scan.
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
                MaterialPackageDefinition definition = MaterialPackageDefinition.fromLegacyJson(
                        file.getKey(),
                        jsonObject,
                        "legacy material definition " + file.getKey()
                );
                // Legacy ids are checked for duplicates only among themselves here; clashes with
                // package ids are caught in mergeLegacyDefinitions.
                if (definitions.put(definition.id(), definition) != null) {
                    throw new IllegalStateException("Duplicate legacy material id " + definition.id());
                }
            } catch (Exception exception) {
                // Parse errors of every kind, including duplicates, are wrapped with the file id.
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
            // A material defined both as a package folder and as a legacy file throws instead of
            // one silently replacing the other.
            if (packages.containsKey(entry.getKey())) {
                throw new IllegalStateException(
                        "Legacy material definition for " + entry.getKey() + " conflicts with canonical materials/<material>/ package during " + phase
                );
            }
            // Legacy entries are appended after all packages, so they also compile after them.
            packages.put(entry.getKey(), entry.getValue());
        }
    }

    private static void validateModuleFileName(String moduleFileName, String context) {
        // File names are compared exactly, so "Material.json" or "ore.JSON" are rejected.
        if (!PACKAGE_MODULE_FILES.contains(moduleFileName)) {
            throw new IllegalStateException("Unknown module file '" + moduleFileName + "' in " + context);
        }
    }

    private static void registerBuiltinContent(MaterialPackageDefinition definition) {
        // One EnumMap per material collects every registered form; the same map object is stored
        // in REGISTERED_MANIFESTATIONS and filled in place by the steps below.
        Map<ManifestationType, ManifestationContent> manifestationContent = REGISTERED_MANIFESTATIONS.computeIfAbsent(
                definition.id(),
                ignored -> new EnumMap<>(ManifestationType.class)
        );
        // Fluid is registered before containers. Container registration checks the definition's
        // modules rather than this map, so the order matters only for how the map fills.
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
        // Built last, because it reads the LIQUID and BUCKET entries that the earlier steps put
        // into the map.
        REGISTERED_CONTENT.put(definition.id(), buildRegisteredContent(definition, manifestationContent));
    }

    private static void registerBuiltinFluid(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        // Null check again so the method is also safe when called without the guard in
        // registerBuiltinContent.
        FluidDefinition fluidDefinition = definition.fluid();
        if (fluidDefinition == null) {
            return;
        }

        // Two fluid objects share the same settings and differ only in the still flag.
        NltstMaterialFluid stillFluid = new NltstMaterialFluid(
            definition.id(),
            true,
            fluidDefinition.tickRate(),
            fluidDefinition.levelDecreasePerBlock(),
            fluidDefinition.blastResistance()
        );
        NltstMaterialFluid flowingFluid = new NltstMaterialFluid(
            definition.id(),
            false,
            fluidDefinition.tickRate(),
            fluidDefinition.levelDecreasePerBlock(),
            fluidDefinition.blastResistance()
        );
        // Each fluid is told about both members of the pair before registration, so either one can
        // reach its partner.
        stillFluid.bindPair(stillFluid, flowingFluid);
        flowingFluid.bindPair(stillFluid, flowingFluid);

        // The still fluid uses fluidIdPath in the material's namespace, and the flowing one
        // prefixes it with "flowing_"; for example, nltst:crude_oil and nltst:flowing_crude_oil.
        class_2960 stillId = new class_2960(definition.id().method_12836(), fluidDefinition.fluidIdPath());
        class_2960 flowingId = new class_2960(definition.id().method_12836(), "flowing_" + fluidDefinition.fluidIdPath());
        // The values returned by class_2378.method_10230 replace the locals, so every later map
        // entry holds what that call returned.
        stillFluid = class_2378.method_10230(class_7923.field_41173, stillId, stillFluid);
        flowingFluid = class_2378.method_10230(class_7923.field_41173, flowingId, flowingFluid);
        // Attribute handlers are installed for both fluids; they look up MATERIALS when they are
        // called, not now.
        registerFluidAttributes(definition.id(), definition.translationKey(), stillFluid);
        registerFluidAttributes(definition.id(), definition.translationKey(), flowingFluid);

        class_2404 fluidBlock = null;
        // Only placeable fluids get a block; the block uses the same id as the still fluid.
        if (fluidDefinition.placeable()) {
            fluidBlock = class_2378.method_10230(
                class_7923.field_41175,
                stillId,
                new MaterialFluidBlock(
                    definition.id(),
                    stillFluid,
                    class_4970.class_2251.method_9637()
                        .method_9634()
                        .method_42327()
                        .method_51371()
                        .method_9632(100.0F)
                )
            );
            // The fluid block maps to the LIQUID form, so resolveStackManifestation and
            // getBlockManifestation can identify it.
            BLOCK_MANIFESTATIONS.put(fluidBlock, new ManifestationReference(definition.id(), ManifestationType.LIQUID));
        }

        // Every fluid of the material is recorded whether or not it is placeable.
        MATERIAL_BY_FLUID.put(stillFluid, definition.id());
        MATERIAL_BY_FLUID.put(flowingFluid, definition.id());
        // The LIQUID entry always exists for a fluid material; its block is null when the fluid is
        // not placeable.
        manifestationContent.put(
            ManifestationType.LIQUID,
            new ManifestationContent(stillId, null, fluidBlock, stillFluid, flowingFluid, true)
        );
    }

    private static void registerBuiltinContainers(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        // Disabled container entries are skipped; parseContainers always fills all four sizes, so
        // most materials carry disabled entries.
        for (Map.Entry<ManifestationType, ContainerDefinition> entry : definition.containers().forms().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            ManifestationType manifestationType = entry.getKey();
            ContainerDefinition container = entry.getValue();
            // Gas-sourced containers need a gas module and liquid-sourced ones a fluid module; the
            // boolean shorthand in parseContainerForm skips its own checks, so these checks catch
            // it here.
            if (container.sourceManifestation() == ManifestationType.GAS && definition.gas() == null) {
                throw new IllegalStateException(
                    "Material " + definition.id() + " declares " + manifestationType.serializedName()
                        + " sourced from gas but has no gas.json module"
                );
            }
            if (container.sourceManifestation() == ManifestationType.LIQUID && definition.fluid() == null) {
                throw new IllegalStateException(
                    "Material " + definition.id() + " declares " + manifestationType.serializedName()
                        + " sourced from liquid but has no fluid.json module"
                );
            }
            // Buckets must come from the liquid form; gas can only go into cells.
            if (manifestationType == ManifestationType.BUCKET
                && container.sourceManifestation() != ManifestationType.LIQUID) {
                throw new IllegalStateException(
                    "Material " + definition.id() + " may only declare bucket containers for liquid manifestations"
                );
            }

            // Buckets get the MaterialBucketItem class that buildRegisteredContent later casts to;
            // cells become plain MaterialFormItems that know their form. Both pass 1 to
            // method_7889 on their settings.
            class_1792 item = manifestationType == ManifestationType.BUCKET
                ? new MaterialBucketItem(definition.id(), new class_1792.class_1793().method_7889(1))
                : new MaterialFormItem(definition.id(), manifestationType, new class_1792.class_1793().method_7889(1));
            // The item id is the container's item path in the material's namespace, by default
            // "<material>_bucket", "<material>_small_cell" and so on.
            class_2960 itemId = new class_2960(definition.id().method_12836(), container.itemIdPath());
            item = class_2378.method_10230(class_7923.field_41178, itemId, item);
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            // Only buckets go into MATERIAL_BY_BUCKET_ITEM, which getBucketMaterial and
            // resolveBucketTint depend on.
            if (manifestationType == ManifestationType.BUCKET) {
                MATERIAL_BY_BUCKET_ITEM.put(item, definition.id());
            }
            manifestationContent.put(
                manifestationType,
                new ManifestationContent(itemId, item, null, null, null, true)
            );
        }
    }

    private static void registerBuiltinSolidForms(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        // Disabled solid forms are skipped; parseSolids always fills all eighteen item forms.
        for (Map.Entry<ManifestationType, SolidFormDefinition> entry : definition.solids().itemForms().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            ManifestationType manifestationType = entry.getKey();
            SolidFormDefinition form = entry.getValue();
            class_1792.class_1793 settings = new class_1792.class_1793();
            // Tool forms need a tooling durability and an enabled ingot. For ore materials,
            // fromModules has already supplied both: a default durability of 60 and a forced ingot
            // form.
            if (manifestationType.isDurabilityBearingTool()) {
                if (definition.tooling() == null) {
                    throw new IllegalStateException(
                        "Material " + definition.id() + " enables " + manifestationType.serializedName()
                            + " but material.json is missing tooling.durability"
                    );
                }
                // Only the ingot's enabled flag is checked, not whether the ingot was registered
                // earlier in this loop.
                SolidFormDefinition ingotForm = definition.solids().itemForms().get(ManifestationType.INGOT);
                if (ingotForm == null || !ingotForm.enabled()) {
                    throw new IllegalStateException(
                        "Material " + definition.id() + " enables " + manifestationType.serializedName()
                            + " but has no NLTST ingot manifestation"
                    );
                }
                // The tool durability goes to the item settings through method_7895; non-tool
                // forms keep default settings.
                settings.method_7895(definition.tooling().durability());
            }

            // The item path comes from the form definition, by default "<material>_<form>", for
            // example "tin_plate".
            class_2960 itemId = new class_2960(definition.id().method_12836(), form.path());
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                itemId,
                new MaterialFormItem(definition.id(), manifestationType, settings)
            );
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            manifestationContent.put(manifestationType, new ManifestationContent(itemId, item, null, null, null, true));
        }

        // The storage block's block and its item are registered under the same id, and both
        // identity maps record STORAGE_BLOCK.
        if (definition.solids().storageBlock().enabled()) {
            BlockFormDefinition storageBlock = definition.solids().storageBlock();
            class_2960 blockId = new class_2960(definition.id().method_12836(), storageBlock.path());
            // Every material's storage block starts from the same settings copied from
            // class_2246.field_10085, with fixed values 5.0 and 6.0 and the class_2498.field_11533
            // sound.
            class_2248 block = class_2378.method_10230(
                class_7923.field_41175,
                blockId,
                new class_2248(class_4970.class_2251.method_9630(class_2246.field_10085)
                    .method_9629(5.0F, 6.0F)
                    .method_9626(class_2498.field_11533))
            );
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                blockId,
                new MaterialFormBlockItem(block, definition.id(), ManifestationType.STORAGE_BLOCK, new class_1792.class_1793())
            );
            BLOCK_MANIFESTATIONS.put(block, new ManifestationReference(definition.id(), ManifestationType.STORAGE_BLOCK));
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), ManifestationType.STORAGE_BLOCK));
            manifestationContent.put(
                ManifestationType.STORAGE_BLOCK,
                new ManifestationContent(blockId, item, block, null, null, true)
            );
        }
    }

    private static void registerBuiltinOreForms(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        // Only enabled host forms are registered; parseOre adds just the enabled graded forms and
        // the moon form.
        for (Map.Entry<ManifestationType, BlockFormDefinition> entry : definition.ore().hostForms().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            ManifestationType manifestationType = entry.getKey();
            BlockFormDefinition host = entry.getValue();
            class_2960 blockId = new class_2960(definition.id().method_12836(), host.path());
            // Deepslate hosts start from class_2246.field_29027 and pass 4.5 as the first
            // method_9629 value; stone and moon hosts start from class_2246.field_10212 with 3.0.
            class_2248 base = manifestationType.oreHost() == OreHost.DEEPSLATE ? class_2246.field_29027 : class_2246.field_10212;
            float strength = manifestationType.oreHost() == OreHost.DEEPSLATE ? 4.5F : 3.0F;
            class_2248 block = class_2378.method_10230(
                class_7923.field_41175,
                blockId,
                new class_2248(class_4970.class_2251.method_9630(base).method_9629(strength, 3.0F))
            );
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                blockId,
                new MaterialFormBlockItem(block, definition.id(), manifestationType, new class_1792.class_1793())
            );
            // The block and its item share one reference, whose ratio comes from the package's
            // grade_ratios. For example, with no override a stone HIGH block carries 1.5, and moon
            // ore, which has no grade, carries 1.0.
            ManifestationReference reference = new ManifestationReference(
                definition.id(),
                manifestationType,
                manifestationType.oreHost(),
                manifestationType.oreGrade(),
                definition.ore().gradeRatio(manifestationType.oreGrade())
            );
            BLOCK_MANIFESTATIONS.put(block, reference);
            ITEM_MANIFESTATIONS.put(item, reference);
            manifestationContent.put(manifestationType, new ManifestationContent(blockId, item, block, null, null, true));
        }
    }

    private static void registerBuiltinElectricalForms(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        // Wire sizes default to disabled in parseWireSize, so only sizes authored with enabled
        // true reach registration.
        for (Map.Entry<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> entry : definition.electrical().sizes().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            DynamicEnergyWireRegistry.WireSize wireSize = entry.getKey();
            WireSizeDefinition sizeDefinition = entry.getValue();
            // Each wire size maps to one bare wire form and one insulated wire form.
            ManifestationType manifestationType = ManifestationType.fromWireSize(wireSize);
            // The variant id joins the wire id and the size id with "_", for example
            // "<material>_wire_" followed by the size id.
            String variantId = definition.electrical().wireId() + "_" + wireSize.id();
            class_2960 variantIdentifier = new class_2960(definition.id().method_12836(), variantId);
            // The cable block gets its display strings at registration time: the translated
            // material name from getString and the size's display name, along with the size's
            // capacity, drag, grade and overload settings.
            DynamicEnergyCableBlock block = class_2378.method_10230(
                class_7923.field_41175,
                variantIdentifier,
                new DynamicEnergyCableBlock(
                    class_4970.class_2251.method_9637()
                        .method_31710(defaultWireMapColor(definition))
                        .method_29292()
                        .method_9632(2.0F)
                        .method_22488()
                        .method_9626(class_2498.field_27204),
                    class_2561.method_43471(definition.translationKey()).getString(),
                    wireSize.displayName(),
                    sizeDefinition.capacity(),
                    sizeDefinition.drag(),
                    sizeDefinition.grade(),
                    sizeDefinition.overloadMargin(),
                    sizeDefinition.overloadBehavior(),
                    wireSize
                )
            );
            // The block item shares the cable's id, so the block and the item resolve to the same
            // bare wire form.
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                variantIdentifier,
                new MaterialFormBlockItem(block, definition.id(), manifestationType, new class_1792.class_1793())
            );
            BLOCK_MANIFESTATIONS.put(block, new ManifestationReference(definition.id(), manifestationType));
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            manifestationContent.put(manifestationType, new ManifestationContent(variantIdentifier, item, block, null, null, true));

            // The insulated variant is an item only, with no block, registered under the bare id
            // plus "_insulated".
            ManifestationType insulatedManifestationType = ManifestationType.fromInsulatedWireSize(wireSize);
            class_2960 insulatedIdentifier = new class_2960(definition.id().method_12836(), variantId + "_insulated");
            class_1792 insulatedItem = class_2378.method_10230(
                class_7923.field_41178,
                insulatedIdentifier,
                new MaterialFormItem(definition.id(), insulatedManifestationType, new class_1792.class_1793())
            );
            ITEM_MANIFESTATIONS.put(insulatedItem, new ManifestationReference(definition.id(), insulatedManifestationType));
            manifestationContent.put(
                insulatedManifestationType,
                new ManifestationContent(insulatedIdentifier, insulatedItem, null, null, null, true)
            );
        }
    }

    private static void registerBuiltinLogisticsForms(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        // Iterates the per-form pipe map; a material without logistics.json but with enabled plate
        // and rod forms still reaches here through the default small item pipe added in
        // fromModules.
        for (LogisticsPipeDefinition pipeDefinition : definition.logistics().pipes().values()) {
            if (!pipeDefinition.enabled()) {
                continue;
            }

            // Maps the transport kind and size to one of twelve pipe forms; the kind and size
            // enums must stay in step with the nested switch in fromLogisticsPipe.
            ManifestationType manifestationType = ManifestationType.fromLogisticsPipe(
                pipeDefinition.kind(),
                pipeDefinition.size()
            );
            // The variant id is "<pipe id>_<kind id>_<size id>_pipe", with the pipe id defaulting
            // to "<material>_pipe".
            String variantId = definition.logistics().pipeId()
                + "_" + pipeDefinition.kind().id()
                + "_" + pipeDefinition.size().id()
                + "_pipe";
            class_2960 variantIdentifier = new class_2960(definition.id().method_12836(), variantId);
            // The pipe block takes the material id, its translated name and the per-pipe transfer
            // and latency settings as constructor arguments, so changing them needs a restart, not
            // a reload.
            DynamicLogisticsPipeBlock block = class_2378.method_10230(
                class_7923.field_41175,
                variantIdentifier,
                new DynamicLogisticsPipeBlock(
                    class_4970.class_2251.method_9637()
                        .method_31710(defaultWireMapColor(definition))
                        .method_29292()
                        .method_9632(2.0F)
                        .method_22488()
                        .method_9626(class_2498.field_27204),
                    definition.id(),
                    class_2561.method_43471(definition.translationKey()).getString(),
                    pipeDefinition.kind(),
                    pipeDefinition.size(),
                    pipeDefinition.transferRate(),
                    pipeDefinition.packetSize(),
                    pipeDefinition.baseLatency(),
                    pipeDefinition.latencyPerBlock(),
                    pipeDefinition.environment()
                )
            );
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                variantIdentifier,
                new MaterialFormBlockItem(block, definition.id(), manifestationType, new class_1792.class_1793())
            );
            BLOCK_MANIFESTATIONS.put(block, new ManifestationReference(definition.id(), manifestationType));
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            manifestationContent.put(manifestationType, new ManifestationContent(variantIdentifier, item, block, null, null, true));
        }
    }

    // Picks a map color for wires and pipes from the material's id path.
    private static class_3620 defaultWireMapColor(MaterialPackageDefinition definition) {
        // Only the id path is checked, not the namespace.
        String path = definition.id().method_12832();
        // Copper is tested first, so a path that contains both words, such as "copper_iron_alloy",
        // gets the copper color.
        if (path.contains("copper")) {
            return class_3620.field_15987;
        }
        if (path.contains("iron")) {
            return class_3620.field_16005;
        }
        // Every other material gets class_3620.field_16023.
        return class_3620.field_16023;
    }

    private static RegisteredContent buildRegisteredContent(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        ManifestationContent liquid = manifestationContent.get(ManifestationType.LIQUID);
        ManifestationContent bucket = manifestationContent.get(ManifestationType.BUCKET);
        FluidDefinition fluid = definition.fluid();

        // A fluid block exists only when the LIQUID entry holds a class_2404, which happens only
        // for placeable fluids; otherwise it stays null.
        class_2404 fluidBlock = liquid == null || !(liquid.block() instanceof class_2404 block)
            ? null
            : block;
        // The cast holds because registerBuiltinContainers always creates BUCKET items as
        // MaterialBucketItem. Materials without a fluid get tick rate 20, level decrease 1 and
        // blast resistance 100.
        return new RegisteredContent(
            liquid == null ? null : liquid.stillFluid(),
            liquid == null ? null : liquid.flowingFluid(),
            fluidBlock,
            bucket == null ? null : (MaterialBucketItem) bucket.item(),
            fluid == null ? 20 : fluid.tickRate(),
            fluid == null ? 1 : fluid.levelDecreasePerBlock(),
            fluid == null ? 100.0F : fluid.blastResistance()
        );
    }

    private static void registerFluidAttributes(class_2960 materialId, String fallbackTranslationKey, class_3611 fluid) {
        // One handler per fluid object; both fluids of a pair get separate handlers that share the
        // same material id.
        FluidVariantAttributes.register(fluid, new FluidVariantAttributeHandler() {
            @Override
            public class_2561 getName(FluidVariant fluidVariant) {
                // Looked up when called rather than captured, so names, light and temperature
                // follow the latest reload.
                CompiledMaterial material = MATERIALS.get(materialId);
                if (material == null) {
                    // Before the first compile, or for a material a reload dropped, the name falls
                    // back to the key taken at registration.
                    return class_2561.method_43471(fallbackTranslationKey);
                }
                class_2561 materialName = class_2561.method_43471(material.translationKey());
                // Molten fluids wrap the material name in the material.nltst.molten_name
                // translation; other fluids show the bare name.
                if (material.fluid() != null && material.fluid().kind() == FluidKind.MOLTEN) {
                    return class_2561.method_43469("material.nltst.molten_name", materialName);
                }
                return materialName;
            }

            @Override
            public int getLuminance(FluidVariant variant) {
                CompiledMaterial material = MATERIALS.get(materialId);
                // Negative luminosity is clamped to 0; a missing material falls back to the
                // handler's default.
                return material == null ? FluidVariantAttributeHandler.super.getLuminance(variant) : Math.max(0, material.thermal().luminosity());
            }

            @Override
            public int getTemperature(FluidVariant variant) {
                CompiledMaterial material = MATERIALS.get(materialId);
                // Same clamping and fallback for temperature, so a 0 authored in thermal stays 0.
                return material == null ? FluidVariantAttributeHandler.super.getTemperature(variant) : Math.max(0, material.thermal().temperature());
            }
        });
    }

    private static String trimJsonExtension(String fileName) {
        // Only a trailing ".json" is removed; for example, "oils/crude.json" becomes "oils/crude",
        // and a name without the suffix is returned unchanged.
        return fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
    }

    private static Set<String> readStringSet(JsonObject jsonObject, String key) {
        // An absent key gives an empty set; a present key must be an array, because getAsJsonArray
        // throws otherwise.
        if (!jsonObject.has(key)) return Set.of();
        Set<String> values = new LinkedHashSet<>();
        JsonArray array = jsonObject.getAsJsonArray(key);
        for (JsonElement element : array) {
            // Entries are trimmed and lowercased, so duplicates that differ only in case or
            // spacing merge into one entry.
            values.add(normalizeToken(element.getAsString()));
        }
        return Collections.unmodifiableSet(values);
    }

    private static List<String> readStringList(JsonObject jsonObject, String key) {
        if (!jsonObject.has(key)) return List.of();
        List<String> values = new ArrayList<>();
        JsonArray array = jsonObject.getAsJsonArray(key);
        for (JsonElement element : array) {
            // Unlike readStringSet, entries are kept exactly as written, without trimming or
            // lowercasing.
            values.add(element.getAsString());
        }
        return List.copyOf(values);
    }

    private static String readString(JsonObject jsonObject, String key, String fallback) {
        // The fallback applies only when the key is absent; a present key whose value is not a
        // primitive throws from Gson rather than falling back.
        return jsonObject.has(key) ? jsonObject.get(key).getAsString() : fallback;
    }

    private static boolean readBoolean(JsonObject jsonObject, String key, boolean fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsBoolean() : fallback;
    }

    private static int readInt(JsonObject jsonObject, String key, int fallback) {
        // Same rule: a present key must hold a number, and getAsInt follows Gson's conversion of
        // that value.
        return jsonObject.has(key) ? jsonObject.get(key).getAsInt() : fallback;
    }

    private static long readLong(JsonObject jsonObject, String key, long fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsLong() : fallback;
    }

    private static double readDouble(JsonObject jsonObject, String key, double fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsDouble() : fallback;
    }

    private static class_2960 readIdentifier(JsonObject jsonObject, String key, class_2960 fallback) {
        // A missing key returns the fallback unchanged, which callers sometimes pass as null.
        if (!jsonObject.has(key)) return fallback;
        // method_12829 gives null for text it cannot parse, and that case is turned into an error
        // naming the key.
        class_2960 parsed = class_2960.method_12829(jsonObject.get(key).getAsString());
        if (parsed == null) {
            throw new IllegalStateException("Invalid identifier in '" + key + "': " + jsonObject.get(key).getAsString());
        }
        return parsed;
    }

    private static double clampChance(double rawChance) {
        // Limits a chance to [0, 1]; for example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        return Math.max(0.0D, Math.min(1.0D, rawChance));
    }

    private static @Nullable String trimmedOrNull(String rawValue) {
        // Whitespace-only text becomes null, so an authored note of "   " is stored as absent.
        String trimmed = rawValue == null ? "" : rawValue.trim();
        return trimmed.isBlank() ? null : trimmed;
    }

    public static String normalizeElementSymbol(@Nullable String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        // Anything longer than two characters after trimming is rejected, so formulas like
        // "CuFeS2" yield "".
        if (trimmed.isBlank() || trimmed.length() > 2) {
            return "";
        }
        char first = trimmed.charAt(0);
        // A symbol must start with a letter; "2O" yields "".
        if (!Character.isLetter(first)) {
            return "";
        }
        if (trimmed.length() == 1) {
            // One letter is uppercased; for example, "o" becomes "O".
            return String.valueOf(Character.toUpperCase(first));
        }
        char second = trimmed.charAt(1);
        // A second character that is not a letter is rejected; "H2" yields "".
        if (!Character.isLetter(second)) {
            return "";
        }
        // Two letters are normalized to capitalized form; for example, "fE" becomes "Fe".
        return Character.toUpperCase(first) + String.valueOf(Character.toLowerCase(second));
    }

    // Accepts RRGGBB (made opaque) or AARRGGBB hex, with an optional leading '#'.
    private static int parseColor(String rawColor, int fallback) {
        // A null or blank color keeps the caller's fallback.
        if (rawColor == null || rawColor.isBlank()) {
            return fallback;
        }
        try {
            String normalized = rawColor.startsWith("#") ? rawColor.substring(1) : rawColor;
            if (normalized.length() == 6) {
                // Six digits are read as RGB and made opaque; for example, "FF8800" becomes
                // 0xFFFF8800.
                return 0xFF000000 | Integer.parseUnsignedInt(normalized, 16);
            }
            if (normalized.length() == 8) {
                // Eight digits keep their own alpha; for example, "80FF0000" is read as a long and
                // narrowed to an int with the same 32 bits.
                return (int)Long.parseLong(normalized, 16);
            }
            // Any other length, such as "#FFF", returns the fallback, and so does non-hex text
            // through the catch below.
            return fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    public static String normalizeToken(String value) {
        // Null becomes ""; every other value is trimmed and lowercased with Locale.ROOT, so
        // results do not depend on the machine's locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static Set<String> fluidTransportClasses(FluidDefinition fluidDefinition) {
        // A LinkedHashSet keeps classes in insertion order: liquid and tank always, plus one kind
        // marker.
        LinkedHashSet<String> classes = new LinkedHashSet<>();
        classes.add("liquid");
        classes.add("tank");
        // A plain LIQUID fluid adds nothing beyond liquid and tank.
        if (fluidDefinition.kind() == FluidKind.MOLTEN) {
            classes.add("molten");
        } else if (fluidDefinition.kind() == FluidKind.SLURRY) {
            classes.add("slurry");
        }
        return Collections.unmodifiableSet(classes);
    }

    private static Set<String> containerTransportClasses(
            ContainerDefinition containerDefinition,
            @Nullable FluidDefinition fluidDefinition
    ) {
        LinkedHashSet<String> classes = new LinkedHashSet<>();
        classes.add("container");
        // Gas containers return early with only container and gas_container; inspectContainer uses
        // the gas_container entry to report "gas".
        if (containerDefinition.sourceManifestation() == ManifestationType.GAS) {
            classes.add("gas_container");
            return Collections.unmodifiableSet(classes);
        }

        // Liquid containers of molten or slurry fluids also get both the bare kind and the kind
        // plus "_container".
        classes.add("liquid_container");
        if (fluidDefinition != null) {
            if (fluidDefinition.kind() == FluidKind.MOLTEN) {
                classes.add("molten");
                classes.add("molten_container");
            } else if (fluidDefinition.kind() == FluidKind.SLURRY) {
                classes.add("slurry");
                classes.add("slurry_container");
            }
        }
        return Collections.unmodifiableSet(classes);
    }

    public static List<ResolvedProcessingOutput> resolveLegalProcessingOutputs(
            CompiledMaterial material,
            String processFamily,
            ProgressionGrade processGrade,
            ProcessingForm requestedForm
    ) {
        // Materials without processing produce no outputs.
        if (material.processing() == null) {
            return List.of();
        }

        List<ResolvedProcessingOutput> resolved = new ArrayList<>();
        for (CompiledProcessingOutput output : material.processing().outputs()) {
            // An output is dropped when its family does not match, the grade is too low, the
            // requested form is not among its legal forms, or the element access rules forbid it
            // now.
            if (!output.matchesProcessFamily(processFamily)
                    || !processGrade.atLeast(output.minimumProcessGrade())
                    || !output.legalForms().contains(requestedForm)
                    || !isOutputLegalAtRuntime(output, processGrade, requestedForm)) {
                continue;
            }

            // The target is looked up in the current MATERIALS, so a target removed by a reload is
            // skipped instead of failing.
            CompiledMaterial targetMaterial = get(output.targetMaterialId());
            if (targetMaterial == null) {
                continue;
            }

            // The requested form is mapped onto the target's forms; for ORE this picks the
            // target's first ore form and may return null.
            ManifestationType manifestationType = requestedForm.resolveManifestationType(targetMaterial);
            if (manifestationType == null) {
                continue;
            }

            ManifestationContent content = getManifestationContent(targetMaterial.id(), manifestationType);
            // Only outputs backed by a registered item are returned, so forms without an item,
            // such as a bare liquid, never appear.
            if (content == null || content.item() == null) {
                continue;
            }

            resolved.add(new ResolvedProcessingOutput(
                    output,
                    targetMaterial,
                    requestedForm,
                    manifestationType,
                    content
            ));
        }
        // Returns an immutable copy in candidate order.
        return List.copyOf(resolved);
    }

    public static List<ResolvedProcessingOutput> resolveLegalProcessingOutputs(
            CompiledMaterial material,
            String processFamily,
            ProgressionGrade processGrade
    ) {
        // Same filters as the single-form overload, but every legal form of each output is tried.
        if (material.processing() == null) {
            return List.of();
        }

        Map<String, ResolvedProcessingOutput> resolved = new LinkedHashMap<>();
        for (CompiledProcessingOutput output : material.processing().outputs()) {
            // Family and grade are checked once per output; element access is checked per form
            // below, because refine access depends on the form.
            if (!output.matchesProcessFamily(processFamily) || !processGrade.atLeast(output.minimumProcessGrade())) {
                continue;
            }

            for (ProcessingForm form : output.legalForms()) {
                if (!isOutputLegalAtRuntime(output, processGrade, form)) {
                    continue;
                }

                CompiledMaterial targetMaterial = get(output.targetMaterialId());
                if (targetMaterial == null) {
                    continue;
                }

                ManifestationType manifestationType = form.resolveManifestationType(targetMaterial);
                if (manifestationType == null) {
                    continue;
                }

                ManifestationContent content = getManifestationContent(targetMaterial.id(), manifestationType);
                if (content == null || content.item() == null) {
                    continue;
                }

                ResolvedProcessingOutput resolvedOutput = new ResolvedProcessingOutput(
                        output,
                        targetMaterial,
                        form,
                        manifestationType,
                        content
                );
                // Results are keyed by registry id plus form, and putIfAbsent keeps the first; two
                // candidates that would yield the same item in the same form collapse into one
                // entry.
                String key = resolvedOutput.content().registryId() + "|" + resolvedOutput.resolvedForm().serializedName();
                resolved.putIfAbsent(key, resolvedOutput);
            }
        }
        // Order follows the first appearance of each key.
        return List.copyOf(resolved.values());
    }

    public static class_1799 createProcessingOutputStack(ResolvedProcessingOutput output, int multiplier) {
        // Without a source manifestation the ratio is 1.0 and no ore metadata is written.
        return createProcessingOutputStack(output, multiplier, null);
    }

    public static class_1799 createProcessingOutputStack(
            ResolvedProcessingOutput output,
            int multiplier,
            @Nullable ManifestationReference sourceManifestation
    ) {
        // The ratio comes from the source ore, including any value restored from stack NBT.
        double ratio = sourceManifestation == null ? 1.0 : sourceManifestation.outputRatio();
        // A multiplier below 1 is treated as 1.
        int base = output.definition().count() * Math.max(1, multiplier);
        // The tiny epsilon keeps products that should be whole from flooring one short, and max(1,
        // ...) keeps at least one item. For example, count 2 × multiplier 3 = 6 at ratio 0.25
        // gives 1.5, which floors to 1, and at ratio 0.5 gives 3.
        int count = Math.max(1, (int) Math.floor(base * ratio + 0.000000001));
        // If the resolved content has no item, class_1799.field_8037 is returned instead of a new
        // stack.
        class_1799 stack = output.content().item() == null
                ? class_1799.field_8037
                : new class_1799(output.content().item(), count);
        if (sourceManifestation != null) {
            // The source grade and ratio are copied onto the result, unless the ratio is 1.0 or
            // there is no grade.
            applyOreProcessingMetadata(stack, sourceManifestation);
        }
        return stack;
    }

    private static boolean isOutputLegalAtRuntime(
            CompiledProcessingOutput output,
            ProgressionGrade processGrade,
            ProcessingForm requestedForm
    ) {
        // The grade check is repeated here so this helper can be used on its own.
        if (!processGrade.atLeast(output.minimumProcessGrade())) {
            return false;
        }

        // FEEDSTOCK outputs never need element access.
        if (!output.outputClass().requiresElementAccess()) {
            return true;
        }

        for (String symbol : output.surfacedElementSymbols()) {
            ElementAccessDefinition accessDefinition = getElementAccess(symbol);
            // An element missing from the current table makes the output illegal; after a reload
            // that removed an element, outputs that surface it disappear.
            if (accessDefinition == null) {
                return false;
            }

            // REFINE outputs, and any form that needs refine access (everything except ORE,
            // CRUSHED_ORE, IMPURE_DUST and TINY_DUST), use the refine grade. For example, an
            // EXTRACT output of Fe as DUST needs Fe's refine grade, but as CRUSHED_ORE only its
            // extract grade.
            ProgressionGrade required = output.outputClass() == ProcessingOutputClass.REFINE || requestedForm.requiresRefineAccess()
                    ? accessDefinition.refineGrade()
                    : accessDefinition.extractGrade();
            // Every surfaced element must be reachable; one failing element rejects the whole
            // output.
            if (processGrade.lowerThan(required)) {
                return false;
            }
        }
        return true;
    }

    private static class_2960 defaultStillTexture(String template, MaterialState state, @Nullable FluidKind fluidKind) {
        // Counts as molten when the template contains "molten", or when the state or fluid kind is
        // MOLTEN.
        boolean moltenLike = template.contains("molten")
                || state == MaterialState.MOLTEN
                || fluidKind == FluidKind.MOLTEN;
        // Molten materials use the minecraft block/lava_still texture and all others minecraft
        // block/water_still.
        return moltenLike
                ? new class_2960("minecraft", "block/lava_still")
                : new class_2960("minecraft", "block/water_still");
    }

    private static class_2960 defaultFlowingTexture(String template, MaterialState state, @Nullable FluidKind fluidKind) {
        // Same molten test as the still texture, picking block/lava_flow or block/water_flow.
        boolean moltenLike = template.contains("molten")
                || state == MaterialState.MOLTEN
                || fluidKind == FluidKind.MOLTEN;
        return moltenLike
                ? new class_2960("minecraft", "block/lava_flow")
                : new class_2960("minecraft", "block/water_flow");
    }

    private static List<Integer> resolveWireGradient(
            class_2960 materialId,
            ElectricalProfile electricalProfile,
            RenderProfile renderProfile
    ) {
        // An authored electrical gradient wins; parseElectrical has already checked it.
        if (!electricalProfile.gradientArgb().isEmpty()) {
            return List.copyOf(electricalProfile.gradientArgb());
        }

        // A render gradient is used only with at least two colors, and it must pass the
        // darker-to-lighter check; a single-color render gradient is ignored.
        if (renderProfile.gradientArgb().size() >= 2) {
            validateWireGradient(materialId, renderProfile.gradientArgb(), "material.render.gradient fallback");
            return List.copyOf(renderProfile.gradientArgb());
        }

        // Otherwise two stops are derived from the render color forced opaque. For example,
        // 0x00808080 becomes 0xFF808080, giving 0xFF464646 (×0.55, 128 → 70) and 0xFF9A9A9A (×1.2,
        // 128 → 154).
        int baseColor = renderProfile.colorArgb() | 0xFF000000;
        return List.of(
                scaleColor(baseColor, 0.55),
                scaleColor(baseColor, 1.2)
        );
    }

    private static List<Integer> resolveLogisticsGradient(
            class_2960 materialId,
            LogisticsProfile logisticsProfile,
            RenderProfile renderProfile
    ) {
        // Same three-step choice as the wire gradient: an authored logistics gradient, then the
        // render gradient, then a derived pair.
        if (!logisticsProfile.gradientArgb().isEmpty()) {
            return List.copyOf(logisticsProfile.gradientArgb());
        }

        if (renderProfile.gradientArgb().size() >= 2) {
            validateWireGradient(materialId, renderProfile.gradientArgb(), "material.render.gradient logistics fallback");
            return List.copyOf(renderProfile.gradientArgb());
        }

        // Pipes derive slightly different stops; for example, 0xFF808080 gives 0xFF404040 (×0.50)
        // and 0xFF979797 (×1.18, 128 → 151).
        int baseColor = renderProfile.colorArgb() | 0xFF000000;
        return List.of(
                scaleColor(baseColor, 0.50),
                scaleColor(baseColor, 1.18)
        );
    }

    private static void validateWireGradient(
            class_2960 materialId,
            List<Integer> gradientArgb,
            String context
    ) {
        // At least two colors are required; the fallback callers already check this, but authored
        // gradients reach here from parsing too.
        if (gradientArgb.size() < 2) {
            throw new IllegalStateException("Material " + materialId + " " + context + " requires at least two colors");
        }

        double previousBrightness = -1.0;
        for (int i = 0; i < gradientArgb.size(); i++) {
            double brightness = colorBrightness(gradientArgb.get(i));
            // Brightness may not fall from one stop to the next, with 0.000001 of slack for
            // rounding; equal brightness is allowed.
            if (i > 0 && brightness + 0.000001 < previousBrightness) {
                throw new IllegalStateException("Material " + materialId + " " + context + " must go from darker to lighter");
            }
            previousBrightness = brightness;
        }
    }

    private static double colorBrightness(int argb) {
        // Alpha is ignored, and the RGB channels are weighted 0.2126, 0.7152 and 0.0722 and scaled
        // into [0, 1]; for example, pure white gives 1.0 and pure red 0.2126.
        return (
                ((argb >> 16) & 0xFF) * 0.2126
                        + ((argb >> 8) & 0xFF) * 0.7152
                        + (argb & 0xFF) * 0.0722
        ) / 255.0;
    }

    private static int scaleColor(int argb, double factor) {
        // Alpha is kept unchanged; only the RGB channels are scaled.
        int alpha = argb >>> 24 & 0xFF;
        // Each channel is rounded and then clamped; for example, 255 × 1.2 = 306 is clamped to
        // 255.
        int red = clampColorChannel((int) Math.round(((argb >> 16) & 0xFF) * factor));
        int green = clampColorChannel((int) Math.round(((argb >> 8) & 0xFF) * factor));
        int blue = clampColorChannel((int) Math.round((argb & 0xFF) * factor));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int clampColorChannel(int value) {
        // Keeps a channel within 0 to 255.
        return Math.max(0, Math.min(255, value));
    }

    private static void copyIfPresent(JsonObject source, JsonObject target, String key) {
        if (source.has(key)) {
            // A deep copy, so changing the legacy-derived module cannot touch the source JSON.
            target.add(key, source.get(key).deepCopy());
        }
    }

    private static void requireKnownKeys(JsonObject jsonObject, Set<String> allowedKeys, String context) {
        // Keys are compared exactly, so a misspelled or differently cased key throws with the
        // context in the message.
        for (String key : jsonObject.keySet()) {
            if (!allowedKeys.contains(key)) {
                throw new IllegalStateException("Unknown key '" + key + "' in " + context);
            }
        }
    }

    /**
     * The physical state a material declares. parseMaterialCore defaults it to solid for packages
     * and to liquid for legacy files, and it decides whether a fluid may be placeable.
     */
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
            return this.serializedName;
        }

        public static MaterialState parse(String rawValue) {
            // Parsing trims and ignores case; any other name throws.
            String normalized = normalizeToken(rawValue);
            for (MaterialState value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unsupported material state '" + rawValue + "'");
        }
    }

    /**
     * Ore richness grades in declaration order from poorest to richest. The third value is the
     * default output multiplier that ManifestationReference and OreModule fall back on;
     * defaultOreBlockPath depends on this order through ordinal.
     */
    public enum OreGrade {
        VERY_LOW("very_low", "Very Low Grade", 0.25D),
        LOW("low", "Low Grade", 0.50D),
        HIGH("high", "High Grade", 1.50D),
        ULTRA("ultra", "Ultra Grade", 3.00D);

        private final String serializedName;
        private final String displayName;
        private final double defaultOutputRatio;

        OreGrade(String serializedName, String displayName, double defaultOutputRatio) {
            this.serializedName = serializedName;
            this.displayName = displayName;
            this.defaultOutputRatio = defaultOutputRatio;
        }

        public String serializedName() {
            return this.serializedName;
        }

        public String displayName() {
            return this.displayName;
        }

        public double defaultOutputRatio() {
            return this.defaultOutputRatio;
        }

        public static OreGrade fromQualityScore(double score) {
            // Lower bounds are inclusive; for example, 0.85 gives ULTRA, 0.7 gives HIGH, 0.35
            // gives LOW and 0.2 gives VERY_LOW.
            if (score >= 0.85D) {
                return ULTRA;
            }
            if (score >= 0.65D) {
                return HIGH;
            }
            if (score >= 0.35D) {
                return LOW;
            }
            return VERY_LOW;
        }

        public static OreGrade parse(String rawValue, String context) {
            // Trims and ignores case; any other name throws with the caller's context.
            String normalized = normalizeToken(rawValue);
            for (OreGrade value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unsupported ore grade '" + rawValue + "' in " + context);
        }
    }

    /**
     * The rock a block ore sits in. The ore block registration picks its base settings and the
     * deepslate path prefix from it, and ManifestationType.isOre relies on its presence.
     */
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
     * Every form a material can take. The order is relied on by resolveItemTint through ordinal
     * and by EnumMap iteration in compiled manifestations. The third argument is false only for
     * LIQUID and GAS; ore forms also carry a host and, when graded, a grade.
     */
    public enum ManifestationType {
        LIQUID("liquid", "material_form.nltst.liquid", false),
        GAS("gas", "material_form.nltst.gas", false),
        BUCKET("bucket", "material_form.nltst.bucket", true),
        SMALL_CELL("small_cell", "material_form.nltst.small_cell", true),
        MEDIUM_CELL("medium_cell", "material_form.nltst.medium_cell", true),
        LARGE_CELL("large_cell", "material_form.nltst.large_cell", true),
        INGOT("ingot", "material_form.nltst.ingot", true),
        DUST("dust", "material_form.nltst.dust", true),
        IMPURE_DUST("impure_dust", "material_form.nltst.impure_dust", true),
        TINY_DUST("tiny_dust", "material_form.nltst.tiny_dust", true),
        NUGGET("nugget", "material_form.nltst.nugget", true),
        CRUSHED("crushed", "material_form.nltst.crushed", true),
        BOLT("bolt", "material_form.nltst.bolt", true),
        ROD("rod", "material_form.nltst.rod", true),
        PLATE("plate", "material_form.nltst.plate", true),
        DOUBLE_PLATE("double_plate", "material_form.nltst.double_plate", true),
        REINFORCEMENT("reinforcement", "material_form.nltst.reinforcement", true),
        HAMMER("hammer", "material_form.nltst.hammer", true),
        FILE("file", "material_form.nltst.file", true),
        DIE("die", "material_form.nltst.die", true),
        DRAWPLATE("drawplate", "material_form.nltst.drawplate", true),
        WRENCH("wrench", "material_form.nltst.wrench", true),
        KNIFE("knife", "material_form.nltst.knife", true),
        CRUSHING_SHARD("crushing_shard", "material_form.nltst.crushing_shard", true),
        STORAGE_BLOCK("storage_block", "material_form.nltst.block", true),
        /**
         * The two ungraded host forms; parseOre never adds them, but firstOreManifestationType and
         * oreManifestationTypes still include them.
         */
        ORE_STONE("stone_ore", "material_form.nltst.ore", true, OreHost.STONE, null),
        ORE_DEEPSLATE("deepslate_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, null),
        /**
         * The eight graded forms, each fixing its host and grade; forOre maps a host and grade
         * pair onto them.
         */
        ORE_STONE_VERY_LOW("stone_very_low_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.VERY_LOW),
        ORE_STONE_LOW("stone_low_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.LOW),
        ORE_STONE_HIGH("stone_high_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.HIGH),
        ORE_STONE_ULTRA("stone_ultra_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.ULTRA),
        ORE_DEEPSLATE_VERY_LOW("deepslate_very_low_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.VERY_LOW),
        ORE_DEEPSLATE_LOW("deepslate_low_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.LOW),
        ORE_DEEPSLATE_HIGH("deepslate_high_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.HIGH),
        ORE_DEEPSLATE_ULTRA("deepslate_ultra_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.ULTRA),
        /**
         * Moon ore has a host but no grade, so isOre is true and isGradeOre is false.
         */
        ORE_MOON("moon_ore", "material_form.nltst.moon_ore", true, OreHost.MOON, null),
        WIRE_SMALL("wire_small", "material_form.nltst.small_wire", true),
        WIRE_MEDIUM("wire_medium", "material_form.nltst.medium_wire", true),
        WIRE_LARGE("wire_large", "material_form.nltst.large_wire", true),
        INSULATED_WIRE_SMALL("insulated_wire_small", "material_form.nltst.small_insulated_wire", true),
        INSULATED_WIRE_MEDIUM("insulated_wire_medium", "material_form.nltst.medium_insulated_wire", true),
        INSULATED_WIRE_LARGE("insulated_wire_large", "material_form.nltst.large_insulated_wire", true),
        ITEM_PIPE_SMALL("item_pipe_small", "material_form.nltst.small_item_pipe", true),
        ITEM_PIPE_MEDIUM("item_pipe_medium", "material_form.nltst.medium_item_pipe", true),
        ITEM_PIPE_LARGE("item_pipe_large", "material_form.nltst.large_item_pipe", true),
        LIQUID_PIPE_SMALL("liquid_pipe_small", "material_form.nltst.small_liquid_pipe", true),
        LIQUID_PIPE_MEDIUM("liquid_pipe_medium", "material_form.nltst.medium_liquid_pipe", true),
        LIQUID_PIPE_LARGE("liquid_pipe_large", "material_form.nltst.large_liquid_pipe", true),
        GAS_PIPE_SMALL("gas_pipe_small", "material_form.nltst.small_gas_pipe", true),
        GAS_PIPE_MEDIUM("gas_pipe_medium", "material_form.nltst.medium_gas_pipe", true),
        GAS_PIPE_LARGE("gas_pipe_large", "material_form.nltst.large_gas_pipe", true),
        UNIVERSAL_PIPE_SMALL("universal_pipe_small", "material_form.nltst.small_universal_pipe", true),
        UNIVERSAL_PIPE_MEDIUM("universal_pipe_medium", "material_form.nltst.medium_universal_pipe", true),
        UNIVERSAL_PIPE_LARGE("universal_pipe_large", "material_form.nltst.large_universal_pipe", true);

        private final String serializedName;
        private final String translationKey;
        private final boolean requiresRegistration;
        private final @Nullable OreHost oreHost;
        private final @Nullable OreGrade oreGrade;

        ManifestationType(String serializedName, String translationKey, boolean requiresRegistration) {
            this(serializedName, translationKey, requiresRegistration, null, null);
        }

        ManifestationType(String serializedName, String translationKey, boolean requiresRegistration, @Nullable OreHost oreHost, @Nullable OreGrade oreGrade) {
            this.serializedName = serializedName;
            this.translationKey = translationKey;
            this.requiresRegistration = requiresRegistration;
            this.oreHost = oreHost;
            this.oreGrade = oreGrade;
        }

        public String serializedName() {
            return this.serializedName;
        }

        public String translationKey() {
            return this.translationKey;
        }

        public boolean requiresRegistration() {
            return this.requiresRegistration;
        }

        public boolean isOre() {
            // True for all eleven ore forms, including the ungraded ones.
            return this.oreHost != null;
        }

        public boolean isGradeOre() {
            // True only for the eight graded stone and deepslate forms.
            return this.oreGrade != null;
        }

        public @Nullable OreHost oreHost() {
            return this.oreHost;
        }

        public @Nullable OreGrade oreGrade() {
            return this.oreGrade;
        }

        public static @Nullable ManifestationType forOre(OreHost host, OreGrade grade) {
            // Each stone or deepslate grade maps to its own form; MOON ignores the grade and
            // always gives ORE_MOON.
            return switch (host) {
                case STONE -> switch (grade) {
                    case VERY_LOW -> ORE_STONE_VERY_LOW;
                    case LOW -> ORE_STONE_LOW;
                    case HIGH -> ORE_STONE_HIGH;
                    case ULTRA -> ORE_STONE_ULTRA;
                };
                case DEEPSLATE -> switch (grade) {
                    case VERY_LOW -> ORE_DEEPSLATE_VERY_LOW;
                    case LOW -> ORE_DEEPSLATE_LOW;
                    case HIGH -> ORE_DEEPSLATE_HIGH;
                    case ULTRA -> ORE_DEEPSLATE_ULTRA;
                };
                case MOON -> ORE_MOON;
            };
        }

        public static ManifestationType fromWireSize(DynamicEnergyWireRegistry.WireSize wireSize) {
            // One bare wire form per wire size.
            return switch (wireSize) {
                case SMALL -> WIRE_SMALL;
                case MEDIUM -> WIRE_MEDIUM;
                case LARGE -> WIRE_LARGE;
            };
        }

        public static ManifestationType fromInsulatedWireSize(DynamicEnergyWireRegistry.WireSize wireSize) {
            // One insulated wire form per wire size, registered as an item only.
            return switch (wireSize) {
                case SMALL -> INSULATED_WIRE_SMALL;
                case MEDIUM -> INSULATED_WIRE_MEDIUM;
                case LARGE -> INSULATED_WIRE_LARGE;
            };
        }

        public boolean isDurabilityBearingTool() {
            // These seven forms need tooling durability and an enabled ingot, and their compiled
            // transport classes include durability_tool.
            return switch (this) {
                case HAMMER, FILE, DIE, DRAWPLATE, WRENCH, KNIFE, CRUSHING_SHARD -> true;
                default -> false;
            };
        }

        public boolean isLogisticsPipe() {
            // True for the twelve forms that fromLogisticsPipe can return.
            return switch (this) {
                case ITEM_PIPE_SMALL, ITEM_PIPE_MEDIUM, ITEM_PIPE_LARGE,
                        LIQUID_PIPE_SMALL, LIQUID_PIPE_MEDIUM, LIQUID_PIPE_LARGE,
                        GAS_PIPE_SMALL, GAS_PIPE_MEDIUM, GAS_PIPE_LARGE,
                        UNIVERSAL_PIPE_SMALL, UNIVERSAL_PIPE_MEDIUM, UNIVERSAL_PIPE_LARGE -> true;
                default -> false;
            };
        }

        public static ManifestationType fromLogisticsPipe(DynamicLogisticsTransportKind kind, DynamicLogisticsPipeSize size) {
            // Nested switches over kind then size; a new kind or size constant must be added here
            // before it can be registered.
            return switch (kind) {
                case ITEM -> switch (size) {
                    case SMALL -> ITEM_PIPE_SMALL;
                    case MEDIUM -> ITEM_PIPE_MEDIUM;
                    case LARGE -> ITEM_PIPE_LARGE;
                };
                case LIQUID -> switch (size) {
                    case SMALL -> LIQUID_PIPE_SMALL;
                    case MEDIUM -> LIQUID_PIPE_MEDIUM;
                    case LARGE -> LIQUID_PIPE_LARGE;
                };
                case GAS -> switch (size) {
                    case SMALL -> GAS_PIPE_SMALL;
                    case MEDIUM -> GAS_PIPE_MEDIUM;
                    case LARGE -> GAS_PIPE_LARGE;
                };
                case UNIVERSAL -> switch (size) {
                    case SMALL -> UNIVERSAL_PIPE_SMALL;
                    case MEDIUM -> UNIVERSAL_PIPE_MEDIUM;
                    case LARGE -> UNIVERSAL_PIPE_LARGE;
                };
            };
        }
    }

    /**
     * The material and form that a registered item, block or stack stands for, plus the ore host,
     * grade and output multiplier used when processing it.
     */
    public record ManifestationReference(
            class_2960 materialId,
            ManifestationType type,
            @Nullable OreHost oreHost,
            @Nullable OreGrade oreGrade,
            double outputRatio
    ) {
		public ManifestationReference(class_2960 materialId, ManifestationType type) {
			// The grade's default multiplier is used, or 1.0 when there is no grade; for example,
			// ORE_STONE_VERY_LOW gets 0.25 and INGOT gets 1.0. Registration instead uses the full
			// constructor with the package's own ratios.
			this(materialId, type, type.oreHost(), type.oreGrade(), type.oreGrade() == null ? 1.0 : type.oreGrade().defaultOutputRatio());
		}

		public ManifestationReference withOreData(@Nullable OreHost oreHost, @Nullable OreGrade oreGrade, double outputRatio) {
			// Keeps material and form and replaces only the ore data; used to apply metadata read
			// from a stack.
			return new ManifestationReference(this.materialId, this.type, oreHost, oreGrade, outputRatio);
		}

        @Nullable
        public OreHost oreHost() {
            return oreHost;
        }

        @Nullable
        public OreGrade oreGrade() {
            return oreGrade;
        }
    }

    /**
     * What inspectContainer found: full is false for the four empty shells, whose material and
     * material id are null. The source kind is "" for empty shells and "gas" or "liquid" for
     * filled ones, and emptyShell is the stack left after emptying.
     */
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
        public boolean empty() {
            // Simply the opposite of full.
            return !this.full;
        }

		@Nullable
		public class_2960 materialId() {
			return this.materialId;
		}

		@Nullable
		public CompiledMaterial material() {
			return this.material;
		}
    }

    /**
     * The runtime objects behind one registered form; each of item, block and the two fluids is
     * null when that form has no such object.
     */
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

        public @Nullable NltstMaterialFluid stillFluid() {
            return this.stillFluid;
        }

        public @Nullable NltstMaterialFluid flowingFluid() {
            return this.flowingFluid;
        }
    }

    /**
     * Per-material runtime fluid handles and settings built at bootstrap. Materials without a
     * fluid carry nulls together with a tick rate of 20, level decrease 1 and blast resistance
     * 100.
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
        @Nullable
        public NltstMaterialFluid stillFluid() {
            return stillFluid;
        }

        @Nullable
        public NltstMaterialFluid flowingFluid() {
            return flowingFluid;
        }

		@Nullable
		public class_2404 fluidBlock() {
			return this.fluidBlock;
		}

		@Nullable
		public MaterialBucketItem bucketItem() {
			return this.bucketItem;
		}
    }

    /**
     * One parsed but not yet compiled material package. Nullable components stand for modules the
     * package does not include; ore packages always carry solids, processing, tooling and usually
     * logistics, because fromModules adds them.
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
        public static MaterialPackageDefinition fromModules(
            class_2960 defaultMaterialId,
            Map<String, JsonObject> modules,
            boolean legacySource,
            String sourceDescription
        ) {
            // material.json is the only required module; a folder holding only other modules
            // throws.
            JsonObject materialModule = modules.get("material.json");
            if (materialModule == null) {
                throw new IllegalStateException("Material package " + defaultMaterialId + " is missing required material.json");
            }

            // The core is parsed first, because later modules need its id, state, visibility, tags
            // and categories.
            ParsedMaterialCore core = parseMaterialCore(defaultMaterialId, materialModule, legacySource, sourceDescription);
            // Fluid parsing needs the state and the visible flag so it can reject placeable fluids
            // in a non-liquid state or on an invisible material.
            FluidDefinition fluid = modules.containsKey("fluid.json")
                ? parseFluid(core.materialId(), core.state(), core.visible(), modules.get("fluid.json"))
                : null;
            GasDefinition gas = modules.containsKey("gas.json")
                ? parseGas(core.materialId(), modules.get("gas.json"))
                : null;
            // Containers are parsed after fluid and gas, because they are told whether each source
            // module exists.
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
            // Logistics receives tags and categories, because universal pipes require a
            // universal_logistics or advanced_logistics marker.
            LogisticsProfile logistics = modules.containsKey("logistics.json")
                ? parseLogistics(core.materialId(), core.tags(), core.categories(), modules.get("logistics.json"))
                : null;
            WorldgenProfile worldgen = modules.containsKey("worldgen.json")
                ? parseWorldgen(core.materialId(), modules.get("worldgen.json"))
                : null;
            // Without ui.json a package is PUBLIC in EMI.
            UiProfile ui = modules.containsKey("ui.json")
                ? parseUi(modules.get("ui.json"))
                : new UiProfile(EmiVisibility.PUBLIC);

            ToolingProfile tooling = core.tooling();
            // Any ore package is forced to have the full set of solid forms, standard feedstock
            // processing and, if tooling is absent, a durability of 60, so the forced tool forms
            // pass the tooling check.
            if (ore != null) {
                solids = ensureUniformOreSolidModule(core.materialId(), solids);
                processing = ensureUniformOreProcessing(core.materialId(), processing);
                if (tooling == null) {
                    tooling = new ToolingProfile(60);
                }
            }

            // Runs after the ore step, so every ore package, whose plate and rod are now enabled,
            // also gets the default small item pipe unless logistics.json exists.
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

        private static SolidModule ensureUniformOreSolidModule(class_2960 materialId, @Nullable SolidModule solids) {
            // A new EnumMap is filled from the authored forms, so the authored module is left
            // untouched.
            Map<ManifestationType, SolidFormDefinition> itemForms = new EnumMap<>(ManifestationType.class);
            if (solids != null) {
                itemForms.putAll(solids.itemForms());
            }

            for (ManifestationType type : uniformOreSolidForms()) {
                SolidFormDefinition existing = itemForms.get(type);
                // A form that is missing or disabled is replaced by an enabled one with the
                // default path, while an authored enabled form keeps its custom path; for example,
                // a disabled tin hammer becomes enabled as "tin_hammer".
                if (existing == null || !existing.enabled()) {
                    itemForms.put(type, new SolidFormDefinition(true, defaultSolidFormPath(materialId, type), EmiVisibility.PUBLIC));
                }
            }

            BlockFormDefinition storageBlock = solids == null ? null : solids.storageBlock();
            // The storage block is forced on as well, with the default path "<material>_block".
            if (storageBlock == null || !storageBlock.enabled()) {
                storageBlock = new BlockFormDefinition(true, materialId.method_12832() + "_block", EmiVisibility.PUBLIC);
            }

            return new SolidModule(Collections.unmodifiableMap(itemForms), storageBlock);
        }

        private static boolean canUseDefaultItemPipeLogistics(@Nullable SolidModule solids) {
            // Both plate and rod must be enabled solid forms; a null solids module never
            // qualifies.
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
         * The default pipe is one small item pipe with transfer rate 16, packet size 8, base
         * latency 4, latency per block 1 and the default operating envelope, and its id is
         * "<material>_pipe".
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
         * The eighteen solid item forms that every ore package is given, in the same order as in
         * parseSolids.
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
            // Maps each solid form to the suffix used in its default path; for example, tin and
            // DOUBLE_PLATE give "tin_double_plate".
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
                // Any form other than the eighteen solid item forms has no default path and
                // throws.
                default -> throw new IllegalArgumentException("No default solid item path for " + type.serializedName());
            };
            return basePath + "_" + suffix;
        }

        private static ProcessingModule ensureUniformOreProcessing(class_2960 materialId, @Nullable ProcessingModule processing) {
            // A missing module or a blank feed class becomes "ore". parseProcessing already
            // rejects a blank value, so in practice this covers only the missing-module case.
            String feedClass = processing == null || processing.feedClass().isBlank() ? "ore" : processing.feedClass();
            LinkedHashSet<String> processTags = new LinkedHashSet<>();
            if (processing != null) {
                processTags.addAll(processing.processTags());
            }
            // Both tags are always added alongside any authored ones.
            processTags.add("ore_feedstock");
            processTags.add("early_feed");

            List<ProcessingCandidateDefinition> outputs = new ArrayList<>();
            Set<ProcessingForm> existingForms = EnumSet.noneOf(ProcessingForm.class);
            if (processing != null) {
                outputs.addAll(processing.candidateOutputs());
                // Only candidates that target this material itself count as already covering a
                // form; forms of candidates that target other materials do not block the defaults.
                for (ProcessingCandidateDefinition candidate : processing.candidateOutputs()) {
                    if (candidate.target().materialId().equals(materialId)) {
                        existingForms.addAll(candidate.legalForms());
                    }
                }
            }

            // Eleven default self-targeting feedstock outputs, each bound to its process families.
            // For example, if the authored module already has a self-target with forms dust and
            // ingot, only the other nine are added.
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
            // The set records each added form, so a form already covered is skipped and none is
            // added twice.
            if (!existingForms.add(form)) {
                return;
            }
            // Default outputs are FEEDSTOCK at grade F, count 1, chance 1.0, with no element
            // symbol, so they never need element access.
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
            // Legacy files allow only these top-level keys; tooling and the ore, solids and
            // worldgen modules cannot be written in this format, apart from the deposit key.
            requireKnownKeys(
                jsonObject,
                Set.of("material_id", "translation_key", "categories", "tags", "families", "state", "visible", "fluid", "thermal", "fuel", "deposit", "chemistry", "storage", "render", "ui"),
                sourceDescription
            );
            // The default id drops the "material_definitions/" prefix and any ".json" suffix; for
            // example, nltst:material_definitions/crude_oil.json becomes nltst:crude_oil.
            class_2960 defaultMaterialId = new class_2960(
                fileIdentifier.method_12836(),
                trimJsonExtension(fileIdentifier.method_12832().substring("material_definitions/".length()))
            );

            Map<String, JsonObject> modules = new LinkedHashMap<>();
            // The core fields are copied into a synthetic material.json, so the normal module
            // parser reads them.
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

                // bucket_enabled true becomes a containers.json bucket entry sourced from liquid,
                // carrying bucket_item_id over as item_id when given.
                if (fluidModule.has("bucket_enabled") && fluidModule.get("bucket_enabled").getAsBoolean()) {
                    JsonObject bucket = new JsonObject();
                    bucket.addProperty("enabled", true);
                    bucket.addProperty("source", "liquid");
                    if (fluidModule.has("bucket_item_id")) {
                        bucket.add("item_id", fluidModule.get("bucket_item_id").deepCopy());
                    }
                    containersModule.add("bucket", bucket);
                }

                // The legacy-only keys are removed, because the fluid.json parser's key check
                // would reject them.
                fluidModule.remove("bucket_enabled");
                fluidModule.remove("bucket_item_id");
                modules.put("fluid.json", fluidModule);

                // containers.json is added only when a bucket was produced; otherwise the package
                // has no containers module.
                if (!containersModule.entrySet().isEmpty()) {
                    modules.put("containers.json", containersModule);
                }
            }

            if (jsonObject.has("deposit")) {
                JsonObject worldgenModule = new JsonObject();
                // A legacy deposit becomes the reservoir section of a synthetic worldgen.json.
                worldgenModule.add("reservoir", jsonObject.getAsJsonObject("deposit").deepCopy());
                modules.put("worldgen.json", worldgenModule);
            }

            if (jsonObject.has("ui")) {
                modules.put("ui.json", jsonObject.getAsJsonObject("ui").deepCopy());
            }

            // The legacy flag lets material_id differ from the file name and makes the state
            // default to liquid.
            return fromModules(defaultMaterialId, modules, true, sourceDescription);
        }

        public CompiledMaterial compile(
            Map<ManifestationType, ManifestationContent> registeredManifestations
        ) {
            // This overload compiles with only this definition known and the live element table,
            // so processing outputs that target any other material throw as unknown targets.
            return compile(registeredManifestations, null, Map.of(id, this), ELEMENT_ACCESS);
        }

        public CompiledMaterial compile(
            Map<ManifestationType, ManifestationContent> registeredManifestations,
            @Nullable class_3300 resourceManager,
            Map<class_2960, MaterialPackageDefinition> allDefinitions,
            Map<String, ElementAccessDefinition> elementAccess
        ) {
            // Repeats the parse-time rule that only liquid, molten or slurry states may have a
            // placeable fluid.
            if (fluid != null && fluid.placeable() && state != MaterialState.LIQUID && state != MaterialState.MOLTEN && state != MaterialState.SLURRY) {
                throw new IllegalStateException("Material " + id + " is placeable but state '" + state.serializedName() + "' cannot produce a world fluid");
            }

            if (fluid != null && fluid.placeable() && !visible) {
                throw new IllegalStateException("Material " + id + " cannot be placeable while marked invisible");
            }

            // A module that is present but has nothing enabled is an error, so an all-false
            // containers.json throws instead of compiling to nothing.
            if (containers != null && containers.forms().values().stream().noneMatch(ContainerDefinition::enabled)) {
                throw new IllegalStateException("Material " + id + " declares containers.json but enables no real container forms");
            }
            // A solids module passes if any item form or the storage block is enabled.
            if (solids != null && solids.itemForms().values().stream().noneMatch(SolidFormDefinition::enabled) && !solids.storageBlock().enabled()) {
                throw new IllegalStateException("Material " + id + " declares solids.json but enables no real solid forms");
            }
            if (ore != null && ore.hostForms().values().stream().noneMatch(BlockFormDefinition::enabled)) {
                throw new IllegalStateException("Material " + id + " declares ore.json but enables no ore host variants");
            }
            // An electrical module needs at least one enabled size; sizes default to disabled.
            if (electrical != null && electrical.enabledWireSizes().isEmpty()) {
                throw new IllegalStateException("Material " + id + " declares electrical.json but enables no wire sizes");
            }
            // A logistics.json with enabled false produces no pipes, and so it fails here.
            if (logistics != null && logistics.enabledPipeClasses().isEmpty()) {
                throw new IllegalStateException("Material " + id + " declares logistics.json but enables no pipe classes");
            }
            boolean hasResourceProvince = worldgen != null
                && worldgen.resourceProvince() != null
                && worldgen.resourceProvince().enabled();
            // worldgen.json must contain at least a reservoir, an ore feature or an enabled
            // province; a file holding only a disabled province throws.
            if (worldgen != null
                && worldgen.reservoir() == null
                && worldgen.oreFeatures().isEmpty()
                && !hasResourceProvince) {
                throw new IllegalStateException("Material " + id + " declares worldgen.json but no real worldgen sections are enabled");
            }
            // A reservoir needs a fluid module, and ore features need an ore module.
            if (worldgen != null && worldgen.reservoir() != null && fluid == null) {
                throw new IllegalStateException("Material " + id + " declares a reservoir but has no fluid.json manifestation");
            }
            if (worldgen != null && !worldgen.oreFeatures().isEmpty() && ore == null) {
                throw new IllegalStateException("Material " + id + " declares ore_features in worldgen.json but has no ore.json host variants");
            }
            // Fluid settings may override the render template and textures before gradients are
            // derived from the render profile.
            RenderProfile effectiveRender = render.withFluidOverrides(fluid, state);
            ElectricalProfile effectiveElectrical = electrical == null
                ? null
                : electrical.withGradient(resolveWireGradient(id, electrical, effectiveRender));
            LogisticsProfile effectiveLogistics = logistics == null
                ? null
                : logistics.withGradient(resolveLogisticsGradient(id, logistics, effectiveRender));
            // Processing is compiled against every definition in this load, so cross-material
            // targets resolve within the same batch.
            CompiledProcessingProfile effectiveProcessing = processing == null ? null : compileProcessing(id, processing, allDefinitions, elementAccess);

            // An EnumMap keeps manifestations in ManifestationType declaration order, whatever the
            // insertion order.
            Map<ManifestationType, CompiledManifestation> compiledManifestations = new EnumMap<>(ManifestationType.class);
            if (fluid != null) {
                ManifestationContent content = registeredManifestations.get(ManifestationType.LIQUID);
                // A placeable fluid must have been registered at bootstrap; a non-placeable fluid
                // may compile with null content.
                if (fluid.placeable() && content == null) {
                    throw new IllegalStateException(
                        "Material " + id + " is placeable but has no registered LIQUID manifestation. "
                            + "Registrable manifestations must come from built-in material packages."
                    );
                }
                // The LIQUID form takes the package's UI visibility and the kind-dependent fluid
                // transport classes.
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
            // Gas is never registered, so its manifestation has null content and generatedAssets
            // set to false.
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
                    // LIQUID and GAS are put in before this loop, so a container whose source
                    // module is missing fails here.
                    if (!compiledManifestations.containsKey(container.sourceManifestation())) {
                        throw new IllegalStateException(
                            "Material " + id + " declares container " + entry.getKey().serializedName()
                                + " from " + container.sourceManifestation().serializedName()
                                + " but that source manifestation is not enabled"
                        );
                    }
                    // Each enabled container must have been registered at bootstrap.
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
                    // Tool forms are checked again at compile time, because reloaded packages
                    // never pass through registerBuiltinSolidForms.
                    if (entry.getKey().isDurabilityBearingTool()) {
                        if (tooling == null) {
                            throw new IllegalStateException(
                                "Material " + id + " enables " + entry.getKey().serializedName()
                                    + " but material.json is missing tooling.durability"
                            );
                        }
                        // getOrDefault with a disabled placeholder turns a missing ingot entry
                        // into a failure.
                        if (!solids.itemForms().getOrDefault(ManifestationType.INGOT, new SolidFormDefinition(false, "", EmiVisibility.PUBLIC)).enabled()) {
                            throw new IllegalStateException(
                                "Material " + id + " enables " + entry.getKey().serializedName()
                                    + " but has no NLTST ingot manifestation"
                            );
                        }
                    }
                    // Tool forms carry the extra durability_tool class.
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

                // An enabled storage block needs its registered block and item and gets the
                // classes solid, block and storage_block.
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
                    // Ore classes add "ore_host:<host>" and, for graded forms,
                    // "ore_grade:<grade>"; for example, deepslate HIGH gets ore_host:deepslate and
                    // ore_grade:high.
                    LinkedHashSet<String> oreClasses = new LinkedHashSet<>();
                    oreClasses.add("solid");
                    oreClasses.add("block");
                    oreClasses.add("ore");
                    if (entry.getKey().oreHost() != null) {
                        oreClasses.add("ore_host:" + entry.getKey().oreHost().serializedName());
                    }
                    if (entry.getKey().oreGrade() != null) {
                        oreClasses.add("ore_grade:" + entry.getKey().oreGrade().serializedName());
                    }
                    // Set.copyOf makes the classes immutable without keeping their insertion
                    // order.
                    compiledManifestations.put(
                        entry.getKey(),
                        new CompiledManifestation(entry.getKey(), "ore.json", entry.getValue().visibility(), Set.copyOf(oreClasses), true, content)
                    );
                }
            }

            // Uses the gradient-resolved profile; each enabled size must have both its bare wire
            // block and its insulated item registered.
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

                    // The insulated item is required for every enabled size, matching
                    // registration, which always creates it.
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
                // Each enabled pipe form needs registered content, and its classes include "dl_"
                // followed by the transport kind id.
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
                // The placed feature check needs server data, so it runs only on reload; bootstrap
                // passes a null manager and skips it.
                if (resourceManager != null) {
                    for (OreFeatureDefinition feature : worldgen.oreFeatures()) {
                        // The JSON path is built in the feature's own namespace, for example
                        // worldgen/placed_feature/<path>.json.
                        class_2960 resourceId = new class_2960(
                            feature.placedFeature().method_12836(),
                            "worldgen/placed_feature/" + feature.placedFeature().method_12832() + ".json"
                        );
                        if (resourceManager.method_14486(resourceId).isEmpty()) {
                            throw new IllegalStateException(
                                "Material " + id + " worldgen feature " + feature.placedFeature() + " does not exist in server data"
                            );
                        }
                    }
                }
                // Each host named by a feature must match a compiled ore form with that host; ore
                // forms are added above, so this can be checked now.
                for (OreFeatureDefinition feature : worldgen.oreFeatures()) {
                    for (String host : feature.hosts()) {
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
                // A disabled province skips every province check.
                ResourceProvinceProfile province = worldgen.resourceProvince();
                if (province != null && province.enabled()) {
                    if (ore == null) {
                        throw new IllegalStateException(
                            "Material " + id + " enables resource_province worldgen without ore.json"
                        );
                    }
                    // A province needs at least one graded stone or deepslate ore form; moon ore
                    // alone does not qualify.
                    boolean hasGradeHost = compiledManifestations.keySet().stream().anyMatch(ManifestationType::isGradeOre);
                    if (!hasGradeHost) {
                        throw new IllegalStateException(
                            "Material " + id + " resource_province requires at least one stone/deepslate ore grade manifestation"
                        );
                    }
                    // parseResourceProvince already enforces this for authored data; repeated here
                    // for definitions made in code.
                    if (!province.primaryOre().equals(id)) {
                        throw new IllegalStateException(
                            "Material " + id + " resource_province primary_ore must match the material id"
                        );
                    }
                    // Secondary ores only have to exist in this load's definitions; they need not
                    // have ore forms.
                    for (class_2960 secondary : province.secondaryOres()) {
                        if (!allDefinitions.containsKey(secondary)) {
                            throw new IllegalStateException(
                                "Material " + id + " resource_province secondary ore " + secondary + " is not a known material package"
                            );
                        }
                    }
                }
            }

            // Null for packages that exist only in reloaded data, because REGISTERED_CONTENT is
            // filled only at bootstrap.
            RegisteredContent effectiveRegisteredContent = REGISTERED_CONTENT.get(id);
            // The reservoir is copied into the deposit field, so depositEnabled and
            // isNaturallyOccurringIn read the worldgen reservoir.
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
            // tooling is accepted here but not in legacy files, where fromLegacyJson's key list
            // rejects it.
            requireKnownKeys(
                jsonObject,
                Set.of("material_id", "translation_key", "categories", "tags", "families", "state", "visible", "thermal", "tooling", "fuel", "chemistry", "storage", "render"),
                sourceDescription + " material.json"
            );

            // For packages the authored id must equal the folder id; only legacy files may choose
            // their own id.
            class_2960 materialId = readIdentifier(jsonObject, "material_id", defaultMaterialId);
            if (!materialId.equals(defaultMaterialId) && !legacySource) {
                throw new IllegalStateException(
                    "Material package folder " + defaultMaterialId + " must compile to the same material id. Found " + materialId
                );
            }

            // The default translation key is "material.<namespace>.<path>", for example
            // material.nltst.tin.
            String translationKey = readString(
                jsonObject,
                "translation_key",
                "material." + materialId.method_12836() + "." + materialId.method_12832()
            );
            Set<String> categories = readStringSet(jsonObject, "categories");
            Set<String> tags = readStringSet(jsonObject, "tags");
            Set<String> families = readStringSet(jsonObject, "families");
            // Legacy definitions default to the liquid state, packages to solid.
            MaterialState state = MaterialState.parse(readString(jsonObject, "state", legacySource ? "liquid" : "solid"));
            boolean visible = readBoolean(jsonObject, "visible", true);
            // The default profile equals what parseThermal gives for an empty object: temperature
            // 295, boiling 295 + 225 = 520, freezing 295 − 55 = 240.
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
            // Without a render object the default uses the template "material", color -1 and
            // textures chosen from the state.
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
            // A missing or zero durability throws, so tooling, once written, must give a positive
            // value.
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
            // The same state rule is checked in compile as well.
            if (placeable && state != MaterialState.LIQUID && state != MaterialState.MOLTEN && state != MaterialState.SLURRY) {
                throw new IllegalStateException("Only liquid-like states can be placeable right now (" + materialId + ")");
            }
            if (placeable && !visible) {
                throw new IllegalStateException("Placeable material " + materialId + " must stay visible");
            }

            // The kind defaults from the state: molten for MOLTEN, slurry for SLURRY, otherwise
            // liquid.
            String fallbackKind = state == MaterialState.MOLTEN
                ? FluidKind.MOLTEN.serializedName()
                : state == MaterialState.SLURRY
                    ? FluidKind.SLURRY.serializedName()
                    : FluidKind.LIQUID.serializedName();

            // Tick rate and level decrease are raised to at least 1 and blast resistance to at
            // least 0. The fluid id defaults to the material path, and the template is normalized
            // so the molten check matches whatever case was written.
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
            // A gas is contained only unless the file says otherwise.
            return new GasDefinition(readBoolean(jsonObject, "contained_only", true));
        }

        private static ContainerModule parseContainers(class_2960 materialId, JsonObject jsonObject, boolean hasFluid, boolean hasGas) {
            // Only the four container keys are allowed; every size gets a definition even when
            // absent, so registration and compile can iterate all four.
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
            // An absent key gives a disabled liquid-sourced container with the default id.
            if (!parent.has(key)) {
                return new ContainerDefinition(false, fallbackId, ManifestationType.LIQUID, EmiVisibility.PUBLIC);
            }

            JsonElement raw = parent.get(key);
            // The boolean shorthand true gives an enabled liquid container with the default id;
            // fluid presence is not checked here, so registration and compile catch a missing
            // fluid.
            if (raw.isJsonPrimitive()) {
                if (!raw.getAsBoolean()) {
                    return new ContainerDefinition(false, fallbackId, ManifestationType.LIQUID, EmiVisibility.PUBLIC);
                }

                return new ContainerDefinition(true, fallbackId, ManifestationType.LIQUID, EmiVisibility.PUBLIC);
            }

            JsonObject jsonObject = raw.getAsJsonObject();
            requireKnownKeys(jsonObject, Set.of("enabled", "item_id", "source", "visibility"), "material " + materialId + " containers.json " + key);
            // In the object form, enabled defaults to true.
            boolean enabled = readBoolean(jsonObject, "enabled", true);
            // The source is normalized and must be liquid or gas.
            String rawSource = normalizeToken(readString(jsonObject, "source", "liquid"));
            ManifestationType source = switch (rawSource) {
                case "liquid" -> ManifestationType.LIQUID;
                case "gas" -> ManifestationType.GAS;
                default -> throw new IllegalStateException(
                    "Unsupported container source '" + rawSource + "' for " + materialId + " " + key
                );
            };

            // Buckets written with a gas source throw even when disabled.
            if (manifestationType == ManifestationType.BUCKET && source != ManifestationType.LIQUID) {
                throw new IllegalStateException("Material " + materialId + " bucket containers may only source from liquid");
            }
            // Presence of the source module is checked only for enabled containers.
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
            // Every solid key is optional; all eighteen item forms plus the storage block are
            // always filled in, disabled when absent.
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
                // A boolean value means enabled or disabled with the default path.
                return new SolidFormDefinition(raw.getAsBoolean(), fallbackPath, EmiVisibility.PUBLIC);
            }

            JsonObject jsonObject = raw.getAsJsonObject();
            requireKnownKeys(jsonObject, Set.of("enabled", "item_id", "visibility"), "material " + materialId + " solids.json " + key);
            // In the object form, enabled defaults to true and item_id overrides the default path.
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
                // Same three shapes as solid forms; the object form uses block_id instead of
                // item_id.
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
            // stone and deepslate are also accepted as top-level keys for the legacy shape; hosts
            // holds the graded shape.
            requireKnownKeys(jsonObject, Set.of("stone", "deepslate", "moon", "hosts", "grade_ratios"), "material " + materialId + " ore.json");
            Map<OreGrade, Double> gradeRatios = parseOreGradeRatios(materialId, jsonObject);
            Map<ManifestationType, BlockFormDefinition> hostForms = new EnumMap<>(ManifestationType.class);
            // When hosts is present, top-level stone and deepslate keys are ignored.
            if (jsonObject.has("hosts")) {
                JsonObject hostsObject = jsonObject.getAsJsonObject("hosts");
                requireKnownKeys(hostsObject, Set.of("stone", "deepslate"), "material " + materialId + " ore.json hosts");
                parseGradeAwareHost(materialId, hostsObject, OreHost.STONE, hostForms);
                parseGradeAwareHost(materialId, hostsObject, OreHost.DEEPSLATE, hostForms);
            } else {
                addLegacyGradeHostForms(materialId, jsonObject, OreHost.STONE, "stone", hostForms);
                addLegacyGradeHostForms(materialId, jsonObject, OreHost.DEEPSLATE, "deepslate", hostForms);
            }

            // Moon ore is read in either shape, with a default path "moon_<material>_ore", and
            // only an enabled moon is added.
            BlockFormDefinition moon = parseBlockForm(materialId, jsonObject, "moon", "moon_" + materialId.method_12832() + "_ore");
            if (moon.enabled()) {
                hostForms.put(ManifestationType.ORE_MOON, moon);
            }

            // At least one enabled host form is required here, and compile checks again.
            if (hostForms.values().stream().noneMatch(BlockFormDefinition::enabled)) {
                throw new IllegalStateException("Material " + materialId + " ore.json enables no ore hosts or grades");
            }
            return new OreModule(Collections.unmodifiableMap(hostForms), Collections.unmodifiableMap(gradeRatios));
        }

        private static Map<OreGrade, Double> parseOreGradeRatios(class_2960 materialId, JsonObject jsonObject) {
            Map<OreGrade, Double> ratios = new EnumMap<>(OreGrade.class);
            // Defaults are filled first, so the result always has all four grades.
            for (OreGrade grade : OreGrade.values()) {
                ratios.put(grade, grade.defaultOutputRatio());
            }

            if (!jsonObject.has("grade_ratios")) {
                return ratios;
            }

            JsonObject ratioObject = jsonObject.getAsJsonObject("grade_ratios");
            // Only the four grade names may appear as keys.
            requireKnownKeys(ratioObject, oreGradeKeys(), "material " + materialId + " ore.json grade_ratios");
            for (Map.Entry<String, JsonElement> entry : ratioObject.entrySet()) {
                OreGrade grade = OreGrade.parse(entry.getKey(), "material " + materialId + " ore.json grade_ratios");
                double ratio = entry.getValue().getAsDouble();
                // Ratios must be finite and above zero; for example, 0 or -1 throws, while 0.1 is
                // accepted.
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
            // The grade serialized names, used for grade_ratios and block_ids key checks.
            LinkedHashSet<String> keys = new LinkedHashSet<>();
            for (OreGrade grade : OreGrade.values()) {
                keys.add(grade.serializedName());
            }
            return keys;
        }

        private static void parseGradeAwareHost(
            class_2960 materialId,
            JsonObject hostsObject,
            OreHost host,
            Map<ManifestationType, BlockFormDefinition> hostForms
        ) {
            String hostKey = host.serializedName();
            // A missing host key leaves that host out entirely.
            if (!hostsObject.has(hostKey)) {
                return;
            }

            JsonObject hostObject = hostsObject.getAsJsonObject(hostKey);
            requireKnownKeys(hostObject, Set.of("enabled", "grades", "visibility", "block_ids"), "material " + materialId + " ore.json hosts." + hostKey);
            boolean enabled = readBoolean(hostObject, "enabled", true);
            // A disabled host also adds nothing, and its grades are then not checked.
            if (!enabled) {
                return;
            }
            // An enabled host must list at least one grade.
            if (!hostObject.has("grades") || !hostObject.get("grades").isJsonArray() || hostObject.getAsJsonArray("grades").isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " ore.json hosts." + hostKey + " must declare at least one grade");
            }

            EmiVisibility visibility = hostObject.has("visibility")
                ? EmiVisibility.parse(readString(hostObject, "visibility", "public"))
                : EmiVisibility.PUBLIC;
            JsonObject blockIds = null;
            if (hostObject.has("block_ids")) {
                blockIds = hostObject.getAsJsonObject("block_ids");
                // block_ids keys must be grade names; grades without an entry get the default
                // path.
                requireKnownKeys(blockIds, oreGradeKeys(), "material " + materialId + " ore.json hosts." + hostKey + ".block_ids");
            }

            LinkedHashSet<OreGrade> grades = new LinkedHashSet<>();
            for (JsonElement rawGrade : hostObject.getAsJsonArray("grades")) {
                OreGrade grade = OreGrade.parse(rawGrade.getAsString(), "material " + materialId + " ore.json hosts." + hostKey + ".grades");
                // Listing the same grade twice for a host throws.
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
                // For example, tin in deepslate at HIGH without a block_ids entry becomes
                // "deepslate_high_grade_tin_ore".
                String path = blockIds != null && blockIds.has(grade.serializedName())
                    ? blockIds.get(grade.serializedName()).getAsString()
                    : defaultOreBlockPath(materialId, host, grade);
                // Every listed grade gets an enabled form that shares the host's visibility.
                hostForms.put(type, new BlockFormDefinition(true, path, visibility));
            }
        }

        private static void addLegacyGradeHostForms(
            class_2960 materialId,
            JsonObject jsonObject,
            OreHost host,
            String key,
            Map<ManifestationType, BlockFormDefinition> hostForms
        ) {
            // The legacy host key is read as a single block form; if enabled, it expands to all
            // four grades.
            BlockFormDefinition legacy = parseBlockForm(materialId, jsonObject, key, defaultOreBlockPath(materialId, host, OreGrade.LOW));
            if (!legacy.enabled()) {
                return;
            }

            // Each grade gets its default path, so a block_id written on the legacy key is not
            // used; only the visibility carries over.
            for (OreGrade grade : OreGrade.values()) {
                ManifestationType type = ManifestationType.forOre(host, grade);
                hostForms.put(type, new BlockFormDefinition(
                    true,
                    defaultOreBlockPath(materialId, host, grade),
                    legacy.visibility()
                ));
            }
        }

        private static String defaultOreBlockPath(class_2960 materialId, OreHost host, OreGrade grade) {
            // Grades in declaration order, lowest first.
            String gradePrefix = switch (grade.ordinal()) {
                case 0 -> "very_low_grade_";
                case 1 -> "low_grade_";
                case 2 -> "high_grade_";
                case 3 -> "ultra_grade_";
                // Unreachable while OreGrade has four constants; a fifth would throw here until a
                // prefix is added.
                default -> throw new IncompatibleClassChangeError();
            };
            // Only deepslate gets a host prefix; stone paths start with the grade, for example
            // "low_grade_tin_ore".
            String prefix = host == OreHost.DEEPSLATE ? "deepslate_" : "";
            return prefix + gradePrefix + materialId.method_12832() + "_ore";
        }

        private static ProcessingModule parseProcessing(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("feed_class", "process_tags", "candidate_outputs"), "material " + materialId + " processing.json");
            // The feed class is normalized and must not be blank.
            String feedClass = normalizeToken(readString(jsonObject, "feed_class", ""));
            if (feedClass.isBlank()) {
                throw new IllegalStateException("Material " + materialId + " processing.json requires a non-blank feed_class");
            }

            Set<String> processTags = readStringSet(jsonObject, "process_tags");
            // candidate_outputs must be a non-empty array.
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

                // output_class is required in effect, because parsing "" throws.
                ProcessingOutputClass outputClass = ProcessingOutputClass.parse(readString(outputObject, "output_class", ""), context + " output_class");
                if (!outputObject.has("target") || !outputObject.get("target").isJsonObject()) {
                    throw new IllegalStateException(context + " requires a target object");
                }

                JsonObject targetObject = outputObject.getAsJsonObject("target");
                requireKnownKeys(targetObject, Set.of("material", "element"), context + " target");
                // A missing or unparseable target.material throws.
                class_2960 targetMaterialId = readIdentifier(targetObject, "material", null);
                if (targetMaterialId == null) {
                    throw new IllegalStateException(context + " target.material must be a valid material id");
                }

                // The element is normalized, so an invalid symbol becomes "".
                String elementSymbol = targetObject.has("element") ? normalizeElementSymbol(readString(targetObject, "element", "")) : null;
                // Extract and refine outputs must name a valid element, while feedstock outputs
                // may not name one.
                if (outputClass.requiresElementAccess() && (elementSymbol == null || elementSymbol.isBlank())) {
                    throw new IllegalStateException(context + " must declare target.element for " + outputClass.serializedName() + " outputs");
                }
                if (!outputClass.requiresElementAccess() && elementSymbol != null && !elementSymbol.isBlank()) {
                    throw new IllegalStateException(context + " may not declare target.element on feedstock outputs");
                }

                // forms must be a non-empty array without duplicates.
                Set<ProcessingForm> legalForms = parseProcessingForms(outputObject, context);
                // Count is raised to at least 1, chance is limited to [0, 1], and
                // minimum_process_grade must parse.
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
            // A missing forms key, or a non-array value, falls through to the throw below.
            if (outputObject.has("forms") && outputObject.get("forms").isJsonArray()) {
                JsonArray formArray = outputObject.getAsJsonArray("forms");
                if (formArray.isEmpty()) {
                    throw new IllegalStateException(context + " requires at least one forms entry");
                }

                LinkedHashSet<ProcessingForm> forms = new LinkedHashSet<>();
                for (int formIndex = 0; formIndex < formArray.size(); formIndex++) {
                    ProcessingForm form = ProcessingForm.parse(formArray.get(formIndex).getAsString(), context + " forms[" + formIndex + "]");
                    // A form repeated in the same output throws.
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
            // The wire id defaults to "<material>_wire".
            String wireId = readString(jsonObject, "wire_id", materialId.method_12832() + "_wire");
            // Unparseable gradient colors become opaque white.
            List<Integer> gradient = jsonObject.has("gradient")
                ? readStringList(jsonObject, "gradient").stream().map(raw -> parseColor(raw, 0xFFFFFFFF)).toList()
                : List.of();
            if (!gradient.isEmpty()) {
                validateWireGradient(materialId, gradient, "electrical.gradient");
            }
            // A missing or non-object sizes entry is treated as empty, so every size is still
            // created, disabled.
            JsonObject sizesObject = jsonObject.has("sizes") && jsonObject.get("sizes").isJsonObject()
                ? jsonObject.getAsJsonObject("sizes")
                : new JsonObject();
            Map<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> sizes = new EnumMap<>(DynamicEnergyWireRegistry.WireSize.class);
            for (DynamicEnergyWireRegistry.WireSize wireSize : DynamicEnergyWireRegistry.WireSize.values()) {
                // Each size reads its own object; a missing one gives defaults with enabled false.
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
            // Capacity comes from capacity, otherwise max_de_per_tick, otherwise 1, and is at
            // least 1.
            double capacity = Math.max(1, readInt(jsonObject, "capacity", readInt(jsonObject, "max_de_per_tick", 1)));
            // A drag that is absent or not positive is derived from loss_per_block × 8, at least
            // 0.05; for example, 0.02 gives 0.16, and the default 0.05 gives 0.4.
            double drag = readDouble(jsonObject, "drag", -1.0D);
            if (drag <= 0.0D) {
                drag = Math.max(0.05D, readDouble(jsonObject, "loss_per_block", 0.05D) * 8.0D);
            }
            // Without an explicit grade, the size picks one through
            // DynamicEnergyGrade.inferWireGrade.
            DynamicEnergyGrade grade = jsonObject.has("grade")
                ? DynamicEnergyGrade.parse(readString(jsonObject, "grade", ""), "material " + materialId + " electrical.json size " + wireSize.id() + " grade")
                : DynamicEnergyGrade.inferWireGrade(wireSize);
            // Sizes default to disabled, the overload margin is at least 1.0 with 1.25 as default,
            // and the overload behavior defaults to "none".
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
            // enabled defaults to true, but pipe_classes and pipe_sizes are still parsed and must
            // be valid either way.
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
            // The packet size defaults to the smaller of 16 and the transfer rate; for example,
            // transfer 8 gives packet 8, and transfer 32 gives 16.
            int packetSize = Math.max(1, readInt(jsonObject, "packet_size", Math.min(16, transferRate)));
            int baseLatency = Math.max(0, readInt(jsonObject, "base_latency", 4));
            int latencyPerBlock = Math.max(0, readInt(jsonObject, "latency_per_block", 1));
            OperatingEnvelope environment = jsonObject.has("environment")
                ? OperatingEnvelope.fromJson(jsonObject.getAsJsonObject("environment"), "material " + materialId + " logistics.json environment")
                : OperatingEnvelope.DEFAULT;
            // Pipes are the cross product of classes and sizes; for example, two classes and three
            // sizes give six forms that share the same rates and envelope.
            Map<ManifestationType, LogisticsPipeDefinition> pipes = new EnumMap<>(ManifestationType.class);
            if (enabled) {
                for (DynamicLogisticsTransportKind pipeClass : pipeClasses) {
                    // Universal pipes need a universal_logistics or advanced_logistics tag or
                    // category.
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
            // pipe_classes is required as an array, must be non-empty and must not repeat a kind.
            if (jsonObject.has("pipe_classes") && jsonObject.get("pipe_classes").isJsonArray()) {
                for (JsonElement element : jsonObject.getAsJsonArray("pipe_classes")) {
                    DynamicLogisticsTransportKind kind = DynamicLogisticsTransportKind.parse(
                        element.getAsString(),
                        "material " + materialId + " logistics.json pipe_classes"
                    );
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
            // pipe_sizes follows the same rules: a required array with no empty list and no
            // duplicates.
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
            // Either marker may appear as a tag or as a category.
            return materialTags.contains("universal_logistics")
                || materialTags.contains("advanced_logistics")
                || materialCategories.contains("universal_logistics")
                || materialCategories.contains("advanced_logistics");
        }

        private static WorldgenProfile parseWorldgen(class_2960 materialId, JsonObject jsonObject) {
            requireKnownKeys(jsonObject, Set.of("reservoir", "ore_features", "resource_province"), "material " + materialId + " worldgen.json");
            // The reservoir section is parsed by the same deposit parser that legacy files use.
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
                    // An empty or invalid placed_feature id throws.
                    class_2960 placedFeature = class_2960.method_12829(readString(featureObject, "placed_feature", ""));
                    if (placedFeature == null) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + i + " is missing a valid placed_feature id");
                    }

                    Set<String> dimensions = readStringSet(featureObject, "dimensions");
                    if (dimensions.isEmpty()) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " requires at least one dimension");
                    }

                    // survey_band must be shallow, mid or deep after normalization.
                    String surveyBand = normalizeToken(readString(featureObject, "survey_band", ""));
                    if (!Set.of("shallow", "mid", "deep").contains(surveyBand)) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " uses unsupported survey_band '" + surveyBand + "'");
                    }

                    Set<String> hosts = readStringSet(featureObject, "hosts");
                    if (hosts.isEmpty()) {
                        throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " requires at least one ore host");
                    }

                    for (String host : hosts) {
                        // Hosts must be stone, deepslate or moon; compile checks that the matching
                        // ore forms exist.
                        if (!Set.of("stone", "deepslate", "moon").contains(host)) {
                            throw new IllegalStateException("Material " + materialId + " worldgen ore feature " + placedFeature + " uses unsupported ore host '" + host + "'");
                        }
                    }

                    // prospector_name_key defaults to the material's translation key pattern.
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
            // An enabled province needs at least one dimension; a disabled one may leave it empty.
            if (enabled && dimensions.isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " resource_province requires at least one dimension");
            }
            // Sectors default to 500 and must be positive.
            int sectorSize = readInt(jsonObject, "sector_size", 500);
            if (sectorSize <= 0) {
                throw new IllegalStateException("Material " + materialId + " resource_province sector_size must be positive");
            }
            // Families are normalized and must come from RESOURCE_PROVINCE_FAMILIES; an enabled
            // province needs at least one.
            List<String> families = readStringList(jsonObject, "province_families").stream().map(NltstMaterialRegistry::normalizeToken).toList();
            if (enabled && families.isEmpty()) {
                throw new IllegalStateException("Material " + materialId + " resource_province requires at least one province family");
            }
            for (String family : families) {
                if (!RESOURCE_PROVINCE_FAMILIES.contains(family)) {
                    throw new IllegalStateException("Material " + materialId + " resource_province uses unknown province family '" + family + "'");
                }
            }
            // primary_ore defaults to the owning material and, if written, must equal it.
            class_2960 primaryOre = readIdentifier(jsonObject, "primary_ore", materialId);
            if (primaryOre == null) {
                throw new IllegalStateException("Material " + materialId + " resource_province primary_ore must be a valid material id");
            }
            if (!primaryOre.equals(materialId)) {
                throw new IllegalStateException("Material " + materialId + " resource_province primary_ore must match the owning material id");
            }
            // radial_core is the only pattern accepted.
            String pattern = normalizeToken(readString(jsonObject, "pattern", "radial_core"));
            if (!"radial_core".equals(pattern)) {
                throw new IllegalStateException("Material " + materialId + " resource_province uses unsupported pattern '" + pattern + "'");
            }
            // shape_power defaults to 2.5 and must be finite and at least 1.0.
            double shapePower = readDouble(jsonObject, "shape_power", 2.5D);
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
            // A missing density object is read as empty, so the defaults apply.
            JsonObject jsonObject = parent.has("density") ? parent.getAsJsonObject("density") : new JsonObject();
            requireKnownKeys(jsonObject, Set.of("outer", "core", "curve_power"), "material " + materialId + " resource_province density");
            double outer = readDouble(jsonObject, "outer", 0.015D);
            double core = readDouble(jsonObject, "core", 0.045D);
            double curvePower = readDouble(jsonObject, "curve_power", 1.5D);
            // Both density values must be finite and within [0, 1].
            if (!Double.isFinite(outer) || !Double.isFinite(core) || outer < 0.0D || core < 0.0D || outer > 1.0D || core > 1.0D) {
                throw new IllegalStateException("Material " + materialId + " resource_province density values must be finite [0,1]");
            }
            if (core < outer) {
                throw new IllegalStateException("Material " + materialId + " resource_province density core cannot be below outer");
            }
            // The core may be at most three times the outer density, with 1e-9 of slack; the
            // defaults 0.015 and 0.045 sit exactly on that limit. When the outer value is 0, this
            // limit is skipped.
            if (outer > 0.0D && core > outer * 3.0D + 0.000000001D) {
                throw new IllegalStateException("Material " + materialId + " resource_province density core cannot exceed 3x outer density");
            }
            // curve_power must be finite and positive; it defaults to 1.5.
            if (!Double.isFinite(curvePower) || curvePower <= 0.0D) {
                throw new IllegalStateException("Material " + materialId + " resource_province density curve_power must be positive");
            }

            return new DensityProfile(outer, core, curvePower);
        }

        private static ScoreWeights parseScoreWeights(class_2960 materialId, JsonObject parent) {
            JsonObject jsonObject = parent.has("score_weights") ? parent.getAsJsonObject("score_weights") : new JsonObject();
            requireKnownKeys(jsonObject, Set.of("radial", "depth", "biome", "terrain"), "material " + materialId + " resource_province score_weights");
            // The default weights 0.65, 0.2, 0.1 and 0.05 add up to 1.0.
            ScoreWeights weights = new ScoreWeights(
                readDouble(jsonObject, "radial", 0.65D),
                readDouble(jsonObject, "depth", 0.2D),
                readDouble(jsonObject, "biome", 0.1D),
                readDouble(jsonObject, "terrain", 0.05D)
            );
            // Each weight must be non-negative and their sum must be above zero; the sum is not
            // normalized to 1.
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
            // The bounds default to two spreads around the preferred height; for example,
            // preferred 48 and spread 24 give min 0 and max 96.
            int minY = readInt(jsonObject, "min_y", preferredY - spread * 2);
            int maxY = readInt(jsonObject, "max_y", preferredY + spread * 2);
            // spread must be positive, and min_y may not exceed max_y.
            if (spread <= 0) {
                throw new IllegalStateException("Material " + materialId + " resource_province depth spread must be positive");
            }
            if (minY > maxY) {
                throw new IllegalStateException("Material " + materialId + " resource_province depth min_y cannot exceed max_y");
            }

            return new DepthProfile(preferredY, spread, minY, maxY);
        }

        private static Map<String, Double> parseTerrainWeights(class_2960 materialId, JsonObject parent) {
            // A missing key gives an empty map, not defaults.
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
                // Keys may start with '#'; the rest must parse as an id. The key is stored as
                // written, with its '#' and without normalization.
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
                // Terrain keys are normalized before the check, so "Mountain" is accepted as
                // "mountain".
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
            // Weights must be finite and non-negative; zero is allowed.
            double weight = value.getAsDouble();
            if (!Double.isFinite(weight) || weight < 0.0D) {
                throw new IllegalStateException("Material " + materialId + " " + context + " must be a finite non-negative number");
            }
            return weight;
        }

        private static Set<String> terrainKeys() {
            // The seventeen terrain keys accepted in terrain_weights.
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
                // Any entry that does not parse as an id throws with its index.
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
            // The defaults derive from temperature: boiling at +225 and freezing at −55, floored
            // at 0. Luminosity is clamped to at least 0.
            int temperature = readInt(jsonObject, "temperature", 295);
            double pressure = readDouble(jsonObject, "pressure", 1.0D);
            String viscosityClass = normalizeToken(readString(jsonObject, "viscosity_class", "medium"));
            String densityClass = normalizeToken(readString(jsonObject, "density_class", "medium"));
            int boilingPoint = readInt(jsonObject, "boiling_point", temperature + 225);
            int freezingPoint = readInt(jsonObject, "freezing_point", Math.max(0, temperature - 55));
            int luminosity = Math.max(0, readInt(jsonObject, "luminosity", 0));
            return new ThermalProfile(temperature, pressure, viscosityClass, densityClass, boilingPoint, freezingPoint, luminosity);
        }

        private static FuelProfile parseFuel(JsonObject jsonObject) {
            requireKnownKeys(
                jsonObject,
                Set.of("family", "ignition_temperature", "de_per_bucket", "burn_ticks", "byproduct_material"),
                "material fuel profile"
            );
            // Energy per bucket is at least 0 and burn ticks at least 1. An unparseable byproduct
            // id is stored as null without an error.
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
            // A deposit must name at least one dimension.
            if (dimensions.isEmpty()) {
                throw new IllegalStateException("Material deposits require at least one dimension id");
            }
            double rarity = readDouble(jsonObject, "rarity", 0.02D);
            int minDepth = readInt(jsonObject, "min_depth", 8);
            int maxDepth = readInt(jsonObject, "max_depth", 64);
            // The radius is at least 4 and its maximum at least its minimum; for example,
            // radius_min 2 becomes 4, and radius_max 10 with radius_min 16 becomes 16. Thickness
            // and yield follow the same pattern with floors of 1.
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
            // Element and fact entries are trimmed, and blank ones throw; element symbols are
            // normalized only when read by processing.
            List<String> elements = sanitizeTextList(readStringList(jsonObject, "elements"), "material chemistry elements");
            Set<String> componentTags = readStringSet(jsonObject, "component_tags");
            Set<String> contaminants = readStringSet(jsonObject, "contaminants");
            Double purity = jsonObject.has("purity")
                ? Double.valueOf(readDouble(jsonObject, "purity", 1.0D))
                : null;
            // purity, if written, must lie in (0, 1]; 0 throws and 1 is accepted.
            if (purity != null && (purity <= 0.0D || purity > 1.0D)) {
                throw new IllegalStateException("Material chemistry purity must be within (0, 1] when authored");
            }
            Set<String> decompositionProducts = readStringSet(jsonObject, "decomposition_products");
            String phaseNote = readString(jsonObject, "phase_note", "").trim();
            List<String> facts = sanitizeTextList(readStringList(jsonObject, "facts"), "material chemistry facts");
            // At least one field must carry content; an object with only blanks or empty lists
            // throws.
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
            // Tags are normalized sets, and both tiers default to "standard".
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
            // The default color "#FFFFFFFF" parses to -1, the same opaque white used when render
            // is absent.
            int color = parseColor(readString(jsonObject, "color", "#FFFFFFFF"), -1);
            // Gradient entries that fail to parse fall back to the material color instead of
            // white.
            List<Integer> gradient = jsonObject.has("gradient")
                ? readStringList(jsonObject, "gradient").stream().map(raw -> parseColor(raw, color)).toList()
                : List.of();
            // Written textures must be valid ids; otherwise the defaults follow the template and
            // state.
            class_2960 stillTexture = jsonObject.has("still_texture")
                ? readIdentifier(jsonObject, "still_texture", defaultStillTexture(template, state, null))
                : defaultStillTexture(template, state, null);
            class_2960 flowingTexture = jsonObject.has("flowing_texture")
                ? readIdentifier(jsonObject, "flowing_texture", defaultFlowingTexture(template, state, null))
                : defaultFlowingTexture(template, state, null);
            return new RenderProfile(template, color, List.copyOf(gradient), stillTexture, flowingTexture);
        }

        private static List<String> sanitizeTextList(List<String> values, String fieldName) {
            if (values.isEmpty()) {
                return List.of();
            }
            List<String> sanitized = new ArrayList<>(values.size());
            for (String value : values) {
                // Null entries count as blank and throw with the field name.
                String trimmed = value == null ? "" : value.trim();
                if (trimmed.isBlank()) {
                    throw new IllegalStateException("Blank entries are not allowed in " + fieldName);
                }
                sanitized.add(trimmed);
            }
            return List.copyOf(sanitized);
        }

        private static RenderProfile defaultRender(MaterialState state) {
            // The default render profile matches parseRender given an empty object.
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
            // Anything other than public, hidden or debug throws.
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
            // Defaults added for ore packages keep the output list non-empty.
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
                // Every target must be a package in this load, otherwise the compile fails.
                MaterialPackageDefinition targetDefinition = allDefinitions.get(candidate.target().materialId());
                if (targetDefinition == null) {
                    throw new IllegalStateException(
                        "Material " + materialId + " processing.json references unknown target material " + candidate.target().materialId()
                    );
                }

                Set<String> surfacedElements = resolveSurfacedElements(materialId, candidate, targetDefinition);
                for (ProcessingForm legalForm : candidate.legalForms()) {
                    // Each legal form must be one the target can take; for example, a dust output
                    // needs the target's DUST solid form enabled.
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
                            // Applies the same refine-or-extract choice as isOutputLegalAtRuntime,
                            // but checked against the output's minimum grade when compiling.
                            ProgressionGrade requiredGrade = candidate.outputClass() == ProcessingOutputClass.REFINE || legalForm.requiresRefineAccess()
                                ? accessDefinition.refineGrade()
                                : accessDefinition.extractGrade();
                            // An output whose minimum grade falls below the element's required
                            // grade throws here instead of only being filtered at runtime.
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

                // Every candidate adds its grade to the minimum list; extract and refine outputs
                // also feed the extract list; REFINE outputs and outputs with any refine-access
                // form feed the refine list.
                minimumGrades.add(candidate.minimumProcessGrade());
                if (candidate.outputClass().requiresElementAccess()) {
                    extractGrades.add(candidate.minimumProcessGrade());
                }
                if (candidate.outputClass() == ProcessingOutputClass.REFINE || candidate.legalForms().stream().anyMatch(ProcessingForm::requiresRefineAccess)) {
                    refineGrades.add(candidate.minimumProcessGrade());
                }
            }

            // The three summary grades are the weakest of each list, as chosen by
            // ProgressionGrade.weakest.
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
            // Feedstock outputs surface no elements.
            if (!candidate.outputClass().requiresElementAccess()) {
                return Set.of();
            }

            if (candidate.target().elementSymbol() != null && !candidate.target().elementSymbol().isBlank()) {
                String explicitSymbol = candidate.target().elementSymbol();
                // An explicit element must appear in the target's chemistry elements or be its
                // formula; otherwise the compile fails.
                if (!materialContainsElement(targetDefinition, explicitSymbol)) {
                    throw new IllegalStateException(
                        "Material " + sourceMaterialId + " processing.json targets " + targetDefinition.id()
                            + " for element " + explicitSymbol + ", but that material does not expose that element in its chemistry profile"
                    );
                }
                return Set.of(explicitSymbol);
            }

            // Without an explicit element, every valid symbol in the target's elements list is
            // surfaced.
            Set<String> surfaced = new LinkedHashSet<>();
            if (targetDefinition.chemistry() != null) {
                for (String element : targetDefinition.chemistry().elements()) {
                    String symbol = normalizeElementSymbol(element);
                    if (!symbol.isBlank()) {
                        surfaced.add(symbol);
                    }
                }

                // The formula counts only when it is itself a one- or two-letter symbol; for
                // example, "Cu" adds Cu, while "CuFeS2" normalizes to "" and is skipped.
                String formulaSymbol = normalizeElementSymbol(targetDefinition.chemistry().formula());
                if (!formulaSymbol.isBlank()) {
                    surfaced.add(formulaSymbol);
                }
            }

            // An extract or refine output that surfaces nothing must name its element.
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

            // Same test as surfacing: a match in the elements list or a formula that is exactly
            // the symbol.
            return normalizeElementSymbol(targetDefinition.chemistry().formula()).equals(symbol);
        }

        private static boolean supportsProcessingForm(MaterialPackageDefinition definition, ProcessingForm form) {
            // Cases follow the declaration order of ProcessingForm: ore, solid forms, then the three wire gauges.
            return switch (form.ordinal()) {
                // ORE is supported when the target has any enabled ore host form.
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
                // Wire forms need the matching wire size enabled in the target's electrical
                // module.
                case 12 -> wireFormEnabled(definition, DynamicEnergyWireRegistry.WireSize.SMALL);
                case 13 -> wireFormEnabled(definition, DynamicEnergyWireRegistry.WireSize.MEDIUM);
                case 14 -> wireFormEnabled(definition, DynamicEnergyWireRegistry.WireSize.LARGE);
                default -> throw new IncompatibleClassChangeError();
            };
        }

        private static boolean solidFormEnabled(MaterialPackageDefinition definition, ManifestationType type) {
            // A missing solids module or a missing or disabled form counts as unsupported.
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

    /**
     * Intermediate result of parseMaterialCore, used only inside fromModules.
     */
    private record ParsedMaterialCore(
            class_2960 materialId,
            String translationKey,
            Set<String> categories,
            Set<String> tags,
            Set<String> families,
            MaterialState state,
            boolean visible,
            ThermalProfile thermal,
            @Nullable ToolingProfile tooling,
            @Nullable FuelProfile fuel,
            @Nullable ChemistryProfile chemistry,
            @Nullable StorageProfile storage,
            RenderProfile render
    ) {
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
    }

	/**
	 * The immutable compiled view of one material. manifestations lists only the forms that
	 * compiled, in ManifestationType order, and deposit mirrors the worldgen reservoir.
	 */
	public record CompiledMaterial(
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
		@Nullable DepositProfile deposit,
		@Nullable ChemistryProfile chemistry,
		@Nullable StorageProfile storage,
		RenderProfile render,
		UiProfile ui,
		@Nullable CompiledProcessingProfile processing,
		@Nullable ElectricalProfile electrical,
		@Nullable LogisticsProfile logistics,
		@Nullable WorldgenProfile worldgen,
		Map<ManifestationType, CompiledManifestation> manifestations,
		@Nullable RegisteredContent registeredContent
	) {
		public boolean hasCategory(String category) {
			// Lookups normalize the argument, matching the normalized sets read from JSON, so
			// "Reservoir_Fluid" finds "reservoir_fluid".
			return this.categories.contains(normalizeToken(category));
		}

		public boolean hasTag(String tag) {
			return this.tags.contains(normalizeToken(tag));
		}

		public boolean hasFamily(String family) {
			return this.families.contains(normalizeToken(family));
		}

		public boolean placeable() {
			// A material is placeable only when a fluid module exists and that fluid is placeable.
			return this.fluid != null && this.fluid.placeable();
		}

		public boolean bucketEnabled() {
			// True only when BUCKET compiled.
			return this.manifestations.containsKey(ManifestationType.BUCKET);
		}

		public boolean fuelEnabled() {
			return this.fuel != null;
		}

		public boolean depositEnabled() {
			return this.deposit != null;
		}

		public boolean hasManifestation(ManifestationType manifestationType) {
			return this.manifestations.containsKey(manifestationType);
		}

		public Set<String> manifestationTokens() {
			// Serialized names of every compiled form, in declaration order.
			return this.manifestations.keySet().stream()
				.map(ManifestationType::serializedName)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		public Set<String> transportClasses() {
			// The union of every manifestation's transport classes, without duplicates, in
			// first-seen order.
			return this.manifestations.values().stream()
				.flatMap(manifestation -> manifestation.transportClasses().stream())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		public Set<String> oreHostTokens() {
			// Distinct host names among the compiled ore forms.
			Set<String> hosts = new LinkedHashSet<>();
			for (ManifestationType manifestationType : this.manifestations.keySet()) {
				if (manifestationType.oreHost() != null) {
					hosts.add(manifestationType.oreHost().serializedName());
				}
			}
			return hosts;
		}

		public Set<String> oreGradeTokens() {
			// Distinct grade names among the compiled graded forms; moon ore adds none.
			Set<String> grades = new LinkedHashSet<>();
			for (ManifestationType manifestationType : this.manifestations.keySet()) {
				if (manifestationType.oreGrade() != null) {
					grades.add(manifestationType.oreGrade().serializedName());
				}
			}
			return grades;
		}

		public @Nullable ManifestationType firstOreManifestationType() {
			// Graded forms are preferred, stone before deepslate and poorest grade first, then
			// ungraded stone, deepslate and moon; returns null when the material has no ore form.
			for (ManifestationType manifestationType : gradeOreManifestationTypes()) {
				if (this.manifestations.containsKey(manifestationType)) {
					return manifestationType;
				}
			}
			if (this.manifestations.containsKey(ManifestationType.ORE_STONE)) {
				return ManifestationType.ORE_STONE;
			}
			if (this.manifestations.containsKey(ManifestationType.ORE_DEEPSLATE)) {
				return ManifestationType.ORE_DEEPSLATE;
			}
			return this.manifestations.containsKey(ManifestationType.ORE_MOON) ? ManifestationType.ORE_MOON : null;
		}

		public Set<String> wireSizeTokens() {
			// Returns the normalized ids of enabled sizes, or an empty set without electrical.
			return this.electrical == null ? Set.of() : this.electrical.enabledWireSizes();
		}

		public boolean electricalEnabled() {
			return this.electrical != null && !this.electrical.enabledWireSizes().isEmpty();
		}

		public boolean logisticsEnabled() {
			return this.logistics != null && !this.logistics.enabledPipeClasses().isEmpty();
		}

		public Set<String> logisticsPipeClasses() {
			return this.logistics == null ? Set.of() : this.logistics.enabledPipeClasses();
		}

		public Set<String> logisticsPipeSizes() {
			return this.logistics == null ? Set.of() : this.logistics.enabledPipeSizes();
		}

		/**
		 * Both rates are the minimum over enabled pipes, latency per block is the maximum, and
		 * each is 0 without logistics.
		 */
		public int logisticsTransferRate() {
			return this.logistics == null ? 0 : this.logistics.transferRate();
		}

		public int logisticsPacketSize() {
			return this.logistics == null ? 0 : this.logistics.packetSize();
		}

		public int logisticsLatencyPerBlock() {
			return this.logistics == null ? 0 : this.logistics.latencyPerBlock();
		}

		public OperatingEnvelope logisticsEnvironment() {
			// Without logistics this returns the default envelope.
			return this.logistics == null ? OperatingEnvelope.DEFAULT : this.logistics.environment();
		}

		public boolean isNaturallyOccurringIn(class_2960 dimensionId) {
			// Dimensions are compared after normalization, so "minecraft:overworld" matches
			// however it was written.
			return this.deposit != null && this.deposit.containsDimension(dimensionId);
		}

		public boolean hasHazard(String hazard) {
			// The storage checks normalize the argument the same way readStringSet normalized the
			// stored tags.
			return this.storage != null && this.storage.hazards().contains(normalizeToken(hazard));
		}

		public boolean requiresStorage(String requirement) {
			return this.storage != null && this.storage.requirements().contains(normalizeToken(requirement));
		}

		public boolean isStorageCompatibleWith(String compatibilityTag) {
			return this.storage != null && this.storage.compatibilityTags().contains(normalizeToken(compatibilityTag));
		}

		public boolean showsInEmi() {
			// Uses the material-level UI visibility; single forms may carry their own.
			return this.ui.showsInEmi();
		}

		public boolean processingEnabled() {
			// Processing counts as enabled only with at least one compiled output.
			return this.processing != null && !this.processing.outputs().isEmpty();
		}

		public int bucketTintArgb() {
			// The tint is forced opaque; for example, 0x00336699 becomes 0xFF336699.
			return this.render.colorArgb() | 0xFF000000;
		}

		public @Nullable CompiledManifestation manifestation(ManifestationType manifestationType) {
			return this.manifestations.get(manifestationType);
		}

	}

    /**
     * One compiled form: sourceModule names the JSON module it came from, transportClasses lists
     * its classes, and content is null only for gas and for non-placeable fluids that have no
     * registration.
     */
    public record CompiledManifestation(
            ManifestationType type,
            String sourceModule,
            EmiVisibility visibility,
            Set<String> transportClasses,
            boolean generatedAssets,
            @Nullable ManifestationContent content
    ) {
        public boolean showsInEmi() {
            // Visibility for this form alone; DEBUG forms show only in a development environment.
            return this.visibility.showsInEmi();
        }

        public @Nullable ManifestationContent content() {
            return this.content;
        }
    }

    /**
     * Physical data read from the thermal section. Luminosity and temperature feed the fluid
     * attribute handlers, which clamp them at 0.
     */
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

    public record ToolingProfile(
            int durability
    ) {
    }

    /**
     * Fuel data from the fuel section; energy per bucket is at least 0 and burn ticks at least 1.
     */
    public record FuelProfile(
        String family,
        int ignitionTemperature,
        long dePerBucket,
        int burnTicks,
        @Nullable class_2960 byproductMaterial
    ) {
        @Nullable
        public class_2960 byproductMaterial() {
            return byproductMaterial;
        }
    }

    /**
     * Reservoir deposit settings; every minimum is at most its maximum for radius and thickness,
     * and the dimension names are normalized.
     */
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
        public boolean containsDimension(class_2960 dimensionId) {
            // The id is rendered with toString and normalized before the lookup.
            return dimensions.contains(normalizeToken(dimensionId.toString()));
        }
    }

    /**
     * An authored ore feature. compile checks that its hosts have ore forms and, on reload, that
     * the placed feature file exists.
     */
    public record OreFeatureDefinition(
        class_2960 placedFeature,
        Set<String> dimensions,
        String surveyBand,
        String prospectorNameKey,
        Set<String> hosts
    ) {

		public boolean targetsDimension(class_2960 dimensionId) {
			// Same normalized dimension matching as deposits.
			return this.dimensions.contains(normalizeToken(dimensionId.toString()));
		}
    }

	/**
	 * Province density bounds, checked to lie in [0, 1], with core between outer and three times
	 * outer.
	 */
	public record DensityProfile(
		double outer,
		double core,
		double curvePower
	) {
	}

	public record ScoreWeights(
		double radial,
		double depth,
		double biome,
		double terrain
	) {
		public double total() {
			// The plain sum, which must be above zero when parsed.
			return this.radial + this.depth + this.biome + this.terrain;
		}
	}

	public record DepthProfile(
		int preferredY,
		int spread,
		int minY,
		int maxY
	) {
		public boolean contains(int y) {
			// Inclusive at both ends; for example, with min 0 and max 96, both 0 and 96 are
			// contained.
			return y >= this.minY && y <= this.maxY;
		}
	}

	/**
	 * Province settings; the primary ore always equals the owning material, and every family is
	 * from the allowed set.
	 */
	public record ResourceProvinceProfile(
		boolean enabled,
		Set<String> dimensions,
		int sectorSize,
		List<String> provinceFamilies,
		class_2960 primaryOre,
		List<class_2960> secondaryOres,
		String pattern,
		double shapePower,
		DensityProfile density,
		ScoreWeights scoreWeights,
		DepthProfile depth,
		Map<String, Double> terrainWeights,
		Map<String, Double> biomeWeights
	) {

		public boolean targetsDimension(class_2960 dimensionId) {
			// A disabled province targets no dimension, even if it lists some.
			return this.enabled && this.dimensions.contains(normalizeToken(dimensionId.toString()));
		}
	}

    /**
     * The worldgen module: an optional reservoir, a list of ore features that may be empty, and an
     * optional province.
     */
    public record WorldgenProfile(
        @Nullable DepositProfile reservoir,
        List<OreFeatureDefinition> oreFeatures,
        @Nullable ResourceProvinceProfile resourceProvince
    ) {
		@Nullable
		public DepositProfile reservoir() {
			return this.reservoir;
		}

		@Nullable
		public ResourceProvinceProfile resourceProvince() {
			return this.resourceProvince;
		}
    }

    /**
     * Chemistry data. Blank text fields become null, list entries are trimmed and non-blank, and
     * purity, when present, lies in (0, 1].
     */
    public record ChemistryProfile(
            @Nullable String formula,
            @Nullable String family,
            List<String> elements,
            Set<String> componentTags,
            Set<String> contaminants,
            @Nullable Double purity,
            Set<String> decompositionProducts,
            @Nullable String phaseNote,
            List<String> facts
    ) {
        @Nullable
        public String formula() {
            return formula;
        }

        @Nullable
        public String family() {
            return family;
        }

        @Nullable
        public Double purity() {
            return purity;
        }

        @Nullable
        public String phaseNote() {
            return phaseNote;
        }
    }

    /**
     * Storage data with normalized tag sets and tiers that default to "standard".
     */
    public record StorageProfile(
            Set<String> compatibilityTags,
            Set<String> requirements,
            Set<String> hazards,
            String pipeTier,
            String pumpTier
    ) {
    }

	/**
	 * Render settings: colorArgb may lack alpha, which bucketTintArgb and the gradient fallbacks
	 * force on.
	 */
	public record RenderProfile(
		String template,
		int colorArgb,
		List<Integer> gradientArgb,
		class_2960 stillTexture,
		class_2960 flowingTexture
	) {

		/**
		 * A material without a fluid keeps its render profile as is.
		 */
		public RenderProfile withFluidOverrides(@Nullable FluidDefinition fluidDefinition, MaterialState state) {
			if (fluidDefinition == null) {
				return this;
			}

			// A non-blank fluid template replaces the render template; fluid textures, when given,
			// replace the render textures.
			String nextTemplate = fluidDefinition.template().isBlank() ? this.template : fluidDefinition.template();
			class_2960 nextStill = fluidDefinition.stillTexture() != null ? fluidDefinition.stillTexture() : this.stillTexture;
			class_2960 nextFlowing = fluidDefinition.flowingTexture() != null ? fluidDefinition.flowingTexture() : this.flowingTexture;
			// The state and fluid kind choose textures only when neither side supplied one.
			if (nextStill == null) {
				nextStill = defaultStillTexture(nextTemplate, state, fluidDefinition.kind());
			}
			if (nextFlowing == null) {
				nextFlowing = defaultFlowingTexture(nextTemplate, state, fluidDefinition.kind());
			}

			return new RenderProfile(nextTemplate, this.colorArgb, this.gradientArgb, nextStill, nextFlowing);
		}
	}

	/**
	 * How a material or form appears in EMI. parse accepts these three names in any case.
	 */
	public enum EmiVisibility {
		PUBLIC("public"),
		HIDDEN("hidden"),
		DEBUG("debug");

		private final String serializedName;

		EmiVisibility(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		public boolean showsInEmi() {
			return switch (this) {
				case PUBLIC -> true;
				case HIDDEN -> false;
				// DEBUG entries show only when FabricLoader reports a development environment.
				case DEBUG -> FabricLoader.getInstance().isDevelopmentEnvironment();
			};
		}

		public static EmiVisibility parse(String rawValue) {
			String normalized = normalizeToken(rawValue);
			for (EmiVisibility value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported EMI visibility '" + rawValue + "'");
		}
	}

	/**
	 * Holds only the EMI visibility; a missing ui.json gives PUBLIC.
	 */
	public record UiProfile(
		EmiVisibility emiVisibility
	) {

		public boolean showsInEmi() {
			return this.emiVisibility.showsInEmi();
		}
	}

    /**
     * The kind of fluid. It picks molten or slurry transport classes, the molten name wrapper and
     * lava textures.
     */
    public enum FluidKind {
        LIQUID("liquid"),
        MOLTEN("molten"),
        SLURRY("slurry");

        private final String serializedName;

        FluidKind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return this.serializedName;
        }

        public static FluidKind parse(String rawValue) {
            String normalized = normalizeToken(rawValue);
            for (FluidKind value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unsupported fluid kind '" + rawValue + "'");
        }
    }

    /**
     * Fluid settings. Tick rate and level decrease are at least 1, blast resistance at least 0,
     * and the texture overrides are null when not written.
     */
    public record FluidDefinition(
        boolean placeable,
        FluidKind kind,
        String fluidIdPath,
        int tickRate,
        int levelDecreasePerBlock,
        float blastResistance,
        String template,
        @Nullable class_2960 stillTexture,
        @Nullable class_2960 flowingTexture
    ) {
        @Nullable
        public class_2960 stillTexture() {
            return stillTexture;
        }

        @Nullable
        public class_2960 flowingTexture() {
            return flowingTexture;
        }
    }

	public record GasDefinition(
		boolean containedOnly
	) {
	}

    /**
     * One container size: itemIdPath is its registry path, and sourceManifestation is LIQUID or
     * GAS, with buckets always LIQUID.
     */
    public record ContainerDefinition(
        boolean enabled,
        String itemIdPath,
        ManifestationType sourceManifestation,
        EmiVisibility visibility
    ) {}

	/**
	 * One solid item form: whether it is enabled, its registry path and its EMI visibility.
	 */
	public record SolidFormDefinition(
		boolean enabled,
		String path,
		EmiVisibility visibility
	) {
	}

	/**
	 * One block form used for storage blocks and ore hosts, with the same three fields.
	 */
	public record BlockFormDefinition(
		boolean enabled,
		String path,
		EmiVisibility visibility
	) {
	}

	/**
	 * All eighteen solid item forms plus the storage block; parseSolids and
	 * ensureUniformOreSolidModule both give a full map.
	 */
	public record SolidModule(
		Map<ManifestationType, SolidFormDefinition> itemForms,
		BlockFormDefinition storageBlock
	) {
	}

    /**
     * Access grades for one element; the refine grade is never lower than the extract grade.
     */
    public record ElementAccessDefinition(
            String symbol,
            ProgressionGrade extractGrade,
            ProgressionGrade refineGrade,
            Set<String> groupTags,
            @Nullable String notes
    ) {
        @Nullable
        public String notes() {
            return notes;
        }
    }

	/**
	 * Output forms for processing, in an order that supportsProcessingForm relies on through
	 * ordinal.
	 */
	public enum ProcessingForm {
		ORE("ore"),
		CRUSHED_ORE("crushed_ore"),
		IMPURE_DUST("impure_dust"),
		TINY_DUST("tiny_dust"),
		DUST("dust"),
		NUGGET("nugget"),
		INGOT("ingot"),
		ROD("rod"),
		BOLT("bolt"),
		PLATE("plate"),
		DOUBLE_PLATE("double_plate"),
		REINFORCEMENT("reinforcement"),
		WIRE_SMALL("wire_small"),
		WIRE_MEDIUM("wire_medium"),
		WIRE_LARGE("wire_large");

		private final String serializedName;

		ProcessingForm(String serializedName) {
			this.serializedName = serializedName;
		}

		public static ProcessingForm parse(String rawValue, String context) {
			String normalized = normalizeToken(rawValue);
			for (ProcessingForm value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported processing form '" + rawValue + "' in " + context);
		}

		public String serializedName() {
			return this.serializedName;
		}

		public boolean requiresRefineAccess() {
			// The ore and the three rough forms need only extract access; every other form needs
			// refine access.
			return switch (this) {
				case ORE, CRUSHED_ORE, IMPURE_DUST, TINY_DUST -> false;
				default -> true;
			};
		}

		@Nullable
		public ManifestationType resolveManifestationType(CompiledMaterial material) {
			return switch (this) {
				// ORE resolves to the material's first ore form and may be null; every other
				// constant maps to one fixed form.
				case ORE -> material.firstOreManifestationType();
				case CRUSHED_ORE -> ManifestationType.CRUSHED;
				case IMPURE_DUST -> ManifestationType.IMPURE_DUST;
				case TINY_DUST -> ManifestationType.TINY_DUST;
				case DUST -> ManifestationType.DUST;
				case NUGGET -> ManifestationType.NUGGET;
				case INGOT -> ManifestationType.INGOT;
				case ROD -> ManifestationType.ROD;
				case BOLT -> ManifestationType.BOLT;
				case PLATE -> ManifestationType.PLATE;
				case DOUBLE_PLATE -> ManifestationType.DOUBLE_PLATE;
				case REINFORCEMENT -> ManifestationType.REINFORCEMENT;
				case WIRE_SMALL -> ManifestationType.WIRE_SMALL;
				case WIRE_MEDIUM -> ManifestationType.WIRE_MEDIUM;
				case WIRE_LARGE -> ManifestationType.WIRE_LARGE;
			};
		}

		@Nullable
		public static ProcessingForm fromManifestationType(ManifestationType manifestationType) {
			// Any ore form maps to ORE and CRUSHED maps to CRUSHED_ORE; containers, tools, the
			// storage block, insulated wire and pipes return null.
			if (manifestationType.isOre()) {
				return ORE;
			}
			return switch (manifestationType) {
				case INGOT -> INGOT;
				case DUST -> DUST;
				case IMPURE_DUST -> IMPURE_DUST;
				case TINY_DUST -> TINY_DUST;
				case NUGGET -> NUGGET;
				case CRUSHED -> CRUSHED_ORE;
				case BOLT -> BOLT;
				case ROD -> ROD;
				case PLATE -> PLATE;
				case DOUBLE_PLATE -> DOUBLE_PLATE;
				case REINFORCEMENT -> REINFORCEMENT;
				case WIRE_SMALL -> WIRE_SMALL;
				case WIRE_MEDIUM -> WIRE_MEDIUM;
				case WIRE_LARGE -> WIRE_LARGE;
				default -> null;
			};
		}
	}

	/**
	 * Output classes: FEEDSTOCK needs no element access, while EXTRACT and REFINE do, and REFINE
	 * always uses the refine grade.
	 */
	public enum ProcessingOutputClass {
		FEEDSTOCK("feedstock"),
		EXTRACT("extract"),
		REFINE("refine");

		private final String serializedName;

		ProcessingOutputClass(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		public boolean requiresElementAccess() {
			return this != FEEDSTOCK;
		}

		public static ProcessingOutputClass parse(String rawValue, String context) {
			String normalized = normalizeToken(rawValue);
			for (ProcessingOutputClass value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported processing output_class '" + rawValue + "' in " + context);
		}
	}

	/**
	 * A processing target. The element symbol is normalized and is null for feedstock outputs.
	 */
	public record ProcessingTargetDefinition(
		class_2960 materialId,
		@Nullable String elementSymbol
	) {
		@Nullable
		public String elementSymbol() {
			return this.elementSymbol;
		}
	}

	/**
	 * A parsed processing output before compile: count at least 1, chance in [0, 1], and
	 * normalized process families.
	 */
	public record ProcessingCandidateDefinition(
		ProcessingOutputClass outputClass,
		ProcessingTargetDefinition target,
		ProgressionGrade minimumProcessGrade,
		Set<ProcessingForm> legalForms,
		int count,
		double chance,
		Set<String> processFamilies
	) {
	}

	/**
	 * Raw processing module; fromModules may replace it with the version extended for ore.
	 */
	public record ProcessingModule(
		String feedClass,
		Set<String> processTags,
		List<ProcessingCandidateDefinition> candidateOutputs
	) {
	}

    /**
     * A compiled output: surfacedElementSymbols holds the elements whose access grades decide
     * runtime legality.
     */
    public record CompiledProcessingOutput(
            ProcessingOutputClass outputClass,
            class_2960 targetMaterialId,
            @Nullable String targetElementSymbol,
            Set<String> surfacedElementSymbols,
            ProgressionGrade minimumProcessGrade,
            Set<ProcessingForm> legalForms,
            int count,
            double chance,
            Set<String> processFamilies
    ) {
		public boolean matchesProcessFamily(String processFamily) {
			// An output with no families matches every process family; otherwise the argument is
			// normalized before the lookup.
			return this.processFamilies.isEmpty() || this.processFamilies.contains(normalizeToken(processFamily));
		}

        @Nullable
        public String targetElementSymbol() {
            return targetElementSymbol;
        }
    }

	/**
	 * Compiled processing plus summary sets and the weakest grades across all outputs, across
	 * element outputs and across refine-needing outputs.
	 */
	public record CompiledProcessingProfile(
		String feedClass,
		Set<String> processTags,
		List<CompiledProcessingOutput> outputs,
		Set<String> outputMaterials,
		Set<String> outputElements,
		Set<String> outputClasses,
		Set<String> outputForms,
		@Nullable ProgressionGrade minimumProcessGrade,
		@Nullable ProgressionGrade firstExtractGrade,
		@Nullable ProgressionGrade firstRefineGrade
	) {
		@Nullable
		public ProgressionGrade minimumProcessGrade() {
			return this.minimumProcessGrade;
		}

		@Nullable
		public ProgressionGrade firstExtractGrade() {
			return this.firstExtractGrade;
		}

		@Nullable
		public ProgressionGrade firstRefineGrade() {
			return this.firstRefineGrade;
		}
	}

    /**
     * One output resolved against the current registry, ready for createProcessingOutputStack.
     */
    public record ResolvedProcessingOutput(
            CompiledProcessingOutput definition,
            CompiledMaterial targetMaterial,
            ProcessingForm resolvedForm,
            ManifestationType manifestationType,
            ManifestationContent content
    ) {
    }

	/**
	 * All four container sizes, each enabled or disabled.
	 */
	public record ContainerModule(
		Map<ManifestationType, ContainerDefinition> forms
	) {
	}

	/**
	 * Enabled ore host forms plus the multiplier for each of the four grades.
	 */
	public record OreModule(
		Map<ManifestationType, BlockFormDefinition> hostForms,
		Map<OreGrade, Double> gradeRatios
	) {

		public double gradeRatio(@Nullable OreGrade grade) {
			// Forms without a grade, such as moon ore, use 1.0.
			if (grade == null) {
				return 1.0;
			}

			// Falls back to the grade's default when the map lacks the grade, although parsed maps
			// always hold all four.
			return this.gradeRatios.getOrDefault(grade, grade.defaultOutputRatio());
		}
	}

    /**
     * Settings for one wire size: capacity at least 1, drag at least 0.05 when derived, and
     * overload margin at least 1.0.
     */
    public record WireSizeDefinition(
        boolean enabled,
        int capacity,
        double drag,
        DynamicEnergyGrade grade,
        double overloadMargin,
        DynamicEnergyCableBlock.OverloadBehavior overloadBehavior
    ) {}

	/**
	 * Electrical module with one entry per wire size; compile replaces its gradient with the
	 * resolved one.
	 */
	public record ElectricalProfile(
		String wireId,
		List<Integer> gradientArgb,
		Map<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> sizes
	) {

		public ElectricalProfile withGradient(List<Integer> resolvedGradientArgb) {
			// Copies the gradient and shares the sizes map.
			return new ElectricalProfile(this.wireId, List.copyOf(resolvedGradientArgb), this.sizes);
		}

		public Set<String> enabledWireSizes() {
			// Normalized ids of enabled sizes in map order; an empty result fails compile.
			return this.sizes.entrySet().stream()
				.filter(entry -> entry.getValue().enabled())
				.map(entry -> normalizeToken(entry.getKey().id()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}
	}

    /**
     * Settings for one pipe form; every pipe from one logistics.json shares the same rates,
     * latencies and envelope.
     */
    public record LogisticsPipeDefinition(
        boolean enabled,
        DynamicLogisticsTransportKind kind,
        DynamicLogisticsPipeSize size,
        int transferRate,
        int packetSize,
        int baseLatency,
        int latencyPerBlock,
        OperatingEnvelope environment
    ) {}

	/**
	 * Logistics module keyed by pipe form; an empty map makes compile throw.
	 */
	public record LogisticsProfile(
		String pipeId,
		List<Integer> gradientArgb,
		Map<ManifestationType, LogisticsPipeDefinition> pipes
	) {
		public LogisticsProfile withGradient(List<Integer> resolvedGradientArgb) {
			// Copies the gradient and shares the pipes map.
			return new LogisticsProfile(this.pipeId, List.copyOf(resolvedGradientArgb), this.pipes);
		}

		public Set<String> enabledPipeClasses() {
			// Distinct kind ids of enabled pipes; an empty set means logistics is effectively off.
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.map(definition -> definition.kind().id())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		public Set<String> enabledPipeSizes() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.map(definition -> definition.size().id())
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		public int transferRate() {
			// The slowest enabled pipe decides, and with no enabled pipe the result is 0.
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.mapToInt(LogisticsPipeDefinition::transferRate)
				.min()
				.orElse(0);
		}

		public int packetSize() {
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.mapToInt(LogisticsPipeDefinition::packetSize)
				.min()
				.orElse(0);
		}

		public int latencyPerBlock() {
			// The largest per-block latency among enabled pipes; with no enabled pipe the result
			// is 0.
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.mapToInt(LogisticsPipeDefinition::latencyPerBlock)
				.max()
				.orElse(0);
		}

		public OperatingEnvelope environment() {
			// The first enabled pipe's envelope, in map order, stands for the whole profile; it
			// defaults when none is enabled.
			return this.pipes.values().stream()
				.filter(LogisticsPipeDefinition::enabled)
				.map(LogisticsPipeDefinition::environment)
				.findFirst()
				.orElse(OperatingEnvelope.DEFAULT);
		}
	}
}
