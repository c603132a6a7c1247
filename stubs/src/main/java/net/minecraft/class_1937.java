package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's World: block states kept in chunks, block entities by position, entities and time.
public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld")); // OVERWORLD
    public final boolean field_9236; // isClient
    public final class_5819 field_9229; // random
    protected final class_5321<class_1937> registryKey;
    private final int bottomY;
    private final int height;
    protected final Map<Long, class_2818> chunks = new HashMap<>();
    protected final Map<Long, class_2586> blockEntities = new LinkedHashMap<>();
    protected final List<class_1297> entities = new ArrayList<>();
    protected long time;
    protected boolean raining;

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient, int bottomY, int height, long seed) {
        this.registryKey = registryKey;
        this.field_9236 = isClient;
        this.bottomY = bottomY;
        this.height = height;
        this.field_9229 = class_5819.method_43049(seed);
    }

    // getRegistryKey
    public class_5321<class_1937> method_27983() {
        return this.registryKey;
    }

    @Override
    public int method_31607() {
        return this.bottomY;
    }

    @Override
    public int method_31605() {
        return this.height;
    }

    @Override
    public boolean method_8608() {
        return this.field_9236;
    }

    // getTime
    public long method_8510() {
        return this.time;
    }

    // isRaining
    public boolean method_8419() {
        return this.raining;
    }

    // isOutOfHeightLimit
    public boolean method_31606(class_2338 pos) {
        return pos.method_10264() < this.bottomY || pos.method_10264() >= this.bottomY + this.height;
    }

    /** The chunk, created when first asked for (ServerWorld generates it). */
    public class_2818 method_8497(int chunkX, int chunkZ) {
        // A missing chunk is made empty on the spot and handed to onChunkCreated, not loaded
        // through a chunk manager as in Minecraft, so merely reading a block's state creates its
        // chunk.
        long key = class_1923.method_8331(chunkX, chunkZ);
        class_2818 chunk = this.chunks.get(key);
        if (chunk == null) {
            chunk = new class_2818(this, new class_1923(chunkX, chunkZ));
            this.chunks.put(key, chunk);
            onChunkCreated(chunk);
        }
        return chunk;
    }

    // getWorldChunk
    public class_2818 method_8500(class_2338 pos) {
        return method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    protected void onChunkCreated(class_2818 chunk) {
    }

    @Override
    public boolean method_8393(int chunkX, int chunkZ) {
        return this.chunks.containsKey(class_1923.method_8331(chunkX, chunkZ));
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        if (method_31606(pos))
            return class_2246.field_10124.method_9564();
        return method_8500(pos).method_8320(pos);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return this.blockEntities.get(pos.method_10063());
    }

    // addBlockEntity
    public void method_8438(class_2586 blockEntity) {
        blockEntity.method_31662(this);
        class_2586 old = this.blockEntities.put(blockEntity.method_11016().method_10063(), blockEntity);
        if (old != null && old != blockEntity)
            old.method_11012();
    }

    // removeBlockEntity
    public void method_8544(class_2338 pos) {
        class_2586 removed = this.blockEntities.remove(pos.method_10063());
        if (removed != null)
            removed.method_11012();
    }

    // setBlockState
    public boolean method_8501(class_2338 pos, class_2680 state) {
        return method_8652(pos, state, 3);
    }

    @Override
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return setBlockState(pos, state, flags, 512);
    }

    public boolean setBlockState(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        if (method_31606(pos))
            return false;
        pos = pos.method_10062();
        class_2818 chunk = method_8500(pos);
        boolean moved = (flags & 64) != 0;
        class_2680 old = chunk.method_12010(pos, state, moved);
        if (old == null)
            return false;
        if (!this.field_9236)
            old.method_26204().method_9536(old, this, pos, state, moved);
        else if (!old.method_27852(state.method_26204()) && old.method_31709())
            method_8544(pos);
        if (!method_8320(pos).method_27852(state.method_26204()))
            return true;
        if (!this.field_9236)
            state.method_26204().method_9615(state, this, pos, old, moved);
        if (state.method_31709()) {
            class_2586 blockEntity = method_8321(pos);
            if (blockEntity == null || !blockEntity.method_11017().method_20526(state)) {
                blockEntity = ((class_2343) state.method_26204()).method_10123(pos, state);
                if (blockEntity != null)
                    method_8438(blockEntity);
            } else {
                blockEntity.method_31664(state);
            }
        }
        if ((flags & 2) != 0)
            method_8413(pos, old, state, flags);
        if ((flags & 1) != 0)
            method_8452(pos, old.method_26204());
        if ((flags & 16) == 0 && maxUpdateDepth > 0)
            updateNeighborStates(pos, state, flags & -34, maxUpdateDepth - 1);
        return true;
    }

    /** Each neighbour's getStateForNeighborUpdate runs, and a changed state replaces it (Minecraft's updateNeighbors/replace). */
    private void updateNeighborStates(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        for (class_2350 direction : new class_2350[] {class_2350.field_11039, class_2350.field_11034, class_2350.field_11043, class_2350.field_11035, class_2350.field_11033, class_2350.field_11036}) {
            class_2338 neighborPos = pos.method_10093(direction);
            class_2680 neighbor = method_8320(neighborPos);
            class_2680 updated = neighbor.method_26191(direction.method_10153(), state, this, neighborPos, pos);
            if (updated != neighbor) {
                if (updated.method_26215())
                    method_22352(neighborPos, (flags & 32) == 0);
                else
                    setBlockState(neighborPos, updated, flags & -33, maxUpdateDepth);
            }
        }
    }

    // updateNeighborsAlways
    public void method_8452(class_2338 pos, class_2248 sourceBlock) {
        for (class_2350 direction : new class_2350[] {class_2350.field_11039, class_2350.field_11034, class_2350.field_11033, class_2350.field_11036, class_2350.field_11043, class_2350.field_11035}) {
            class_2338 neighborPos = pos.method_10093(direction);
            class_2680 neighbor = method_8320(neighborPos);
            neighbor.method_26204().method_9612(neighbor, this, neighborPos, sourceBlock, pos, false);
        }
    }

    // updateComparators: the stand-in has no comparators to tell.
    public void method_8455(class_2338 pos, class_2248 block) {
    }

    // updateListeners
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
    }

    @Override
    public boolean method_22352(class_2338 pos, boolean drop) {
        // Unlike Minecraft's breakBlock, no break world event or game event is sent, and the drops
        // ignore the block entity and any breaking entity.
        class_2680 state = method_8320(pos);
        if (state.method_26215())
            return false;
        if (drop)
            class_2248.method_9497(state, this, pos);
        return method_8652(pos, state.method_26227().method_15759(), 3);
    }

    @Override
    public boolean method_8649(class_1297 entity) {
        this.entities.add(entity);
        return true;
    }

    @Override
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        return method_8497(x >> 4, z >> 4).method_12032(heightmap).method_12603(x & 15, z & 15);
    }

    @Override
    public boolean method_8311(class_2338 pos) {
        // Sky visibility comes from a heightmap here, where Minecraft compares the sky light level
        // with the maximum light level.
        return pos.method_10264() >= method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260());
    }

    @Override
    public int method_8615() {
        return 63;
    }

    @Override
    public class_5455 method_30349() {
        // Always the empty registry manager, whereas Minecraft returns the world's own registries.
        return class_5455.EMPTY;
    }

    @Override
    public void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch) {
        // The stand-in has no audio.
    }

    @Override
    public List<? extends class_1657> method_18456() {
        return this.entities.stream().filter(entity -> entity instanceof class_1657 && !entity.method_31481()).map(entity -> (class_1657) entity).toList();
    }

    // getRecipeManager
    public class_1863 method_8433() {
        return method_8503().method_3772();
    }

    /** One game tick: block entity tickers (server side), entity collisions with the blocks they stand in, then time. */
    public void tick() {
        if (!this.field_9236) {
            for (class_2586 blockEntity : List.copyOf(this.blockEntities.values()))
                tickBlockEntity(blockEntity);
            for (class_1297 entity : List.copyOf(this.entities)) {
                if (entity.method_31481())
                    continue;
                entity.tick();
                class_2338 pos = entity.method_24515();
                method_8320(pos).method_26178(this, pos, entity);
            }
            this.entities.removeIf(class_1297::method_31481);
        }
        this.time++;
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2586> void tickBlockEntity(T blockEntity) {
        if (blockEntity.method_11015())
            return;
        class_2680 state = method_8320(blockEntity.method_11016());
        if (!(state.method_26204() instanceof class_2343 provider))
            return;
        class_5558<T> ticker = provider.method_31645(this, state, (class_2591<T>) blockEntity.method_11017());
        if (ticker != null)
            ticker.tick(this, blockEntity.method_11016(), state, blockEntity);
    }

    /**
     * Closes nothing, unlike Minecraft's World, which closes its chunk manager.
     */
    @Override
    public void close() {
    }
}
