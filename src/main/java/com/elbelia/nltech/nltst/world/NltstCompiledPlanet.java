/*
 * Builds deterministic terrain for one planet from a definition and a world seed. For each column
 * it computes a surface height, a fill top and two 0–1 masks, packed into one long: a
 * domain-warped value-noise fractal is combined with a cell-based crater field on MOON planets, or
 * with a caldera field for the other style. For each block it decides whether a cave is carved and
 * picks one of six material ids, which map to block states. Callers sample a chunk's 256 columns,
 * may keep them in a small shared cache, and use the canUniform* checks to fill whole 16-high
 * sections with one material.
 */
package com.elbelia.nltech.nltst.world;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3532;

final class NltstCompiledPlanet {
    /**
     * Each noise channel gets its own salt, so the one world seed produces a separate, unrelated
     * seed per channel through mixSeed.
     */
    private static final long TERRAIN_SALT = 0x6A09E667F3BCC909L;
    private static final long DETAIL_SALT = 0xBB67AE8584CAA73BL;
    private static final long RIDGE_SALT = 0x3C6EF372FE94F82BL;
    private static final long WARP_X_SALT = 0xA54FF53A5F1D36F1L;
    private static final long WARP_Z_SALT = 0x510E527FADE682D1L;
    private static final long FEATURE_SALT = 0x9B05688C2B3E6C1FL;
    private static final long FEATURE_SECONDARY_SALT = 0x1F83D9ABFB41BD6BL;
    private static final long CAVE_SALT = 0x5BE0CD19137E2179L;
    private static final long CAVE_SECONDARY_SALT = 0x94D049BB133111EBL;
    private static final long SURFACE_SALT = 0xBF58476D1CE4E5B9L;
    private static final long RARE_SALT = -2960836687051489901L;
    /**
     * Largest number of chunks kept in warmColumns before the oldest insertions are evicted.
     */
    private static final int WARM_COLUMN_CACHE_LIMIT = 96;

    /**
     * Material ids are indexes into materialStates and materialFlags; ids 0–5 fill the six-slot
     * arrays.
     */
    private static final byte MATERIAL_AIR = 0;
    private static final byte MATERIAL_SURFACE = 1;
    private static final byte MATERIAL_SUBSURFACE = 2;
    private static final byte MATERIAL_DEEP = 3;
    private static final byte MATERIAL_FLUID = 4;
    private static final byte MATERIAL_RARE = 5;

    /**
     * Bit flags stored per material in materialFlags.
     */
    private static final byte MATERIAL_FLAG_RANDOM_TICKS = 1;
    private static final byte MATERIAL_FLAG_FLUID = 1 << 1;

    private final NltstPlanetDefinition.Style style;
    private final int minY;
    private final int maxY;
    private final int worldHeight;
    private final int seaLevel;
    private final int baseHeight;
    private final int elevationScale;
    private final int surfaceDepth;
    private final int sectionCount;
    private final int caveMinY;
    private final int caveMaxY;
    /**
     * Depth below a chunk's lowest surface beyond which every column resolves to MATERIAL_DEEP. It
     * is used by canUniformDeepSection.
     */
    private final int uniformDeepDepth;
    private final int materialRefineDepth;
    private final double roughness;
    private final double terrainSharpness;
    private final double warpStrength;
    private final double rareBlockChance;
    private final boolean hasFluid;
    /**
     * Indexed by the MATERIAL_* ids and filled once in the constructor.
     */
    private final class_2680[] materialStates;
    private final byte[] materialFlags;
    private final long terrainSeed;
    private final long detailSeed;
    private final long ridgeSeed;
    private final long warpXSeed;
    private final long warpZSeed;
    private final long featureSeed;
    private final long featureSecondarySeed;
    private final long caveSeed;
    private final long caveSecondarySeed;
    private final long surfaceSeed;
    private final long rareSeed;
    /**
     * Cached column samples keyed by a caller-supplied chunk key. The deque records
     * first-insertion order so the oldest key can be evicted.
     */
    private final ConcurrentHashMap<Long, WarmColumns> warmColumns = new ConcurrentHashMap<>();
    private final ConcurrentLinkedDeque<Long> warmColumnOrder = new ConcurrentLinkedDeque<>();

    NltstCompiledPlanet(NltstPlanetDefinition definition, long worldSeed) {
        this.materialStates = new class_2680[6];
        this.materialFlags = new byte[this.materialStates.length];
        this.style = definition.style();
        this.minY = definition.minY();
        this.worldHeight = definition.worldHeight();
        // Inclusive top block; for example, minY -64 and height 384 give maxY 319.
        this.maxY = definition.minY() + definition.worldHeight() - 1;
        this.seaLevel = definition.seaLevel();
        this.baseHeight = definition.baseHeight();
        this.elevationScale = definition.elevationScale();
        this.surfaceDepth = definition.surfaceDepth();
        // Number of 16-block sections; any remainder of worldHeight below 16 is dropped.
        this.sectionCount = definition.worldHeight() >> 4;
        this.roughness = definition.roughness();
        this.terrainSharpness = definition.terrainSharpness();
        this.warpStrength = definition.warpStrength();
        this.rareBlockChance = definition.rareBlockChance();
        this.hasFluid = !definition.fluidState().method_26215();
        this.materialStates[MATERIAL_AIR] = class_2246.field_10124.method_9564();
        this.materialStates[MATERIAL_SURFACE] = definition.surfaceState();
        this.materialStates[MATERIAL_SUBSURFACE] = definition.subsurfaceState();
        this.materialStates[MATERIAL_DEEP] = definition.deepState();
        this.materialStates[MATERIAL_FLUID] = definition.fluidState();
        this.materialStates[MATERIAL_RARE] = definition.rareState();
        // Flags are computed once per material index, so each block state's method_26229 and
        // fluid-state results are read from a byte by the same id.
        for (int materialIndex = 0; materialIndex < this.materialStates.length; materialIndex++) {
            class_2680 state = this.materialStates[materialIndex];
            byte flags = 0;
            if (state.method_26229()) {
                flags |= MATERIAL_FLAG_RANDOM_TICKS;
            }
            if (!state.method_26227().method_15769()) {
                flags |= MATERIAL_FLAG_FLUID;
            }
            this.materialFlags[materialIndex] = flags;
        }
        // MOON uses a taller cave band and sets the deep depth to surfaceDepth, because its
        // selectMaterialId returns DEEP at any depth of surfaceDepth or more. The other style
        // needs at least surfaceDepth + 1 (the subsurface can grow one block) and at least 18, the
        // depth at which rare pockets stop.
        if (this.style == NltstPlanetDefinition.Style.MOON) {
            this.caveMinY = -16;
            this.caveMaxY = 80;
            this.uniformDeepDepth = this.surfaceDepth;
            this.materialRefineDepth = this.surfaceDepth;
        } else {
            this.caveMinY = -16;
            this.caveMaxY = 64;
            this.uniformDeepDepth = Math.max(this.surfaceDepth + 1, 18);
            this.materialRefineDepth = Math.max(this.surfaceDepth + 1, 18);
        }
        this.terrainSeed = mixSeed(worldSeed, TERRAIN_SALT);
        this.detailSeed = mixSeed(worldSeed, DETAIL_SALT);
        this.ridgeSeed = mixSeed(worldSeed, RIDGE_SALT);
        this.warpXSeed = mixSeed(worldSeed, WARP_X_SALT);
        this.warpZSeed = mixSeed(worldSeed, WARP_Z_SALT);
        this.featureSeed = mixSeed(worldSeed, FEATURE_SALT);
        this.featureSecondarySeed = mixSeed(worldSeed, FEATURE_SECONDARY_SALT);
        this.caveSeed = mixSeed(worldSeed, CAVE_SALT);
        this.caveSecondarySeed = mixSeed(worldSeed, CAVE_SECONDARY_SALT);
        this.surfaceSeed = mixSeed(worldSeed, SURFACE_SALT);
        this.rareSeed = mixSeed(worldSeed, RARE_SALT);
    }

    int minY() {
        return this.minY;
    }

    int worldHeight() {
        return this.worldHeight;
    }

    int seaLevel() {
        return this.seaLevel;
    }

    int sectionCount() {
        return this.sectionCount;
    }

    int uniformDeepDepth() {
        return this.uniformDeepDepth;
    }

    int materialRefineDepth() {
        return this.materialRefineDepth;
    }

    boolean hasFluid() {
        return this.hasFluid;
    }

    byte airMaterialId() {
        return MATERIAL_AIR;
    }

    byte deepMaterialId() {
        return MATERIAL_DEEP;
    }

    byte fluidMaterialId() {
        return MATERIAL_FLUID;
    }

    class_2680 resolveMaterial(byte materialId) {
        // The mask treats the byte as unsigned; ids above 5 index past the six-slot array.
        return this.materialStates[materialId & 0xFF];
    }

    class_2680[] materialStates() {
        // Returns the array held by this planet rather than a copy, indexed by material id.
        return this.materialStates;
    }

    byte[] materialFlags() {
        return this.materialFlags;
    }

    /**
     * Returns false when the section lies wholly outside the cave band; for example, a non-MOON
     * section 80..95 is above caveMaxY 64. On MOON planets the thresholds match shouldCarve's
     * early exit, so if neither chunk-wide maximum mask reaches its threshold, no column in the
     * chunk can carve. For the other style, any section inside the band is assumed to have caves.
     */
    boolean maybeHasCaves(int sectionMinY, int sectionMaxY, float chunkMaxPrimaryMask, float chunkMaxSecondaryMask) {
        if (sectionMaxY < this.caveMinY || sectionMinY > this.caveMaxY) {
            return false;
        }
        if (this.style == NltstPlanetDefinition.Style.MOON) {
            return chunkMaxPrimaryMask >= 0.16F || chunkMaxSecondaryMask >= 0.28F;
        }
        return true;
    }

    /**
     * True when the whole section sits above every column's surface and at or below sea level, so
     * each block is fluid. For example, with seaLevel 63, section 48..63 and a highest surface of
     * 40, the result is true.
     */
    boolean canUniformFluidSection(int sectionMinY, int sectionMaxY, int chunkMaxSurfaceY) {
        return this.hasFluid
            && chunkMaxSurfaceY < sectionMinY
            && this.seaLevel >= sectionMaxY;
    }

    /**
     * Uses strict less-than, so every block in the section is more than uniformDeepDepth below
     * each column's surface. For example, with a lowest surface of 70 and depth 18, only sections
     * topping out below 52 qualify, and for the other style they must also lie outside the -16..64
     * cave band, such as -48..-33.
     */
    boolean canUniformDeepSection(int sectionMinY, int sectionMaxY, int chunkMinSurfaceY, float chunkMaxPrimaryMask, float chunkMaxSecondaryMask) {
        return sectionMaxY < chunkMinSurfaceY - this.uniformDeepDepth
            && !this.maybeHasCaves(sectionMinY, sectionMaxY, chunkMaxPrimaryMask, chunkMaxSecondaryMask);
    }

    /**
     * Column index is localX * 16 + localZ, so index 37 is localX 2, localZ 5. The start and end
     * bounds let a chunk's 256 columns be split across several calls; the output arrays are
     * written only at indexes in [startColumn, endColumn).
     */
    void sampleChunkColumnsRange(
        int chunkStartX,
        int chunkStartZ,
        int startColumn,
        int endColumn,
        int[] surfaceY,
        int[] fillTopY,
        float[] primaryMasks,
        float[] secondaryMasks
    ) {
        for (int column = startColumn; column < endColumn; column++) {
            int localX = column >> 4;
            int localZ = column & 15;
            long packed = this.sampleColumn(chunkStartX + localX, chunkStartZ + localZ);
            surfaceY[column] = unpackSurfaceY(packed);
            fillTopY[column] = unpackFillTopY(packed);
            primaryMasks[column] = unpackPrimaryMask(packed);
            secondaryMasks[column] = unpackSecondaryMask(packed);
        }
    }

    /**
     * On a miss returns false and leaves the arrays untouched; on a hit the destination arrays
     * need at least 256 entries.
     */
    boolean copyWarmColumns(long chunkKey, int[] surfaceY, int[] fillTopY, float[] primaryMasks, float[] secondaryMasks) {
        WarmColumns warm = this.warmColumns.get(chunkKey);
        if (warm == null) {
            return false;
        }
        System.arraycopy(warm.surfaceY, 0, surfaceY, 0, 256);
        System.arraycopy(warm.fillTopY, 0, fillTopY, 0, 256);
        System.arraycopy(warm.primaryMasks, 0, primaryMasks, 0, 256);
        System.arraycopy(warm.secondaryMasks, 0, secondaryMasks, 0, 256);
        return true;
    }

    void cacheWarmColumns(long chunkKey, int[] surfaceY, int[] fillTopY, float[] primaryMasks, float[] secondaryMasks) {
        // WarmColumns copies the inputs, so the caller may reuse its arrays after this call.
        WarmColumns cached = new WarmColumns(surfaceY, fillTopY, primaryMasks, secondaryMasks);
        WarmColumns previous = this.warmColumns.put(chunkKey, cached);
        // Only new keys are queued, so replacing an existing key keeps its original place in
        // eviction order.
        if (previous == null) {
            this.warmColumnOrder.addLast(chunkKey);
            // Evict the oldest cached chunks once the cache grows past its limit.
            while (this.warmColumns.size() > WARM_COLUMN_CACHE_LIMIT) {
                Long evict = this.warmColumnOrder.pollFirst();
                // An empty deque ends eviction even if the map is still over the limit.
                if (evict == null) {
                    return;
                }
                this.warmColumns.remove(evict);
            }
        }
    }

    /**
     * The result is decoded with the static unpack* methods.
     */
    long sampleColumn(int worldX, int worldZ) {
        return this.sampleColumnPacked(worldX, worldZ);
    }

    boolean shouldCarve(int worldX, int y, int worldZ, int surfaceY, float primaryMask, float secondaryMask) {
        // Positive when y is below the surface; blocks at or above the surface are never carved.
        int depthBelowSurface = surfaceY - y;
        if (depthBelowSurface <= 0) {
            return false;
        }
        if (this.style == NltstPlanetDefinition.Style.MOON) {
            // Depth under 11 or two weak masks rules out MOON caves; the mask thresholds are the
            // same ones maybeHasCaves uses.
            if (depthBelowSurface < 11 || (primaryMask < 0.16F && secondaryMask < 0.28F)) {
                return false;
            }
            // Cave tunnels centre on a height 34 below baseHeight, shifted by up to ±6 from
            // low-frequency noise. The vertical range grows from 24 to 34 with secondaryMask.
            double caveBaseY = (double) this.baseHeight - 34.0 + noise2(worldX, worldZ, this.caveSecondarySeed, 0.0048) * 6.0;
            double verticalRange = 24.0 + secondaryMask * 10.0;
            // Quick reject: moonNodeY keeps nodes within ±range/2, and the largest chamber radius
            // is 4.5 + 1.9 + 1.4 = 7.8. For range 24, nodes stay within ±12 and reach at most
            // 19.8, under the 26.5 cutoff, so no reachable point is rejected.
            if (Math.abs(y + 0.5 - caveBaseY) > verticalRange + 2.5) {
                return false;
            }
            return this.moonVoidCarve(worldX, y, worldZ, caveBaseY, verticalRange, primaryMask, secondaryMask);
        }

        if (depthBelowSurface < 5) {
            return false;
        }
        // Two wandering horizontal bands: A sits about 24 below baseHeight and B about 8 below sea
        // level, each with its own vertical wobble and tunnel radius.
        double bandA = (double) this.baseHeight - 24.0 + noise2(worldX, worldZ, this.caveSeed, 0.0105) * 18.0;
        double bandB = this.seaLevel - 8.0 + noise2(worldX, worldZ, this.caveSecondarySeed, 0.0068) * 11.0;
        double dyA = y - bandA;
        double dyB = y - bandB;
        double radiusA = 3.9 + secondaryMask * 2.2;
        double radiusB = 2.6 + primaryMask * 1.6;
        // ridge is 1 - |noise|, so lines are high where the noise crosses zero, which gives thin
        // winding paths. For example, with secondaryMask 0.5 the threshold is 0.67, so band A
        // carves where |noise| < 0.33 and the block is within radiusA of the band.
        double lineA = ridge(noise2(worldX, worldZ, this.caveSeed ^ 0x31L, 0.0115));
        double lineB = ridge(noise2(worldX, worldZ, this.caveSecondarySeed ^ 0x73L, 0.0162));
        if (lineA > 0.76 - secondaryMask * 0.18 && dyA * dyA <= radiusA * radiusA) {
            return true;
        }
        if (lineB > 0.84 - primaryMask * 0.16 && dyB * dyB <= radiusB * radiusB) {
            return true;
        }
        // Chambers appear only in strong primary-mask areas at least 10 blocks down.
        if (primaryMask < 0.62F || depthBelowSurface < 10) {
            return false;
        }
        // Each 88-block cell holds at most one chamber, present when the roll is 0.72 or above
        // (28% of cells). Centres stay within ±30.8 of the cell middle and radii are at most 9.5,
        // so checking the 3x3 neighbourhood covers every chamber that can reach the point.
        int cellSize = 88;
        int cellX = Math.floorDiv(worldX, cellSize);
        int cellZ = Math.floorDiv(worldZ, cellSize);
        double px = worldX + 0.5;
        double py = y + 0.5;
        double pz = worldZ + 0.5;
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                int cx = cellX + offsetX;
                int cz = cellZ + offsetZ;
                if (random01(this.caveSecondarySeed, cx, cz, 17) < 0.72) {
                    continue;
                }
                double chamberX = (cx + 0.5) * cellSize + (random01(this.caveSecondarySeed, cx, cz, 29) - 0.5) * cellSize * 0.7;
                double chamberZ = (cz + 0.5) * cellSize + (random01(this.caveSecondarySeed, cx, cz, 37) - 0.5) * cellSize * 0.7;
                // Chamber heights are scattered ±11 around band A at this column.
                double chamberY = bandA + (random01(this.caveSecondarySeed, cx, cz, 43) - 0.5) * 22.0;
                double chamberRadius = 4.0 + random01(this.caveSecondarySeed, cx, cz, 59) * 3.0 + primaryMask * 2.5;
                if (distanceSq(px, py, pz, chamberX, chamberY, chamberZ) <= chamberRadius * chamberRadius) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * depthBelowSurface of 0 or less is the top block. The random rolls use only worldX and
     * worldZ, so each column makes one fixed choice at every y.
     */
    byte selectMaterialId(int worldX, int y, int worldZ, int depthBelowSurface, float primaryMask, float secondaryMask) {
        if (this.style == NltstPlanetDefinition.Style.MOON) {
            if (depthBelowSurface <= 0) {
                // Exposes DEEP on about 66% of strongly masked top blocks.
                return primaryMask > 0.56F && random01(this.surfaceSeed, worldX, worldZ, 3) > 0.34 ? MATERIAL_DEEP : MATERIAL_SURFACE;
            }
            if (depthBelowSurface < this.surfaceDepth) {
                // Within the surface layer, a strong primary mask or a weak secondary mask turns
                // the layer to DEEP.
                return primaryMask > 0.68F || secondaryMask < 0.24F ? MATERIAL_DEEP : MATERIAL_SUBSURFACE;
            }
            return MATERIAL_DEEP;
        }

        if (depthBelowSurface <= 0) {
            // About 40% of top blocks where primaryMask exceeds 0.76 become rare.
            if (primaryMask > 0.76F && random01(this.surfaceSeed, worldX, worldZ, 7) > 0.60) {
                return MATERIAL_RARE;
            }
            if (secondaryMask > 0.72F) {
                return MATERIAL_DEEP;
            }
            return MATERIAL_SURFACE;
        }

        // A secondary mask above 0.60 deepens the subsurface layer by one block.
        if (depthBelowSurface < this.surfaceDepth + (secondaryMask > 0.60F ? 1 : 0)) {
            if (primaryMask > 0.66F && random01(this.surfaceSeed, worldX, worldZ, 13) > 0.82) {
                return MATERIAL_RARE;
            }
            return MATERIAL_SUBSURFACE;
        }

        // Rare pockets sit only within 18 blocks of the surface. Offsetting the 2D noise by y (x +
        // 2y, z - y) makes pockets change with height. For example, with primaryMask 0.8 and
        // rareBlockChance 0.25 the threshold is 0.70, so pockets form where |noise| < 0.30.
        if (this.rareBlockChance > 0.0 && primaryMask > 0.52F && depthBelowSurface < 18) {
            double pocket = ridge(noise2(worldX + y * 2, worldZ - y, this.rareSeed, 0.047));
            if (pocket > 0.90 - primaryMask * this.rareBlockChance) {
                return MATERIAL_RARE;
            }
        }
        return MATERIAL_DEEP;
    }

    private long sampleColumnPacked(int worldX, int worldZ) {
        return this.style == NltstPlanetDefinition.Style.MOON
            ? this.sampleMoonColumn(worldX, worldZ)
            : this.sampleVolcanicColumn(worldX, worldZ);
    }

    private long sampleMoonColumn(int worldX, int worldZ) {
        // Warp offsets of up to ±26 × warpStrength blocks come from two independent noise
        // channels. All later fields are read at the warped point.
        double warpDistance = this.warpStrength * 26.0;
        double warpedX = worldX + noise2(worldX, worldZ, this.warpXSeed, 0.0076) * warpDistance;
        double warpedZ = worldZ + noise2(worldX, worldZ, this.warpZSeed, 0.0076) * warpDistance;
        double broad = fbm2(warpedX, warpedZ, this.terrainSeed, 0.0034, 3, 0.55, 2.08);
        double micro = fbm2(warpedX, warpedZ, this.detailSeed, 0.0145, 2, 0.50, 2.14);
        // ridgedFbm2 here ranges over [0, 1.8736], so the subtraction gives [-1, 0.8736]; only
        // positive ridges raise impactMask.
        double ridges = ridgedFbm2(warpedX, warpedZ, this.ridgeSeed, 0.0120, 3, 0.56, 2.0) - 1.0;
        long crater = this.sampleMoonCraterField(warpedX, warpedZ);
        float impactMask = clamp01(Math.max(0.0f, unpackUpperFloat(crater) + (float) Math.max(0.0, ridges) * 0.22f));
        // With two octaves the noise spans ±1.55, so 0.48 ± 1.085 is cut to 0..1 by clamp01.
        float voidMask = clamp01((float) (0.48 + fbm2(warpedX, warpedZ, this.featureSecondarySeed, 0.0019, 2, 0.55, 2.0) * 0.70));
        double height = this.baseHeight
            + broad * (this.elevationScale * (0.92 + this.roughness * 1.35))
            + micro * (1.4 + this.roughness * 4.0)
            + ridges * 2.15
            + unpackLowerFloat(crater);
        // The floored height is passed with minY + 8 and maxY - 8.
        int surfaceY = class_3532.method_15340(class_3532.method_15357(height), this.minY + 8, this.maxY - 8);
        // fillTopY equals surfaceY on MOON planets, so nothing is filled above the surface.
        return pack(surfaceY, surfaceY, impactMask, voidMask);
    }

    private long sampleVolcanicColumn(int worldX, int worldZ) {
        double warpDistance = this.warpStrength * 30.0;
        double warpedX = worldX + noise2(worldX, worldZ, this.warpXSeed, 0.0055) * warpDistance;
        double warpedZ = worldZ + noise2(worldX, worldZ, this.warpZSeed, 0.0055) * warpDistance;
        double broad = fbm2(warpedX, warpedZ, this.terrainSeed, 0.0026, 4, 0.52, 2.05);
        // Subtracting 0.96 centres the ridged sum, whose range is [0, 1.9164], at about [-0.96,
        // 0.9564].
        double ridges = ridgedFbm2(warpedX, warpedZ, this.ridgeSeed, 0.0069, 3, 0.58, 2.08) - 0.96;
        double ash = fbm2(warpedX, warpedZ, this.detailSeed, 0.0150, 2, 0.50, 2.16);
        long caldera = this.sampleVolcanicField(warpedX, warpedZ);
        float heatMask = clamp01(unpackUpperFloat(caldera));
        // The vent mask starts at 0.34 and rises with heat and with positive ridges before
        // clamping.
        float ventMask = clamp01((float) (0.34 + heatMask * 0.58 + Math.max(0.0, ridges) * 0.44));
        double height = this.baseHeight
            + broad * (this.elevationScale * 0.54)
            + ridges * (this.elevationScale * 0.38)
            + ash * 3.8
            + unpackLowerFloat(caldera);
        int surfaceY = class_3532.method_15340(class_3532.method_15357(height), this.minY + 10, this.maxY - 16);
        // Columns below sea level report a fill top at sea level, for example surface 50 and sea
        // 63 give 63. The surface itself is not raised.
        int fillTopY = surfaceY < this.seaLevel ? this.seaLevel : surfaceY;
        return pack(surfaceY, fillTopY, heatMask, ventMask);
    }

    /**
     * Returns the height change in the lower float and the impact mask in the upper float. Each
     * 84-block cell has a crater with 69% chance; depths from overlapping craters add up, while
     * the mask keeps the maximum.
     */
    private long sampleMoonCraterField(double worldX, double worldZ) {
        float heightDelta = 0.0f;
        float impactMask = 0.0f;
        int cellSize = 84;
        int cellX = Math.floorDiv(class_3532.method_15357(worldX), cellSize);
        int cellZ = Math.floorDiv(class_3532.method_15357(worldZ), cellSize);
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                int cx = cellX + offsetX;
                int cz = cellZ + offsetZ;
                if (random01(this.featureSeed, cx, cz, 5) < 0.31) {
                    continue;
                }
                // For example, elevationScale 40 gives radii from 12 up to 56.
                double radius = 12.0 + random01(this.featureSeed, cx, cz, 11) * (18.0 + this.elevationScale * 0.65);
                double radiusSq = radius * radius;
                double craterX = (cx + 0.5) * cellSize + (random01(this.featureSeed, cx, cz, 17) - 0.5) * cellSize * 0.72;
                double craterZ = (cz + 0.5) * cellSize + (random01(this.featureSeed, cx, cz, 23) - 0.5) * cellSize * 0.72;
                double dx = worldX - craterX;
                double dz = worldZ - craterZ;
                double distanceSq = dx * dx + dz * dz;
                // Beyond 1.52 × radius² the point is past the rim band's outer edge of 1.42, so
                // the cell adds nothing.
                if (distanceSq > radiusSq * 1.52) {
                    continue;
                }
                double normalized = distanceSq / radiusSq;
                if (normalized < 1.0) {
                    double bowl = 1.0 - normalized;
                    // The bowl depth falls off with the square of (1 - d²/r²). At the centre of a
                    // radius-20 crater with sharpness 1 the depth is 20 × 0.26 = 5.2.
                    heightDelta -= (float) (bowl * bowl * radius * 0.26 * this.terrainSharpness);
                    impactMask = Math.max(impactMask, (float) bowl);
                }
                if (normalized > 1.0 && normalized < 1.42) {
                    // A triangular rim peaks at normalized 1.18 and reaches zero at 0.94 and 1.42.
                    // Only the outer part (1, 1.42) applies; at the peak a radius-20 crater rises
                    // 1.3.
                    double rim = 1.0 - Math.abs(normalized - 1.18) / 0.24;
                    if (rim > 0.0) {
                        heightDelta += (float) (rim * radius * 0.065 * this.terrainSharpness);
                        impactMask = Math.max(impactMask, (float) (rim * 0.62));
                    }
                }
            }
        }
        return packFloats(heightDelta, impactMask);
    }

    private long sampleVolcanicField(double worldX, double worldZ) {
        float heightDelta = 0.0f;
        float heatMask = 0.0f;
        // Each 128-block cell holds a caldera with 60% chance, with a radius of 42 to 110.
        int cellSize = 128;
        int cellX = Math.floorDiv(class_3532.method_15357(worldX), cellSize);
        int cellZ = Math.floorDiv(class_3532.method_15357(worldZ), cellSize);
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                int cx = cellX + offsetX;
                int cz = cellZ + offsetZ;
                if (random01(this.featureSeed, cx, cz, 7) < 0.40) {
                    continue;
                }
                double radius = 42.0 + random01(this.featureSeed, cx, cz, 13) * 68.0;
                double radiusSq = radius * radius;
                double calderaX = (cx + 0.5) * cellSize + (random01(this.featureSeed, cx, cz, 19) - 0.5) * cellSize * 0.75;
                double calderaZ = (cz + 0.5) * cellSize + (random01(this.featureSeed, cx, cz, 29) - 0.5) * cellSize * 0.75;
                double dx = worldX - calderaX;
                double dz = worldZ - calderaZ;
                double distanceSq = dx * dx + dz * dz;
                if (distanceSq > radiusSq * 1.48) {
                    continue;
                }
                double normalized = distanceSq / radiusSq;
                if (normalized < 1.0) {
                    double basin = 1.0 - normalized;
                    heightDelta -= (float) (basin * basin * radius * 0.19 * this.terrainSharpness);
                    heatMask = Math.max(heatMask, (float) basin);
                }
                // The rim spans 0.70..1.22 and peaks at 0.96, so from 0.72 to 1.0 it overlaps the
                // basin. At 0.96 a radius-50 caldera gains 5.0 from the rim and loses only about
                // 0.015 from the basin.
                if (normalized > 0.72 && normalized < 1.22) {
                    double rim = 1.0 - Math.abs(normalized - 0.96) / 0.26;
                    if (rim > 0.0) {
                        heightDelta += (float) (rim * radius * 0.10 * this.terrainSharpness);
                        heatMask = Math.max(heatMask, (float) (rim * 0.88));
                    }
                }
            }
        }
        return packFloats(heightDelta, heatMask);
    }

    /**
     * Cave network on a 72-block grid: each cell's node links to its east and south neighbours by
     * tubes, and some nodes get a spherical chamber. Scanning the 3x3 cells around the point
     * covers every link that starts in those cells, including links reaching one cell beyond.
     */
    private boolean moonVoidCarve(int worldX, int y, int worldZ, double caveBaseY, double verticalRange, float primaryMask, float secondaryMask) {
        int cellSize = 72;
        int cellX = Math.floorDiv(worldX, cellSize);
        int cellZ = Math.floorDiv(worldZ, cellSize);
        double px = worldX + 0.5;
        double py = y + 0.5;
        double pz = worldZ + 0.5;
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                int cx = cellX + offsetX;
                int cz = cellZ + offsetZ;
                double nodeX = moonNodeX(cx, cz, cellSize);
                // Node heights depend on the caveBaseY and verticalRange passed in from the
                // sampled column, while X and Z depend only on the cell.
                double nodeY = moonNodeY(cx, cz, caveBaseY, verticalRange);
                double nodeZ = moonNodeZ(cx, cz, cellSize);
                double eastX = moonNodeX(cx + 1, cz, cellSize);
                double eastY = moonNodeY(cx + 1, cz, caveBaseY, verticalRange);
                double eastZ = moonNodeZ(cx + 1, cz, cellSize);
                double southX = moonNodeX(cx, cz + 1, cellSize);
                double southY = moonNodeY(cx, cz + 1, caveBaseY, verticalRange);
                double southZ = moonNodeZ(cx, cz + 1, cellSize);
                double eastRadius = 2.45 + random01(this.caveSeed, cx, cz, 11) * 0.90 + primaryMask * 0.90;
                double southRadius = 2.45 + random01(this.caveSeed, cx, cz, 23) * 0.90 + primaryMask * 0.90;
                if (pointToSegmentDistanceSq(px, py, pz, nodeX, nodeY, nodeZ, eastX, eastY, eastZ) <= eastRadius * eastRadius) {
                    return true;
                }
                if (pointToSegmentDistanceSq(px, py, pz, nodeX, nodeY, nodeZ, southX, southY, southZ) <= southRadius * southRadius) {
                    return true;
                }
                // A chamber appears when the roll exceeds 0.76, lowered by up to 0.12 as
                // secondaryMask rises.
                if (random01(this.caveSecondarySeed, cx, cz, 37) > 0.76 - secondaryMask * 0.12) {
                    double chamberRadius = 4.5 + random01(this.caveSecondarySeed, cx, cz, 41) * 1.9 + primaryMask * 1.4;
                    if (distanceSq(px, py, pz, nodeX, nodeY, nodeZ) <= chamberRadius * chamberRadius) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private double moonNodeX(int cellX, int cellZ, int cellSize) {
        // Node X stays within ±0.325 × cellSize of the cell centre; moonNodeZ uses a separate salt
        // in the same way.
        return (cellX + 0.5) * cellSize + (random01(this.caveSeed, cellX, cellZ, 3) - 0.5) * cellSize * 0.65;
    }

    private double moonNodeY(int cellX, int cellZ, double caveBaseY, double verticalRange) {
        return caveBaseY + (random01(this.caveSeed, cellX, cellZ, 13) - 0.5) * verticalRange;
    }

    private double moonNodeZ(int cellX, int cellZ, int cellSize) {
        return (cellZ + 0.5) * cellSize + (random01(this.caveSeed, cellX, cellZ, 7) - 0.5) * cellSize * 0.65;
    }

    // Layout: bits 0-15 surfaceY, 16-31 fillTopY, 32-39 primary mask, 40-47 secondary mask.
    private static long pack(int surfaceY, int fillTopY, float primaryMask, float secondaryMask) {
        long primaryBits = quantizeMask(primaryMask);
        long secondaryBits = quantizeMask(secondaryMask);
        // Heights are masked to 16 bits, which keeps the two's-complement form of negative values
        // so unpackSurfaceY can restore them. For example, -5 is stored as 0xFFFB. Values outside
        // -32768..32767 wrap.
        return ((long) surfaceY & 0xFFFFL)
            | (((long) fillTopY & 0xFFFFL) << 16)
            | (primaryBits << 32)
            | (secondaryBits << 40);
    }

    private static long packFloats(float lower, float upper) {
        // The mask stops the sign bits of the lower float from overwriting the upper 32 bits.
        return ((long) Float.floatToRawIntBits(lower) & 0xFFFF_FFFFL)
            | ((long) Float.floatToRawIntBits(upper) << 32);
    }

    static int unpackSurfaceY(long packed) {
        // The cast to short sign-extends the 16 stored bits back to the original signed height.
        return (short) (packed & 0xFFFFL);
    }

    static int unpackFillTopY(long packed) {
        return (short) ((packed >>> 16) & 0xFFFFL);
    }

    static float unpackPrimaryMask(long packed) {
        return unpackMask(packed, 32);
    }

    static float unpackSecondaryMask(long packed) {
        return unpackMask(packed, 40);
    }

    private static float unpackMask(long packed, int shift) {
        // The inverse of quantizeMask: a stored byte of 255 gives 1.0 and 0 gives 0.0, in steps of
        // 1/255.
        return (float) ((packed >>> shift) & 0xFFL) / 255.0f;
    }

    private static long quantizeMask(float value) {
        // Scaled by 255 with 0.5 added before method_15375, then bounded to 0..255 so the value
        // fits its 8-bit slot.
        return class_3532.method_15340(class_3532.method_15375(clamp01(value) * 255.0f + 0.5f), 0, 255);
    }

    private static float unpackLowerFloat(long packed) {
        // The int cast keeps the low 32 bits written by packFloats.
        return Float.intBitsToFloat((int) packed);
    }

    private static float unpackUpperFloat(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    // SplitMix64-style finalizer applied to the salted seed.
    private static long mixSeed(long worldSeed, long salt) {
        long mixed = worldSeed + salt;
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

    /**
     * Fractal sum of noise octaves. Each octave multiplies amplitude by gain and frequency by
     * lacunarity, and uses a seed offset by octave × 0x43 so octaves do not share lattice values.
     * The result spans ± the amplitude total; for example, 3 octaves at gain 0.55 give ±1.8525.
     */
    private static double fbm2(double x, double z, long seed, double scale, int octaves, double gain, double lacunarity) {
        double value = 0.0;
        double amplitude = 1.0;
        double frequency = scale;
        for (int octave = 0; octave < octaves; octave++) {
            value += noise2(x, z, seed + octave * 0x43L, frequency) * amplitude;
            amplitude *= gain;
            frequency *= lacunarity;
        }
        return value;
    }

    /**
     * Like fbm2 but sums ridge(noise), which lies in 0..1, so the result is non-negative. A
     * different per-octave seed step (0x61) is used.
     */
    private static double ridgedFbm2(double x, double z, long seed, double scale, int octaves, double gain, double lacunarity) {
        double value = 0.0;
        double amplitude = 1.0;
        double frequency = scale;
        for (int octave = 0; octave < octaves; octave++) {
            double noise = noise2(x, z, seed + octave * 0x61L, frequency);
            value += ridge(noise) * amplitude;
            amplitude *= gain;
            frequency *= lacunarity;
        }
        return value;
    }

    /**
     * Bilinear value noise: random lattice values at the four surrounding integer corners are
     * blended with smoothstep weights. Since every corner lies in [-1, 1], the result does too.
     */
    private static double noise2(double x, double z, long seed, double scale) {
        double fx = x * scale;
        double fz = z * scale;
        int x0 = floor(fx);
        int z0 = floor(fz);
        int x1 = x0 + 1;
        int z1 = z0 + 1;
        double tx = smoothstep(fx - x0);
        double tz = smoothstep(fz - z0);
        double n00 = lattice2(x0, z0, seed);
        double n10 = lattice2(x1, z0, seed);
        double n01 = lattice2(x0, z1, seed);
        double n11 = lattice2(x1, z1, seed);
        double ix0 = lerp(tx, n00, n10);
        double ix1 = lerp(tx, n01, n11);
        return lerp(tz, ix0, ix1);
    }

    private static double lattice2(long x, long z, long seed) {
        // Corner coordinates are multiplied by large constants and XORed into the seed before
        // mixing, so nearby corners give unrelated hashes.
        long hash = mixSeed(seed ^ (x * 341873128712L) ^ (z * 132897987541L), 7146057691288625177L);
        // Sixteen bits from 0 to 65535, divided by 32767.5 and shifted, map to [-1, 1]; 65535
        // gives exactly 1.0.
        return ((hash >>> 40) & 0xFFFFL) / 32767.5 - 1.0;
    }

    private static double random01(long seed, int x, int z, int salt) {
        long hash = mixSeed(seed ^ (x * 341873128712L) ^ (z * 132897987541L), salt * -7046029254386353131L);
        // Twenty-four bits divided by 2^24 give a value in [0, 1). The salt multiplier lets one
        // cell produce several independent rolls.
        return ((hash >>> 40) & 0xFFFFFFL) / 16777216.0;
    }

    private static double pointToSegmentDistanceSq(
        double px,
        double py,
        double pz,
        double ax,
        double ay,
        double az,
        double bx,
        double by,
        double bz
    ) {
        double abx = bx - ax;
        double aby = by - ay;
        double abz = bz - az;
        double apx = px - ax;
        double apy = py - ay;
        double apz = pz - az;
        double denominator = abx * abx + aby * aby + abz * abz;
        // A near-zero-length segment would divide by almost zero, so the distance to the start
        // point is used instead.
        if (denominator <= 1.0E-8) {
            return distanceSq(px, py, pz, ax, ay, az);
        }
        // Projects onto the segment and clamps to its ends. For example, a (0,0,0), b (10,0,0) and
        // p (12,3,0) give t = 1.2, clamped to 1, so the squared distance is 4 + 9 = 13.
        double t = clamp((apx * abx + apy * aby + apz * abz) / denominator, 0.0, 1.0);
        return distanceSq(px, py, pz, ax + abx * t, ay + aby * t, az + abz * t);
    }

    private static double distanceSq(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return dx * dx + dy * dy + dz * dz;
    }

    private static int floor(double value) {
        int truncated = (int) value;
        // The cast truncates toward zero, so negative non-integers step down one: -2.3 becomes -2,
        // then -3.
        return value < truncated ? truncated - 1 : truncated;
    }

    private static double smoothstep(double value) {
        double clamped = clamp(value, 0.0, 1.0);
        // 3t² - 2t³ flattens the blend near lattice points; for example, t = 0.25 gives 0.15625.
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    private static double ridge(double value) {
        return 1.0 - Math.abs(value);
    }

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Owns private 256-entry copies of one chunk's column samples, in the same column order as
     * sampleChunkColumnsRange. Source arrays need at least 256 entries.
     */
    private static final class WarmColumns {
        private final int[] surfaceY = new int[256];
        private final int[] fillTopY = new int[256];
        private final float[] primaryMasks = new float[256];
        private final float[] secondaryMasks = new float[256];

        private WarmColumns(int[] surfaceY, int[] fillTopY, float[] primaryMasks, float[] secondaryMasks) {
            System.arraycopy(surfaceY, 0, this.surfaceY, 0, 256);
            System.arraycopy(fillTopY, 0, this.fillTopY, 0, 256);
            System.arraycopy(primaryMasks, 0, this.primaryMasks, 0, 256);
            System.arraycopy(secondaryMasks, 0, this.secondaryMasks, 0, 256);
        }
    }
}
