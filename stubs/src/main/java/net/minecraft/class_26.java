package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

// Stand-in for Minecraft's PersistentStateManager: states by name; save() writes the dirty ones as NBT, and a state not loaded yet is read back from that NBT.
public class class_26 {
    private final Map<String, class_18> loaded = new HashMap<>();
    private final Map<String, class_2487> saved = new HashMap<>();

    public class_26(java.io.File directory, Object dataFixer) {
    }

    // getOrCreate
    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        class_18 state = this.loaded.get(id);
        if (state == null) {
            class_2487 nbt = this.saved.get(id);
            state = nbt != null ? readFunction.apply(nbt.method_10562("data")) : supplier.get();
            this.loaded.put(id, state);
        }
        return (T) state;
    }

    // save
    public void method_125() {
        this.loaded.forEach((id, state) -> {
            if (state.method_79()) {
                class_2487 nbt = new class_2487();
                nbt.method_10566("data", state.method_75(new class_2487()));
                this.saved.put(id, nbt);
                state.method_78(false);
            }
        });
    }

    /** Drops the loaded states, as a restart would; the next getOrCreate reads what save() wrote. */
    public void unloadAll() {
        this.loaded.clear();
    }
}
