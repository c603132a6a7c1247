package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// Stand-in for Minecraft's IntProperty.
public class class_2758 extends class_2769<Integer> {
    private final List<Integer> values = new ArrayList<>();

    protected class_2758(String name, int min, int max) {
        super(name, Integer.class);
        // Unchecked here; Minecraft's IntProperty throws on a negative min or a max not above min.
        for (int i = min; i <= max; i++)
            this.values.add(i);
    }

    // of
    public static class_2758 method_11867(String name, int min, int max) {
        return new class_2758(name, min, max);
    }

    @Override
    public Collection<Integer> method_11898() {
        return this.values;
    }

    @Override
    public String method_11901(Integer value) {
        return value.toString();
    }
}
