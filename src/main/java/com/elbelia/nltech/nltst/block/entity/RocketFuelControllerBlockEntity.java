/*
 * Runs a server-side queue that turns accepted buckets into rocket fuel one at a time.
 * tryInsertOilBucket puts a bucket whose registry material is in the "fuel_feedstock" category
 * into queue. tick starts the next queued bucket and counts PROCESS_TICKS ticks before adding it
 * to processed, and tryExtractFuelBucket hands out one rocket fuel bucket per processed unit. Work
 * only advances while the multiblock check passes; tick reruns that check every 20 ticks against
 * the block's facing. Every state change goes through sync, so the counters are saved to NBT and
 * sent to clients in the update packet.
 */
package com.elbelia.nltech.nltst.block.entity;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.multiblock.RocketFuelControllerStructure;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public class RocketFuelControllerBlockEntity extends class_2586 {
    /**
     * Registry id that tryExtractFuelBucket uses to find which bucket item to hand out.
     */
    private static final class_2960 ROCKET_FUEL_MATERIAL_ID = new class_2960("nltst", "rocket_fuel");

    /**
     * Limits insertion through getStoredTotal and clamps processed in tick.
     */
    public static final int CAPACITY = 10;
    /**
     * Number of processing ticks one bucket needs; at the usual 20 ticks per second that is 5
     * seconds.
     */
    public static final int PROCESS_TICKS = 100;

    /**
     * Buckets waiting to start; the bucket currently being processed is not counted here.
     */
    private int queue;
    private int processed;
    /**
     * Ticks spent on the current bucket; it only has meaning while processing is true.
     */
    private int progress;
    private boolean processing;
    private boolean structureValid;
    /**
     * Not written to NBT, so after creation or loading it starts at 0 and the first tick runs a
     * structure check.
     */
    private int validationCooldown;

    public RocketFuelControllerBlockEntity(class_2338 pos, class_2680 state) {
        super(Nltst.ROCKET_FUEL_CONTROLLER_BLOCK_ENTITY, pos, state);
    }

    /**
     * Server only; any counter change is followed by one sync call at the end of the tick.
     */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, RocketFuelControllerBlockEntity blockEntity) {
        if (world.field_9236) {
            return;
        }

        boolean dirty = false;
        blockEntity.validationCooldown--;
        if (blockEntity.validationCooldown <= 0) {
            boolean valid = RocketFuelControllerStructure.isValid(
                world,
                pos,
                state.method_11654(class_2741.field_12481)
            );
            // Resets the countdown so the structure is checked again 20 ticks later.
            blockEntity.validationCooldown = 20;
            // Only a change in validity marks the entity dirty, so repeated identical results
            // cause no sync.
            if (blockEntity.structureValid != valid) {
                blockEntity.structureValid = valid;
                // Losing the structure cancels the current batch and clears its progress. Its
                // bucket goes back to the queue and the processed count is kept.
                if (!valid && blockEntity.processing) {
                    blockEntity.processing = false;
                    blockEntity.progress = 0;
                    blockEntity.queue++;
                }
                dirty = true;
            }
        }

        // While invalid, the queue and the processed count stay frozen; only a pending validity
        // change is synced.
        if (!blockEntity.structureValid) {
            if (dirty) {
                blockEntity.sync();
            }
            return;
        }

        // Starts the next bucket. With queue 2 and nothing running, queue becomes 1 and progress
        // becomes 1 on this same tick, so the start tick counts toward PROCESS_TICKS.
        if (!blockEntity.processing && blockEntity.queue > 0) {
            blockEntity.processing = true;
            blockEntity.queue--;
            blockEntity.progress = 0;
            dirty = true;
        }

        // Marks dirty on every processing tick so clients see the progress advance.
        if (blockEntity.processing) {
            blockEntity.progress++;
            dirty = true;
            if (blockEntity.progress >= PROCESS_TICKS) {
                blockEntity.processing = false;
                blockEntity.progress = 0;
                // Clamped, so a bucket that finishes while processed is already CAPACITY adds
                // nothing.
                blockEntity.processed = Math.min(CAPACITY, blockEntity.processed + 1);
                dirty = true;
            }
        }

        if (dirty) {
            blockEntity.sync();
        }
    }

    /**
     * Returns true only when a bucket was accepted; the caller can use the result to decide
     * whether the interaction was handled.
     */
    public boolean tryInsertOilBucket(class_1657 player, class_1268 hand) {
        // sync needs a world, so nothing is accepted before the entity is placed.
        if (field_11863 == null) {
            return false;
        }

        class_1799 stack = player.method_5998(hand);
        // Resolves item to material id to compiled material; a miss at any step, or the missing
        // category, rejects the item.
        class_2960 materialId = NltstMaterialRegistry.getBucketMaterial(stack.method_7909());
        NltstMaterialRegistry.CompiledMaterial material = materialId == null ? null : NltstMaterialRegistry.get(materialId);
        if (material == null || !material.categories().contains("fuel_feedstock")) {
            return false;
        }

        // Counts the running bucket too: queue 3, one processing and 6 processed gives 10, so the
        // insert is refused.
        if (getStoredTotal() >= CAPACITY) {
            return false;
        }

        // Outside creative mode, one bucket is consumed and an empty bucket is returned to the
        // inventory, or dropped if it does not fit.
        if (!player.method_31549().field_7477) {
            stack.method_7934(1);
            class_1799 emptyBucket = new class_1799(class_1802.field_8550);
            if (!player.method_31548().method_7394(emptyBucket)) {
                player.method_7270(emptyBucket);
            }
        }

        queue++;
        sync();
        return true;
    }

    /**
     * Gives out one fuel bucket per processed unit; returns false without changing any state when
     * a precondition fails.
     */
    public boolean tryExtractFuelBucket(class_1657 player, class_1268 hand) {
        if (field_11863 == null) {
            return false;
        }
        if (processed <= 0) {
            return false;
        }

        class_1799 stack = player.method_5998(hand);
        // The hand must be empty or hold empty buckets; anything else refuses extraction.
        boolean handCanReceive = stack.method_7960() || stack.method_31574(class_1802.field_8550);
        if (!handCanReceive) {
            return false;
        }

        class_1792 fuelBucketItem = NltstMaterialRegistry.getBucketItem(ROCKET_FUEL_MATERIAL_ID);
        if (fuelBucketItem == null) {
            return false;
        }

        class_1799 fuelBucket = new class_1799(fuelBucketItem);
        // Only an empty bucket in a non-creative hand is consumed; an empty hand receives the fuel
        // bucket without giving anything up.
        if (!player.method_31549().field_7477 && stack.method_31574(class_1802.field_8550)) {
            stack.method_7934(1);
        }

        // An emptied hand takes the fuel bucket directly; otherwise it goes to the inventory, or
        // is dropped when the inventory is full.
        if (stack.method_7960()) {
            player.method_6122(hand, fuelBucket);
        } else if (!player.method_31548().method_7394(fuelBucket)) {
            player.method_7270(fuelBucket);
        }

        processed--;
        sync();
        return true;
    }

    public int getQueue() {
        return queue;
    }

    public int getProcessed() {
        return processed;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isProcessing() {
        return processing;
    }

    /**
     * Buckets not yet finished: the queue plus one while processing.
     */
    public int getRemainingBuckets() {
        return queue + (processing ? 1 : 0);
    }

    public boolean isStructureValid() {
        return structureValid;
    }

    /**
     * The value compared with CAPACITY when inserting.
     */
    public int getStoredTotal() {
        return queue + processed + (processing ? 1 : 0);
    }

    /**
     * Marks the entity for saving, then notifies the world with the cached state so the update
     * packet reaches clients.
     */
    private void sync() {
        if (field_11863 != null) {
            method_5431();
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        }
    }

    /**
     * validationCooldown is left out, so a reload always triggers an immediate structure check.
     */
    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        nbt.method_10569("Queue", queue);
        nbt.method_10569("Processed", processed);
        nbt.method_10569("Progress", progress);
        nbt.method_10556("Processing", processing);
        nbt.method_10556("StructureValid", structureValid);
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        queue = nbt.method_10550("Queue");
        processed = nbt.method_10550("Processed");
        progress = nbt.method_10550("Progress");
        processing = nbt.method_10577("Processing");
        structureValid = nbt.method_10577("StructureValid");
    }

    /**
     * Sends the full NBT with chunk data so clients show current counters as soon as the chunk
     * loads.
     */
    @Override
    public class_2487 method_16887() {
        return method_38244();
    }

    @Nullable
    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }
}
