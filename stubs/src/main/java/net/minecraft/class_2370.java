package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Stand-in for Minecraft's SimpleRegistry (and SimpleDefaultedRegistry when a default id is given): ids and raw ids in registration order.
public class class_2370<T> implements class_7922<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new IdentityHashMap<>();
    private final List<T> rawIds = new ArrayList<>();

    public class_2370(class_5321<? extends class_2378<T>> key, class_2960 defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    void add(class_2960 id, T value) {
        // No frozen check here; Minecraft's SimpleRegistry throws when a value is registered after
        // the registry is frozen.
        if (this.byId.containsKey(id))
            throw new IllegalStateException("Duplicate registration of " + id + " in " + this.key.method_29177());
        if (this.ids.containsKey(value))
            throw new IllegalStateException("Value registered twice in " + this.key.method_29177() + ": " + id + " and " + this.ids.get(value));
        this.byId.put(id, value);
        this.ids.put(value, id);
        this.rawIds.add(value);
    }

    @Override
    public class_2960 method_10221(T value) {
        class_2960 id = this.ids.get(value);
        return id == null ? this.defaultId : id;
    }

    @Override
    public T method_10223(class_2960 id) {
        T value = id == null ? null : this.byId.get(id);
        return value == null && this.defaultId != null ? this.byId.get(this.defaultId) : value;
    }

    @Override
    public boolean method_10250(class_2960 id) {
        return this.byId.containsKey(id);
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() {
        return this.key;
    }

    @Override
    public Set<class_2960> method_10235() {
        return this.byId.keySet();
    }

    @Override
    public class_2960 method_10137() {
        return this.defaultId;
    }

    @Override
    public int method_10206(T value) {
        // Unknown values and raw ids give -1 and null here even with a default id; Minecraft's
        // SimpleDefaultedRegistry answers them with the default entry's raw id and value.
        return this.rawIds.indexOf(value);
    }

    @Override
    public T method_10200(int rawId) {
        return rawId >= 0 && rawId < this.rawIds.size() ? this.rawIds.get(rawId) : null;
    }

    @Override
    public int method_10204() {
        return this.rawIds.size();
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(this.rawIds).iterator();
    }
}
