/*
 * Values live in a plain object array and the id list is never used, unlike Minecraft's bit-packed
 * storage indexed through the id list.
 */
package net.minecraft;

import java.util.Arrays;

// Stand-in for Minecraft's PalettedContainer: 16x16x16 values (4x4x4 for biomes), here kept in a plain array.
public class class_2841<T> implements class_7522<T> {
    private final class_2359<T> idList;
    private final int edgeBits;
    /** One value for the whole container (a single-value palette) until a different value is written. */
    private final Object single;
    private Object[] values;

    public class_2841(class_2359<T> idList, T object, class_2841.class_6563 provider) {
        this.idList = idList;
        this.edgeBits = provider.edgeBits;
        this.single = object;
    }

    private class_2841(class_2841<T> source) {
        this.idList = source.idList;
        this.edgeBits = source.edgeBits;
        this.single = source.single;
        this.values = source.values == null ? null : source.values.clone();
    }

    private int index(int x, int y, int z) {
        return (y << this.edgeBits | z) << this.edgeBits | x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T method_12321(int x, int y, int z) {
        return (T) (this.values == null ? this.single : this.values[index(x, y, z)]);
    }

    // swapUnsafe
    @SuppressWarnings("unchecked")
    public T method_16678(int x, int y, int z, T value) {
        if (this.values == null) {
            if (value == this.single)
                return value;
            this.values = new Object[1 << this.edgeBits * 3];
            Arrays.fill(this.values, this.single);
        }
        int index = index(x, y, z);
        T old = (T) this.values[index];
        this.values[index] = value;
        return old;
    }

    // Stand-in for Minecraft's PalettedContainer.PaletteProvider.
    public abstract static class class_6563 {
        public static final class_2841.class_6563 field_34569 = new class_6563(4) { // BLOCK_STATE
        };
        public static final class_2841.class_6563 field_34570 = new class_6563(2) { // BIOME
        };
        final int edgeBits;

        class_6563(int edgeBits) {
            this.edgeBits = edgeBits;
        }
    }
}
