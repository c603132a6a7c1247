package net.minecraft;

import java.util.Optional;

// Stand-in for Minecraft's Registry.
public interface class_2378<T> extends class_2359<T> {
    // getId
    class_2960 method_10221(T value);

    // get
    T method_10223(class_2960 id);

    // getOrEmpty
    default Optional<T> method_17966(class_2960 id) {
        return method_10250(id) ? Optional.ofNullable(method_10223(id)) : Optional.empty();
    }

    // containsId
    boolean method_10250(class_2960 id);

    // getKey
    class_5321<? extends class_2378<T>> method_30517();

    // getIds
    java.util.Set<class_2960> method_10235();

    // register
    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        ((class_2370<V>) registry).add(id, value);
        return value;
    }
}
