/*
 * Keeps a per-world record of underground material reservoirs. Reservoirs for a chunk are created
 * the first time a query touches that chunk, and the record serves lookups, extraction and area
 * surveys by block position. get loads saved data through fromNbt or the constructor, then runs a
 * one-time copy of the older oil-field state, so callers should obtain instances through get.
 * Generation, seep placement and extraction all change the shared reservoirs map and the
 * processedChunks and surfaceSeeps sets, and each change is followed by method_80. Reservoir
 * records are immutable, so draining one replaces its map entry with a copy.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.oil.OilField;
import com.elbelia.nltech.nltst.oil.OilFieldWorldState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2404;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5819;
import net.minecraft.class_6908;

import org.jetbrains.annotations.Nullable;

public class MaterialReservoirWorldState extends class_18 {

    private static final String DATA_NAME = "nltst_material_reservoirs";
    /**
     * Chunk radius of the area generated around a query point: 1 gives a 3 by 3 square of chunks,
     * nine in all.
     */
    private static final int GENERATION_RADIUS = 1;
    private static final class_2960 LEGACY_CRUDE_OIL_MATERIAL = new class_2960("nltst", "crude_oil");
    private static final class_2960 MEDIUM_CRUDE_OIL_MATERIAL = new class_2960("nltst", "medium_crude_oil");
    private static final String PETROLEUM_EXTRACTION_FAMILY = "petroleum_well";
    private static final int SURFACE_SEEP_Y_OFFSET = 7;
    /**
     * Horizontal block distance under which a new candidate is dropped when a petroleum-family
     * reservoir already lies that close. It is compared in squared form to avoid a square root.
     */
    private static final int MIN_PETROLEUM_RESERVOIR_DISTANCE = 500;
    private static final int MIN_PETROLEUM_RESERVOIR_DISTANCE_SQUARED =
            MIN_PETROLEUM_RESERVOIR_DISTANCE * MIN_PETROLEUM_RESERVOIR_DISTANCE;
    /**
     * Ocean locations lower the chance threshold but enlarge the reservoirs that pass it; see
     * generateChunkIfNeeded.
     */
    private static final double OCEAN_RARITY_MULTIPLIER = 0.35;
    private static final double OCEAN_RADIUS_MULTIPLIER = 1.45;
    private static final double OCEAN_THICKNESS_MULTIPLIER = 1.35;

    /**
     * Keyed by reservoir id with insertion order kept, so scans such as findReservoirAt resolve
     * ties in favour of the earliest added reservoir.
     */
    private final Map<UUID, MaterialReservoir> reservoirs = new LinkedHashMap<>();
    /**
     * Packed keys of chunks already run through generation. A key here means the chunk is never
     * generated again, even if no reservoir came out of it.
     */
    private final Set<Long> processedChunks = new HashSet<>();
    /**
     * Ids of reservoirs whose seep is in place, so each reservoir gets at most one successful
     * placement.
     */
    private final Set<UUID> surfaceSeeps = new HashSet<>();
    /**
     * Set before the migration work runs and then saved, so the copy from the older state happens
     * once per world.
     */
    private boolean migratedLegacyOilState;

    /**
     * Runs the migration check on every call, but after the first call it returns at once because
     * the flag is set.
     */
    public static MaterialReservoirWorldState get(class_3218 world) {
        class_26 manager = world.method_17983();
        MaterialReservoirWorldState state = manager.method_17924(
                MaterialReservoirWorldState::fromNbt,
                MaterialReservoirWorldState::new,
                DATA_NAME
        );
        state.migrateLegacyOilFieldsIfNeeded(world);
        return state;
    }

    /**
     * Generation covers the 3 by 3 chunk square, while the seep pass looks one chunk further out;
     * see ensureSurfaceSeepsAround.
     */
    public void ensureGeneratedAround(class_3218 world, class_1923 origin) {
        for (int dx = -GENERATION_RADIUS; dx <= GENERATION_RADIUS; dx++) {
            for (int dz = -GENERATION_RADIUS; dz <= GENERATION_RADIUS; dz++) {
                generateChunkIfNeeded(world, new class_1923(origin.field_9181 + dx, origin.field_9180 + dz));
            }
        }
        ensureSurfaceSeepsAround(world, origin);
    }

    /**
     * Generates nearby chunks first, so a lookup in fresh terrain still finds reservoirs. A
     * reservoir qualifies if it contains the position, passes the primitive-alpha check and passes
     * the optional filter, where null means no filter. Among those, the one with the most
     * remaining wins, and the result is null when none match.
     */
    @Nullable
    public MaterialReservoir findReservoirAt(class_3218 world, class_2338 pos, @Nullable Predicate<MaterialReservoir> filter) {
        ensureGeneratedAround(world, new class_1923(pos));
        MaterialReservoir best = null;
        for (MaterialReservoir reservoir : reservoirs.values()) {
            if (!NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())
                    || !reservoir.contains(pos) || filter != null && !filter.test(reservoir)) {
                continue;
            }
            if (best == null || reservoir.remaining() > best.remaining()) {
                best = reservoir;
            }
        }
        return best;
    }

    /**
     * Partial amounts are allowed: asking for 500 from a reservoir holding 200 returns 200 and
     * leaves it at 0. A zero or negative request returns 0 and changes nothing.
     */
    public long extract(class_3218 world, class_2338 pos, long desired, @Nullable Predicate<MaterialReservoir> filter) {
        MaterialReservoir reservoir = findReservoirAt(world, pos, filter);
        if (reservoir == null) {
            return 0L;
        }
        long extracted = reservoir.extract(desired);
        if (extracted > 0L) {
            // The record is immutable, so the drained copy replaces the entry under the same id.
            reservoirs.put(reservoir.id(), reservoir.withRemaining(reservoir.remaining() - extracted));
            this.method_80();
        }
        return extracted;
    }

    /**
     * Negative radii are treated as 0, so only the center chunk is generated and searched.
     */
    public List<MaterialReservoir> surveyPetroleumReservoirs(class_3218 world, class_1923 center, int chunkRadius) {
        int radius = Math.max(0, chunkRadius);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                generateChunkIfNeeded(world, new class_1923(center.field_9181 + dx, center.field_9180 + dz));
            }
        }

        // Shifting by 4 turns chunk coordinates into block coordinates, and the +15 reaches the
        // last block of the far chunk. For center chunk (2, -1) and radius 1 the box is x 16..63
        // and z -32..15.
        int minX = (center.field_9181 - radius) << 4;
        int minZ = (center.field_9180 - radius) << 4;
        int maxX = ((center.field_9181 + radius) << 4) + 15;
        int maxZ = ((center.field_9180 + radius) << 4) + 15;
        List<MaterialReservoir> matches = new ArrayList<>();
        for (MaterialReservoir reservoir : reservoirs.values()) {
            if (NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())
                    && PETROLEUM_EXTRACTION_FAMILY.equals(reservoir.extractionFamily())
                    && !reservoir.exhausted()
                    && reservoirTouchesArea(reservoir, minX, minZ, maxX, maxZ)) {
                matches.add(reservoir);
            }
        }
        // Returns an unmodifiable copy, so callers cannot alter the result.
        return List.copyOf(matches);
    }

    /**
     * Older saves used the legacy crude-oil id. It is mapped to the medium crude-oil id both when
     * records load and when they are generated.
     */
    public static class_2960 canonicalReservoirMaterialId(class_2960 materialId) {
        return LEGACY_CRUDE_OIL_MATERIAL.equals(materialId) ? MEDIUM_CRUDE_OIL_MATERIAL : materialId;
    }

    /**
     * Unlike extract, this is all-or-nothing. It is true only for a positive amount and only when
     * the reservoir already holds the full desired amount.
     */
    public static boolean canExtractFromReservoir(MaterialReservoir reservoir, class_2960 materialId, long desiredAmount) {
        return NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())
                && reservoir.materialId().equals(materialId)
                && PETROLEUM_EXTRACTION_FAMILY.equals(reservoir.extractionFamily())
                && desiredAmount > 0L
                && reservoir.remaining() >= desiredAmount;
    }

    /**
     * Writes the current SURFACE_SEEP_Y_OFFSET next to the seep ids, so fromNbt can tell whether
     * they were placed with the same offset.
     */
    @Override
    public class_2487 method_75(class_2487 data) {
        class_2499 list = new class_2499();
        for (MaterialReservoir reservoir : reservoirs.values()) {
            list.add(reservoir.toNbt());
        }
        data.method_10566("Reservoirs", list);
        data.method_10564("ProcessedChunks", processedChunks.stream().mapToLong(Long::longValue).toArray());
        class_2499 seepList = new class_2499();
        for (UUID id : surfaceSeeps) {
            class_2487 seep = new class_2487();
            seep.method_25927("Id", id);
            seepList.add(seep);
        }
        data.method_10566("SurfaceSeeps", seepList);
        data.method_10569("SurfaceSeepYOffset", SURFACE_SEEP_Y_OFFSET);
        data.method_10556("LegacyOilMigrated", this.migratedLegacyOilState);
        return data;
    }

    /**
     * List reads use element type 10, the compound tag type in the NBT format. Reservoir material
     * ids are canonicalized by MaterialReservoir.fromNbt as they load.
     */
    public static MaterialReservoirWorldState fromNbt(class_2487 data) {
        MaterialReservoirWorldState state = new MaterialReservoirWorldState();
        class_2499 list = data.method_10554("Reservoirs", 10);
        for (int i = 0; i < list.size(); i++) {
            MaterialReservoir reservoir = MaterialReservoir.fromNbt(list.method_10602(i));
            state.reservoirs.put(reservoir.id(), reservoir);
        }
        for (long key : data.method_10565("ProcessedChunks")) {
            state.processedChunks.add(key);
        }
        // Seeps saved with a different Y offset are dropped so they get placed again
        if (data.method_10550("SurfaceSeepYOffset") == SURFACE_SEEP_Y_OFFSET) {
            class_2499 seepList = data.method_10554("SurfaceSeeps", 10);
            for (int i = 0; i < seepList.size(); i++) {
                class_2487 seep = seepList.method_10602(i);
                if (seep.method_25928("Id")) {
                    state.surfaceSeeps.add(seep.method_25926("Id"));
                }
            }
        }
        state.migratedLegacyOilState = data.method_10577("LegacyOilMigrated");
        return state;
    }

    /**
     * Copies each legacy field into a medium crude-oil reservoir in the petroleum family, with a
     * fixed thickness of 4 and not respawnable. putIfAbsent keeps any reservoir already stored
     * under the same id. The legacy processed chunks are merged in, so those chunks are not
     * generated again, and the legacy store is cleared afterwards.
     */
    private void migrateLegacyOilFieldsIfNeeded(class_3218 world) {
        if (this.migratedLegacyOilState) {
            return;
        }
        this.migratedLegacyOilState = true;
        OilFieldWorldState legacy = world.method_17983().method_17924(
                OilFieldWorldState::fromNbt,
                OilFieldWorldState::new,
                "nltst_oil_fields"
        );
        // Even with nothing to copy, method_80 is called so the now-set flag is saved.
        if (legacy.isEmpty()) {
            this.method_80();
            return;
        }
        for (OilField field : legacy.fieldsView()) {
            reservoirs.putIfAbsent(field.getId(), new MaterialReservoir(
                    field.getId(),
                    MEDIUM_CRUDE_OIL_MATERIAL,
                    field.getCenter(),
                    field.getRadius(),
                    field.getIrregularity(),
                    field.getCapacity(),
                    field.getRemaining(),
                    field.getDepth(),
                    4,
                    field.getPressure(),
                    PETROLEUM_EXTRACTION_FAMILY,
                    false
            ));
        }
        processedChunks.addAll(legacy.processedChunksView());
        legacy.clearAfterMigration();
        this.method_80();
    }

    /**
     * Each material's deposit is rolled on its own for the chunk, with one random source per
     * material. The seed combines the world seed, a salt from the material id and the chunk key,
     * so the same world always yields the same reservoirs for a chunk. Changing the order or
     * number of random draws below changes what is generated.
     */
    private void generateChunkIfNeeded(class_3218 world, class_1923 chunkPos) {
        long key = chunkPos.method_8324();
        // Marks the chunk before generating, so a chunk is handled once even if no deposit passes.
        if (!processedChunks.add(key)) {
            return;
        }
        this.method_80();

        for (NltstMaterialRegistry.CompiledMaterial compiled : NltstMaterialRegistry.all()) {
            if (!NltstMaterialRegistry.isPrimitiveAlphaMaterial(compiled.id())
                    || !compiled.depositEnabled()
                    || compiled.deposit() == null
                    || !compiled.deposit().containsDimension(world.method_27983().method_29177())) {
                continue;
            }
            long compiledSalt = (long)compiled.id().toString().hashCode() * 341873128712L;
            class_5819 random = class_5819.method_43049(world.method_8412() ^ compiledSalt ^ key);
            int centerX = chunkPos.method_8326() + random.method_43048(16);
            int centerZ = chunkPos.method_8328() + random.method_43048(16);
            boolean ocean = isOceanReservoirLocation(world, centerX, centerZ);
            double rarity = ocean ? compiled.deposit().rarity() * OCEAN_RARITY_MULTIPLIER : compiled.deposit().rarity();
            // A draw in [0, 1) above the rarity skips the material. A rarity of 0.2 gives about a
            // 20 percent chance, or 0.07 at an ocean location.
            if (random.method_43058() > rarity) {
                continue;
            }

            // Ranges are inclusive at both ends, so radiusMin 6 and radiusMax 10 draw from 6 to
            // 10.
            int radius = compiled.deposit().radiusMin() + random.method_43048(compiled.deposit().radiusMax() - compiled.deposit().radiusMin() + 1);
            int thickness = compiled.deposit().thicknessMin() + random.method_43048(compiled.deposit().thicknessMax() - compiled.deposit().thicknessMin() + 1);
            if (ocean) {
                radius = scaleReservoirSize(radius, OCEAN_RADIUS_MULTIPLIER);
                thickness = scaleReservoirSize(thickness, OCEAN_THICKNESS_MULTIPLIER);
            }
            int depth = compiled.deposit().minDepth() + random.method_43048(compiled.deposit().maxDepth() - compiled.deposit().minDepth() + 1);
            int irregularity = 4 + random.method_43048(6);
            // A base scaled by radius squared and thickness, plus a random bonus. Radius 10,
            // thickness 4 and yieldPerBlock 3 give 1200, plus 0 to yieldRandomBonus inclusive,
            // with the random bound capped at Integer.MAX_VALUE.
            long amount = (long)radius * (long)radius * (long)thickness * compiled.deposit().yieldPerBlock()
                    + random.method_43048((int)Math.min(Integer.MAX_VALUE, compiled.deposit().yieldRandomBonus() + 1L));
            // The material's thermal pressure is scaled by a factor in [0.7, 1.5).
            float pressure = (float)(compiled.thermal().pressure() * (0.7D + random.method_43058() * 0.8D));
            // A name-based id built from material and chunk coordinates, so the same deposit gets
            // the same id each time it is generated.
            UUID id = UUID.nameUUIDFromBytes((compiled.id() + "@" + chunkPos.field_9181 + "," + chunkPos.field_9180).getBytes(StandardCharsets.UTF_8));
            class_2338 center = new class_2338(centerX, depth, centerZ);
            // This check applies to every material's candidate, since it looks only at existing
            // petroleum-family reservoirs near the center.
            if (hasNearbyPetroleumReservoir(center)) {
                continue;
            }

            MaterialReservoir reservoir = new MaterialReservoir(id, canonicalReservoirMaterialId(compiled.id()), center, radius, irregularity, amount, amount, depth, thickness, pressure,
                    compiled.deposit().extractionFamily(), compiled.deposit().respawnable());
            reservoirs.put(reservoir.id(), reservoir);
        }
    }

    private static boolean isOceanReservoirLocation(class_3218 world, int x, int z) {
        int surfaceY = world.method_8624(class_2902.class_2903.field_13200, x, z);
        return world.method_23753(new class_2338(x, surfaceY, z)).method_40220(class_6908.field_36509);
    }

    /**
     * Guarantees growth of at least one. 10 at 1.45 becomes ceil(14.5) = 15, while 1 at 1.35
     * becomes max(2, 2) = 2.
     */
    private static int scaleReservoirSize(int value, double multiplier) {
        return Math.max(value + 1, (int)Math.ceil(value * multiplier));
    }

    /**
     * Measures horizontal distance only; depth is ignored. An existing center 300 and 400 blocks
     * off gives 90000 + 160000 = 250000, which is not below the limit, so that spot is allowed.
     */
    private boolean hasNearbyPetroleumReservoir(class_2338 pos) {
        for (MaterialReservoir existing : reservoirs.values()) {
            if (!NltstMaterialRegistry.isPrimitiveAlphaMaterial(existing.materialId())
                    || !PETROLEUM_EXTRACTION_FAMILY.equals(existing.extractionFamily())) {
                continue;
            }
            long dx = (long)existing.center().method_10263() - (long)pos.method_10263();
            long dz = (long)existing.center().method_10260() - (long)pos.method_10260();
            if (dx * dx + dz * dz < MIN_PETROLEUM_RESERVOIR_DISTANCE_SQUARED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps the center into the box to find its nearest point, then compares that distance with
     * radius plus irregularity. For a center at (100, 40) against x 16..63 and z -32..15, the
     * nearest point is (63, 15) at 1994 squared. That lies within 45 squared = 2025 for radius 40
     * and irregularity 5.
     */
    private static boolean reservoirTouchesArea(MaterialReservoir reservoir, int minX, int minZ, int maxX, int maxZ) {
        int centerX = reservoir.center().method_10263();
        int centerZ = reservoir.center().method_10260();
        int closestX = Math.max(minX, Math.min(maxX, centerX));
        int closestZ = Math.max(minZ, Math.min(maxZ, centerZ));
        long dx = (long)closestX - centerX;
        long dz = (long)closestZ - centerZ;
        int searchRadius = reservoir.radius() + Math.max(0, reservoir.irregularity());
        return dx * dx + dz * dz <= (long)searchRadius * searchRadius;
    }

    /**
     * Looks at reservoirs whose center chunk lies within two chunks of the origin, a 5 by 5 square
     * one ring wider than the generated area.
     */
    private void ensureSurfaceSeepsAround(class_3218 world, class_1923 origin) {
        for (MaterialReservoir reservoir : reservoirs.values()) {
            if (!NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())) {
                continue;
            }
            class_1923 reservoirChunk = new class_1923(reservoir.center());
            if (Math.abs(reservoirChunk.field_9181 - origin.field_9181) <= GENERATION_RADIUS + 1
                    && Math.abs(reservoirChunk.field_9180 - origin.field_9180) <= GENERATION_RADIUS + 1) {
                placeSurfaceSeepIfNeeded(world, reservoir);
            }
        }
    }

    /**
     * Skips reservoirs already recorded, outside the petroleum family, exhausted, or with no
     * registered fluid block.
     */
    private void placeSurfaceSeepIfNeeded(class_3218 world, MaterialReservoir reservoir) {
        if (surfaceSeeps.contains(reservoir.id())
                || !PETROLEUM_EXTRACTION_FAMILY.equals(reservoir.extractionFamily())
                || reservoir.exhausted()) {
            return;
        }

        NltstMaterialRegistry.RegisteredContent content = NltstMaterialRegistry.findRegisteredContent(reservoir.materialId());
        class_2404 fluid = content == null ? null : content.fluidBlock();
        if (fluid == null) {
            return;
        }

        // Nine sample columns: the center, four at a third of the radius along the axes, and four
        // diagonals at half the radius. With integer division, r = 9 gives offsets 3 and 4, and r
        // = 1 puts all of them on the center.
        int r = Math.max(1, reservoir.radius());
        int[][] offsets = new int[][]{
                {0, 0}, {r / 3, 0}, {-r / 3, 0}, {0, r / 3}, {0, -r / 3},
                {r / 2, r / 2}, {-r / 2, r / 2}, {r / 2, -r / 2}, {-r / 2, -r / 2}
        };
        for (int[] offset : offsets) {
            int x = reservoir.center().method_10263() + offset[0];
            int z = reservoir.center().method_10260() + offset[1];
            // Seven blocks above the surface height from method_8624, clamped to one below
            // method_31600().
            int y = Math.min(world.method_31600() - 1, world.method_8624(class_2902.class_2903.field_13202, x, z) + SURFACE_SEEP_Y_OFFSET);
            class_2338 seepPos = new class_2338(x, y, z);
            // contains checks only X and Z, so this rejects columns that fall outside the jittered
            // edge.
            if (!reservoir.contains(seepPos)) {
                continue;
            }
            class_2680 current = world.method_8320(seepPos);
            // An existing block of the fluid counts as the seep already being present, so it is
            // recorded without placing anything.
            if (current.method_27852(fluid)) {
                surfaceSeeps.add(reservoir.id());
                this.method_80();
                return;
            }
            // Only a block passing method_26215 is replaced, with flags 3. If no sample succeeds,
            // nothing is recorded and placement is tried again on later calls.
            if (current.method_26215() && world.method_8652(seepPos, fluid.method_9564(), 3)) {
                surfaceSeeps.add(reservoir.id());
                this.method_80();
                return;
            }
        }
    }

    /**
     * Immutable snapshot of one reservoir; every change is made by building a copy.
     */
    public record MaterialReservoir(
            UUID id,
            class_2960 materialId,
            class_2338 center,
            int radius,
            int irregularity,
            long capacity,
            long remaining,
            int depth,
            int thickness,
            float pressure,
            String extractionFamily,
            boolean respawnable
    ) {
        /**
         * Tests horizontal distance only, against a boundary shifted for each position. With
         * radius 20 and irregularity 4 the offset is 0 to 3, giving noise from -0.5 to 0.25 and a
         * boundary from 17.5 to 21.25.
         */
        public boolean contains(class_2338 pos) {
            double dx = pos.method_10263() - center.method_10263();
            double dz = pos.method_10260() - center.method_10260();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Position-dependent jitter of up to +/- 12.5% of the radius roughens the edge
            long hash = pos.method_10063() ^ this.id.getMostSignificantBits() ^ this.id.getLeastSignificantBits();
            // An irregularity of 0 or less turns the jitter off. floorMod keeps the offset
            // non-negative even for a negative hash.
            int irregularOffset = this.irregularity <= 0 ? 0 : Math.floorMod(hash, this.irregularity);
            double irregularNoise = (this.irregularity <= 0 ? 0.0D : ((double)irregularOffset / this.irregularity - 0.5D));
            double boundary = this.radius + irregularNoise * (this.radius * 0.25D);
            return distance <= boundary;
        }

        /**
         * Clamped to [0, 1], and 0 when capacity is 0 or negative.
         */
        public double remainingFraction() {
            if (this.capacity <= 0L) {
                return 0.0D;
            }
            return Math.max(0.0D, Math.min(1.0D, (double)this.remaining / (double)this.capacity));
        }

        public boolean exhausted() {
            return this.remaining <= 0L;
        }

        /**
         * Only computes the amount available; the caller must apply it through withRemaining.
         */
        public long extract(long desired) {
            return Math.max(0L, Math.min(desired, this.remaining));
        }

        /**
         * A negative value is clamped to 0, so remaining never goes below zero.
         */
        public MaterialReservoir withRemaining(long nextRemaining) {
            return new MaterialReservoir(id, materialId, center, radius, irregularity, capacity, Math.max(0L, nextRemaining), depth,
                    thickness, pressure, extractionFamily, respawnable);
        }

        public class_2487 toNbt() {
            class_2487 tag = new class_2487();
            tag.method_25927("Id", this.id);
            tag.method_10582("MaterialId", this.materialId.toString());
            tag.method_10569("CenterX", this.center.method_10263());
            tag.method_10569("CenterY", this.center.method_10264());
            tag.method_10569("CenterZ", this.center.method_10260());
            tag.method_10569("Radius", this.radius);
            tag.method_10569("Irregularity", this.irregularity);
            tag.method_10544("Capacity", this.capacity);
            tag.method_10544("Remaining", this.remaining);
            tag.method_10569("Depth", this.depth);
            tag.method_10569("Thickness", this.thickness);
            tag.method_10548("Pressure", this.pressure);
            tag.method_10582("ExtractionFamily", this.extractionFamily);
            tag.method_10556("Respawnable", this.respawnable);
            return tag;
        }

        /**
         * Legacy material ids pass through canonicalReservoirMaterialId here, so loaded records
         * always use the current id.
         */
        public static MaterialReservoir fromNbt(class_2487 tag) {
            return new MaterialReservoir(
                    tag.method_25926("Id"),
                    canonicalReservoirMaterialId(new class_2960(tag.method_10558("MaterialId"))),
                    new class_2338(tag.method_10550("CenterX"), tag.method_10550("CenterY"), tag.method_10550("CenterZ")),
                    tag.method_10550("Radius"),
                    tag.method_10550("Irregularity"),
                    tag.method_10537("Capacity"),
                    tag.method_10537("Remaining"),
                    tag.method_10550("Depth"),
                    tag.method_10550("Thickness"),
                    tag.method_10583("Pressure"),
                    tag.method_10558("ExtractionFamily"),
                    tag.method_10577("Respawnable")
            );
        }
    }
}
