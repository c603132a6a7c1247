package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Stand-in for Minecraft's StateManager: every combination of the owner's property values, one state each.
public class class_2689<O, S extends class_2688<O, S>> {
    private final O owner;
    private final List<S> states = new ArrayList<>();
    private final Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new HashMap<>();

    private class_2689(O owner, List<class_2769<?>> properties, class_2691<O, S> factory) {
        this.owner = owner;
        List<Map<class_2769<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combination : combinations) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> entries = new LinkedHashMap<>(combination);
                    entries.put(property, value);
                    next.add(entries);
                }
            }
            combinations = next;
        }
        for (Map<class_2769<?>, Comparable<?>> entries : combinations) {
            S state = factory.create(owner, entries);
            state.bind(this);
            this.states.add(state);
            this.byEntries.put(state.getEntries(), state);
        }
    }

    S find(Map<class_2769<?>, Comparable<?>> entries, class_2769<?> property, Comparable<?> value) {
        Map<class_2769<?>, Comparable<?>> wanted = new HashMap<>(entries);
        wanted.put(property, value);
        S state = this.byEntries.get(wanted);
        if (state == null)
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this.owner + ", it is not an allowed value");
        return state;
    }

    // getDefaultState
    public S method_11664() {
        return this.states.get(0);
    }

    // getStates
    public List<S> method_11662() {
        // This returns the manager's own modifiable list, whereas Minecraft's getStates returns an
        // immutable list.
        return this.states;
    }

    // Stand-in for Minecraft's StateManager.Factory.
    @FunctionalInterface
    public interface class_2691<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }

    // Stand-in for Minecraft's StateManager.Builder.
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        // add
        public class_2689.class_2690<O, S> method_11667(class_2769<?>... properties) {
            for (class_2769<?> property : properties) {
                // Only duplicate names are rejected here; Minecraft's builder also rejects badly
                // named properties or values and properties with one or no values.
                if (this.properties.stream().anyMatch(existing -> existing.method_11899().equals(property.method_11899())))
                    throw new IllegalArgumentException(this.owner + " has duplicate property " + property.method_11899());
                this.properties.add(property);
            }
            return this;
        }

        // build
        public class_2689<O, S> method_11668(class_2691<O, S> factory) {
            return new class_2689<>(this.owner, this.properties, factory);
        }
    }
}
