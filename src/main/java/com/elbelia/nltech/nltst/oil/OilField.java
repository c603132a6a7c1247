/*
 * One oil deposit: a roughly circular area in the X/Z plane around center, with a finite pool that
 * extract draws down. remaining is the only mutable field, and the deposit counts as exhausted
 * once it is at or below zero. contains compares horizontal distance against radius plus a
 * per-position jitter derived from the position and the id. This makes the edges ragged, yet
 * identical for the same position on every call. toNbt and fromNbt round-trip every field under
 * fixed keys.
 */
package com.elbelia.nltech.nltst.oil;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

public class OilField {
    private final UUID id;
    private final class_2338 center;
    private final int radius;
    private final int irregularity;
    private final long capacity;
    /**
     * Only value that changes after construction; it is lowered by extract.
     */
    private long remaining;
    private final int depth;
    private final float pressure;

    public OilField(
            UUID id,
            class_2338 center,
            int radius,
            int irregularity,
            long capacity,
            long remaining,
            int depth,
            float pressure
    ) {
        this.id = id;
        this.center = center;
        this.radius = radius;
        this.irregularity = irregularity;
        this.capacity = capacity;
        this.remaining = remaining;
        this.depth = depth;
        this.pressure = pressure;
    }

    public UUID getId() {
        return this.id;
    }

    public class_2338 getCenter() {
        return this.center;
    }

    public int getRadius() {
        return this.radius;
    }

    public int getIrregularity() {
        return this.irregularity;
    }

    public long getCapacity() {
        return this.capacity;
    }

    public long getRemaining() {
        return this.remaining;
    }

    public int getDepth() {
        return this.depth;
    }

    public float getPressure() {
        return this.pressure;
    }

    public boolean isExhausted() {
        return this.remaining <= 0L;
    }

    /**
     * Zero or negative capacity returns 0 instead of dividing. Otherwise the ratio is clamped to
     * 0..1; for example, 250 remaining of 1000 gives 0.25.
     */
    public double getRemainingFraction() {
        if (this.capacity <= 0L) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, (double)this.remaining / (double)this.capacity));
    }

    /**
     * Y is ignored: only X and Z distance count, so depth plays no part in membership.
     */
    public boolean contains(class_2338 pos) {
        double dx = (double)(pos.method_10263() - this.center.method_10263());
        double dz = (double)(pos.method_10260() - this.center.method_10260());
        double distance = Math.sqrt(dx * dx + dz * dz);
        double edgeNoise = this.getEdgeNoise(pos);
        return distance <= (double)this.radius + edgeNoise;
    }

    /**
     * Mixes the long from method_10063 with both halves of the id. floorMod keeps the result in
     * 0..irregularity-1 even for a negative hash. The value is then shifted to -0.5..0.5 and
     * scaled by a quarter of the radius. Example: irregularity 5, radius 20 and jitter 4 give 0.8
     * - 0.5 = 0.3, times 5, which is 1.5 extra blocks of reach. Non-positive irregularity returns
     * before floorMod, which would otherwise get a zero divisor.
     */
    private double getEdgeNoise(class_2338 pos) {
        if (this.irregularity <= 0) {
            return 0.0D;
        }
        long hash = pos.method_10063() ^ this.id.getMostSignificantBits() ^ this.id.getLeastSignificantBits();
        int jitter = Math.floorMod(hash, this.irregularity);
        double normalized = (double)jitter / (double)this.irregularity - 0.5D;
        return normalized * ((double)this.radius * 0.25D);
    }

    /**
     * Returns what was actually taken, the smaller of desired and remaining. For example, asking
     * for 500 with 200 left returns 200 and leaves 0.
     */
    public long extract(long desired) {
        if (this.isExhausted()) {
            return 0L;
        }
        long extracted = Math.min(desired, this.remaining);
        this.remaining -= extracted;
        return extracted;
    }

    /**
     * Key names here must match those read back in fromNbt.
     */
    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_25927("Id", this.id);
        nbt.method_10569("CenterX", this.center.method_10263());
        nbt.method_10569("CenterY", this.center.method_10264());
        nbt.method_10569("CenterZ", this.center.method_10260());
        nbt.method_10569("Radius", this.radius);
        nbt.method_10569("Irregularity", this.irregularity);
        nbt.method_10544("Capacity", this.capacity);
        nbt.method_10544("Remaining", this.remaining);
        nbt.method_10569("Depth", this.depth);
        nbt.method_10548("Pressure", this.pressure);
        return nbt;
    }

    /**
     * Center Y and Depth are stored and restored separately, even though generation gives both the
     * same value.
     */
    public static OilField fromNbt(class_2487 nbt) {
        UUID id = nbt.method_25926("Id");
        class_2338 center = new class_2338(
                nbt.method_10550("CenterX"),
                nbt.method_10550("CenterY"),
                nbt.method_10550("CenterZ")
        );
        int radius = nbt.method_10550("Radius");
        int irregularity = nbt.method_10550("Irregularity");
        long capacity = nbt.method_10537("Capacity");
        long remaining = nbt.method_10537("Remaining");
        int depth = nbt.method_10550("Depth");
        float pressure = nbt.method_10583("Pressure");
        return new OilField(id, center, radius, irregularity, capacity, remaining, depth, pressure);
    }
}
