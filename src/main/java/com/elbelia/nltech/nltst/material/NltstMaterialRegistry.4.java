package com.elbelia.nltech.nltst.material;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeSize;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributeHandler;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariantAttributes;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3611;

import org.jetbrains.annotations.Nullable;

/**
 * MATERIALS is static, so it is shared by every instance of this listener and by the fluid
 * attribute handlers registered below.
 */
public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {
    // Compiled material definitions, keyed by material id.
    private static final Map<class_2960, CompiledMaterial> MATERIALS = new LinkedHashMap<>();
    /**
     * The fluid kinds reuse the serialized names of the matching MaterialState values, minus SOLID
     * and GAS.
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

        /**
         * Matching is case-insensitive and ignores surrounding whitespace. Unknown values throw
         * rather than defaulting. The other enum parse methods follow the same rule.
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
    /**
     * Each handler looks the material up when it is called, not when it is registered, so names,
     * luminance and temperature follow the current contents of MATERIALS. If the id is absent, it
     * falls back to the given key or to the handler defaults.
     */
    private static void registerFluidAttributes(class_2960 materialId, String fallbackTranslationKey, class_3611 fluid) {
        FluidVariantAttributes.register(fluid, new FluidVariantAttributeHandler() {
            @Override
            public class_2561 getName(FluidVariant fluidVariant) {
                CompiledMaterial material = MATERIALS.get(materialId);
                if (material == null) {
                    return class_2561.method_43471(fallbackTranslationKey);
                }
                class_2561 materialName = class_2561.method_43471(material.translationKey());
                // Only a MOLTEN fluid gets the wrapped name. LIQUID, SLURRY and materials without
                // a fluid show the plain material name.
                if (material.fluid() != null && material.fluid().kind() == FluidKind.MOLTEN) {
                    return class_2561.method_43469("material.nltst.molten_name", materialName);
                }
                return materialName;
            }

            @Override
            public int getLuminance(FluidVariant variant) {
                CompiledMaterial material = MATERIALS.get(materialId);
                // Negative luminosity from data is floored at 0 here. The same floor applies to
                // temperature below.
                return material == null ? FluidVariantAttributeHandler.super.getLuminance(variant) : Math.max(0, material.thermal().luminosity());
            }

            @Override
            public int getTemperature(FluidVariant variant) {
                CompiledMaterial material = MATERIALS.get(materialId);
                return material == null ? FluidVariantAttributeHandler.super.getTemperature(variant) : Math.max(0, material.thermal().temperature());
            }
        });
    }
    /**
     * Strips one trailing ".json", case-sensitively. For example, "copper.json" becomes "copper",
     * while "copper.JSON" is returned unchanged.
     */
    private static String trimJsonExtension(String fileName) {
        return fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
    }

    /**
     * Entries are trimmed and lowercased, duplicates after normalizing collapse, and first-seen
     * order is kept. A present key must hold an array.
     */
    private static Set<String> readStringSet(JsonObject jsonObject, String key) {
        if (!jsonObject.has(key)) return Set.of();
        Set<String> values = new LinkedHashSet<>();
        JsonArray array = jsonObject.getAsJsonArray(key);
        for (JsonElement element : array) {
            values.add(normalizeToken(element.getAsString()));
        }
        return Collections.unmodifiableSet(values);
    }

    /**
     * Unlike readStringSet, entries stay raw, and order and duplicates are kept. A missing key
     * gives an empty immutable list.
     */
    private static List<String> readStringList(JsonObject jsonObject, String key) {
        if (!jsonObject.has(key)) return List.of();
        List<String> values = new ArrayList<>();
        JsonArray array = jsonObject.getAsJsonArray(key);
        for (JsonElement element : array) {
            values.add(element.getAsString());
        }
        return List.copyOf(values);
    }

    /**
     * The fallback applies only when the key is absent. A present value of the wrong type fails in
     * Gson instead of falling back.
     */
    private static String readString(JsonObject jsonObject, String key, String fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsString() : fallback;
    }

    private static boolean readBoolean(JsonObject jsonObject, String key, boolean fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsBoolean() : fallback;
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

    private static class_2960 readIdentifier(JsonObject jsonObject, String key, class_2960 fallback) {
        if (!jsonObject.has(key)) return fallback;
        class_2960 parsed = class_2960.method_12829(jsonObject.get(key).getAsString());
        // An unparsable string comes back as null. It is turned into an error naming the key, so a
        // bad data file fails loudly instead of silently using the fallback.
        if (parsed == null) {
            throw new IllegalStateException("Invalid identifier in '" + key + "': " + jsonObject.get(key).getAsString());
        }
        return parsed;
    }

    /**
     * Confines a chance to [0, 1]. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
     */
    private static double clampChance(double rawChance) {
        return Math.max(0.0D, Math.min(1.0D, rawChance));
    }

    /**
     * Null, empty and whitespace-only input all collapse to null. Other input comes back trimmed.
     */
    private static @Nullable String trimmedOrNull(String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        return trimmed.isBlank() ? null : trimmed;
    }

    /**
     * Returns "" for anything that is not one or two letters. For example, " fe " becomes "Fe",
     * "o" becomes "O", and "Fe2" and "2" both become "".
     */
    public static String normalizeElementSymbol(@Nullable String rawValue) {
        String trimmed = rawValue == null ? "" : rawValue.trim();
        if (trimmed.isBlank() || trimmed.length() > 2) {
            return "";
        }
        char first = trimmed.charAt(0);
        if (!Character.isLetter(first)) {
            return "";
        }
        if (trimmed.length() == 1) {
            return String.valueOf(Character.toUpperCase(first));
        }
        char second = trimmed.charAt(1);
        if (!Character.isLetter(second)) {
            return "";
        }
        return Character.toUpperCase(first) + String.valueOf(Character.toLowerCase(second));
    }
    // Accepts RRGGBB (made opaque) or AARRGGBB hex, with an optional leading '#'.
    private static int parseColor(String rawColor, int fallback) {
        if (rawColor == null || rawColor.isBlank()) {
            return fallback;
        }
        try {
            String normalized = rawColor.startsWith("#") ? rawColor.substring(1) : rawColor;
            if (normalized.length() == 6) {
                // Six digits are forced to full alpha. For example, "#FF8800" becomes 0xFFFF8800.
                return 0xFF000000 | Integer.parseUnsignedInt(normalized, 16);
            }
            if (normalized.length() == 8) {
                // Eight digits are parsed as a long and then narrowed, so an alpha of 0x80 or more
                // still fits. For example, "80FF0000" gives 2164195328 as a long and wraps to a
                // negative int with the same bits.
                return (int)Long.parseLong(normalized, 16);
            }
            // Any other length, such as "F80" or "FF8800A", uses the fallback rather than
            // throwing.
            return fallback;
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the JVM locale, so tokens such as "LIQUID"
     * match under every default locale. Null becomes "".
     */
    public static String normalizeToken(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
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
            return this.serializedName;
        }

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

    /**
     * The default output ratios rise with grade: 0.25, 0.5, 1.5, 3.0.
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

        /**
         * Lower bounds are inclusive. 0.85 gives ULTRA, 0.65 gives HIGH, 0.6499 gives LOW and 0.35
         * gives LOW. Anything below 0.35, including negatives and NaN, gives VERY_LOW.
         */
        public static OreGrade fromQualityScore(double score) {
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

        /**
         * The context string is only used to say where a bad value came from in the error message.
         */
        public static OreGrade parse(String rawValue, String context) {
            String normalized = normalizeToken(rawValue);
            for (OreGrade value : values()) {
                if (value.serializedName.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalStateException("Unsupported ore grade '" + rawValue + "' in " + context);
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
            return this.serializedName;
        }

        public String displayName() {
            return this.displayName;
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
     * requiresRegistration is false only for LIQUID and GAS. Every other form has it set to true.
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
        /**
         * The serialized name and the translation key differ here: "storage_block" versus
         * "...block".
         */
        STORAGE_BLOCK("storage_block", "material_form.nltst.block", true),
        /**
         * A non-null oreHost marks a form as an ore. oreGrade is set only on the graded variants.
         * The three plain ores have a host but no grade.
         */
        ORE_STONE("stone_ore", "material_form.nltst.ore", true, OreHost.STONE, null),
        ORE_DEEPSLATE("deepslate_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, null),
        /**
         * All stone grades share the plain stone ore translation key, and all deepslate grades
         * share the deepslate ore key. The grade is therefore not part of the key.
         */
        ORE_STONE_VERY_LOW("stone_very_low_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.VERY_LOW),
        ORE_STONE_LOW("stone_low_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.LOW),
        ORE_STONE_HIGH("stone_high_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.HIGH),
        ORE_STONE_ULTRA("stone_ultra_grade_ore", "material_form.nltst.ore", true, OreHost.STONE, OreGrade.ULTRA),
        ORE_DEEPSLATE_VERY_LOW("deepslate_very_low_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.VERY_LOW),
        ORE_DEEPSLATE_LOW("deepslate_low_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.LOW),
        ORE_DEEPSLATE_HIGH("deepslate_high_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.HIGH),
        ORE_DEEPSLATE_ULTRA("deepslate_ultra_grade_ore", "material_form.nltst.deepslate_ore", true, OreHost.DEEPSLATE, OreGrade.ULTRA),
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
            return this.oreHost != null;
        }

        public boolean isGradeOre() {
            return this.oreGrade != null;
        }

        public @Nullable OreHost oreHost() {
            return this.oreHost;
        }

        public @Nullable OreGrade oreGrade() {
            return this.oreGrade;
        }

        /**
         * Every host yields a value, so ungraded ORE_STONE and ORE_DEEPSLATE never come out of
         * this method. MOON ignores the grade and always maps to the ungraded ORE_MOON, whose
         * isGradeOre() is false.
         */
        public static @Nullable ManifestationType forOre(OreHost host, OreGrade grade) {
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
            return switch (wireSize) {
                case SMALL -> WIRE_SMALL;
                case MEDIUM -> WIRE_MEDIUM;
                case LARGE -> WIRE_LARGE;
            };
        }

        public static ManifestationType fromInsulatedWireSize(DynamicEnergyWireRegistry.WireSize wireSize) {
            return switch (wireSize) {
                case SMALL -> INSULATED_WIRE_SMALL;
                case MEDIUM -> INSULATED_WIRE_MEDIUM;
                case LARGE -> INSULATED_WIRE_LARGE;
            };
        }

        /**
         * BOLT and ROD are not in this list, even though they sit among the shaped parts.
         */
        public boolean isDurabilityBearingTool() {
            return switch (this) {
                case HAMMER, FILE, DIE, DRAWPLATE, WRENCH, KNIFE, CRUSHING_SHARD -> true;
                default -> false;
            };
        }

        /**
         * This is true exactly for the twelve forms that fromLogisticsPipe can return.
         */
        public boolean isLogisticsPipe() {
            return switch (this) {
                case ITEM_PIPE_SMALL, ITEM_PIPE_MEDIUM, ITEM_PIPE_LARGE,
                        LIQUID_PIPE_SMALL, LIQUID_PIPE_MEDIUM, LIQUID_PIPE_LARGE,
                        GAS_PIPE_SMALL, GAS_PIPE_MEDIUM, GAS_PIPE_LARGE,
                        UNIVERSAL_PIPE_SMALL, UNIVERSAL_PIPE_MEDIUM, UNIVERSAL_PIPE_LARGE -> true;
                default -> false;
            };
        }

        /**
         * These nested switches have no default. Adding a constant to the transport kind or pipe
         * size enum fails compilation here until it is mapped. The same holds for the wire and ore
         * switches.
         */
        public static ManifestationType fromLogisticsPipe(DynamicLogisticsTransportKind kind, DynamicLogisticsPipeSize size) {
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
}
