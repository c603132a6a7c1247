package com.elbelia.nltech.nltst.material;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {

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
         * Matching is done on the normalized token against serializedName. Any value that does not
         * match throws instead of falling back to a default.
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

    public record StorageProfile(
            Set<String> compatibilityTags,
            Set<String> requirements,
            Set<String> hazards,
            String pipeTier,
            String pumpTier
    ) {
    }

    public enum FluidKind {
        LIQUID("liquid"),
        MOLTEN("molten"),
        SLURRY("slurry");

        private final String serializedName;

        FluidKind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * This parses like MaterialState.parse, but with no GAS or SOLID, since those are not
         * fluid kinds.
         */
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
    ) {
    }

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
            // An empty processFamilies set matches every family. Otherwise the given family is
            // normalized before the lookup, so stored families must already be in normalized form.
            return processFamilies.isEmpty() || processFamilies.contains(normalizeToken(processFamily));
        }

        @Nullable
        public String targetElementSymbol() {
            return targetElementSymbol;
        }
    }

    public record ResolvedProcessingOutput(
            CompiledProcessingOutput definition,
            CompiledMaterial targetMaterial,
            ProcessingForm resolvedForm,
            ManifestationType manifestationType,
            ManifestationContent content
    ) {
    }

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

    private static Set<String> fluidTransportClasses(FluidDefinition fluidDefinition) {
        LinkedHashSet<String> classes = new LinkedHashSet<>();
        // Every fluid is both "liquid" and "tank". MOLTEN or SLURRY adds one extra class, and
        // insertion order is kept.
        classes.add("liquid");
        classes.add("tank");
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
        // Gas containers return early with only "container" and "gas_container". Any fluid
        // definition is ignored for them.
        if (containerDefinition.sourceManifestation() == ManifestationType.GAS) {
            classes.add("gas_container");
            return Collections.unmodifiableSet(classes);
        }

        classes.add("liquid_container");
        // With no fluid definition, a non-gas container gets just the plain liquid classes.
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
        if (material.processing() == null) {
            return List.of();
        }

        List<ResolvedProcessingOutput> resolved = new ArrayList<>();
        for (CompiledProcessingOutput output : material.processing().outputs()) {
            if (!output.matchesProcessFamily(processFamily)
                    || !processGrade.atLeast(output.minimumProcessGrade())
                    || !output.legalForms().contains(requestedForm)
                    || !isOutputLegalAtRuntime(output, processGrade, requestedForm)) {
                continue;
            }

            // An output whose target material id is not registered is skipped rather than failing.
            CompiledMaterial targetMaterial = get(output.targetMaterialId());
            if (targetMaterial == null) {
                continue;
            }

            // The form decides which manifestation of the target to use. A null result means the
            // target has no manifestation fitting that form, so the output is skipped.
            ManifestationType manifestationType = requestedForm.resolveManifestationType(targetMaterial);
            if (manifestationType == null) {
                continue;
            }

            ManifestationContent content = getManifestationContent(targetMaterial.id(), manifestationType);
            // Outputs are only offered when the target manifestation has an item, so every
            // resolved output can produce a stack.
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
        // The returned list is unmodifiable. With no processing data it is an empty list, never
        // null.
        return List.copyOf(resolved);
    }

    public static List<ResolvedProcessingOutput> resolveLegalProcessingOutputs(
            CompiledMaterial material,
            String processFamily,
            ProgressionGrade processGrade
    ) {
        if (material.processing() == null) {
            return List.of();
        }

        // LinkedHashMap keeps the first-seen order, so the returned list follows the order of
        // outputs and then of legalForms.
        Map<String, ResolvedProcessingOutput> resolved = new LinkedHashMap<>();
        for (CompiledProcessingOutput output : material.processing().outputs()) {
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
                // Results are deduplicated by target registry id plus form. When two outputs
                // resolve to the same item in the same form, the first one in outputs order wins
                // and later ones are dropped.
                String key = resolvedOutput.content().registryId() + "|" + resolvedOutput.resolvedForm().serializedName();
                resolved.putIfAbsent(key, resolvedOutput);
            }
        }
        return List.copyOf(resolved.values());
    }

    public static class_1799 createProcessingOutputStack(ResolvedProcessingOutput output, int multiplier) {
        return createProcessingOutputStack(output, multiplier, null);
    }

    public static class_1799 createProcessingOutputStack(
            ResolvedProcessingOutput output,
            int multiplier,
            @Nullable ManifestationReference sourceManifestation
    ) {
        double ratio = sourceManifestation == null ? 1.0 : sourceManifestation.outputRatio();
        // A multiplier of zero or below is treated as 1, so a caller can never scale an output
        // away entirely.
        int base = output.definition().count() * Math.max(1, multiplier);
        // The tiny epsilon keeps a product such as 2.9999999999 from flooring down to 2. Example:
        // count 2, multiplier 3 and ratio 0.5 give base 6 and a count of 3. The outer max means a
        // very small ratio still yields one item.
        int count = Math.max(1, (int) Math.floor(base * ratio + 0.000000001));
        class_1799 stack = output.content().item() == null
                ? class_1799.field_8037
                : new class_1799(output.content().item(), count);
        // Ore-processing metadata is only written when a source manifestation was given. The ratio
        // defaults to 1.0 without one.
        if (sourceManifestation != null) {
            applyOreProcessingMetadata(stack, sourceManifestation);
        }
        return stack;
    }

    private static boolean isOutputLegalAtRuntime(
            CompiledProcessingOutput output,
            ProgressionGrade processGrade,
            ProcessingForm requestedForm
    ) {
        // This repeats the callers' grade check so the method stays correct when called on its
        // own.
        if (!processGrade.atLeast(output.minimumProcessGrade())) {
            return false;
        }

        if (!output.outputClass().requiresElementAccess()) {
            return true;
        }

        // An empty surfacedElementSymbols passes this check. A symbol with no access entry rejects
        // the whole output, not just that symbol.
        for (String symbol : output.surfacedElementSymbols()) {
            ElementAccessDefinition accessDefinition = getElementAccess(symbol);
            if (accessDefinition == null) {
                return false;
            }

            // Refine grade applies when the output class is REFINE or the requested form itself
            // needs refine access. Every other case is checked against extract grade.
            ProgressionGrade required = output.outputClass() == ProcessingOutputClass.REFINE || requestedForm.requiresRefineAccess()
                    ? accessDefinition.refineGrade()
                    : accessDefinition.extractGrade();
            if (processGrade.lowerThan(required)) {
                return false;
            }
        }
        return true;
    }

    private static class_2960 defaultStillTexture(String template, MaterialState state, @Nullable FluidKind fluidKind) {
        // A template whose name merely contains "molten" selects lava textures even when neither
        // state nor fluid kind is MOLTEN.
        boolean moltenLike = template.contains("molten")
                || state == MaterialState.MOLTEN
                || fluidKind == FluidKind.MOLTEN;
        return moltenLike
                ? new class_2960("minecraft", "block/lava_still")
                : new class_2960("minecraft", "block/water_still");
    }

    private static class_2960 defaultFlowingTexture(String template, MaterialState state, @Nullable FluidKind fluidKind) {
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
        // An explicit electrical gradient is returned as is, without the darker-to-lighter check.
        // Only the render fallback below is validated.
        if (!electricalProfile.gradientArgb().isEmpty()) {
            return List.copyOf(electricalProfile.gradientArgb());
        }

        if (renderProfile.gradientArgb().size() >= 2) {
            validateWireGradient(materialId, renderProfile.gradientArgb(), "material.render.gradient fallback");
            return List.copyOf(renderProfile.gradientArgb());
        }

        // The base color is forced opaque before scaling. Example: 0x804020 scaled by 0.55 gives
        // channels 70, 35, 18, and scaled by 1.2 gives 154, 77, 38. That produces a dark-to-light
        // pair that passes validateWireGradient.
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
        if (!logisticsProfile.gradientArgb().isEmpty()) {
            return List.copyOf(logisticsProfile.gradientArgb());
        }

        if (renderProfile.gradientArgb().size() >= 2) {
            validateWireGradient(materialId, renderProfile.gradientArgb(), "material.render.gradient logistics fallback");
            return List.copyOf(renderProfile.gradientArgb());
        }

        // This uses the same derivation as the wire gradient, but with slightly different factors
        // so logistics and wire colors differ.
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
        // At least two colors are required so there is always a start and an end to interpolate
        // between.
        if (gradientArgb.size() < 2) {
            throw new IllegalStateException("Material " + materialId + " " + context + " requires at least two colors");
        }

        double previousBrightness = -1.0;
        for (int i = 0; i < gradientArgb.size(); i++) {
            double brightness = colorBrightness(gradientArgb.get(i));
            // The tolerance lets neighbouring colors have equal brightness. Only a real decrease
            // fails, so gradients must be non-decreasing.
            if (i > 0 && brightness + 0.000001 < previousBrightness) {
                throw new IllegalStateException("Material " + materialId + " " + context + " must go from darker to lighter");
            }
            previousBrightness = brightness;
        }
    }

    private static double colorBrightness(int argb) {
        // Alpha is ignored here. Brightness is a weighted sum of red, green and blue in the range
        // 0.0 to 1.0, with green weighted heaviest.
        return (
                ((argb >> 16) & 0xFF) * 0.2126
                        + ((argb >> 8) & 0xFF) * 0.7152
                        + (argb & 0xFF) * 0.0722
        ) / 255.0;
    }

    private static int scaleColor(int argb, double factor) {
        // The unsigned shift and mask take the alpha byte, which is kept unchanged. Only the color
        // channels are scaled, and they are clamped because factors above 1 can exceed 255.
        int alpha = argb >>> 24 & 0xFF;
        int red = clampColorChannel((int) Math.round(((argb >> 16) & 0xFF) * factor));
        int green = clampColorChannel((int) Math.round(((argb >> 8) & 0xFF) * factor));
        int blue = clampColorChannel((int) Math.round((argb & 0xFF) * factor));
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static int clampColorChannel(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private static void copyIfPresent(JsonObject source, JsonObject target, String key) {
        if (source.has(key)) {
            // The value is deep-copied so later edits to the target object cannot change the
            // source object.
            target.add(key, source.get(key).deepCopy());
        }
    }

    /**
     * Any key outside allowedKeys fails the whole parse. This stops misspelled keys from being
     * silently ignored.
     */
    private static void requireKnownKeys(JsonObject jsonObject, Set<String> allowedKeys, String context) {
        for (String key : jsonObject.keySet()) {
            if (!allowedKeys.contains(key)) {
                throw new IllegalStateException("Unknown key '" + key + "' in " + context);
            }
        }
    }

}
