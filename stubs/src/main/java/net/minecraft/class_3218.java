/*
 * Fills each new chunk with generator noise, places features only when asked, and sends queued
 * block entity updates to the client world each tick.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectionContext;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's ServerWorld: generates each chunk with its chunk generator when first asked, keeps persistent state, and syncs block entities to the client.
public class class_3218 extends class_1937 implements class_5281 {
    private final MinecraftServer server;
    private final class_2794 generator;
    private final long seed;
    private final class_7138 noiseConfig;
    private final class_26 persistentStateManager = new class_26(null, null);
    private final class_3215 chunkManager = new class_3215(this);
    private final Set<Long> pendingBlockEntitySync = new LinkedHashSet<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> key, int bottomY, int height, class_2794 generator, long seed) {
        super(key, false, bottomY, height, seed);
        this.server = server;
        this.generator = generator;
        this.seed = seed;
        this.noiseConfig = new class_7138(seed);
    }

    @Override
    public List<class_3222> method_18456() {
        return this.entities.stream().filter(entity -> entity instanceof class_3222 && !entity.method_31481()).map(entity -> (class_3222) entity).toList();
    }

    // iterateEntities
    public Iterable<class_1297> method_27909() {
        return List.copyOf(this.entities);
    }

    @Override
    public MinecraftServer method_8503() {
        return this.server;
    }

    @Override
    public class_3218 method_8410() {
        return this;
    }

    @Override
    public long method_8412() {
        return this.seed;
    }

    /** The chunk generator this dimension was created with, or null for an empty world. */
    public class_2794 getGenerator() {
        return this.generator;
    }

    // getPersistentStateManager
    public class_26 method_17983() {
        return this.persistentStateManager;
    }

    // getChunkManager
    public class_3215 method_14178() {
        return this.chunkManager;
    }

    @Override
    public int method_8615() {
        return this.generator == null ? super.method_8615() : this.generator.method_16398();
    }

    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        // Reads the biome source directly at the block position, without Minecraft's seeded biome
        // access.
        return this.generator == null ? this.server.getBiome(new class_2960("plains")) : this.generator.method_12098().getBiome(pos);
    }

    @Override
    protected void onChunkCreated(class_2818 chunk) {
        // Only the noise step runs, at once on this thread with a null blender and structure
        // accessor; no surface or carver step follows.
        if (this.generator != null)
            this.generator.method_12088(Runnable::run, null, this.noiseConfig, null, chunk).join();
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(this, chunk);
    }

    /** The feature step of world generation for one chunk: each placed feature that BiomeModifications added for its biome. */
    public void generateFeatures(class_1923 chunkPos) {
        class_2818 chunk = method_8497(chunkPos.field_9181, chunkPos.field_9180);
        class_2338 origin = new class_2338(chunkPos.method_8326(), method_31607(), chunkPos.method_8328());
        class_6880<class_1959> biome = method_23753(origin);
        BiomeSelectionContext context = new BiomeSelectionContext() {
            @Override
            public class_5321<class_1959> getBiomeKey() {
                return biome.method_40230().orElseThrow();
            }

            @Override
            public boolean hasTag(class_6862<class_1959> tag) {
                return biome.method_40220(tag);
            }
        };
        for (BiomeModifications.FeatureAddition addition : BiomeModifications.ADDED_FEATURES) {
            if (addition.selector().test(context)) {
                class_6796 placed = this.server.getPlacedFeature(addition.placedFeature().method_29177());
                // One random per chunk, seeded from the world seed XOR the packed chunk position,
                // not Minecraft's per-feature population seeds.
                placed.generate(this, this.generator, class_5819.method_43049(this.seed ^ chunkPos.method_8324()), origin);
            }
        }
        chunk.method_12008(true);
    }

    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        // Every block change only queues a block entity sync here.
        this.pendingBlockEntitySync.add(pos.method_10063());
    }

    void markForSync(class_2338 pos) {
        this.pendingBlockEntitySync.add(pos.method_10063());
    }

    /** What the chunk holders send at the end of a tick: each changed block entity's update packet, to the client world of this dimension. */
    public void flushBlockEntityUpdates() {
        List<Long> pending = new ArrayList<>(this.pendingBlockEntitySync);
        this.pendingBlockEntitySync.clear();
        class_638 clientWorld = class_310.method_1551().field_1687;
        if (clientWorld == null || !clientWorld.method_27983().equals(this.registryKey))
            return;
        for (long packed : pending) {
            class_2586 blockEntity = method_8321(class_2338.method_10092(packed));
            if (blockEntity != null && blockEntity.method_38235() instanceof class_2622 packet) {
                class_2540 buf = new class_2540();
                packet.method_11052(buf);
                clientWorld.onBlockEntityUpdate(new class_2622(buf.copyForLoopback()));
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        flushBlockEntityUpdates();
    }
}
