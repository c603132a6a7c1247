package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Minecraft's NbtList: NBT values of one type, in order.
public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values;
    private byte type;

    public class_2499() {
        this(new ArrayList<>(), (byte) 0);
    }

    public class_2499(List<class_2520> values, byte type) {
        this.values = values;
        this.type = type;
    }

    byte getHeldType() {
        return this.type;
    }

    @Override
    public byte method_10711() {
        return 9;
    }

    @Override
    public class_2520 method_10707() {
        List<class_2520> copy = new ArrayList<>();
        this.values.forEach(value -> copy.add(value.method_10707()));
        return new class_2499(copy, this.type);
    }

    // getCompound
    public class_2487 method_10602(int index) {
        return index >= 0 && index < this.values.size() && this.values.get(index) instanceof class_2487 compound ? compound : new class_2487();
    }

    @Override
    public class_2520 get(int index) {
        return this.values.get(index);
    }

    @Override
    public int size() {
        return this.values.size();
    }

    @Override
    public void add(int index, class_2520 element) {
        if (this.type == 0)
            this.type = element.method_10711();
        else if (this.type != element.method_10711())
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711() + " to list of " + this.type);
        this.values.add(index, element);
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        // No type check here; Minecraft's NbtList throws when the new element's type differs from
        // the list's.
        return this.values.set(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        // The held type stays after the last element is removed; Minecraft's NbtList resets it to
        // 0 when the list becomes empty.
        return this.values.remove(index);
    }
}
