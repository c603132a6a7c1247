/*
 * Places ore blocks in the overworld by cutting the world into square sectors of
 * DEFAULT_SECTOR_SIZE blocks, each of which the world seed and hashing turn into either an empty
 * province or a province with one primary ore profile and up to three secondaries. generate walks
 * every column of a chunk, finds the column's province, scans the height band its ores cover, and
 * for stone or deepslate host blocks asks predict. predict scores distance from the sector centre,
 * depth, biome and terrain, then rolls a per-position hash against a density, and the first hit in
 * a column is placed. Ore profiles are compiled from NltstMaterialRegistry on first use, and
 * provinces are cached per seed, dimension and sector; clearCaches drops both. The class also
 * answers prospecting and debug queries, runs startup self-checks, and does a one-time cleanup per
 * chunk, remembered in saved world data, that turns ore blocks of non-primitive-alpha materials
 * back into host rock.
 */
package com.elbelia.nltech.nltst.world.overworld;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_5281;
import net.minecraft.class_5321;
import net.minecraft.class_5821;
import net.minecraft.class_6880;

import org.jetbrains.annotations.Nullable;

public final class ResourceProvinceEngine {
    public static final class_2960 FEATURE_ID = new class_2960("nltst", "resource_province_ores");
    /**
     * Side length in blocks of one province sector. provinceAt always uses this size, so sector
     * (0,0) spans x and z 0..499 and has its centre at 250,250.
     */
    public static final int DEFAULT_SECTOR_SIZE = 500;

    /**
     * Salts keep the hash streams for sector selection, per-block density masks and secondary-ore
     * rolls independent even when they hash the same coordinates.
     */
    private static final long SELECTION_SALT = 5172717381694354851L;
    private static final long DENSITY_SALT = 0x9e3779b97f4a7c15L;
    private static final long SECONDARY_SALT = 0x632be59bd9b4e019L;
    private static final ResourceProvinceEngine INSTANCE = new ResourceProvinceEngine();

    /**
     * Provinces are keyed by seed, dimension and sector, so worlds with different seeds never
     * share entries. ConcurrentHashMap lets several generation threads look provinces up at the
     * same time.
     */
    private final Map<SectorKey, ProvinceData> sectorCache = new ConcurrentHashMap<>();
    /**
     * Sorted by material id string and replaced as a whole under the lock in ensureProfiles. An
     * empty list is read as "not loaded yet".
     */
    private volatile List<CompiledOreProfile> profiles = List.of();
    /**
     * Lets createProvince resolve a primary profile's secondary ore ids to their compiled
     * profiles.
     */
    private volatile Map<class_2960, CompiledOreProfile> profilesByMaterial = Map.of();

    private ResourceProvinceEngine() {
    }

    public static ResourceProvinceEngine get() {
        return INSTANCE;
    }

    /**
     * Resets all derived state so the next call to ensureProfiles reloads profiles from the
     * registry and provinces are built again from those profiles.
     */
    public void clearCaches() {
        sectorCache.clear();
        profiles = List.of();
        profilesByMaterial = Map.of();
    }

    /**
     * Feature entry point for one chunk. It returns the number of ore blocks placed, and returns 0
     * outside the overworld or when no profile is enabled.
     */
    public int generate(class_5821<?> context) {
        class_5281 world = context.method_33652();
        class_2960 dimensionId = world.method_8410().method_27983().method_29177();
        if (!class_1937.field_25179.method_29177().equals(dimensionId)) {
            return 0;
        }

        ensureProfiles();
        if (profiles.isEmpty()) {
            return 0;
        }

        class_2338 origin = context.method_33655();
        // Rounds the origin down to the chunk corner. floorDiv keeps negative coordinates right: x
        // = -5 gives floorDiv(-5,16) = -1, so startX = -16 rather than 0.
        int startX = Math.floorDiv(origin.method_10263(), 16) * 16;
        int startZ = Math.floorDiv(origin.method_10260(), 16) * 16;
        long seed = world.method_8410().method_8412();
        int placed = 0;
        class_2338.class_2339 mutable = new class_2338.class_2339();
        int seaLevel = world.method_8615();
        int minY = world.method_31607();
        int maxY = world.method_31600() - 1;

        for (int dx = 0; dx < 16; dx++) {
            int x = startX + dx;
            for (int dz = 0; dz < 16; dz++) {
                int z = startZ + dz;
                ProvinceData province = provinceAt(seed, dimensionId, x, z);
                if (province.empty()) {
                    continue;
                }

                // Only the overlap of the world's build height and the union of the province's ore
                // depth ranges is scanned. An empty overlap skips the column.
                int columnMinY = Math.max(minY, province.minY());
                int columnMaxY = Math.min(maxY, province.maxY());
                if (columnMinY > columnMaxY) {
                    continue;
                }

                // The biome is sampled at the surface, capped to the top buildable Y. That biome
                // and the surface height feed the terrain class for every Y in the column.
                int surfaceY = safeSurfaceY(world, x, z, seaLevel);
                String biomeKey = biomeKey(world, mutable.method_10103(x, Math.min(surfaceY, maxY), z));
                for (int y = columnMinY; y <= columnMaxY; y++) {
                    mutable.method_10103(x, y, z);
                    class_2680 target = world.method_8320(mutable);
                    // Only blocks carrying one of the two host tags can become ore. Everything
                    // else, including air and blocks placed earlier, is skipped.
                    NltstMaterialRegistry.OreHost host = hostFor(target);
                    if (host == null) {
                        continue;
                    }

                    String terrain = classifyTerrain(biomeKey, y, surfaceY, seaLevel);
                    ProvincePrediction prediction = predict(seed, dimensionId, x, y, z, host, biomeKey, terrain);
                    if (!prediction.wouldPlaceOre() || prediction.blockState() == null) {
                        continue;
                    }

                    world.method_8652(mutable, prediction.blockState(), 2);
                    placed++;
                    // Stops after the first placement, so each column gets at most one ore block
                    // per call, at the lowest Y that succeeds.
                    break;
                }
            }
        }
        return placed;
    }

    /**
     * Maps a world column to its sector with floorDiv. With size 500, x = -1 falls in sector -1
     * and x = 499 in sector 0. The province is built once per key and then served from the cache.
     */
    public ProvinceData provinceAt(long seed, class_2960 dimensionId, int worldX, int worldZ) {
        ensureProfiles();
        int sectorSize = DEFAULT_SECTOR_SIZE;
        int sectorX = Math.floorDiv(worldX, sectorSize);
        int sectorZ = Math.floorDiv(worldZ, sectorSize);
        SectorKey key = new SectorKey(seed, dimensionId.toString(), sectorX, sectorZ);
        return sectorCache.computeIfAbsent(key, ignored -> createProvince(seed, dimensionId, sectorX, sectorZ, sectorSize));
    }

    /**
     * Works out which ore, if any, would appear at one position. host, biomeKey and terrainKey may
     * be null: a null host never yields ore, and null biome or terrain keys score 1.0.
     */
    public ProvincePrediction predict(long seed, class_2960 dimensionId, int x, int y, int z,
                                      @Nullable NltstMaterialRegistry.OreHost host, @Nullable String biomeKey,
                                      @Nullable String terrainKey) {
        ProvinceData province = provinceAt(seed, dimensionId, x, z);
        if (province.empty()) {
            return ProvincePrediction.empty(province, x, y, z, host);
        }

        // The radial score uses the primary profile's shape power for every ore in the province,
        // so all ores share one falloff shape around the sector centre.
        double radialScore = radialScore(province, x, z, province.primary().profile().shapePower());
        CompiledOreProfile chosenProfile = null;
        double chosenQuality = 0.0D;
        double chosenDepth = 0.0D;
        double chosenBiome = 0.0D;
        double chosenTerrain = 0.0D;
        double chosenDensity = 0.0D;
        CompiledOreProfile eligibleProfile = null;
        double eligibleQuality = 0.0D;
        double eligibleDepth = 0.0D;
        double eligibleBiome = 0.0D;
        double eligibleTerrain = 0.0D;
        double eligibleDensity = 0.0D;

        // Profiles are tried in province order, primary first and then secondaries. The first one
        // whose hash mask falls below its density wins.
        for (int index = 0; index < province.ores().size(); index++) {
            CompiledOreProfile profile = province.ores().get(index);
            NltstMaterialRegistry.ResourceProvinceProfile config = profile.profile();
            // Dimension, depth range and host are hard gates. A biome or terrain weight of 0 acts
            // as a gate too, through the score check below.
            if (!config.targetsDimension(dimensionId) || !config.depth().contains(y)) {
                continue;
            }
            if (host == null || !profile.hasHost(host)) {
                continue;
            }

            double depthScore = depthScore(config.depth(), y);
            double biomeScore = biomeScore(config, biomeKey);
            double terrainScore = terrainScore(config, terrainKey);
            if (biomeScore <= 0.0D || terrainScore <= 0.0D) {
                continue;
            }

            // Quality is the weighted sum of the four scores, clamped to [0,1], and later picks
            // the ore grade. Density decides how often the ore appears at all.
            double quality = clamp01(radialScore * config.scoreWeights().radial()
                    + depthScore * config.scoreWeights().depth()
                    + biomeScore * config.scoreWeights().biome()
                    + terrainScore * config.scoreWeights().terrain());
            double density = density(config, radialScore, depthScore, biomeScore, terrainScore, index);
            // Remembers the first profile that passed every gate. This lets a position that lost
            // every density roll still report which ore it could hold.
            if (eligibleProfile == null) {
                eligibleProfile = profile;
                eligibleQuality = quality;
                eligibleDepth = depthScore;
                eligibleBiome = biomeScore;
                eligibleTerrain = terrainScore;
                eligibleDensity = density;
            }
            // A hash of the position salted by the material id gives a value in [0,1). Placement
            // happens when it is below the density, so a density of 0.2 fills about a fifth of
            // eligible positions.
            double mask = hashToUnit(seed, x, y, z, (long) profile.materialId().hashCode() ^ DENSITY_SALT);
            if (mask >= density) {
                continue;
            }

            chosenProfile = profile;
            chosenQuality = quality;
            chosenDepth = depthScore;
            chosenBiome = biomeScore;
            chosenTerrain = terrainScore;
            chosenDensity = density;
            break;
        }

        // Nothing won its roll, but some ore was eligible. The result reports that ore's grade,
        // scores and block state with wouldPlaceOre false, and eligible true only if the profile
        // has a state for that host and grade.
        if (chosenProfile == null && eligibleProfile != null && host != null) {
            NltstMaterialRegistry.OreGrade grade = NltstMaterialRegistry.OreGrade.fromQualityScore(eligibleQuality);
            class_2680 blockState = eligibleProfile.state(host, grade);
            boolean eligible = blockState != null;
            return new ProvincePrediction(province, x, y, z, host, eligible, false,
                    eligibleProfile.materialId(), grade, eligibleQuality, radialScore,
                    eligibleDepth, eligibleBiome, eligibleTerrain, eligibleDensity, blockState);
        }

        if (chosenProfile == null || host == null) {
            return new ProvincePrediction(province, x, y, z, host, false, false, null,
                    null, 0.0D, radialScore, 0.0D, 0.0D, 0.0D, 0.0D, null);
        }

        // When a block state exists for the winning profile's host and grade, both eligible and
        // wouldPlaceOre are true. Without one, both are false, even though an ore and grade are
        // still reported.
        NltstMaterialRegistry.OreGrade grade = NltstMaterialRegistry.OreGrade.fromQualityScore(chosenQuality);
        class_2680 blockState = chosenProfile.state(host, grade);
        boolean canPlace = blockState != null;
        return new ProvincePrediction(province, x, y, z, host, canPlace, canPlace, chosenProfile.materialId(),
                grade, chosenQuality, radialScore, chosenDepth, chosenBiome, chosenTerrain,
                chosenDensity, blockState);
    }

    /**
     * Picks the host by height alone, DEEPSLATE at or below 0 and STONE above. It passes no biome
     * or terrain, so those scores are 1.0 and only radial and depth vary.
     */
    public ProvincePrediction predictDebug(long seed, class_2960 dimensionId, int x, int y, int z) {
        NltstMaterialRegistry.OreHost host = y <= 0 ? NltstMaterialRegistry.OreHost.DEEPSLATE : NltstMaterialRegistry.OreHost.STONE;
        return predict(seed, dimensionId, x, y, z, host, null, null);
    }

    /**
     * Samples the province at the chunk's central column: chunk 2 gives x = 40. It returns the
     * prospector keys of ores whose depth range contains probeY, in province order.
     */
    public Set<String> getDepositsForChunk(int chunkX, int chunkZ, long worldSeed, int probeY) {
        ensureProfiles();
        int x = chunkX * 16 + 8;
        int z = chunkZ * 16 + 8;
        ProvinceData province = provinceAt(worldSeed, class_1937.field_25179.method_29177(), x, z);
        if (province.empty()) {
            return Set.of();
        }
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (CompiledOreProfile profile : province.ores()) {
            if (!profile.profile().depth().contains(probeY)) {
                continue;
            }
            keys.add(profile.prospectorNameKey());
        }
        // When no ore covers probeY in a non-empty province, the primary's key is still reported,
        // so a prospected province is never shown as empty.
        if (keys.isEmpty()) {
            keys.add(province.primary().prospectorNameKey());
        }
        return keys;
    }

    /**
     * Keys across all loaded profiles, deduplicated in profile order.
     */
    public List<String> getAllProspectorKeys() {
        ensureProfiles();
        return profiles.stream().map(CompiledOreProfile::prospectorNameKey).distinct().toList();
    }

    /**
     * Runs once per overworld chunk, as tracked in saved data. Every block in the chunk's full
     * height is scanned, and ore blocks that hiddenOreReplacement maps are swapped out.
     */
    public void cleanupHiddenOreBlocks(class_3218 world, class_2818 chunk) {
        if (!class_1937.field_25179.method_29177().equals(world.method_27983().method_29177())) {
            return;
        }

        HiddenOreCleanupState cleanupState = HiddenOreCleanupState.get(world);
        class_1923 chunkPos = chunk.method_12004();
        // The chunk is recorded before scanning. A chunk already in the saved set returns at once,
        // which keeps repeated loads from rescanning.
        if (!cleanupState.markChunkForCleanup(chunkPos.method_8324())) {
            return;
        }

        int cleaned = 0;
        int minY = world.method_31607();
        int maxY = world.method_31600();
        class_2338.class_2339 mutable = new class_2338.class_2339();
        for (int x = chunkPos.method_8326(); x <= chunkPos.method_8327(); x++) {
            for (int z = chunkPos.method_8328(); z <= chunkPos.method_8329(); z++) {
                for (int y = minY; y < maxY; y++) {
                    mutable.method_10103(x, y, z);
                    class_2680 state = chunk.method_8320(mutable);
                    class_2680 replacement = hiddenOreReplacement(state);
                    if (replacement == null) {
                        continue;
                    }
                    world.method_8652(mutable, replacement, 2);
                    cleaned++;
                }
            }
        }

        if (cleaned > 0) {
            Nltst.LOGGER.info("Removed {} hidden alpha-disabled ore blocks from overworld chunk {}", cleaned, chunkPos);
        }
    }

    /**
     * Returns a replacement only for ore manifestations of materials that are not primitive alpha.
     * DEEPSLATE-host ores get field_28888's default state and every other host gets field_10340's.
     * Null means keep the block.
     */
    @Nullable
    private static class_2680 hiddenOreReplacement(class_2680 state) {
        NltstMaterialRegistry.ManifestationReference reference = NltstMaterialRegistry.getBlockManifestation(state.method_26204());
        if (reference == null
                || !reference.type().isOre()
                || NltstMaterialRegistry.isPrimitiveAlphaMaterial(reference.materialId())) {
            return null;
        }
        return reference.oreHost() == NltstMaterialRegistry.OreHost.DEEPSLATE
                ? class_2246.field_28888.method_9564()
                : class_2246.field_10340.method_9564();
    }

    /**
     * Fails fast with IllegalStateException when profiles break the expectations generation relies
     * on. The fixed seed 12345 makes these checks repeatable.
     */
    public void validateStartupContracts() {
        ensureProfiles();
        // Every host a profile declares must have a block state for every grade, so
        // chosenProfile.state can only come back null for a host the profile lacks.
        for (CompiledOreProfile profile : profiles) {
            for (NltstMaterialRegistry.OreHost host : List.of(NltstMaterialRegistry.OreHost.STONE, NltstMaterialRegistry.OreHost.DEEPSLATE)) {
                for (NltstMaterialRegistry.OreGrade grade : NltstMaterialRegistry.OreGrade.values()) {
                    if (!profile.hasHost(host)) {
                        continue;
                    }
                    if (profile.state(host, grade) == null) {
                        throw new IllegalStateException("Resource province ore " + profile.materialId()
                                + " is missing " + host.serializedName() + " " + grade.serializedName() + " blockstate");
                    }
                }
            }
        }

        if (!profiles.isEmpty()) {
            // The second lookup is normally served from the cache, so this compares a built
            // province with its cached copy.
            ProvinceData first = provinceAt(12345L, class_1937.field_25179.method_29177(), 0, 0);
            ProvinceData repeat = provinceAt(12345L, class_1937.field_25179.method_29177(), 0, 0);
            if (!first.equals(repeat)) {
                throw new IllegalStateException("Resource province sector selection is not deterministic");
            }

            Set<String> identities = new LinkedHashSet<>();
            // Samples a 9 by 9 block of sectors around the origin. With more than one profile, at
            // least two distinct family or "empty" identities are required.
            for (int sx = -4; sx <= 4; sx++) {
                for (int sz = -4; sz <= 4; sz++) {
                    ProvinceData province = provinceAt(12345L, class_1937.field_25179.method_29177(), sx * DEFAULT_SECTOR_SIZE, sz * DEFAULT_SECTOR_SIZE);
                    identities.add(province.empty() ? "empty" : province.family());
                }
            }
            if (profiles.size() > 1 && identities.size() < 2) {
                throw new IllegalStateException("Resource province sector selection did not produce distinct sector identities");
            }

            CompiledOreProfile profile = profiles.get(0);
            // A hand-built province centred at 250,250 checks that the radial score at the centre
            // (1.0) beats the score one block inside the edge.
            ProvinceData synthetic = new ProvinceData(0, 0, DEFAULT_SECTOR_SIZE, DEFAULT_SECTOR_SIZE / 2, DEFAULT_SECTOR_SIZE / 2, profile, List.of(profile), false);
            double coreRadial = radialScore(synthetic, synthetic.centerX(), synthetic.centerZ(), profile.profile().shapePower());
            double edgeRadial = radialScore(synthetic, synthetic.centerX() + (synthetic.sectorSize() / 2) - 1, synthetic.centerZ(), profile.profile().shapePower());
            if (coreRadial <= edgeRadial) {
                throw new IllegalStateException("Resource province radial score does not improve toward the sector core");
            }
            double preferredDepth = depthScore(profile.profile().depth(), profile.profile().depth().preferredY());
            // A point two spreads off preferred_y must score lower than preferred_y itself:
            // 1/(1+4) = 0.2 against 1.0.
            double offDepth = depthScore(profile.profile().depth(), profile.profile().depth().preferredY() + (profile.profile().depth().spread() * 2));
            if (preferredDepth <= offDepth) {
                throw new IllegalStateException("Resource province depth score does not prefer preferred_y");
            }

            // At least one profile has to carry a zero biome or terrain weight, which is what
            // exercises the gate path in predict.
            boolean foundZeroGate = profiles.stream().anyMatch(candidate ->
                    candidate.profile().terrainWeights().containsValue(0.0D)
                            || candidate.profile().biomeWeights().containsValue(0.0D));
            if (!foundZeroGate) {
                throw new IllegalStateException("Resource province profiles must include at least one zero biome or terrain gate for validation");
            }
        }
    }

    /**
     * Builds one sector deterministically from the seed and sector coordinates, so the same inputs
     * always give the same province regardless of cache state.
     */
    private ProvinceData createProvince(long seed, class_2960 dimensionId, int sectorX, int sectorZ, int sectorSize) {
        List<CompiledOreProfile> eligible = profiles.stream()
                .filter(profile -> profile.profile().targetsDimension(dimensionId))
                .toList();
        if (eligible.isEmpty()) {
            return ProvinceData.empty(sectorX, sectorZ, sectorSize);
        }

        // Hash channel y=0 decides emptiness. Rolls below 0.34 leave the sector empty, which is
        // about a third of sectors.
        double provinceRoll = hashToUnit(seed, sectorX, 0, sectorZ, SELECTION_SALT);
        if (provinceRoll < 0.34D) {
            return ProvinceData.empty(sectorX, sectorZ, sectorSize);
        }

        // Weighted pick over the eligible profiles using channel y=1. With weights 10 and 8 the
        // total is 18. A roll of 0.6 gives pick 10.8, which passes the first cursor (10) and lands
        // on the second profile at 18.
        double totalWeight = eligible.stream().mapToDouble(CompiledOreProfile::sectorWeight).sum();
        double pick = hashToUnit(seed, sectorX, 1, sectorZ, SELECTION_SALT) * totalWeight;
        CompiledOreProfile primary = eligible.get(0);
        double cursor = 0.0D;
        for (CompiledOreProfile profile : eligible) {
            cursor += profile.sectorWeight();
            if (pick <= cursor) {
                primary = profile;
                break;
            }
        }

        // Holds the primary plus at most three secondaries, hence capacity 4. Ids that are
        // missing, not in this dimension or equal to the primary are skipped without using a slot.
        List<CompiledOreProfile> ores = new ArrayList<>(4);
        ores.add(primary);
        int secondaryCount = 0;
        for (class_2960 secondaryId : primary.profile().secondaryOres()) {
            if (secondaryCount >= 3) {
                break;
            }
            CompiledOreProfile secondary = profilesByMaterial.get(secondaryId);
            if (secondary == null || secondary == primary || !secondary.profile().targetsDimension(dimensionId)) {
                continue;
            }
            // The first two accepted secondaries are each tried at 55%, and a third at 22%. Each
            // candidate uses its own hash channel salted by its material id.
            double chance = secondaryCount < 2 ? 0.55D : 0.22D;
            double roll = hashToUnit(seed, sectorX, secondaryCount + 2, sectorZ, SECONDARY_SALT ^ secondary.materialId().hashCode());
            if (roll <= chance) {
                ores.add(secondary);
                secondaryCount++;
            }
        }

        int centerX = sectorX * sectorSize + sectorSize / 2;
        int centerZ = sectorZ * sectorSize + sectorSize / 2;
        return new ProvinceData(sectorX, sectorZ, sectorSize, centerX, centerZ, primary, List.copyOf(ores), false);
    }

    /**
     * Lazy, double-checked load: a volatile read avoids the lock once profiles exist, and the
     * recheck inside the lock stops two threads compiling at once.
     */
    private void ensureProfiles() {
        if (!profiles.isEmpty()) {
            return;
        }
        synchronized (this) {
            if (!profiles.isEmpty()) {
                return;
            }
            NltstMaterialRegistry.bootstrapBuiltinRegistration();
            List<CompiledOreProfile> loaded = new ArrayList<>();
            Map<class_2960, CompiledOreProfile> byMaterial = new LinkedHashMap<>();
            for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
                // Only primitive alpha materials whose worldgen declares an enabled resource
                // province are compiled.
                if (!NltstMaterialRegistry.isPrimitiveAlphaMaterial(material.id())) {
                    continue;
                }
                if (material.worldgen() == null || material.worldgen().resourceProvince() == null || !material.worldgen().resourceProvince().enabled()) {
                    continue;
                }
                CompiledOreProfile profile = compileProfile(material);
                loaded.add(profile);
                byMaterial.put(profile.materialId(), profile);
            }
            // Sorting by id string fixes profile order, which createProvince's weighted pick
            // depends on for the same seed to give the same provinces.
            loaded.sort(Comparator.comparing(profile -> profile.materialId().toString()));
            this.profiles = List.copyOf(loaded);
            this.profilesByMaterial = Map.copyOf(byMaterial);
        }
    }

    /**
     * Collects, for each host, the block state of each grade from the material's grade-ore
     * manifestations, skipping any that lack a block, host or grade.
     */
    private CompiledOreProfile compileProfile(NltstMaterialRegistry.CompiledMaterial material) {
        Map<NltstMaterialRegistry.OreHost, EnumMap<NltstMaterialRegistry.OreGrade, class_2680>> states = new EnumMap<>(NltstMaterialRegistry.OreHost.class);
        for (NltstMaterialRegistry.ManifestationType type : NltstMaterialRegistry.gradeOreManifestationTypes()) {
            NltstMaterialRegistry.CompiledManifestation manifestation = material.manifestation(type);
            if (manifestation == null || manifestation.content() == null || manifestation.content().block() == null) {
                continue;
            }
            if (type.oreHost() == null || type.oreGrade() == null) {
                continue;
            }
            states.computeIfAbsent(type.oreHost(), ignored -> new EnumMap<>(NltstMaterialRegistry.OreGrade.class))
                    .put(type.oreGrade(), manifestation.content().block().method_9564());
        }

        NltstMaterialRegistry.ResourceProvinceProfile province = material.worldgen().resourceProvince();
        // The first listed province family sets the sector weight, and a material with none falls
        // back to industrial_rocks. The prospector key has the form material.<namespace>.<path>.
        String family = province.provinceFamilies().isEmpty() ? "industrial_rocks" : province.provinceFamilies().get(0);
        return new CompiledOreProfile(material.id(), "material." + material.id().method_12836() + "." + material.id().method_12832(), family, province, states, sectorWeight(family));
    }

    /**
     * The DEEPSLATE tag is checked first, so a block tagged both ways counts as DEEPSLATE.
     */
    @Nullable
    private static NltstMaterialRegistry.OreHost hostFor(class_2680 state) {
        if (state.method_26164(class_3481.field_28993)) {
            return NltstMaterialRegistry.OreHost.DEEPSLATE;
        }
        if (state.method_26164(class_3481.field_28992)) {
            return NltstMaterialRegistry.OreHost.STONE;
        }
        return null;
    }

    /**
     * Any runtime failure of the height lookup, such as a column outside the loaded region, falls
     * back to sea level instead of aborting generation.
     */
    private static int safeSurfaceY(class_5281 world, int x, int z, int seaLevel) {
        try {
            return world.method_8624(class_2902.class_2903.field_13194, x, z);
        } catch (RuntimeException ignored) {
            return seaLevel;
        }
    }

    private static String biomeKey(class_5281 world, class_2338 pos) {
        class_6880<class_1959> biome = world.method_23753(pos);
        // Biomes without a registry key are treated as minecraft:plains.
        return biome.method_40230().map(class_5321::method_29177).map(class_2960::toString).orElse("minecraft:plains");
    }

    /**
     * Checks run in a fixed order and the first match wins. Anything below y = -32 is
     * deep_underground whatever the biome. A deep_ocean key hits deep_ocean_floor before the plain
     * ocean check, and with sea level 63 a surface at 44 also counts as deep ocean floor, since 44
     * < 45.
     */
    private static String classifyTerrain(String biomeKey, int y, int surfaceY, int seaLevel) {
        String key = biomeKey.toLowerCase(Locale.ROOT);
        if (y < -32) {
            return "deep_underground";
        }
        if (surfaceY < seaLevel - 18 || key.contains("deep_ocean")) {
            return "deep_ocean_floor";
        }
        if (surfaceY < seaLevel - 2 || key.contains("ocean")) {
            return "shallow_ocean_floor";
        }
        if (key.contains("river")) {
            return "riverbed";
        }
        if (key.contains("beach")) {
            return "beach";
        }
        if (key.contains("badlands")) {
            return "badlands";
        }
        if (key.contains("desert")) {
            // Desert columns split by height: positions above y = 48 are dry_plateau.
            return y > 48 ? "dry_plateau" : "desert";
        }
        if (key.contains("swamp")) {
            return "swamp";
        }
        if (key.contains("basalt") || key.contains("volcanic")) {
            return "volcanic_or_basaltic";
        }
        if (key.contains("forest") || key.contains("jungle") || key.contains("taiga")) {
            return "forest";
        }
        // Biome name checks come before height. A forest at surface 120 stays forest, while an
        // unnamed biome at 112 or higher becomes mountain.
        if (key.contains("mountain") || key.contains("peak") || surfaceY >= 112) {
            return "mountain";
        }
        if (surfaceY >= 86) {
            return "highland";
        }
        if (surfaceY >= 72) {
            return "plateau";
        }
        if (y < 8) {
            return "generic_underground";
        }
        return "plains";
    }

    /**
     * An exact biome id weight wins. Otherwise "#minecraft:is_<token>" entries match when the
     * biome path contains the token, so is_ocean matches deep_ocean. Because best starts at 1.0
     * and only grows, tag entries can raise the score but never lower it.
     */
    private static double biomeScore(NltstMaterialRegistry.ResourceProvinceProfile profile, @Nullable String biomeKey) {
        if (profile.biomeWeights().isEmpty() || biomeKey == null) {
            return 1.0D;
        }
        Double direct = profile.biomeWeights().get(biomeKey);
        if (direct != null) {
            return direct;
        }
        String path = biomeKey.substring(biomeKey.indexOf(':') + 1);
        double best = 1.0D;
        for (Map.Entry<String, Double> entry : profile.biomeWeights().entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("#minecraft:is_")) {
                String token = key.substring("#minecraft:is_".length());
                if (path.contains(token)) {
                    best = Math.max(best, entry.getValue());
                }
            }
        }
        return best;
    }

    /**
     * Unlisted terrain classes score 1.0. A listed weight of 0 makes predict skip the profile.
     */
    private static double terrainScore(NltstMaterialRegistry.ResourceProvinceProfile profile, @Nullable String terrainKey) {
        if (terrainKey == null || profile.terrainWeights().isEmpty()) {
            return 1.0D;
        }
        return profile.terrainWeights().getOrDefault(terrainKey, 1.0D);
    }

    /**
     * Distance from the sector centre, normalised so the edge midpoint is 1, as a p-norm with p at
     * least 1. With half 250 and p = 2, a point 125 blocks out scores 0.5, and a corner scores 0
     * because r = √2 is clamped.
     */
    private static double radialScore(ProvinceData province, int x, int z, double shapePower) {
        double half = province.sectorSize() * 0.5D;
        double nx = Math.abs(x - province.centerX()) / half;
        double nz = Math.abs(z - province.centerZ()) / half;
        double p = Math.max(1.0D, shapePower);
        double r = Math.pow(Math.pow(nx, p) + Math.pow(nz, p), 1.0D / p);
        return clamp01(1.0D - r);
    }

    /**
     * Falls off as 1/(1+d²), where d is the distance from preferred_y in spreads. With preferred
     * 16 and spread 8, y = 32 gives d = 2 and a score of 0.2.
     */
    private static double depthScore(NltstMaterialRegistry.DepthProfile depth, int y) {
        double normalized = Math.abs(y - depth.preferredY()) / (double) depth.spread();
        return clamp01(1.0D / (1.0D + normalized * normalized));
    }

    /**
     * Interpolates from outer to core density along radialScore^curvePower, then scales by depth
     * (0.55..1.0), biome, terrain and slot. Example: outer 0.1, core 0.6, curve 2, radial 0.5
     * gives 0.225; depth 0.2 gives ×0.64 = 0.144; slot 1 gives ×0.45 ≈ 0.065.
     */
    private static double density(NltstMaterialRegistry.ResourceProvinceProfile profile,
                                  double radialScore, double depthScore, double biomeScore,
                                  double terrainScore, int oreIndex) {
        NltstMaterialRegistry.DensityProfile density = profile.density();
        double radialDensity = density.outer() + (density.core() - density.outer()) * Math.pow(radialScore, density.curvePower());
        // The primary keeps full density, and secondaries in slots 1, 2 and 3 are damped to 45%,
        // 28% and 14%.
        double secondaryMultiplier = oreIndex == 0 ? 1.0D : oreIndex == 1 ? 0.45D : oreIndex == 2 ? 0.28D : 0.14D;
        return clamp01(radialDensity * (0.55D + depthScore * 0.45D) * biomeScore * terrainScore * secondaryMultiplier);
    }

    /**
     * Relative chance of a family becoming a sector's primary. Families not listed weigh 1.0.
     */
    private static double sectorWeight(String family) {
        return switch (family) {
            case "iron_oxide" -> 10.0D;
            case "industrial_rocks" -> 8.0D;
            case "quartz_gold", "sulfur_fumarole_sedimentary", "chemical_evaporite" -> 5.0D;
            case "copper_carbonate_surface", "copper_sulfide", "phosphate_sedimentary", "carbon_industrial" -> 4.0D;
            case "lead_zinc_silver", "manganese_sedimentary", "titanium_heavy_mineral", "lithium_pegmatite_brine" -> 3.0D;
            case "mafic_ultramafic", "tin_granite_pegmatite", "fluorite_hydrothermal" -> 2.3D;
            case "rare_earth_phosphate", "molybdenum_porphyry", "beryllium_pegmatite", "antimony_bismuth_arsenic_telluride", "tungsten_skarn" -> 1.1D;
            case "native_copper_family", "uranium_sedimentary_unconformity", "niobium_tantalum_pegmatite", "zirconium_hafnium" -> 0.7D;
            default -> 1.0D;
        };
    }

    // Deterministic hash of a position, mapped to [0, 1).
    private static double hashToUnit(long seed, int x, int y, int z, long salt) {
        // Each coordinate is multiplied by its own odd constant before the XOR, so swapping x and
        // z or moving along one axis changes the input.
        long value = seed ^ salt;
        value ^= x * SECONDARY_SALT;
        value ^= y * DENSITY_SALT;
        value ^= z * -4658895280553007687L;
        long mixed = mix64(value);
        // Keeps the top 53 bits and scales them by 2^-53, which fills a double's mantissa exactly
        // and keeps the result below 1.
        return (mixed >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * Alternating xor-shifts and multiplies spread every input bit across the output, so
     * neighbouring coordinates give unrelated values.
     */
    private static long mix64(long value) {
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static double clamp01(double value) {
        if (value <= 0.0D) {
            return 0.0D;
        }
        return value >= 1.0D ? 1.0D : value;
    }

    private record SectorKey(long seed, String dimensionId, int sectorX, int sectorZ) {
    }

    /**
     * Per-world saved set of chunk keys that have already been cleaned, stored under DATA_NAME and
     * read back through fromNbt.
     */
    private static final class HiddenOreCleanupState extends class_18 {
        private static final String DATA_NAME = "nltst_hidden_ore_cleanup";

        private final Set<Long> cleanedChunks = new HashSet<>();

        private static HiddenOreCleanupState get(class_3218 world) {
            class_26 manager = world.method_17983();
            return manager.method_17924(HiddenOreCleanupState::fromNbt, HiddenOreCleanupState::new, DATA_NAME);
        }

        /**
         * Returns true only the first time a key is added. It then calls method_80 before
         * returning.
         */
        private boolean markChunkForCleanup(long chunkKey) {
            if (!cleanedChunks.add(chunkKey)) {
                return false;
            }
            method_80();
            return true;
        }

        /**
         * Writes the set as a long array under CleanedChunks. fromNbt reads the same tag back.
         */
        @Override
        public class_2487 method_75(class_2487 nbt) {
            nbt.method_10564("CleanedChunks", cleanedChunks.stream().mapToLong(Long::longValue).toArray());
            return nbt;
        }

        private static HiddenOreCleanupState fromNbt(class_2487 nbt) {
            HiddenOreCleanupState state = new HiddenOreCleanupState();
            for (long chunkKey : nbt.method_10565("CleanedChunks")) {
                state.cleanedChunks.add(chunkKey);
            }
            return state;
        }
    }

    /**
     * A sector's resolved contents. An empty province has no primary, no ores and empty set to
     * true, but still has its centre.
     */
    public record ProvinceData(int sectorX, int sectorZ, int sectorSize, int centerX, int centerZ,
                               @Nullable CompiledOreProfile primary,
                               List<CompiledOreProfile> ores,
                               boolean empty) {
        static ProvinceData empty(int sectorX, int sectorZ, int sectorSize) {
            return new ProvinceData(sectorX, sectorZ, sectorSize, sectorX * sectorSize + sectorSize / 2, sectorZ * sectorSize + sectorSize / 2, null, List.of(), true);
        }

        /**
         * Lowest minY across the province's ores, or 0 when there are none. Together with maxY
         * this bounds the scan in generate.
         */
        int minY() {
            int min = Integer.MAX_VALUE;
            for (CompiledOreProfile ore : ores) {
                min = Math.min(min, ore.profile().depth().minY());
            }
            return min == Integer.MAX_VALUE ? 0 : min;
        }

        int maxY() {
            int max = Integer.MIN_VALUE;
            for (CompiledOreProfile ore : ores) {
                max = Math.max(max, ore.profile().depth().maxY());
            }
            return max == Integer.MIN_VALUE ? 0 : max;
        }

        public String sectorId() {
            return sectorX + "," + sectorZ;
        }

        @Nullable
        public String family() {
            return primary == null ? null : primary.family();
        }

        @Nullable
        public class_2960 primaryOre() {
            return primary == null ? null : primary.materialId();
        }

        /**
         * The material ids of ores after the primary, in roll order.
         */
        public List<class_2960> secondaryOres() {
            if (ores.size() <= 1) {
                return List.of();
            }
            return ores.subList(1, ores.size()).stream().map(CompiledOreProfile::materialId).toList();
        }

        @Nullable
        public CompiledOreProfile primary() {
            return primary;
        }
    }

    /**
     * Full breakdown of one prediction. eligible means an ore passed every gate and has a block
     * state, wouldPlaceOre means it also won its density roll, and the contribution fields carry
     * the scores behind that outcome.
     */
    public record ProvincePrediction(ProvinceData province, int x, int y, int z,
                                     @Nullable NltstMaterialRegistry.OreHost host,
                                     boolean eligible, boolean wouldPlaceOre,
                                     @Nullable class_2960 ore,
                                     @Nullable NltstMaterialRegistry.OreGrade grade,
                                     double qualityScore,
                                     double radialContribution,
                                     double depthContribution,
                                     double biomeContribution,
                                     double terrainContribution,
                                     double densityScore,
                                     @Nullable class_2680 blockState) {
        static ProvincePrediction empty(ProvinceData province, int x, int y, int z, @Nullable NltstMaterialRegistry.OreHost host) {
            return new ProvincePrediction(province, x, y, z, host, false, false, null, null, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, null);
        }

        @Nullable
        public NltstMaterialRegistry.OreHost host() {
            return host;
        }

        @Nullable
        public class_2960 ore() {
            return ore;
        }

        @Nullable
        public NltstMaterialRegistry.OreGrade grade() {
            return grade;
        }

        @Nullable
        public class_2680 blockState() {
            return blockState;
        }
    }

    /**
     * A material's compiled province settings: block states indexed by host and then grade, plus
     * the sector weight taken from its family.
     */
    public record CompiledOreProfile(class_2960 materialId, String prospectorNameKey, String family,
                                     NltstMaterialRegistry.ResourceProvinceProfile profile,
                                     Map<NltstMaterialRegistry.OreHost, EnumMap<NltstMaterialRegistry.OreGrade, class_2680>> states,
                                     double sectorWeight) {
        /**
         * A host counts as present when any grade has a state for it.
         */
        boolean hasHost(NltstMaterialRegistry.OreHost host) {
            return states.containsKey(host);
        }

        @Nullable
        class_2680 state(NltstMaterialRegistry.OreHost host, NltstMaterialRegistry.OreGrade grade) {
            Map<NltstMaterialRegistry.OreGrade, class_2680> byGrade = states.get(host);
            return byGrade == null ? null : byGrade.get(grade);
        }
    }
}
