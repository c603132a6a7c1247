package net.minecraft;

import java.util.Collection;
import java.util.Map;

// Stand-in for Minecraft's State: an owner (block or fluid) with one value per property.
public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> entries;
    private class_2689<O, ?> manager;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.owner = owner;
        this.entries = Map.copyOf(entries);
    }

    void bind(class_2689<O, ?> manager) {
        this.manager = manager;
    }

    Map<class_2769<?>, Comparable<?>> getEntries() {
        return this.entries;
    }

    // get
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = this.entries.get(property);
        if (value == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this.owner);
        return property.method_11902().cast(value);
    }

    // with
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        if (!this.entries.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this.owner);
        return (S) this.manager.find(this.entries, property, value);
    }

    // contains
    public boolean method_28498(class_2769<?> property) {
        return this.entries.containsKey(property);
    }

    // getProperties
    public Collection<class_2769<?>> method_28501() {
        return this.entries.keySet();
    }

    @Override
    public String toString() {
        // Entries print as the map's own text here; Minecraft prints them in brackets as
        // name=value pairs joined by commas.
        return this.owner + (this.entries.isEmpty() ? "" : this.entries.toString());
    }
}
