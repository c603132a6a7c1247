package net.minecraft;

import java.util.Optional;

// Stand-in for Minecraft's RegistryEntry: a value with its key.
public interface class_6880<T> {
    // value
    T comp_349();

    // getKey
    Optional<class_5321<T>> method_40230();

    // isIn
    default boolean method_40220(class_6862<T> tag) {
        // Checks the tag's member set; Minecraft checks tags bound to entries.
        return tag.contains(comp_349());
    }

    // of
    static <T> class_6880<T> of(class_5321<T> key, T value) {
        return new class_6880<>() {
            @Override
            public T comp_349() {
                return value;
            }

            @Override
            public Optional<class_5321<T>> method_40230() {
                return Optional.ofNullable(key);
            }
        };
    }
}
