/*
 * Describes environmental limits and checks a sampled environment against them. Limits come from
 * JSON through fromJson, where absent keys take the unlimited DEFAULT value and unknown keys
 * throw, and the compact constructor rejects NaN, infinities on the wrong side and inverted
 * ranges. evaluate either samples a server world position through EnvironmentSampler or takes a
 * prepared sample, then lists every limit the sample breaks; the result is valid only when that
 * list is empty.
 */
package com.elbelia.nltech.nltst.world;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

public record OperatingEnvelope(
        double radiationMax,
        boolean worksInRain,
        double temperatureMin,
        double temperatureMax,
        double gravityMin,
        double gravityMax,
        boolean vacuumCompatible
) {
    /**
     * No limits: rain and vacuum are allowed, gravity runs from 0 upward, and radiation and
     * temperature are unbounded.
     */
    public static final OperatingEnvelope DEFAULT = new OperatingEnvelope(
            Double.POSITIVE_INFINITY,
            true,
            Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            0.0D,
            Double.POSITIVE_INFINITY,
            true
    );

    /**
     * The keys accepted in JSON; any other key makes fromJson throw.
     */
    private static final Set<String> ALLOWED_KEYS = Set.of(
            "radiation_max",
            "works_in_rain",
            "temperature_min",
            "temperature_max",
            "gravity_min",
            "gravity_max",
            "vacuum_compatible"
    );

    /**
     * NaN fails each isFinite check and equals neither infinity, so it is rejected for every
     * bound; only the open end of a range may be infinite, and gravity_min must be finite. The
     * ordering checks run after these, so they only ever compare real numbers or infinities.
     */
    public OperatingEnvelope {
        if (!Double.isFinite(radiationMax) && radiationMax != Double.POSITIVE_INFINITY) {
            throw new IllegalStateException("Operating envelope radiation_max must be finite or positive infinity");
        }
        if (!Double.isFinite(temperatureMin) && temperatureMin != Double.NEGATIVE_INFINITY) {
            throw new IllegalStateException("Operating envelope temperature_min must be finite or negative infinity");
        }
        if (!Double.isFinite(temperatureMax) && temperatureMax != Double.POSITIVE_INFINITY) {
            throw new IllegalStateException("Operating envelope temperature_max must be finite or positive infinity");
        }
        if (!Double.isFinite(gravityMin) || gravityMin < 0.0D) {
            throw new IllegalStateException("Operating envelope gravity_min must be finite and non-negative");
        }
        if (!Double.isFinite(gravityMax) && gravityMax != Double.POSITIVE_INFINITY) {
            throw new IllegalStateException("Operating envelope gravity_max must be finite or positive infinity");
        }
        if (radiationMax < 0.0D) {
            throw new IllegalStateException("Operating envelope radiation_max may not be negative");
        }
        if (temperatureMin > temperatureMax) {
            throw new IllegalStateException("Operating envelope temperature_min may not exceed temperature_max");
        }
        if (gravityMin > gravityMax) {
            throw new IllegalStateException("Operating envelope gravity_min may not exceed gravity_max");
        }
    }

    /**
     * Null input yields DEFAULT; otherwise each missing key keeps DEFAULT's value, so
     * {"temperature_max": 300} allows temperatures from negative infinity to 300 with all else
     * unlimited. Values read here still pass through the constructor's checks.
     */
    public static OperatingEnvelope fromJson(JsonObject jsonObject, String context) {
        if (jsonObject == null) {
            return DEFAULT;
        }

        requireKnownKeys(jsonObject, context);
        return new OperatingEnvelope(
                readDouble(jsonObject, "radiation_max", DEFAULT.radiationMax()),
                readBoolean(jsonObject, "works_in_rain", DEFAULT.worksInRain()),
                readDouble(jsonObject, "temperature_min", DEFAULT.temperatureMin()),
                readDouble(jsonObject, "temperature_max", DEFAULT.temperatureMax()),
                readDouble(jsonObject, "gravity_min", DEFAULT.gravityMin()),
                readDouble(jsonObject, "gravity_max", DEFAULT.gravityMax()),
                readBoolean(jsonObject, "vacuum_compatible", DEFAULT.vacuumCompatible())
        );
    }

    public Evaluation evaluate(class_3218 world, class_2338 pos) {
        return evaluate(EnvironmentSampler.sample(world, pos));
    }

    /**
     * Checks all limits rather than stopping at the first failure, so one sample can yield several
     * reasons; e.g. gravity 0.165 against gravity_min 0.5 adds "gravity below 0.500". Comparisons
     * are strict, so a value equal to a bound passes.
     */
    public Evaluation evaluate(EnvironmentSample sample) {
        List<String> reasons = new ArrayList<>();

        if (sample.rainExposed() && !this.worksInRain) {
            reasons.add("rain exposure");
        }
        if (sample.temperature() < this.temperatureMin) {
            reasons.add("temperature below " + format(this.temperatureMin));
        }
        if (sample.temperature() > this.temperatureMax) {
            reasons.add("temperature above " + format(this.temperatureMax));
        }
        if (sample.gravity() < this.gravityMin) {
            reasons.add("gravity below " + format(this.gravityMin));
        }
        if (sample.gravity() > this.gravityMax) {
            reasons.add("gravity above " + format(this.gravityMax));
        }
        if (sample.radiation() > this.radiationMax) {
            reasons.add("radiation above " + format(this.radiationMax));
        }
        if (sample.vacuum() && !this.vacuumCompatible) {
            reasons.add("vacuum");
        }

        // The reason list is copied into an unmodifiable list before it is returned.
        return new Evaluation(reasons.isEmpty(), List.copyOf(reasons));
    }

    /**
     * Record equality compares every component, so an envelope built from an empty JSON object
     * also counts as default.
     */
    public boolean isDefault() {
        return equals(DEFAULT);
    }

    private static void requireKnownKeys(JsonObject jsonObject, String context) {
        for (String key : jsonObject.keySet()) {
            if (!ALLOWED_KEYS.contains(key)) {
                throw new IllegalStateException("Unknown key '" + key + "' in " + context);
            }
        }
    }

    private static boolean readBoolean(JsonObject jsonObject, String key, boolean fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsBoolean() : fallback;
    }

    private static double readDouble(JsonObject jsonObject, String key, double fallback) {
        return jsonObject.has(key) ? jsonObject.get(key).getAsDouble() : fallback;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator in reason text whatever the default locale
     * is; infinities print as words.
     */
    private static String format(double value) {
        if (value == Double.POSITIVE_INFINITY) {
            return "infinity";
        }
        if (value == Double.NEGATIVE_INFINITY) {
            return "-infinity";
        }
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Temperature is in kelvin as produced by EnvironmentSampler.
     */
    public record EnvironmentSample(
            boolean rainExposed,
            double temperature,
            double gravity,
            double radiation,
            boolean vacuum
    ) {
    }

    public record Evaluation(boolean valid, List<String> reasons) {
        public String summary() {
            // Gives an empty string when the evaluation is valid.
            return String.join(", ", this.reasons);
        }
    }

    public static final class EnvironmentSampler {
        private EnvironmentSampler() {
        }

        /**
         * Classifies the dimension by substrings of its id path: "moon" gives gravity 0.165 and
         * also counts as space, while "space", "orbit" or "vacuum" give radiation 0.35 and vacuum.
         * E.g. nltst:moon yields gravity 0.165, radiation 0.35 and vacuum true; a path containing
         * "nether" but none of those gets radiation 0.15.
         */
        public static EnvironmentSample sample(class_3218 world, class_2338 pos) {
            class_2960 dimensionId = world.method_27983().method_29177();
            String dimensionPath = dimensionId.method_12832().toLowerCase(Locale.ROOT);
            boolean moonLike = dimensionPath.contains("moon");
            boolean spaceLike = moonLike
                    || dimensionPath.contains("space")
                    || dimensionPath.contains("orbit")
                    || dimensionPath.contains("vacuum");

            // Rain counts only when both world checks pass, the second made on the block above
            // pos.
            boolean rainExposed = world.method_8419() && world.method_8311(pos.method_10084());
            // Biome temperature is clamped at 0 and scaled by 30 above freezing, so 0.8 maps to
            // 273.15 + 24 = 297.15 K and any negative value to 273.15 K.
            double biomeTemperature = Math.max(0.0D, world.method_23753(pos).comp_349().method_8712());
            double temperatureKelvin = 273.15D + biomeTemperature * 30.0D;
            double gravity = moonLike ? 0.165D : 1.0D;
            double radiation = spaceLike ? 0.35D : dimensionPath.contains("nether") ? 0.15D : 0.0D;
            return new EnvironmentSample(rainExposed, temperatureKelvin, gravity, radiation, spaceLike);
        }

        /**
         * Takes any world rather than a server world and uses fixed values: rain is never
         * reported, temperature is 295 K and nether paths get no radiation, but gravity and vacuum
         * follow the same path rules.
         */
        public static EnvironmentSample sampleClientFallback(class_1937 world, class_2338 pos) {
            class_2960 dimensionId = world.method_27983().method_29177();
            String dimensionPath = dimensionId.method_12832().toLowerCase(Locale.ROOT);
            boolean spaceLike = dimensionPath.contains("moon")
                    || dimensionPath.contains("space")
                    || dimensionPath.contains("orbit")
                    || dimensionPath.contains("vacuum");
            return new EnvironmentSample(
                    false,
                    295.0D,
                    dimensionPath.contains("moon") ? 0.165D : 1.0D,
                    spaceLike ? 0.35D : 0.0D,
                    spaceLike
            );
        }
    }
}
