package net.minecraft;

// Stand-in for Minecraft's BlockPos: an immutable block position, packed into a long as Minecraft does.
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0); // ORIGIN
    private static final int SIZE_BITS_XZ = 26;
    private static final int SIZE_BITS_Y = 12;
    private static final long BITS_X = (1L << SIZE_BITS_XZ) - 1L;
    private static final long BITS_Y = (1L << SIZE_BITS_Y) - 1L;
    private static final long BITS_Z = (1L << SIZE_BITS_XZ) - 1L;
    private static final int BIT_SHIFT_Z = SIZE_BITS_Y;
    private static final int BIT_SHIFT_X = SIZE_BITS_Y + SIZE_BITS_XZ;

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public class_2338(class_2382 pos) {
        this(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    // toImmutable
    public class_2338 method_10062() {
        return this;
    }

    // asLong
    public long method_10063() {
        return asLong(method_10263(), method_10264(), method_10260());
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & BITS_X) << BIT_SHIFT_X | ((long) y & BITS_Y) | ((long) z & BITS_Z) << BIT_SHIFT_Z;
    }

    // fromLong
    public static class_2338 method_10092(long packed) {
        int x = (int) (packed << 64 - BIT_SHIFT_X - SIZE_BITS_XZ >> 64 - SIZE_BITS_XZ);
        int y = (int) (packed << 64 - SIZE_BITS_Y >> 64 - SIZE_BITS_Y);
        int z = (int) (packed << 64 - BIT_SHIFT_Z - SIZE_BITS_XZ >> 64 - SIZE_BITS_XZ);
        return new class_2338(x, y, z);
    }

    // add
    public class_2338 method_10069(int dx, int dy, int dz) {
        // On a mutable position a zero offset returns that same mutable object, whereas
        // Minecraft's BlockPos.Mutable returns an immutable copy from add.
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    // add
    public class_2338 method_10081(class_2382 offset) {
        return method_10069(offset.method_10263(), offset.method_10264(), offset.method_10260());
    }

    // up
    public class_2338 method_10084() {
        return method_10069(0, 1, 0);
    }

    // down
    public class_2338 method_10074() {
        return method_10069(0, -1, 0);
    }

    // offset
    public class_2338 method_10093(class_2350 direction) {
        return method_10069(direction.method_10148(), direction.method_10164(), direction.method_10165());
    }

    // Stand-in for Minecraft's BlockPos.Mutable.
    public static class class_2339 extends class_2338 {
        public class_2339() {
            super(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339(double x, double y, double z) {
            super((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        // set
        public class_2338.class_2339 method_10103(int x, int y, int z) {
            setCoordinates(x, y, z);
            return this;
        }

        @Override
        public class_2338 method_10062() {
            return new class_2338(this);
        }
    }
}
