package net.minecraft;

// Stand-in for Minecraft's RegistryKey: a registry id and a value id.
public class class_5321<T> {
    private final class_2960 registry;
    private final class_2960 value;

    private class_5321(class_2960 registry, class_2960 value) {
        this.registry = registry;
        this.value = value;
    }

    // of
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
        return new class_5321<>(registry.value, value);
    }

    // ofRegistry
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) {
        return new class_5321<>(new class_2960("root"), registry);
    }

    // getValue
    public class_2960 method_29177() {
        return this.value;
    }

    @Override
    public boolean equals(Object other) {
        // Keys compare by registry and value; Minecraft interns its keys, so equal keys there are
        // the same instance.
        return other instanceof class_5321<?> key && key.registry.equals(this.registry) && key.value.equals(this.value);
    }

    @Override
    public int hashCode() {
        return 31 * this.registry.hashCode() + this.value.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registry + " / " + this.value + "]";
    }
}
