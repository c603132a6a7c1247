package net.minecraft;

// Stand-in for Minecraft's IndexedIterable: values with raw ids.
public interface class_2359<T> extends Iterable<T> {
    // getRawId
    int method_10206(T value);

    // get
    T method_10200(int rawId);

    // size
    int method_10204();
}
