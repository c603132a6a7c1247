package net.minecraft;

// Stand-in for Minecraft's ChunkPos.
public class class_1923 {
    public final int field_9181; // x
    public final int field_9180; // z

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(long packed) {
        this((int) packed, (int) (packed >> 32));
    }

    public class_1923(class_2338 pos) {
        this(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    // toLong
    public long method_8324() {
        return method_8331(this.field_9181, this.field_9180);
    }

    // toLong
    public static long method_8331(int x, int z) {
        return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
    }

    // getStartX
    public int method_8326() {
        return this.field_9181 << 4;
    }

    // getEndX
    public int method_8327() {
        return (this.field_9181 << 4) + 15;
    }

    // getStartZ
    public int method_8328() {
        return this.field_9180 << 4;
    }

    // getEndZ
    public int method_8329() {
        return (this.field_9180 << 4) + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_1923 pos && pos.field_9181 == this.field_9181 && pos.field_9180 == this.field_9180;
    }

    @Override
    public int hashCode() {
        // Hashes the packed long, unlike Minecraft's ChunkPos, which mixes x and z with its own
        // formula; equal positions still hash equal.
        return Long.hashCode(method_8324());
    }

    @Override
    public String toString() {
        return "[" + this.field_9181 + ", " + this.field_9180 + "]";
    }
}
