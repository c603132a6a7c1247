/*
 * Generates terrain for one planet by compiling the registered planet for the runtime seed and
 * turning its per-column samples into block sections. method_12088 runs a fixed pipeline on a
 * thread-local Scratch. First the 16x16 column samples are copied from the planet's warm-column
 * cache or freshly sampled, split across a small fork-join pool when it is idle. Then they are
 * reduced to chunk-wide extremes, each vertical section is classified from them, and the sections
 * are written one by one. Sections that may hold caves are first rendered into a byte material
 * grid, while the rest are written straight from the column data as vertical runs. Block counters
 * are set directly through VarHandles when those fields are reachable, and optional profiling
 * totals feed the debug text.
 */
package com.elbelia.nltech.nltst.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.class_1923;
import net.minecraft.class_1966;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_2893;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3233;
import net.minecraft.class_3508;
import net.minecraft.class_3532;
import net.minecraft.class_4543;
import net.minecraft.class_4966;
import net.minecraft.class_5138;
import net.minecraft.class_5539;
import net.minecraft.class_6748;
import net.minecraft.class_7138;

public class NltstPlanetChunkGenerator extends class_2794 {
    /**
     * Serializes the generator as two fields, biome_source and planet_id. Decoding goes through
     * the public constructor, so randomDeriverId is rebuilt from planet_id and the compiled planet
     * starts absent until first use.
     */
    public static final Codec<NltstPlanetChunkGenerator> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            class_1966.field_24713.fieldOf("biome_source").forGetter(generator -> generator.field_12761),
            class_2960.field_25139.fieldOf("planet_id").forGetter(NltstPlanetChunkGenerator::planetId)
    ).apply(instance, NltstPlanetChunkGenerator::new));

    /**
     * 16 x 16 columns per chunk. A column index packs localX into the high four bits and localZ
     * into the low four, so column 0x23 is x=2, z=3.
     */
    private static final int COLUMN_COUNT = 256;
    /**
     * 16 x 16 x 16 blocks. materialIds reserves this many bytes per section, laid out as column *
     * 16 + localY.
     */
    private static final int SECTION_VOLUME = 4096;
    /**
     * Upper bound on slices for one stage. Slice 0 runs on the caller, so at most three tasks go
     * to the pool, which is the size of Scratch.parallelTasks.
     */
    private static final int MAX_PARALLEL_SLICES = 4;
    /**
     * A stage is split only when it has at least twice this many units, so the column stage needs
     * 256 >= 128 and the caved stage at least 4 caved sections.
     */
    private static final int MIN_COLUMNS_PER_SLICE = 64;
    private static final int MIN_CAVED_SECTIONS_PER_SLICE = 2;
    /**
     * Section modes chosen by classifySections and dispatched in writeChunkSections. A caved
     * section is demoted to SECTION_BANDED after population when nothing in it was carved.
     */
    private static final byte SECTION_EMPTY = 0;
    private static final byte SECTION_UNIFORM_DEEP = 1;
    private static final byte SECTION_UNIFORM_FLUID = 2;
    private static final byte SECTION_BANDED = 3;
    private static final byte SECTION_CAVED = 4;
    /**
     * Bit flags in planet.materialFlags(), indexed by material id. The writers test them to decide
     * which run lengths also add to the random-tick and fluid counters.
     */
    private static final byte MATERIAL_FLAG_RANDOM_TICKS = 1;
    private static final byte MATERIAL_FLAG_FLUID = 2;
    private static final class_2680 AIR_STATE = class_2246.field_10124.method_9564();
    /**
     * Boolean.getBoolean reads a system property, so profiling is on only when
     * nltst.profilePlanetApply is set to true. When it is off, every timing and counter update
     * below is skipped.
     */
    private static final boolean PROFILE_APPLY = Boolean.getBoolean("nltst.profilePlanetApply");
    /**
     * Each generating thread reuses its own Scratch buffers. Pool tasks write into the calling
     * thread's Scratch, in disjoint ranges, rather than into their own.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    /**
     * Shared by all generator instances. It is built once at class load, and its idle state
     * decides whether a stage is split.
     */
    private static final ForkJoinPool PRECOMPUTE_POOL = createPrecomputePool();
    /**
     * Process-wide profiling totals, summed across all instances and threads. LongAdder keeps
     * concurrent increments from pool tasks cheap.
     */
    private static final LongAdder PROFILE_CHUNKS = new LongAdder();
    private static final LongAdder PROFILE_UNIFORM_SECTIONS = new LongAdder();
    private static final LongAdder PROFILE_BANDED_SECTIONS = new LongAdder();
    private static final LongAdder PROFILE_CAVED_SECTIONS = new LongAdder();
    private static final LongAdder PROFILE_REBANDED_SECTIONS = new LongAdder();
    private static final LongAdder PROFILE_UNIFORM_NS = new LongAdder();
    private static final LongAdder PROFILE_BANDED_NS = new LongAdder();
    private static final LongAdder PROFILE_CAVED_NS = new LongAdder();
    private static final LongAdder PROFILE_HEIGHTMAP_NS = new LongAdder();
    private static final LongAdder PROFILE_REFRESH_SURFACE_NS = new LongAdder();
    private static final LongAdder PROFILE_DIRECT_COUNTS_SECTIONS = new LongAdder();
    private static final LongAdder PROFILE_CALCULATE_COUNTS_SECTIONS = new LongAdder();
    private static final LongAdder PROFILE_CALCULATE_COUNTS_NS = new LongAdder();
    private static final LongAdder PROFILE_BANDED_WRITES = new LongAdder();
    private static final LongAdder PROFILE_CAVED_WRITES = new LongAdder();
    private static final LongAdder PROFILE_BANDED_RUNS = new LongAdder();
    private static final LongAdder PROFILE_CAVED_RUNS = new LongAdder();

    private final class_2960 planetId;
    private final class_2960 randomDeriverId;
    /**
     * Seed that compiledPlanet was built for. Long.MIN_VALUE together with a null planet means
     * nothing has been compiled yet. Both fields are volatile so the unlocked fast path in
     * compiledPlanet sees published values.
     */
    private transient volatile long compiledSeed = Long.MIN_VALUE;
    private transient volatile NltstCompiledPlanet compiledPlanet;

    public NltstPlanetChunkGenerator(class_1966 biomeSource, class_2960 planetId) {
        super(biomeSource);
        this.planetId = planetId;
        // Identifier in the same namespace with the path prefixed by planet/, so a:b becomes
        // a:planet/b. runtimeSeed uses it to pick the random source, which gives each planet its
        // own seed.
        this.randomDeriverId = new class_2960(planetId.method_12836(), "planet/" + planetId.method_12832());
    }

    @Override
    protected Codec<? extends class_2794> method_28506() {
        return CODEC;
    }

    public class_2960 planetId() {
        return this.planetId;
    }

    @Override
    public CompletableFuture<class_2791> method_12088(Executor executor,
                                                      class_6748 blender,
                                                      class_7138 noiseConfig,
                                                      class_5138 structureAccessor,
                                                      class_2791 chunk) {
        // All generation runs on the supplied executor, and the same chunk object, filled in
        // place, is the future's result.
        return CompletableFuture.supplyAsync(() -> {
            if (PROFILE_APPLY) {
                PROFILE_CHUNKS.increment();
            }
            // Must come first: every later step reads sectionCount, minY and the material tables
            // from the planet compiled for this noiseConfig's seed.
            NltstCompiledPlanet planet = compiledPlanet(noiseConfig);
            Scratch scratch = SCRATCH.get();
            // Grows the per-section buffers if this planet has more sections than any planet this
            // thread handled before.
            scratch.ensureCapacity(planet.sectionCount());
            class_1923 chunkPos = chunk.method_12004();
            int chunkStartX = chunkPos.method_8326();
            int chunkStartZ = chunkPos.method_8328();
            // Order matters. summarizeColumns needs the filled column arrays, classifySections
            // needs the chunk extremes, and populateCavedSections needs the caved list.
            // writeChunkSections then reads the modes and the material grid that the earlier steps
            // left in scratch.
            warmChunkColumns(planet, scratch, chunkPos.field_9181, chunkPos.field_9180, chunkStartX, chunkStartZ);
            summarizeColumns(scratch);
            classifySections(planet, scratch);
            populateCavedSections(planet, scratch, chunkStartX, chunkStartZ);
            writeChunkSections(chunk, planet, scratch, chunkStartX, chunkStartZ);
            return chunk;
        }, executor);
    }

    @Override
    public void method_12110(class_3233 region, class_5138 structures, class_7138 noiseConfig, class_2791 chunk) {
    }

    @Override
    public void method_12108(class_3233 region, long seed, class_7138 noiseConfig, class_4543 biomeAccess, class_5138 structureAccessor, class_2791 chunk, class_2893.class_2894 carverStep) {
    }

    @Override
    public void method_12107(class_3233 region) {
    }

    @Override
    public int method_12104() {
        return NltstPlanetRegistry.get(this.planetId).worldHeight();
    }

    @Override
    public int method_16398() {
        return NltstPlanetRegistry.get(this.planetId).seaLevel();
    }

    @Override
    public int method_33730() {
        return NltstPlanetRegistry.get(this.planetId).minY();
    }

    @Override
    public int method_16397(int x, int z, class_2902.class_2903 heightmap, class_5539 world, class_7138 noiseConfig) {
        // Samples one column directly, without the chunk cache. The packed value carries surface
        // Y, fill top Y and both masks.
        long packed = compiledPlanet(noiseConfig).sampleColumn(x, z);
        int surfaceY = NltstCompiledPlanet.unpackSurfaceY(packed);
        // These two heightmap types get the solid surface plus one, matching the ocean-floor data
        // writeHeightmaps copies into them. Every other type gets the fill top plus one, so fluid
        // counts toward the height.
        if (heightmap == class_2902.class_2903.field_13200 || heightmap == class_2902.class_2903.field_13195) {
            return surfaceY + 1;
        }
        return NltstCompiledPlanet.unpackFillTopY(packed) + 1;
    }

    @Override
    public class_4966 method_26261(int x, int z, class_5539 world, class_7138 noiseConfig) {
        NltstCompiledPlanet planet = compiledPlanet(noiseConfig);
        class_2680[] materialStates = planet.materialStates();
        long packed = planet.sampleColumn(x, z);
        int surfaceY = NltstCompiledPlanet.unpackSurfaceY(packed);
        int fillTopY = NltstCompiledPlanet.unpackFillTopY(packed);
        float primaryMask = NltstCompiledPlanet.unpackPrimaryMask(packed);
        float secondaryMask = NltstCompiledPlanet.unpackSecondaryMask(packed);
        // Builds a full column over the world's height, defaulting to air, using the same rules as
        // the section writers.
        class_2680[] states = new class_2680[world.method_31605()];
        int bottomY = world.method_31607();
        Arrays.fill(states, AIR_STATE);
        // Positions below planet.minY() or above fillTopY stay air. Example: surfaceY 62 and
        // fillTopY 64 give solid or carved material up to 62, then the fluid material at 63 and
        // 64.
        int topY = Math.min(fillTopY, world.method_31600() - 1);
        for (int y = Math.max(bottomY, planet.minY()); y <= topY; y++) {
            int arrayIndex = y - bottomY;
            if (y > surfaceY) {
                states[arrayIndex] = materialStates[planet.fluidMaterialId() & 0xFF];
                continue;
            }
            if (!planet.shouldCarve(x, y, z, surfaceY, primaryMask, secondaryMask)) {
                // Same depth rule as the section writers. Anything deeper than materialRefineDepth
                // is the deep material, and anything at or above that depth is chosen by
                // selectMaterialId.
                int depthBelowSurface = surfaceY - y;
                byte materialId = depthBelowSurface > planet.materialRefineDepth()
                        ? planet.deepMaterialId()
                        : planet.selectMaterialId(x, y, z, depthBelowSurface, primaryMask, secondaryMask);
                states[arrayIndex] = materialStates[materialId & 0xFF];
            }
        }
        return new class_4966(bottomY, states);
    }

    @Override
    public void method_40450(List<String> text, class_7138 noiseConfig, class_2338 pos) {
        // The seed is always shown. The three profiling lines follow only when profiling is
        // enabled.
        text.add("NLTST Planet: " + this.planetId + " seed=" + runtimeSeed(noiseConfig));
        if (!PROFILE_APPLY) {
            return;
        }
        // Divisors are clamped to 1, so the averages print 0 instead of dividing by zero before
        // any chunk or section has been counted.
        long chunks = Math.max(1L, PROFILE_CHUNKS.sum());
        long bandedSections = Math.max(1L, PROFILE_BANDED_SECTIONS.sum());
        long cavedSections = Math.max(1L, PROFILE_CAVED_SECTIONS.sum());
        text.add("NLTST Apply us/chunk: uniform=" + nanosToMicros(PROFILE_UNIFORM_NS.sum(), chunks)
                + " banded=" + nanosToMicros(PROFILE_BANDED_NS.sum(), chunks)
                + " caved=" + nanosToMicros(PROFILE_CAVED_NS.sum(), chunks)
                + " surface=" + nanosToMicros(PROFILE_REFRESH_SURFACE_NS.sum(), chunks)
                + " heightmap=" + nanosToMicros(PROFILE_HEIGHTMAP_NS.sum(), chunks));
        text.add("NLTST Apply sections: uniform=" + PROFILE_UNIFORM_SECTIONS.sum()
                + " banded=" + PROFILE_BANDED_SECTIONS.sum()
                + " caved=" + PROFILE_CAVED_SECTIONS.sum()
                + " rebanded=" + PROFILE_REBANDED_SECTIONS.sum()
                + " directCounts=" + PROFILE_DIRECT_COUNTS_SECTIONS.sum()
                + " fallbackCounts=" + PROFILE_CALCULATE_COUNTS_SECTIONS.sum());
        // Per-section averages of written blocks and of runs, each divided by the number of
        // sections of that kind.
        text.add("NLTST Apply writes/section: banded=" + (PROFILE_BANDED_WRITES.sum() / bandedSections)
                + " caved=" + (PROFILE_CAVED_WRITES.sum() / cavedSections)
                + " bandRuns=" + (PROFILE_BANDED_RUNS.sum() / bandedSections)
                + " caveRuns=" + (PROFILE_CAVED_RUNS.sum() / cavedSections));
    }

    /**
     * Fills this thread's Scratch for one chunk. On a cache miss it also stores the samples in the
     * planet's warm-column cache, so a later method_12088 for the same chunk copies them instead
     * of sampling.
     */
    public void prewarmChunkColumns(class_7138 noiseConfig, int chunkX, int chunkZ) {
        NltstCompiledPlanet planet = compiledPlanet(noiseConfig);
        Scratch scratch = SCRATCH.get();
        scratch.ensureCapacity(planet.sectionCount());
        warmChunkColumns(planet, scratch, chunkX, chunkZ, chunkX << 4, chunkZ << 4);
    }

    /**
     * Warms every chunk in the square of side 2 * radius + 1 around the center, so radius 2 covers
     * 25 chunks. A negative radius does nothing.
     */
    public void prewarmRadius(class_7138 noiseConfig, int centerChunkX, int centerChunkZ, int radius) {
        NltstCompiledPlanet planet = compiledPlanet(noiseConfig);
        Scratch scratch = SCRATCH.get();
        scratch.ensureCapacity(planet.sectionCount());

        for (int chunkZ = centerChunkZ - radius; chunkZ <= centerChunkZ + radius; chunkZ++) {
            for (int chunkX = centerChunkX - radius; chunkX <= centerChunkX + radius; chunkX++) {
                warmChunkColumns(planet, scratch, chunkX, chunkZ, chunkX << 4, chunkZ << 4);
            }
        }
    }

    /**
     * Returns the planet compiled for the current seed. The unlocked read serves the common case.
     * The synchronized block rechecks both fields, so callers that miss together compile only once
     * and then share the result.
     */
    private NltstCompiledPlanet compiledPlanet(class_7138 noiseConfig) {
        long seed = runtimeSeed(noiseConfig);
        NltstCompiledPlanet planet = compiledPlanet;
        if (planet != null && compiledSeed == seed) {
            return planet;
        }

        synchronized (this) {
            planet = compiledPlanet;
            if (planet == null || compiledSeed != seed) {
                planet = NltstPlanetRegistry.get(planetId).compile(seed);
                compiledPlanet = planet;
                compiledSeed = seed;
            }
            return planet;
        }
    }

    private long runtimeSeed(class_7138 noiseConfig) {
        // The seed comes from the noise config's random source for randomDeriverId and the fixed
        // key nltst_planet_seed. It therefore follows the world's noise config and differs per
        // planet.
        return noiseConfig.method_41560(randomDeriverId).method_38995("nltst_planet_seed").method_43055();
    }

    private static void warmChunkColumns(NltstCompiledPlanet planet,
                                         Scratch scratch,
                                         int chunkX,
                                         int chunkZ,
                                         int chunkStartX,
                                         int chunkStartZ) {
        // Key for the warm-column cache. A hit copies all four arrays into scratch and skips
        // sampling entirely.
        long chunkKey = class_1923.method_8331(chunkX, chunkZ);
        if (planet.copyWarmColumns(chunkKey, scratch.surfaceY, scratch.fillTopY, scratch.primaryMasks, scratch.secondaryMasks)) {
            return;
        }

        // For 256 columns with a minimum of 64 per slice, this yields 1 to 4 slices depending on
        // pool load.
        int sliceCount = chooseSliceCount(COLUMN_COUNT, MIN_COLUMNS_PER_SLICE);
        if (sliceCount == 1) {
            planet.sampleChunkColumnsRange(chunkStartX, chunkStartZ, 0, COLUMN_COUNT, scratch.surfaceY, scratch.fillTopY, scratch.primaryMasks, scratch.secondaryMasks);
        } else {
            runColumnStageParallel(planet, scratch, chunkStartX, chunkStartZ, sliceCount);
        }
        // Stored only after every slice has finished, so the cache never receives a partly filled
        // set of arrays.
        planet.cacheWarmColumns(chunkKey, scratch.surfaceY, scratch.fillTopY, scratch.primaryMasks, scratch.secondaryMasks);
    }

    /**
     * Reduces the 256 columns to the chunk-wide extremes that classifySections uses to decide
     * whole sections at once. Mask maxima start at 0, so negative mask values count as 0 here.
     */
    private static void summarizeColumns(Scratch scratch) {
        int minSurfaceY = Integer.MAX_VALUE;
        int maxSurfaceY = Integer.MIN_VALUE;
        int maxFillTopY = Integer.MIN_VALUE;
        float maxPrimaryMask = 0.0F;
        float maxSecondaryMask = 0.0F;

        for (int column = 0; column < COLUMN_COUNT; column++) {
            int surfaceY = scratch.surfaceY[column];
            int fillTopY = scratch.fillTopY[column];
            minSurfaceY = Math.min(minSurfaceY, surfaceY);
            maxSurfaceY = Math.max(maxSurfaceY, surfaceY);
            maxFillTopY = Math.max(maxFillTopY, fillTopY);
            maxPrimaryMask = Math.max(maxPrimaryMask, scratch.primaryMasks[column]);
            maxSecondaryMask = Math.max(maxSecondaryMask, scratch.secondaryMasks[column]);
        }

        scratch.chunkMinSurfaceY = minSurfaceY;
        scratch.chunkMaxSurfaceY = maxSurfaceY;
        scratch.chunkMaxFillTopY = maxFillTopY;
        scratch.chunkMaxPrimaryMask = maxPrimaryMask;
        scratch.chunkMaxSecondaryMask = maxSecondaryMask;
    }

    /**
     * Classifies each section from the chunk-wide extremes rather than per column, so a uniform
     * mode is chosen only when the planet's test holds for the whole chunk. Checks run in a fixed
     * order: empty above the highest fill top, then uniform fluid, uniform deep, possibly caved,
     * and banded otherwise. Example with minY -64: section 3 spans -16 to -1 and is empty if every
     * column's fill top is below -16.
     */
    private static void classifySections(NltstCompiledPlanet planet, Scratch scratch) {
        // Reset for each chunk because Scratch is reused. cavedSections then lists the caved
        // section indexes in ascending order, with cavedSectionCount entries valid.
        scratch.cavedSectionCount = 0;
        int minY = planet.minY();
        for (int sectionIndex = 0; sectionIndex < planet.sectionCount(); sectionIndex++) {
            int sectionMinY = minY + (sectionIndex << 4);
            int sectionMaxY = sectionMinY + 15;
            byte mode;
            if (sectionMinY > scratch.chunkMaxFillTopY) {
                mode = SECTION_EMPTY;
            } else if (planet.canUniformFluidSection(sectionMinY, sectionMaxY, scratch.chunkMaxSurfaceY)) {
                mode = SECTION_UNIFORM_FLUID;
            } else if (planet.canUniformDeepSection(sectionMinY, sectionMaxY, scratch.chunkMinSurfaceY, scratch.chunkMaxPrimaryMask, scratch.chunkMaxSecondaryMask)) {
                mode = SECTION_UNIFORM_DEEP;
            } else if (planet.maybeHasCaves(sectionMinY, sectionMaxY, scratch.chunkMaxPrimaryMask, scratch.chunkMaxSecondaryMask)) {
                mode = SECTION_CAVED;
                scratch.cavedSections[scratch.cavedSectionCount++] = sectionIndex;
            } else {
                mode = SECTION_BANDED;
            }
            scratch.sectionModes[sectionIndex] = mode;
        }
    }

    /**
     * Returns at once when no section was classified as caved. Otherwise the caved list is split
     * across slices, and each slice touches only its own sections in materialIds and sectionModes.
     */
    private static void populateCavedSections(NltstCompiledPlanet planet, Scratch scratch, int chunkStartX, int chunkStartZ) {
        if (scratch.cavedSectionCount == 0) {
            return;
        }

        int sliceCount = chooseSliceCount(scratch.cavedSectionCount, MIN_CAVED_SECTIONS_PER_SLICE);
        if (sliceCount == 1) {
            populateCavedSectionRange(planet, scratch, chunkStartX, chunkStartZ, 0, scratch.cavedSectionCount);
            return;
        }

        runCavedStageParallel(planet, scratch, chunkStartX, chunkStartZ, sliceCount);
    }

    /**
     * Renders each listed caved section into the byte grid at sectionIndex * 4096, indexed by
     * column * 16 + localY. Solid positions get the deep or refined material unless shouldCarve
     * removes them, in which case they keep the air id. Positions above the surface, up to the
     * fill top, get fluid when the planet has fluid.
     */
    private static void populateCavedSectionRange(NltstCompiledPlanet planet,
                                                  Scratch scratch,
                                                  int chunkStartX,
                                                  int chunkStartZ,
                                                  int startSection,
                                                  int endSection) {
        byte airMaterialId = planet.airMaterialId();
        byte deepMaterialId = planet.deepMaterialId();
        byte fluidMaterialId = planet.fluidMaterialId();
        int minY = planet.minY();
        int materialRefineDepth = planet.materialRefineDepth();

        for (int cavedIndex = startSection; cavedIndex < endSection; cavedIndex++) {
            int sectionIndex = scratch.cavedSections[cavedIndex];
            int sectionMinY = minY + (sectionIndex << 4);
            int sectionMaxY = sectionMinY + 15;
            int sectionOffset = sectionIndex * SECTION_VOLUME;
            // The clear is required because carved positions and positions above the fill top are
            // never written here, and writeCavedSection skips exactly the air id.
            Arrays.fill(scratch.materialIds, sectionOffset, sectionOffset + SECTION_VOLUME, airMaterialId);
            boolean carved = false;

            for (int localX = 0; localX < 16; localX++) {
                int worldX = chunkStartX + localX;
                int columnX = localX << 4;
                for (int localZ = 0; localZ < 16; localZ++) {
                    int column = columnX | localZ;
                    int worldZ = chunkStartZ + localZ;
                    int surfaceY = scratch.surfaceY[column];
                    int fillTopY = scratch.fillTopY[column];
                    float primaryMask = scratch.primaryMasks[column];
                    float secondaryMask = scratch.secondaryMasks[column];
                    int solidTopY = Math.min(sectionMaxY, surfaceY);
                    int fillTop = Math.min(sectionMaxY, fillTopY);
                    // The column's fill top is below this section, so none of its blocks fall
                    // inside the section.
                    if (fillTop < sectionMinY) {
                        continue;
                    }

                    int columnOffset = sectionOffset + (column << 4);
                    // Example: sectionMinY 64 and surfaceY 70 give localSolidTop 6, so localY 0 to
                    // 6 are tested. A column whose surface is below 64 skips this part but may
                    // still receive fluid.
                    if (solidTopY >= sectionMinY) {
                        int localSolidTop = solidTopY - sectionMinY;
                        for (int localY = 0; localY <= localSolidTop; localY++) {
                            int worldY = sectionMinY + localY;
                            if (planet.shouldCarve(worldX, worldY, worldZ, surfaceY, primaryMask, secondaryMask)) {
                                carved = true;
                                continue;
                            }

                            int depthBelowSurface = surfaceY - worldY;
                            byte materialId = depthBelowSurface > materialRefineDepth
                                    ? deepMaterialId
                                    : planet.selectMaterialId(worldX, worldY, worldZ, depthBelowSurface, primaryMask, secondaryMask);
                            scratch.materialIds[columnOffset + localY] = materialId;
                        }
                    }

                    if (planet.hasFluid() && fillTop > surfaceY) {
                        // Fluid starts just above the surface or at the section bottom, whichever
                        // is higher, and ends at the clamped fill top.
                        int fluidStart = Math.max(sectionMinY, surfaceY + 1);
                        int localFluidStart = fluidStart - sectionMinY;
                        int localFluidTop = fillTop - sectionMinY;
                        for (int localY = localFluidStart; localY <= localFluidTop; localY++) {
                            scratch.materialIds[columnOffset + localY] = fluidMaterialId;
                        }
                    }
                }
            }

            // Nothing was carved, so the cheaper banded writer produces the same result.
            if (!carved) {
                scratch.sectionModes[sectionIndex] = SECTION_BANDED;
                if (PROFILE_APPLY) {
                    PROFILE_REBANDED_SECTIONS.increment();
                }
            }
        }
    }

    /**
     * Replaces or rewrites each section according to its mode. Only if some section changed does
     * it then call method_51522, write heightmaps from the column data and call
     * method_12008(true). SECTION_EMPTY leaves a section alone when method_38292 reports true, so
     * a chunk made only of such sections skips all of that follow-up work.
     */
    private static void writeChunkSections(class_2791 chunk,
                                           NltstCompiledPlanet planet,
                                           Scratch scratch,
                                           int chunkStartX,
                                           int chunkStartZ) {
        class_2826[] sections = chunk.method_12006();
        class_2680[] materialStates = planet.materialStates();
        byte[] materialFlags = planet.materialFlags();
        boolean mutatedAnySection = false;

        for (int sectionIndex = 0; sectionIndex < planet.sectionCount(); sectionIndex++) {
            byte mode = scratch.sectionModes[sectionIndex];
            class_2826 existingSection = sections[sectionIndex];
            switch (mode) {
                case SECTION_EMPTY -> {
                    if (!existingSection.method_38292()) {
                        long startNs = profileStart();
                        sections[sectionIndex] = createUniformSection(existingSection, AIR_STATE);
                        mutatedAnySection = true;
                        if (PROFILE_APPLY) {
                            PROFILE_UNIFORM_SECTIONS.increment();
                            PROFILE_UNIFORM_NS.add(System.nanoTime() - startNs);
                        }
                    }
                }
                case SECTION_UNIFORM_DEEP -> {
                    long startNs = profileStart();
                    sections[sectionIndex] = createUniformSection(existingSection, materialStates[planet.deepMaterialId() & 0xFF]);
                    mutatedAnySection = true;
                    if (PROFILE_APPLY) {
                        PROFILE_UNIFORM_SECTIONS.increment();
                        PROFILE_UNIFORM_NS.add(System.nanoTime() - startNs);
                    }
                }
                case SECTION_UNIFORM_FLUID -> {
                    long startNs = profileStart();
                    sections[sectionIndex] = createUniformSection(existingSection, materialStates[planet.fluidMaterialId() & 0xFF]);
                    mutatedAnySection = true;
                    if (PROFILE_APPLY) {
                        PROFILE_UNIFORM_SECTIONS.increment();
                        PROFILE_UNIFORM_NS.add(System.nanoTime() - startNs);
                    }
                }
                case SECTION_BANDED -> {
                    long startNs = profileStart();
                    // The writers place only non-air runs. They therefore start from the existing
                    // section when method_38292 reports true, and otherwise from a fresh section
                    // holding only AIR_STATE.
                    class_2826 writableSection = prepareWritableSection(existingSection);
                    // Counters are zeroed before the blocks are written. apply then sets them from
                    // the totals the writer returns, or falls back to method_12253 when the fields
                    // are unreachable.
                    SectionCountAccess.clear(writableSection);
                    // Writes go straight to the container returned by method_12265, so the
                    // section's counters must be set afterwards through apply.
                    long packedCounts = writeBandedSection(writableSection.method_12265(), materialStates, materialFlags, planet, scratch, chunkStartX, chunkStartZ, sectionIndex);
                    SectionCountAccess.apply(writableSection, packedCounts);
                    sections[sectionIndex] = writableSection;
                    mutatedAnySection = true;
                    if (PROFILE_APPLY) {
                        PROFILE_BANDED_SECTIONS.increment();
                        PROFILE_BANDED_WRITES.add(unpackNonEmptyBlockCount(packedCounts));
                        PROFILE_BANDED_RUNS.add(unpackRunCount(packedCounts));
                        PROFILE_BANDED_NS.add(System.nanoTime() - startNs);
                    }
                }
                case SECTION_CAVED -> {
                    long startNs = profileStart();
                    class_2826 writableSection = prepareWritableSection(existingSection);
                    SectionCountAccess.clear(writableSection);
                    // Reads this section's slice of the byte grid that populateCavedSectionRange
                    // filled, starting at sectionIndex * 4096.
                    long packedCounts = writeCavedSection(writableSection.method_12265(), materialStates, materialFlags, scratch.materialIds, sectionIndex * SECTION_VOLUME, planet.airMaterialId());
                    SectionCountAccess.apply(writableSection, packedCounts);
                    sections[sectionIndex] = writableSection;
                    mutatedAnySection = true;
                    if (PROFILE_APPLY) {
                        PROFILE_CAVED_SECTIONS.increment();
                        PROFILE_CAVED_WRITES.add(unpackNonEmptyBlockCount(packedCounts));
                        PROFILE_CAVED_RUNS.add(unpackRunCount(packedCounts));
                        PROFILE_CAVED_NS.add(System.nanoTime() - startNs);
                    }
                }
                default -> throw new IllegalStateException("Unknown section mode " + mode);
            }
        }

        if (!mutatedAnySection) {
            return;
        }

        long refreshStartNs = profileStart();
        chunk.method_51522();
        if (PROFILE_APPLY) {
            PROFILE_REFRESH_SURFACE_NS.add(System.nanoTime() - refreshStartNs);
        }
        long heightmapStartNs = profileStart();
        writeHeightmaps(chunk, scratch);
        if (PROFILE_APPLY) {
            PROFILE_HEIGHTMAP_NS.add(System.nanoTime() - heightmapStartNs);
        }
        chunk.method_12008(true);
    }

    /**
     * Builds a new section whose container holds the given state everywhere. Its other constructor
     * argument is taken from the template's method_38294(), so that part carries over from the
     * replaced section.
     */
    private static class_2826 createUniformSection(class_2826 template, class_2680 state) {
        return new class_2826(new class_2841<>(class_2248.field_10651, state, class_2841.class_6563.field_34569), template.method_38294());
    }

    private static class_2826 prepareWritableSection(class_2826 existingSection) {
        if (existingSection.method_38292()) {
            return existingSection;
        }

        return createUniformSection(existingSection, AIR_STATE);
    }

    /**
     * Writes one section straight from the column samples, with no material grid, as vertical runs
     * per column. These are deep material below the refine band, merged runs of refined material
     * within the band up to the surface, and fluid above the surface. No carving is tested, which
     * gives the same blocks as a caved section in which nothing was carved. Returns the four
     * counts packed by packSectionCounts.
     */
    private static long writeBandedSection(class_2841<class_2680> container,
                                           class_2680[] materialStates,
                                           byte[] materialFlags,
                                           NltstCompiledPlanet planet,
                                           Scratch scratch,
                                           int chunkStartX,
                                           int chunkStartZ,
                                           int sectionIndex) {
        int sectionMinY = planet.minY() + (sectionIndex << 4);
        int sectionMaxY = sectionMinY + 15;
        int materialRefineDepth = planet.materialRefineDepth();
        byte deepMaterialId = planet.deepMaterialId();
        byte fluidMaterialId = planet.fluidMaterialId();
        int nonEmptyBlockCount = 0;
        int randomTickableBlockCount = 0;
        int nonEmptyFluidCount = 0;
        int runCount = 0;

        for (int localX = 0; localX < 16; localX++) {
            int worldX = chunkStartX + localX;
            int columnX = localX << 4;
            for (int localZ = 0; localZ < 16; localZ++) {
                int column = columnX | localZ;
                int worldZ = chunkStartZ + localZ;
                int surfaceY = scratch.surfaceY[column];
                int fillTopY = scratch.fillTopY[column];
                float primaryMask = scratch.primaryMasks[column];
                float secondaryMask = scratch.secondaryMasks[column];

                int solidTopY = Math.min(sectionMaxY, surfaceY);
                if (solidTopY >= sectionMinY) {
                    // Highest Y that is still deeper than the refine band. Example: surfaceY 70,
                    // materialRefineDepth 4 and sectionMinY 64 give deepTopY 65, so localY 0 and 1
                    // (depths 6 and 5) become deep material.
                    int deepTopY = surfaceY - materialRefineDepth - 1;
                    int localDeepTop = Math.min(15, deepTopY - sectionMinY);
                    if (localDeepTop >= 0) {
                        int runLength = localDeepTop + 1;
                        writeVerticalRun(container, localX, localZ, 0, localDeepTop, materialStates[deepMaterialId & 0xFF]);
                        nonEmptyBlockCount += runLength;
                        byte deepFlags = materialFlags[deepMaterialId & 0xFF];
                        if ((deepFlags & MATERIAL_FLAG_RANDOM_TICKS) != 0) {
                            randomTickableBlockCount += runLength;
                        }
                        if ((deepFlags & MATERIAL_FLAG_FLUID) != 0) {
                            nonEmptyFluidCount += runLength;
                        }
                        runCount++;
                    }

                    // The refine band starts at depth materialRefineDepth. In the example above it
                    // starts at localY 2 (worldY 66, depth 4) and runs to localSolidTop 6. When
                    // the band lies above this section, the start exceeds localSolidTop and the
                    // band is skipped.
                    int localRefineStart = Math.max(0, surfaceY - materialRefineDepth - sectionMinY);
                    int localSolidTop = solidTopY - sectionMinY;
                    if (localRefineStart <= localSolidTop) {
                        int runStart = localRefineStart;
                        int worldY = sectionMinY + localRefineStart;
                        // Adjacent Y values with the same material id merge into one run. A column
                        // with materials A, A, B gives two writeVerticalRun calls and adds 2 to
                        // runCount.
                        byte currentMaterialId = planet.selectMaterialId(worldX, worldY, worldZ, surfaceY - worldY, primaryMask, secondaryMask);
                        for (int localY = localRefineStart + 1; localY <= localSolidTop; localY++) {
                            worldY = sectionMinY + localY;
                            byte nextMaterialId = planet.selectMaterialId(worldX, worldY, worldZ, surfaceY - worldY, primaryMask, secondaryMask);
                            if (nextMaterialId != currentMaterialId) {
                                int runEnd = localY - 1;
                                int runLength = runEnd - runStart + 1;
                                writeVerticalRun(container, localX, localZ, runStart, runEnd, materialStates[currentMaterialId & 0xFF]);
                                nonEmptyBlockCount += runLength;
                                byte currentFlags = materialFlags[currentMaterialId & 0xFF];
                                if ((currentFlags & MATERIAL_FLAG_RANDOM_TICKS) != 0) {
                                    randomTickableBlockCount += runLength;
                                }
                                if ((currentFlags & MATERIAL_FLAG_FLUID) != 0) {
                                    nonEmptyFluidCount += runLength;
                                }
                                runCount++;
                                runStart = localY;
                                currentMaterialId = nextMaterialId;
                            }
                        }
                        int runLength = localSolidTop - runStart + 1;
                        writeVerticalRun(container, localX, localZ, runStart, localSolidTop, materialStates[currentMaterialId & 0xFF]);
                        nonEmptyBlockCount += runLength;
                        byte currentFlags = materialFlags[currentMaterialId & 0xFF];
                        if ((currentFlags & MATERIAL_FLAG_RANDOM_TICKS) != 0) {
                            randomTickableBlockCount += runLength;
                        }
                        if ((currentFlags & MATERIAL_FLAG_FLUID) != 0) {
                            nonEmptyFluidCount += runLength;
                        }
                        runCount++;
                    }
                }

                // Fluid fills the gap between the surface and the fill top, clamped to this
                // section. A column whose fill top is at or below its surface gets no fluid.
                if (planet.hasFluid() && fillTopY > surfaceY) {
                    int fluidStartY = Math.max(sectionMinY, surfaceY + 1);
                    int fluidTopY = Math.min(sectionMaxY, fillTopY);
                    if (fluidTopY >= fluidStartY) {
                        int localFluidStart = fluidStartY - sectionMinY;
                        int localFluidTop = fluidTopY - sectionMinY;
                        int runLength = localFluidTop - localFluidStart + 1;
                        writeVerticalRun(container, localX, localZ, localFluidStart, localFluidTop, materialStates[fluidMaterialId & 0xFF]);
                        nonEmptyBlockCount += runLength;
                        byte fluidFlags = materialFlags[fluidMaterialId & 0xFF];
                        if ((fluidFlags & MATERIAL_FLAG_RANDOM_TICKS) != 0) {
                            randomTickableBlockCount += runLength;
                        }
                        if ((fluidFlags & MATERIAL_FLAG_FLUID) != 0) {
                            nonEmptyFluidCount += runLength;
                        }
                        runCount++;
                    }
                }
            }
        }

        return packSectionCounts(nonEmptyBlockCount, randomTickableBlockCount, nonEmptyFluidCount, runCount);
    }

    /**
     * Scans each column's 16 bytes from the bottom, skipping the air id and writing maximal runs
     * of equal ids. Example: ids air, 5, 5, 7 in one column give a run of 5 at y 1 to 2 and a run
     * of 7 at y 3, adding 3 to nonEmptyBlockCount and 2 to runCount.
     */
    private static long writeCavedSection(class_2841<class_2680> container,
                                          class_2680[] materialStates,
                                          byte[] materialFlags,
                                          byte[] materialIds,
                                          int sectionOffset,
                                          byte airMaterialId) {
        int nonEmptyBlockCount = 0;
        int randomTickableBlockCount = 0;
        int nonEmptyFluidCount = 0;
        int runCount = 0;
        for (int column = 0; column < COLUMN_COUNT; column++) {
            int columnOffset = sectionOffset + (column << 4);
            // Reverses the column packing: x is the high four bits and z the low four.
            int localX = column >> 4;
            int localZ = column & 15;
            int localY = 0;
            while (localY < 16) {
                byte materialId = materialIds[columnOffset + localY];
                if (materialId == airMaterialId) {
                    localY++;
                    continue;
                }

                int runEnd = localY + 1;
                while (runEnd < 16 && materialIds[columnOffset + runEnd] == materialId) {
                    runEnd++;
                }

                int runLength = runEnd - localY;
                writeVerticalRun(container, localX, localZ, localY, runEnd - 1, materialStates[materialId & 0xFF]);
                nonEmptyBlockCount += runLength;
                byte flags = materialFlags[materialId & 0xFF];
                if ((flags & MATERIAL_FLAG_RANDOM_TICKS) != 0) {
                    randomTickableBlockCount += runLength;
                }
                if ((flags & MATERIAL_FLAG_FLUID) != 0) {
                    nonEmptyFluidCount += runLength;
                }
                runCount++;
                localY = runEnd;
            }
        }
        return packSectionCounts(nonEmptyBlockCount, randomTickableBlockCount, nonEmptyFluidCount, runCount);
    }

    /**
     * Writes one state at each Y from startY to endY inclusive. Callers pass local coordinates
     * from 0 to 15 and update the counters themselves.
     */
    private static void writeVerticalRun(class_2841<class_2680> container,
                                         int localX,
                                         int localZ,
                                         int startY,
                                         int endY,
                                         class_2680 state) {
        for (int localY = startY; localY <= endY; localY++) {
            container.method_16678(localX, localY, localZ, state);
        }
    }

    /**
     * Builds the three height arrays from the column samples rather than by scanning blocks. The
     * packed longs are then copied into the chunk's six heightmaps.
     */
    private static void writeHeightmaps(class_2791 chunk, Scratch scratch) {
        int bottomY = chunk.method_31607();
        scratch.ensureHeightmapCapacity(chunk.method_31605());

        for (int column = 0; column < COLUMN_COUNT; column++) {
            // Heights are stored relative to bottomY as the Y just above the top block, clamped at
            // 0. With bottomY -64 and surfaceY 62, the stored value is 127.
            int surfaceY = scratch.surfaceY[column] + 1 - bottomY;
            int fillTopY = scratch.fillTopY[column] + 1 - bottomY;
            // Heightmaps index a column as x + z * 16, the transpose of column (x << 4 | z).
            int index = (column & 15) << 4 | column >> 4;
            scratch.oceanFloorHeightmap.method_15210(index, Math.max(0, surfaceY));
            scratch.worldSurfaceHeightmap.method_15210(index, Math.max(0, fillTopY));
            scratch.motionBlockingHeightmap.method_15210(index, Math.max(0, fillTopY));
        }

        long[] worldSurface = scratch.worldSurfaceHeightmap.method_15212();
        long[] oceanFloor = scratch.oceanFloorHeightmap.method_15212();
        long[] motionBlocking = scratch.motionBlockingHeightmap.method_15212();
        // Each pair of heightmap types shares one source: world-surface values use the fill top,
        // ocean-floor values use the solid surface, and motion-blocking values use the fill top.
        copyHeightmap(chunk.method_12032(class_2902.class_2903.field_13194), worldSurface);
        copyHeightmap(chunk.method_12032(class_2902.class_2903.field_13202), worldSurface);
        copyHeightmap(chunk.method_12032(class_2902.class_2903.field_13195), oceanFloor);
        copyHeightmap(chunk.method_12032(class_2902.class_2903.field_13200), oceanFloor);
        copyHeightmap(chunk.method_12032(class_2902.class_2903.field_13197), motionBlocking);
        copyHeightmap(chunk.method_12032(class_2902.class_2903.field_13203), motionBlocking);
    }

    /**
     * Copies the packed longs into the array returned by method_12598. The destination must be at
     * least as long as the source built with the same bit width.
     */
    private static void copyHeightmap(class_2902 heightmap, long[] sourceData) {
        System.arraycopy(sourceData, 0, heightmap.method_12598(), 0, sourceData.length);
    }

    /**
     * Splits the 256 columns into contiguous ranges. The calling thread samples the first range
     * itself, and the remaining ranges are submitted to the pool.
     */
    private static void runColumnStageParallel(NltstCompiledPlanet planet,
                                               Scratch scratch,
                                               int chunkStartX,
                                               int chunkStartZ,
                                               int sliceCount) {
        ForkJoinTask<?>[] tasks = scratch.parallelTasks;
        int taskCount = 0;
        // Example: 256 columns in 3 slices gives sizes 86, 85 and 85, because the first remainder
        // slices each get one extra column.
        int baseSliceSize = COLUMN_COUNT / sliceCount;
        int remainder = COLUMN_COUNT % sliceCount;
        int startColumn = 0;
        for (int slice = 0; slice < sliceCount; slice++) {
            int sliceSize = baseSliceSize + (slice < remainder ? 1 : 0);
            int endColumn = startColumn + sliceSize;
            // The calling thread handles the first slice itself; the rest go to the pool.
            if (slice == 0) {
                planet.sampleChunkColumnsRange(chunkStartX, chunkStartZ, startColumn, endColumn, scratch.surfaceY, scratch.fillTopY, scratch.primaryMasks, scratch.secondaryMasks);
            } else {
                int sliceStart = startColumn;
                int sliceEnd = endColumn;
                tasks[taskCount++] = PRECOMPUTE_POOL.submit(() ->
                        planet.sampleChunkColumnsRange(chunkStartX, chunkStartZ, sliceStart, sliceEnd, scratch.surfaceY, scratch.fillTopY, scratch.primaryMasks, scratch.secondaryMasks));
            }
            startColumn = endColumn;
        }
        // Must join before returning: later stages read the column arrays, which are complete only
        // once every task has finished. The slices write disjoint column ranges of the same
        // arrays.
        joinParallelTasks(tasks, taskCount);
    }

    /**
     * Same split as the column stage, over indexes of the cavedSections list. Example: 5 caved
     * sections in 2 slices gives 3 sections to the caller and 2 to one pool task.
     */
    private static void runCavedStageParallel(NltstCompiledPlanet planet,
                                              Scratch scratch,
                                              int chunkStartX,
                                              int chunkStartZ,
                                              int sliceCount) {
        ForkJoinTask<?>[] tasks = scratch.parallelTasks;
        int taskCount = 0;
        int baseSliceSize = scratch.cavedSectionCount / sliceCount;
        int remainder = scratch.cavedSectionCount % sliceCount;
        int startSection = 0;
        for (int slice = 0; slice < sliceCount; slice++) {
            int sliceSize = baseSliceSize + (slice < remainder ? 1 : 0);
            int endSection = startSection + sliceSize;
            if (slice == 0) {
                populateCavedSectionRange(planet, scratch, chunkStartX, chunkStartZ, startSection, endSection);
            } else {
                int sliceStart = startSection;
                int sliceEnd = endSection;
                tasks[taskCount++] = PRECOMPUTE_POOL.submit(() ->
                        populateCavedSectionRange(planet, scratch, chunkStartX, chunkStartZ, sliceStart, sliceEnd));
            }
            startSection = endSection;
        }
        joinParallelTasks(tasks, taskCount);
    }

    /**
     * Clears each slot as it joins, so the reused Scratch array keeps no finished tasks. join
     * rethrows a task's failure on the generating thread.
     */
    private static void joinParallelTasks(ForkJoinTask<?>[] tasks, int taskCount) {
        for (int taskIndex = 0; taskIndex < taskCount; taskIndex++) {
            ForkJoinTask<?> task = tasks[taskIndex];
            tasks[taskIndex] = null;
            task.join();
        }
    }

    /**
     * Returns 1, meaning run inline, when the work is too small or the pool is busy. Otherwise the
     * result is capped by MAX_PARALLEL_SLICES, by the pool's parallelism plus the caller, and by
     * totalUnits / minUnitsPerSlice.
     */
    private static int chooseSliceCount(int totalUnits, int minUnitsPerSlice) {
        if (PRECOMPUTE_POOL == null) {
            return 1;
        }
        if (totalUnits < minUnitsPerSlice * 2) {
            return 1;
        }

        int workerCount = PRECOMPUTE_POOL.getParallelism();
        if (workerCount <= 0) {
            return 1;
        }
        // Only split the work when the pool is idle enough to pick it up right away.
        if (PRECOMPUTE_POOL.getQueuedSubmissionCount() > 0 || PRECOMPUTE_POOL.getActiveThreadCount() >= workerCount) {
            return 1;
        }

        int maxByWork = totalUnits / minUnitsPerSlice;
        if (maxByWork <= 1) {
            return 1;
        }

        // Example: 256 columns with parallelism 3 gives min(4, min(4, 4)) = 4 slices of 64. With
        // parallelism 1 it gives min(4, min(2, 4)) = 2 slices.
        return Math.max(1, Math.min(MAX_PARALLEL_SLICES, Math.min(workerCount + 1, maxByWork)));
    }

    // Four 16-bit counters packed into one long.
    private static long packSectionCounts(int nonEmptyBlockCount, int randomTickableBlockCount, int nonEmptyFluidCount, int runCount) {
        // Each count is at most 4096, one section's volume, with at most one run per block, so 16
        // bits hold it. Example: counts 300, 0, 40 and 25 pack to 300 | 40 << 32 | 25 << 48.
        return ((long) nonEmptyBlockCount & 0xFFFFL)
                | (((long) randomTickableBlockCount & 0xFFFFL) << 16)
                | (((long) nonEmptyFluidCount & 0xFFFFL) << 32)
                | (((long) runCount & 0xFFFFL) << 48);
    }

    private static int unpackNonEmptyBlockCount(long packedCounts) {
        return (int) (packedCounts & 0xFFFFL);
    }

    private static int unpackRandomTickableBlockCount(long packedCounts) {
        return (int) ((packedCounts >>> 16) & 0xFFFFL);
    }

    private static int unpackNonEmptyFluidCount(long packedCounts) {
        return (int) ((packedCounts >>> 32) & 0xFFFFL);
    }

    private static int unpackRunCount(long packedCounts) {
        return (int) ((packedCounts >>> 48) & 0xFFFFL);
    }

    /**
     * Returns 0 when profiling is off, so unprofiled runs never call System.nanoTime.
     */
    private static long profileStart() {
        return PROFILE_APPLY ? System.nanoTime() : 0L;
    }

    /**
     * Example: 5,000,000 ns over 10 chunks gives 500 microseconds per chunk. The divisor is
     * clamped to at least 1.
     */
    private static long nanosToMicros(long totalNanos, long divisor) {
        return totalNanos / Math.max(1L, divisor) / 1000L;
    }

    /**
     * Parallelism is one less than the processor count, kept between 1 and 3. Eight processors
     * give 3, and one or two processors give 1.
     */
    private static ForkJoinPool createPrecomputePool() {
        int processors = Runtime.getRuntime().availableProcessors();
        int parallelism = Math.min(3, Math.max(1, processors - 1));
        if (parallelism <= 0) {
            return null;
        }
        // Workers are daemon threads named with their pool index. Passing null installs no
        // uncaught-exception handler, and false keeps the default non-async mode.
        return new ForkJoinPool(parallelism, pool -> {
            ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            worker.setName("NLTST-Planet-Precompute-" + worker.getPoolIndex());
            worker.setDaemon(true);
            return worker;
        }, null, false);
    }

    // Writes the section's block counters directly instead of recounting the whole palette.
    private static final class SectionCountAccess {
        /**
         * Handles to the section's three counter fields, located by the field names given below.
         */
        private static final VarHandle NON_EMPTY_BLOCK_COUNT;
        private static final VarHandle RANDOM_TICKABLE_BLOCK_COUNT;
        private static final VarHandle NON_EMPTY_FLUID_COUNT;
        /**
         * True only when all three lookups succeeded. Any single failure leaves every handle
         * unused.
         */
        private static final boolean AVAILABLE;

        static {
            VarHandle nonEmptyBlockCount = null;
            VarHandle randomTickableBlockCount = null;
            VarHandle nonEmptyFluidCount = null;
            boolean available = false;
            try {
                // privateLookupIn and findVarHandle throw when the class or a named field cannot
                // be reached. Every such failure lands in the catch below.
                MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(class_2826.class, MethodHandles.lookup());
                nonEmptyBlockCount = lookup.findVarHandle(class_2826.class, "nonEmptyBlockCount", short.class);
                randomTickableBlockCount = lookup.findVarHandle(class_2826.class, "randomTickableBlockCount", short.class);
                nonEmptyFluidCount = lookup.findVarHandle(class_2826.class, "nonEmptyFluidCount", short.class);
                available = true;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Fields not reachable; apply() falls back to recounting.
            }
            NON_EMPTY_BLOCK_COUNT = nonEmptyBlockCount;
            RANDOM_TICKABLE_BLOCK_COUNT = randomTickableBlockCount;
            NON_EMPTY_FLUID_COUNT = nonEmptyFluidCount;
            AVAILABLE = available;
        }

        /**
         * Zeroes the three counters when the handles are available. Otherwise it does nothing, and
         * apply recomputes the counts instead.
         */
        static void clear(class_2826 section) {
            if (!AVAILABLE) {
                return;
            }
            NON_EMPTY_BLOCK_COUNT.set(section, (short) 0);
            RANDOM_TICKABLE_BLOCK_COUNT.set(section, (short) 0);
            NON_EMPTY_FLUID_COUNT.set(section, (short) 0);
        }

        /**
         * Sets the counters from the writer's packed totals. Without the handles it calls
         * method_12253 instead, which is timed under the fallback profiling counters.
         */
        static void apply(class_2826 section, long packedCounts) {
            if (!AVAILABLE) {
                long startNs = profileStart();
                section.method_12253();
                if (PROFILE_APPLY) {
                    PROFILE_CALCULATE_COUNTS_SECTIONS.increment();
                    PROFILE_CALCULATE_COUNTS_NS.add(System.nanoTime() - startNs);
                }
                return;
            }

            // The casts to short lose nothing, because each count is at most 4096.
            NON_EMPTY_BLOCK_COUNT.set(section, (short) unpackNonEmptyBlockCount(packedCounts));
            RANDOM_TICKABLE_BLOCK_COUNT.set(section, (short) unpackRandomTickableBlockCount(packedCounts));
            NON_EMPTY_FLUID_COUNT.set(section, (short) unpackNonEmptyFluidCount(packedCounts));
            if (PROFILE_APPLY) {
                PROFILE_DIRECT_COUNTS_SECTIONS.increment();
            }
        }
    }

    /**
     * Per-thread working buffers for one chunk at a time. Column arrays are indexed by column, and
     * the chunk extremes and caved list are rewritten for every chunk.
     */
    private static final class Scratch {
        private final int[] surfaceY = new int[COLUMN_COUNT];
        private final int[] fillTopY = new int[COLUMN_COUNT];
        private final float[] primaryMasks = new float[COLUMN_COUNT];
        private final float[] secondaryMasks = new float[COLUMN_COUNT];
        /**
         * One slot for each slice beyond the first, matching the most tasks a stage can submit.
         */
        private final ForkJoinTask<?>[] parallelTasks = new ForkJoinTask<?>[MAX_PARALLEL_SLICES - 1];
        /**
         * Sized by ensureCapacity to the planet's section count. materialIds holds sectionCount *
         * 4096 bytes, so 24 sections take 98,304 bytes.
         */
        private byte[] sectionModes = new byte[0];
        private int[] cavedSections = new int[0];
        private byte[] materialIds = new byte[0];
        /**
         * Reused between chunks. They are rebuilt only when the required bit width changes.
         */
        private class_3508 worldSurfaceHeightmap;
        private class_3508 oceanFloorHeightmap;
        private class_3508 motionBlockingHeightmap;
        private int heightmapBits = -1;
        /**
         * Chunk-wide extremes written by summarizeColumns and read only by classifySections.
         */
        private int chunkMinSurfaceY;
        private int chunkMaxSurfaceY;
        private int chunkMaxFillTopY;
        private float chunkMaxPrimaryMask;
        private float chunkMaxSecondaryMask;
        private int cavedSectionCount;

        /**
         * Only ever grows. A smaller planet reuses the larger buffers, and every loop is bounded
         * by planet.sectionCount(), not by array length.
         */
        void ensureCapacity(int sectionCount) {
            if (this.sectionModes.length >= sectionCount) {
                return;
            }
            this.sectionModes = new byte[sectionCount];
            this.cavedSections = new int[sectionCount];
            this.materialIds = new byte[sectionCount * SECTION_VOLUME];
        }

        void ensureHeightmapCapacity(int worldHeight) {
            // The three packed arrays are rebuilt only when the bit width derived from worldHeight
            // + 1 changes. One thread can therefore serve chunks of different heights without
            // reallocating each time.
            int bits = class_3532.method_15342(worldHeight + 1);
            if (bits == this.heightmapBits && this.worldSurfaceHeightmap != null) {
                return;
            }
            this.worldSurfaceHeightmap = new class_3508(bits, COLUMN_COUNT);
            this.oceanFloorHeightmap = new class_3508(bits, COLUMN_COUNT);
            this.motionBlockingHeightmap = new class_3508(bits, COLUMN_COUNT);
            this.heightmapBits = bits;
        }
    }
}
