package net.minecraft;

// Stand-in for Minecraft's PackedIntegerArray: fixed-width values packed into longs, none spanning two longs.
public class class_3508 implements class_6490 {
    private final long[] data;
    private final int elementBits;
    private final long maxValue;
    private final int size;
    private final int elementsPerLong;

    public class_3508(int elementBits, int size) {
        this(elementBits, size, (long[]) null);
    }

    public class_3508(int elementBits, int size, int[] values) {
        this(elementBits, size);
        for (int i = 0; i < values.length; i++)
            method_15210(i, values[i]);
    }

    public class_3508(int elementBits, int size, long[] data) {
        if (elementBits < 1 || elementBits > 32)
            throw new IllegalArgumentException("Element bits must be 1..32, got " + elementBits);
        this.elementBits = elementBits;
        this.size = size;
        this.maxValue = (1L << elementBits) - 1L;
        this.elementsPerLong = (char) (64 / elementBits);
        int length = (size + this.elementsPerLong - 1) / this.elementsPerLong;
        if (data != null && data.length != length)
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
        this.data = data != null ? data : new long[length];
    }

    @Override
    public void method_15210(int index, int value) {
        // Neither index nor value is range-checked here, where the game rejects both. A too-large
        // value is silently cut to its low elementBits.
        int cell = index / this.elementsPerLong;
        int shift = (index - cell * this.elementsPerLong) * this.elementBits;
        this.data[cell] = this.data[cell] & ~(this.maxValue << shift) | ((long) value & this.maxValue) << shift;
    }

    @Override
    public int method_15211(int index) {
        int cell = index / this.elementsPerLong;
        int shift = (index - cell * this.elementsPerLong) * this.elementBits;
        return (int) (this.data[cell] >> shift & this.maxValue);
    }

    @Override
    public long[] method_15212() {
        return this.data;
    }

    public int size() {
        return this.size;
    }
}
