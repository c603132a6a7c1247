package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

// Stand-in for Minecraft's NbtCompound: named NBT values.
public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries;

    public class_2487() {
        // Keys keep insertion order here; Minecraft's NbtCompound defaults to a HashMap, so its
        // key order is unspecified.
        this(new LinkedHashMap<>());
    }

    public class_2487(Map<String, class_2520> entries) {
        this.entries = entries;
    }

    /** A primitive, string or array value with its NBT type id. */
    record Value(byte type, Object value) implements class_2520 {
        @Override
        public byte method_10711() {
            return this.type;
        }

        @Override
        public class_2520 method_10707() {
            if (this.value instanceof int[] ints)
                return new Value(this.type, ints.clone());
            if (this.value instanceof long[] longs)
                return new Value(this.type, longs.clone());
            return this;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Value v && v.type == this.type && Objects.deepEquals(v.value, this.value);
        }

        @Override
        public int hashCode() {
            return this.type;
        }
    }

    @Override
    public byte method_10711() {
        return 10;
    }

    // copy
    public class_2487 method_10553() {
        Map<String, class_2520> copy = new LinkedHashMap<>();
        this.entries.forEach((key, value) -> copy.put(key, value.method_10707()));
        return new class_2487(copy);
    }

    @Override
    public class_2520 method_10707() {
        return method_10553();
    }

    // getKeys
    public java.util.Set<String> method_10541() {
        return this.entries.keySet();
    }

    // get
    public class_2520 method_10580(String key) {
        return this.entries.get(key);
    }

    // put
    public class_2520 method_10566(String key, class_2520 element) {
        return this.entries.put(key, element);
    }

    private void putValue(String key, int type, Object value) {
        this.entries.put(key, new Value((byte) type, value));
    }

    private Object value(String key, int type) {
        class_2520 element = this.entries.get(key);
        return element instanceof Value value && (value.type == type || type == 99 && value.type >= 1 && value.type <= 6) ? value.value : null;
    }

    private Number number(String key) {
        return value(key, 99) instanceof Number number ? number : 0;
    }

    // putInt
    public void method_10569(String key, int value) {
        putValue(key, 3, value);
    }

    // putLong
    public void method_10544(String key, long value) {
        putValue(key, 4, value);
    }

    // putFloat
    public void method_10548(String key, float value) {
        putValue(key, 5, value);
    }

    // putDouble
    public void method_10549(String key, double value) {
        putValue(key, 6, value);
    }

    // putByte
    public void method_10567(String key, byte value) {
        putValue(key, 1, value);
    }

    // getByte
    public byte method_10571(String key) {
        return number(key).byteValue();
    }

    // putBoolean
    public void method_10556(String key, boolean value) {
        putValue(key, 1, (byte) (value ? 1 : 0));
    }

    // putString
    public void method_10582(String key, String value) {
        putValue(key, 8, Objects.requireNonNull(value));
    }

    // putIntArray
    public void method_10539(String key, int[] value) {
        putValue(key, 11, value.clone());
    }

    // putLongArray
    public void method_10564(String key, long[] value) {
        putValue(key, 12, value.clone());
    }

    // putUuid
    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        method_10539(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    // getInt
    public int method_10550(String key) {
        return number(key).intValue();
    }

    // getLong
    public long method_10537(String key) {
        return number(key).longValue();
    }

    // getFloat
    public float method_10583(String key) {
        return number(key).floatValue();
    }

    // getDouble
    public double method_10574(String key) {
        return number(key).doubleValue();
    }

    // getBoolean
    public boolean method_10577(String key) {
        return number(key).byteValue() != 0;
    }

    // getString
    public String method_10558(String key) {
        return value(key, 8) instanceof String text ? text : "";
    }

    // getIntArray
    public int[] method_10561(String key) {
        return value(key, 11) instanceof int[] ints ? ints : new int[0];
    }

    // getLongArray
    public long[] method_10565(String key) {
        return value(key, 12) instanceof long[] longs ? longs : new long[0];
    }

    // getUuid
    public UUID method_25926(String key) {
        int[] ints = method_10561(key);
        if (ints.length != 4)
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + ints.length + ".");
        return new UUID((long) ints[0] << 32 | ints[1] & 4294967295L, (long) ints[2] << 32 | ints[3] & 4294967295L);
    }

    // containsUuid
    public boolean method_25928(String key) {
        return value(key, 11) instanceof int[] ints && ints.length == 4;
    }

    // getCompound
    public class_2487 method_10562(String key) {
        return this.entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    // getList
    public class_2499 method_10554(String key, int type) {
        if (this.entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.getHeldType() == type))
            return list;
        return new class_2499();
    }

    // contains
    public boolean method_10545(String key) {
        return this.entries.containsKey(key);
    }

    // contains
    public boolean method_10573(String key, int type) {
        class_2520 element = this.entries.get(key);
        if (element == null)
            return false;
        byte actual = element.method_10711();
        return actual == type || type == 99 && actual >= 1 && actual <= 6;
    }

    // remove
    public void method_10551(String key) {
        this.entries.remove(key);
    }

    // isEmpty
    public boolean method_33133() {
        return this.entries.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && compound.entries.equals(this.entries);
    }

    @Override
    public int hashCode() {
        return this.entries.hashCode();
    }

    @Override
    public String toString() {
        // Prints the map with record values, such as {a=Value[type=3, value=1]}, unlike
        // Minecraft's NbtCompound, which prints SNBT text.
        return this.entries.toString();
    }
}
