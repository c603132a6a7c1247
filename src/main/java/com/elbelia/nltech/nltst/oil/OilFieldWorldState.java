/*
 * Per-world saved state that scatters oil fields over chunks on demand and answers lookups and
 * extractions against them. Each lookup first rolls every chunk in the 7x7 square around the
 * queried chunk. Each chunk is rolled at most once and tracked by its long key in processedChunks.
 * The roll is seeded only from the chunk hash and the world seed, so a given chunk always produces
 * the same result. Fields are kept by id and saved together with the processed-chunk keys, which
 * fromNbt restores. method_80 is called after generation, a non-zero extraction and clearing.
 */
package com.elbelia.nltech.nltst.oil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_18;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_26;
import net.minecraft.class_3218;
import net.minecraft.class_5819;

public class OilFieldWorldState extends class_18 {
    public static final String DATA_NAME = "nltst_oil_fields";
    /**
     * A chunk gets a field only when its first draw is 0.08 or less; any higher draw leaves it
     * empty.
     */
    private static final double GENERATION_CHANCE = 0.08D;
    /**
     * Chunks rolled on each side of the origin chunk; 3 yields the 7x7 square.
     */
    private static final int GENERATION_RADIUS = 3;

    private final Map<UUID, OilField> fields = new HashMap<>();
    /**
     * Keys of chunks already rolled, whether or not they produced a field, so a chunk is never
     * rolled twice.
     */
    private final Set<Long> processedChunks = new HashSet<>();

    public static OilFieldWorldState get(class_3218 world) {
        class_26 manager = world.method_17983();
        return manager.method_17924(OilFieldWorldState::fromNbt, OilFieldWorldState::new, DATA_NAME);
    }

    /**
     * True only when nothing has been generated or rolled, as in a fresh or cleared state.
     */
    public boolean isEmpty() {
        return this.fields.isEmpty() && this.processedChunks.isEmpty();
    }

    public Collection<OilField> fieldsView() {
        return Collections.unmodifiableCollection(this.fields.values());
    }

    public Set<Long> processedChunksView() {
        return Collections.unmodifiableSet(this.processedChunks);
    }

    /**
     * Also clears processedChunks, so later lookups roll the same chunks again; with an unchanged
     * world seed they produce the same fields.
     */
    public void clearAfterMigration() {
        this.fields.clear();
        this.processedChunks.clear();
        this.method_80();
    }

    /**
     * Rolls the 7x7 chunks around origin before any lookup. This ensures a field centered in a
     * chunk up to three chunks away already exists.
     */
    public void ensureGeneratedAround(class_3218 world, class_1923 origin) {
        long seed = world.method_8412();
        this.visitChunks(origin, GENERATION_RADIUS, chunkPos -> this.generateChunkIfNeeded(seed, chunkPos));
    }

    private void visitChunks(class_1923 center, int radius, Consumer<class_1923> consumer) {
        for (int x = center.field_9181 - radius; x <= center.field_9181 + radius; ++x) {
            for (int z = center.field_9180 - radius; z <= center.field_9180 + radius; ++z) {
                consumer.accept(new class_1923(x, z));
            }
        }
    }

    private void generateChunkIfNeeded(long worldSeed, class_1923 chunkPos) {
        // The key is recorded before the roll, so a chunk that produced no field still counts as
        // processed.
        if (this.processedChunks.contains(chunkPos.method_8324())) {
            return;
        }
        this.processedChunks.add(chunkPos.method_8324());
        // Mixing the chunk hash with the world seed makes the roll repeatable for the same chunk
        // in the same world.
        class_5819 random = class_5819.method_43049(chunkPos.hashCode() ^ worldSeed);
        if (random.method_43058() > GENERATION_CHANCE) {
            this.method_80();
            return;
        }
        int centerX = chunkPos.method_8326() + random.method_43048(16);
        int centerZ = chunkPos.method_8328() + random.method_43048(16);
        int depth = 16 + random.method_43048(48);
        int radius = 18 + random.method_43048(26);
        int irregularity = 4 + random.method_43048(6);
        // Starting capacity also becomes remaining. For example, radius 20 with a draw of 100
        // gives 400 * 400 = 160000.
        long capacity = (long)radius * (long)radius * (300L + (long)random.method_43048(600));
        float pressure = 0.8F + random.method_43057() * 0.6F;
        // The id depends only on the world seed and the chunk coordinates, so regenerating a chunk
        // replaces its entry in fields instead of adding a second one.
        UUID id = new UUID(worldSeed ^ chunkPos.field_9181, worldSeed ^ chunkPos.field_9180);
        OilField field = new OilField(id, new class_2338(centerX, depth, centerZ), radius, irregularity, capacity, capacity, depth, pressure);
        this.fields.put(field.getId(), field);
        this.method_80();
    }

    /**
     * Scans every known field, including those rolled by earlier lookups outside the current
     * square. Where fields overlap, whichever HashMap iteration reaches first wins, and null means
     * no field covers pos.
     */
    public OilField findFieldAt(class_3218 world, class_2338 pos) {
        this.ensureGeneratedAround(world, new class_1923(pos));
        for (OilField field : this.fields.values()) {
            if (field.contains(pos)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns zero when no field covers pos; method_80 runs only when something was actually
     * drawn.
     */
    public long extractAt(class_3218 world, class_2338 pos, long desired) {
        OilField field = this.findFieldAt(world, pos);
        if (field == null) {
            return 0L;
        }
        long extracted = field.extract(desired);
        if (extracted > 0L) {
            this.method_80();
        }
        return extracted;
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        class_2499 list = new class_2499();
        for (OilField field : this.fields.values()) {
            list.add(field.toNbt());
        }
        nbt.method_10566("Fields", list);
        // Processed keys are written as a long array under "Processed", the key that fromNbt reads
        // back.
        long[] processed = this.processedChunks.stream().mapToLong(Long::longValue).toArray();
        nbt.method_10564("Processed", processed);
        return nbt;
    }

    public static OilFieldWorldState fromNbt(class_2487 nbt) {
        OilFieldWorldState state = new OilFieldWorldState();
        class_2499 list = nbt.method_10554("Fields", 10);
        for (int i = 0; i < list.size(); ++i) {
            OilField field = OilField.fromNbt(list.method_10602(i));
            state.fields.put(field.getId(), field);
        }
        long[] processed = nbt.method_10565("Processed");
        for (long value : processed) {
            state.processedChunks.add(value);
        }
        return state;
    }
}
