package com.elbelia.nltech.nltst.material;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeBlock;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeSize;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import java.util.IdentityHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2404;
import net.minecraft.class_2498;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3611;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Turns each MaterialPackageDefinition into registered blocks, items and fluids, and records
 * lookups from those registered objects back to the material id and manifestation. Each
 * registerBuiltin* helper adds one entry per produced manifestation type to the shared
 * manifestationContent map. A later put for the same type replaces the earlier entry.
 */
public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {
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
         * Matches the normalized token against serializedName. An unrecognized value throws, and
         * the message quotes the raw input and the caller's context.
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

    public record ManifestationReference(
        class_2960 materialId,
        ManifestationType type,
        @Nullable OreHost oreHost,
        @Nullable OreGrade oreGrade,
        double outputRatio
    ) {
        /**
         * Ore host and grade come from the type. The ratio is 1.0 when the type has no grade,
         * otherwise that grade's defaultOutputRatio.
         */
        public ManifestationReference(class_2960 materialId, ManifestationType type) {
            this(materialId, type, type.oreHost(), type.oreGrade(), type.oreGrade() == null ? 1.0D : type.oreGrade().defaultOutputRatio());
        }

        /**
         * Returns a new reference with the same materialId and type. The original is left
         * unchanged.
         */
        public ManifestationReference withOreData(@Nullable OreHost oreHost, @Nullable OreGrade oreGrade, double outputRatio) {
            return new ManifestationReference(materialId, type, oreHost, oreGrade, outputRatio);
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
     * item is null for the LIQUID entry. block is null for container, solid item and insulated
     * wire forms. The fluid fields are set only on the LIQUID entry.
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

        @Nullable
        public NltstMaterialFluid stillFluid() {
            return stillFluid;
        }

        @Nullable
        public NltstMaterialFluid flowingFluid() {
            return flowingFluid;
        }
    }

    /**
     * Every field may be null when the material has no fluid or bucket. The numeric fields then
     * hold the fallbacks from buildRegisteredContent.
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
            return fluidBlock;
        }

        @Nullable
        public MaterialBucketItem bucketItem() {
            return bucketItem;
        }
    }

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

    public record ContainerDefinition(
        boolean enabled,
        String itemIdPath,
        ManifestationType sourceManifestation,
        EmiVisibility visibility
    ) {}

    public record SolidFormDefinition(boolean enabled, String path, EmiVisibility visibility) {}

    public record BlockFormDefinition(boolean enabled, String path, EmiVisibility visibility) {}

    public record WireSizeDefinition(
        boolean enabled,
        int capacity,
        double drag,
        DynamicEnergyGrade grade,
        double overloadMargin,
        DynamicEnergyCableBlock.OverloadBehavior overloadBehavior
    ) {}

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
     * IdentityHashMap keys compare by reference. Lookups therefore only match the exact instances
     * stored during registration.
     */
    private static final Map<class_1792, ManifestationReference> ITEM_MANIFESTATIONS = new IdentityHashMap<>();
    private static final Map<class_2248, ManifestationReference> BLOCK_MANIFESTATIONS = new IdentityHashMap<>();
    private static final Map<class_3611, class_2960> MATERIAL_BY_FLUID = new IdentityHashMap<>();
    private static final Map<class_1792, class_2960> MATERIAL_BY_BUCKET_ITEM = new IdentityHashMap<>();

    private static void registerBuiltinFluid(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        FluidDefinition fluidDefinition = definition.fluid();
        // A material without a fluid module produces no LIQUID entry at all.
        if (fluidDefinition == null) {
            return;
        }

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
        // Both instances are bound to the same still/flowing pair before registration, so each can
        // reach its counterpart.
        stillFluid.bindPair(stillFluid, flowingFluid);
        flowingFluid.bindPair(stillFluid, flowingFluid);

        class_2960 stillId = new class_2960(definition.id().method_12836(), fluidDefinition.fluidIdPath());
        // The flowing variant uses the same namespace with a "flowing_" prefix. For example,
        // fluidIdPath "molten_tin" gives "flowing_molten_tin".
        class_2960 flowingId = new class_2960(definition.id().method_12836(), "flowing_" + fluidDefinition.fluidIdPath());
        // The value returned from method_10230 is kept, and that reference is what goes into the
        // maps and ManifestationContent.
        stillFluid = class_2378.method_10230(class_7923.field_41173, stillId, stillFluid);
        flowingFluid = class_2378.method_10230(class_7923.field_41173, flowingId, flowingFluid);
        registerFluidAttributes(definition.id(), definition.translationKey(), stillFluid);
        registerFluidAttributes(definition.id(), definition.translationKey(), flowingFluid);

        class_2404 fluidBlock = null;
        // Only placeable fluids get a block. It reuses stillId, but in class_7923.field_41175
        // rather than the fluid registry. Otherwise the LIQUID content has a null block.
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
            BLOCK_MANIFESTATIONS.put(fluidBlock, new ManifestationReference(definition.id(), ManifestationType.LIQUID));
        }

        // Both the still and the flowing instance map to the material, so a lookup works for
        // either variant.
        MATERIAL_BY_FLUID.put(stillFluid, definition.id());
        MATERIAL_BY_FLUID.put(flowingFluid, definition.id());
        manifestationContent.put(
            ManifestationType.LIQUID,
            new ManifestationContent(stillId, null, fluidBlock, stillFluid, flowingFluid, true)
        );
    }

    private static void registerBuiltinContainers(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        for (Map.Entry<ManifestationType, ContainerDefinition> entry : definition.containers().forms().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            ManifestationType manifestationType = entry.getKey();
            ContainerDefinition container = entry.getValue();
            // A container may only draw from a gas or liquid source whose module is present.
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
            // Buckets must come from a liquid. This check runs after the module checks, so a
            // liquid-sourced bucket without fluid.json reports the missing module first. Throwing
            // partway through the loop leaves the forms from earlier iterations already registered
            // and mapped.
            if (manifestationType == ManifestationType.BUCKET
                && container.sourceManifestation() != ManifestationType.LIQUID) {
                throw new IllegalStateException(
                    "Material " + definition.id() + " may only declare bucket containers for liquid manifestations"
                );
            }

            // BUCKET gets a MaterialBucketItem and every other container type gets a
            // MaterialFormItem. buildRegisteredContent relies on this split for its cast.
            class_1792 item = manifestationType == ManifestationType.BUCKET
                ? new MaterialBucketItem(definition.id(), new class_1792.class_1793().method_7889(1))
                : new MaterialFormItem(definition.id(), manifestationType, new class_1792.class_1793().method_7889(1));
            class_2960 itemId = new class_2960(definition.id().method_12836(), container.itemIdPath());
            item = class_2378.method_10230(class_7923.field_41178, itemId, item);
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            // Only bucket items are added to MATERIAL_BY_BUCKET_ITEM.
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
        for (Map.Entry<ManifestationType, SolidFormDefinition> entry : definition.solids().itemForms().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            ManifestationType manifestationType = entry.getKey();
            SolidFormDefinition form = entry.getValue();
            class_1792.class_1793 settings = new class_1792.class_1793();
            // Only durability-bearing tools need tooling.durability, and only they get method_7895
            // on their settings.
            if (manifestationType.isDurabilityBearingTool()) {
                if (definition.tooling() == null) {
                    throw new IllegalStateException(
                        "Material " + definition.id() + " enables " + manifestationType.serializedName()
                            + " but material.json is missing tooling.durability"
                    );
                }
                // The ingot lookup reads the whole itemForms map, so it does not matter whether
                // INGOT comes before or after the tool in iteration. Both checks run before
                // anything is registered for this form.
                SolidFormDefinition ingotForm = definition.solids().itemForms().get(ManifestationType.INGOT);
                if (ingotForm == null || !ingotForm.enabled()) {
                    throw new IllegalStateException(
                        "Material " + definition.id() + " enables " + manifestationType.serializedName()
                            + " but has no NLTST ingot manifestation"
                    );
                }
                settings.method_7895(definition.tooling().durability());
            }

            class_2960 itemId = new class_2960(definition.id().method_12836(), form.path());
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                itemId,
                new MaterialFormItem(definition.id(), manifestationType, settings)
            );
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            manifestationContent.put(manifestationType, new ManifestationContent(itemId, item, null, null, null, true));
        }

        // The storage block and its item share blockId, one in the block registry field and one in
        // the item registry field.
        if (definition.solids().storageBlock().enabled()) {
            BlockFormDefinition storageBlock = definition.solids().storageBlock();
            class_2960 blockId = new class_2960(definition.id().method_12836(), storageBlock.path());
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
        for (Map.Entry<ManifestationType, BlockFormDefinition> entry : definition.ore().hostForms().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            ManifestationType manifestationType = entry.getKey();
            BlockFormDefinition host = entry.getValue();
            class_2960 blockId = new class_2960(definition.id().method_12836(), host.path());
            // DEEPSLATE hosts copy field_29027 settings with strength 4.5F. Every other host,
            // including MOON, copies field_10212 with 3.0F. The second value is 3.0F for all
            // hosts.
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
            // Ore references carry the ratio from definition.ore().gradeRatio rather than the
            // grade's default. The block and the item share this one reference instance.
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
        for (Map.Entry<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> entry : definition.electrical().sizes().entrySet()) {
            if (!entry.getValue().enabled()) {
                continue;
            }

            DynamicEnergyWireRegistry.WireSize wireSize = entry.getKey();
            WireSizeDefinition sizeDefinition = entry.getValue();
            ManifestationType manifestationType = ManifestationType.fromWireSize(wireSize);
            // The variant id is wireId, an underscore and the size id. For example, wireId
            // "tin_wire" and size "fine" give "tin_wire_fine".
            String variantId = definition.electrical().wireId() + "_" + wireSize.id();
            class_2960 variantIdentifier = new class_2960(definition.id().method_12836(), variantId);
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
            class_1792 item = class_2378.method_10230(
                class_7923.field_41178,
                variantIdentifier,
                new MaterialFormBlockItem(block, definition.id(), manifestationType, new class_1792.class_1793())
            );
            BLOCK_MANIFESTATIONS.put(block, new ManifestationReference(definition.id(), manifestationType));
            ITEM_MANIFESTATIONS.put(item, new ManifestationReference(definition.id(), manifestationType));
            manifestationContent.put(manifestationType, new ManifestationContent(variantIdentifier, item, block, null, null, true));

            // Each enabled wire size also produces an item-only insulated form under variantId +
            // "_insulated". It has no block and no entry in BLOCK_MANIFESTATIONS.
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
        for (LogisticsPipeDefinition pipeDefinition : definition.logistics().pipes().values()) {
            if (!pipeDefinition.enabled()) {
                continue;
            }

            // The manifestation type is derived from kind and size alone. The key of the pipes map
            // is not used.
            ManifestationType manifestationType = ManifestationType.fromLogisticsPipe(
                pipeDefinition.kind(),
                pipeDefinition.size()
            );
            // For example, pipeId "tin", kind id "item" and size id "small" give
            // "tin_item_small_pipe". Two enabled definitions with the same kind and size would
            // produce the same id and manifestation type.
            String variantId = definition.logistics().pipeId()
                + "_" + pipeDefinition.kind().id()
                + "_" + pipeDefinition.size().id()
                + "_pipe";
            class_2960 variantIdentifier = new class_2960(definition.id().method_12836(), variantId);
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
        String path = definition.id().method_12832();
        // The checks match substrings of the id path only, not the namespace. "copper" is tested
        // before "iron", so a path containing both gets the copper color. Anything else gets
        // field_16023.
        if (path.contains("copper")) {
            return class_3620.field_15987;
        }
        if (path.contains("iron")) {
            return class_3620.field_16005;
        }
        return class_3620.field_16023;
    }

    private static RegisteredContent buildRegisteredContent(
        MaterialPackageDefinition definition,
        Map<ManifestationType, ManifestationContent> manifestationContent
    ) {
        ManifestationContent liquid = manifestationContent.get(ManifestationType.LIQUID);
        ManifestationContent bucket = manifestationContent.get(ManifestationType.BUCKET);
        FluidDefinition fluid = definition.fluid();

        // fluidBlock is null when there is no LIQUID entry or when its block is not a class_2404.
        // A non-placeable fluid leaves the block null, so it also yields null here.
        class_2404 fluidBlock = liquid == null || !(liquid.block() instanceof class_2404 block)
            ? null
            : block;
        // Without a fluid module, the numeric fields fall back to 20, 1 and 100.0F. 100.0F is the
        // same value passed to method_9632 for the fluid block. The bucket cast holds because
        // registerBuiltinContainers stores only MaterialBucketItem instances under BUCKET.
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

}
