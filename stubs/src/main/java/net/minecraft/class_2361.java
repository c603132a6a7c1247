package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Stand-in for Minecraft's IdList: raw ids handed out in order of addition.
public class class_2361<T> implements class_2359<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    // add
    public void method_10205(T value) {
        // A value added twice keeps its first id here; Minecraft's IdList gives it the next id
        // instead.
        if (this.ids.putIfAbsent(value, this.values.size()) == null)
            this.values.add(value);
    }

    @Override
    public int method_10206(T value) {
        return this.ids.getOrDefault(value, -1);
    }

    @Override
    public T method_10200(int rawId) {
        return rawId >= 0 && rawId < this.values.size() ? this.values.get(rawId) : null;
    }

    @Override
    public int method_10204() {
        return this.values.size();
    }

    @Override
    public Iterator<T> iterator() {
        return this.values.iterator();
    }
}
