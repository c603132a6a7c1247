package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

// Stand-in for Minecraft's PacketByteBuf: a growable byte buffer with separate reader and writer indexes (Netty's ByteBuf layout, big-endian).
public class class_2540 {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public class_2540() {
        this(new byte[64], 0);
    }

    private class_2540(byte[] bytes, int writerIndex) {
        this.bytes = bytes;
        this.writerIndex = writerIndex;
    }

    /** The unread bytes, as a new buffer: what the loopback connection delivers. */
    public class_2540 copyForLoopback() {
        return new class_2540(Arrays.copyOfRange(this.bytes, this.readerIndex, Math.max(this.writerIndex, this.readerIndex + 1)), this.writerIndex - this.readerIndex);
    }

    public int readableBytes() {
        return this.writerIndex - this.readerIndex;
    }

    private void ensure(int extra) {
        if (this.writerIndex + extra > this.bytes.length)
            this.bytes = Arrays.copyOf(this.bytes, Math.max(this.bytes.length * 2, this.writerIndex + extra));
    }

    private int next() {
        if (this.readerIndex >= this.writerIndex)
            throw new IndexOutOfBoundsException("readerIndex(" + this.readerIndex + ") exceeds writerIndex(" + this.writerIndex + ")");
        return this.bytes[this.readerIndex++] & 0xFF;
    }

    public class_2540 writeByte(int value) {
        ensure(1);
        this.bytes[this.writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        return (byte) next();
    }

    public class_2540 writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return next() != 0;
    }

    public class_2540 writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8)
            writeByte(value >>> shift);
        return this;
    }

    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++)
            value = value << 8 | next();
        return value;
    }

    public class_2540 writeLong(long value) {
        for (int shift = 56; shift >= 0; shift -= 8)
            writeByte((int) (value >>> shift));
        return this;
    }

    public long readLong() {
        long value = 0L;
        for (int i = 0; i < 8; i++)
            value = value << 8 | next();
        return value;
    }

    public class_2540 writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public class_2540 writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // writeVarInt
    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    // readVarInt
    public int method_10816() {
        int value = 0;
        int shift = 0;
        int b;
        do {
            b = next();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35)
                throw new RuntimeException("VarInt too big");
        } while ((b & 128) != 0);
        return value;
    }

    // writeVarLong
    public class_2540 method_10791(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    // readVarLong
    public long method_10792() {
        long value = 0L;
        int shift = 0;
        int b;
        do {
            b = next();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70)
                throw new RuntimeException("VarLong too big");
        } while ((b & 128) != 0);
        return value;
    }

    // writeString
    public class_2540 method_10814(String value) {
        // No length limit here; Minecraft's PacketByteBuf rejects strings longer than 32767
        // characters when writing and reading.
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        method_10804(utf8.length);
        ensure(utf8.length);
        System.arraycopy(utf8, 0, this.bytes, this.writerIndex, utf8.length);
        this.writerIndex += utf8.length;
        return this;
    }

    // readString
    public String method_19772() {
        int length = method_10816();
        if (length > readableBytes())
            throw new IndexOutOfBoundsException("String length " + length + " exceeds the readable bytes");
        String value = new String(this.bytes, this.readerIndex, length, StandardCharsets.UTF_8);
        this.readerIndex += length;
        return value;
    }

    // writeIdentifier
    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    // readIdentifier
    public class_2960 method_10810() {
        return new class_2960(method_19772());
    }

    // writeBlockPos
    public class_2540 method_10807(class_2338 pos) {
        return writeLong(pos.method_10063());
    }

    // readBlockPos
    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }

    // writeEnumConstant
    public class_2540 method_10817(Enum<?> value) {
        return method_10804(value.ordinal());
    }

    // readEnumConstant
    public <T extends Enum<T>> T method_10818(Class<T> type) {
        return type.getEnumConstants()[method_10816()];
    }

    // writeItemStack
    public class_2540 method_10793(class_1799 stack) {
        if (stack.method_7960())
            return writeBoolean(false);
        writeBoolean(true);
        method_10804(class_7923.field_41178.method_10206(stack.method_7909()));
        writeByte(stack.method_7947());
        // Writes the stack's NBT for every item; Minecraft's PacketByteBuf sends it only for
        // damageable items or items that sync their NBT, and null otherwise.
        return writeNbt(stack.method_7969());
    }

    // readItemStack
    public class_1799 method_10819() {
        if (!readBoolean())
            return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_10200(method_10816());
        class_1799 stack = new class_1799(item, readByte());
        stack.method_7980(readNbt());
        return stack;
    }

    // writeNbt
    public class_2540 writeNbt(class_2487 nbt) {
        if (nbt == null)
            return writeByte(0);
        writeElement(nbt);
        return this;
    }

    // readNbt
    public class_2487 readNbt() {
        int type = this.bytes[this.readerIndex] & 0xFF;
        if (type == 0) {
            next();
            return null;
        }
        return (class_2487) readElement();
    }

    /**
     * This layout, with a type byte before every value, varint counts and lengths, UTF-8 strings
     * with varint lengths and no end tag, is not the NBT binary format Minecraft's PacketByteBuf
     * writes, which uses int counts, short-prefixed modified UTF-8 strings and an end tag closing
     * each compound.
     */
    private void writeElement(class_2520 element) {
        writeByte(element.method_10711());
        if (element instanceof class_2487 compound) {
            method_10804(compound.method_10541().size());
            for (String key : compound.method_10541()) {
                method_10814(key);
                writeElement(compound.method_10580(key));
            }
        } else if (element instanceof class_2499 list) {
            method_10804(list.size());
            list.forEach(this::writeElement);
        } else {
            Object value = ((class_2487.Value) element).value();
            switch (element.method_10711()) {
                case 1 -> writeByte((Byte) value);
                case 3 -> writeInt((Integer) value);
                case 4 -> writeLong((Long) value);
                case 5 -> writeFloat((Float) value);
                case 6 -> writeDouble((Double) value);
                case 8 -> method_10814((String) value);
                case 11 -> {
                    method_10804(((int[]) value).length);
                    for (int i : (int[]) value)
                        writeInt(i);
                }
                case 12 -> {
                    method_10804(((long[]) value).length);
                    for (long l : (long[]) value)
                        writeLong(l);
                }
                default -> throw new IllegalArgumentException("Unknown NBT type " + element.method_10711());
            }
        }
    }

    private class_2520 readElement() {
        byte type = readByte();
        switch (type) {
            case 10 -> {
                Map<String, class_2520> entries = new LinkedHashMap<>();
                int size = method_10816();
                for (int i = 0; i < size; i++)
                    entries.put(method_19772(), readElement());
                return new class_2487(entries);
            }
            case 9 -> {
                class_2499 list = new class_2499();
                int size = method_10816();
                for (int i = 0; i < size; i++)
                    list.add(readElement());
                return list;
            }
            case 1 -> {
                return new class_2487.Value(type, readByte());
            }
            case 3 -> {
                return new class_2487.Value(type, readInt());
            }
            case 4 -> {
                return new class_2487.Value(type, readLong());
            }
            case 5 -> {
                return new class_2487.Value(type, readFloat());
            }
            case 6 -> {
                return new class_2487.Value(type, readDouble());
            }
            case 8 -> {
                return new class_2487.Value(type, method_19772());
            }
            case 11 -> {
                int[] ints = new int[method_10816()];
                for (int i = 0; i < ints.length; i++)
                    ints[i] = readInt();
                return new class_2487.Value(type, ints);
            }
            case 12 -> {
                long[] longs = new long[method_10816()];
                for (int i = 0; i < longs.length; i++)
                    longs[i] = readLong();
                return new class_2487.Value(type, longs);
            }
            default -> throw new IllegalArgumentException("Unknown NBT type " + type);
        }
    }
}
