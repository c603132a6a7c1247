/*
 * Namespace and path identifier; bad characters throw IllegalArgumentException here, where
 * Minecraft throws its own runtime identifier exception.
 */
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;

// Stand-in for Minecraft's Identifier: a namespace and a path.
public class class_2960 implements Comparable<class_2960> {
    public static final Codec<class_2960> field_25139 = input -> new class_2960(input.getAsString()); // CODEC
    private final String namespace;
    private final String path;

    public class_2960(String id) {
        this(split(id));
    }

    public class_2960(String namespace, String path) {
        if (!isValid(namespace, "abcdefghijklmnopqrstuvwxyz0123456789_-.") || !isValid(path, "abcdefghijklmnopqrstuvwxyz0123456789_-./"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public class_2960(String[] parts) {
        this(parts[0], parts[1]);
    }

    private static String[] split(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new String[] {"minecraft", id} : new String[] {colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1)};
    }

    private static boolean isValid(String text, String allowed) {
        for (int i = 0; i < text.length(); i++)
            if (allowed.indexOf(text.charAt(i)) < 0)
                return false;
        return true;
    }

    // tryParse
    public static class_2960 method_12829(String id) {
        try {
            return new class_2960(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // getPath
    public String method_12832() {
        return this.path;
    }

    // getNamespace
    public String method_12836() {
        return this.namespace;
    }

    // withPath
    public class_2960 method_45134(UnaryOperator<String> pathFunction) {
        return new class_2960(this.namespace, pathFunction.apply(this.path));
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public int compareTo(class_2960 other) {
        int byPath = this.path.compareTo(other.path);
        return byPath != 0 ? byPath : this.namespace.compareTo(other.namespace);
    }
}
