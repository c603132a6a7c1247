package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Stand-in for Minecraft's TagKey: a registry and a tag id; the members of each tag are kept here.
public final class class_6862<T> {
    /**
     * Minecraft keeps tag contents on registry entries, not in TagKey; here one static map holds
     * them, keyed by registry and id.
     */
    private static final Map<class_6862<?>, Set<Object>> MEMBERS = new HashMap<>();
    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        this.registry = registry;
        this.id = id;
    }

    // of
    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) {
        return new class_6862<>(registry, id);
    }

    /** Puts values into this tag (the stand-in's vanilla tag data). */
    @SafeVarargs
    public final class_6862<T> add(T... values) {
        Set<Object> members = MEMBERS.computeIfAbsent(this, key -> new HashSet<>());
        for (T value : values)
            members.add(value);
        return this;
    }

    public boolean contains(Object value) {
        return MEMBERS.getOrDefault(this, Set.of()).contains(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_6862<?> tag && tag.registry.equals(this.registry) && tag.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        return 31 * this.registry.hashCode() + this.id.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + this.registry.method_29177() + " / " + this.id + "]";
    }
}
