package net.minecraft;

import java.util.Collection;
import java.util.Optional;

// Stand-in for Minecraft's Property: a named block-state property with its possible values.
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    // getName
    public String method_11899() {
        return this.name;
    }

    // getType
    public Class<T> method_11902() {
        return this.type;
    }

    // getValues
    public abstract Collection<T> method_11898();

    // name
    public abstract String method_11901(T value);

    @Override
    public String toString() {
        return "Property{name=" + this.name + ", values=" + method_11898() + "}";
    }
}
