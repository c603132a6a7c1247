package net.minecraft;

import java.util.HashMap;
import java.util.Map;

// Stand-in for Minecraft's HandledScreens: the screen provider of each screen handler type.
public class class_3929 {
    private static final Map<class_3917<?>, class_3929.class_3930<?, ?>> PROVIDERS = new HashMap<>();

    private class_3929() {
    }

    // register
    public static <M extends class_1703, U extends class_437 & class_3936<M>> void method_17542(class_3917<? extends M> type, class_3929.class_3930<M, U> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The screen for a handler of this type, from the registered provider. */
    @SuppressWarnings("unchecked")
    public static <T extends class_1703> class_437 create(class_3917<T> type, T handler, class_1661 inventory, class_2561 title) {
        class_3929.class_3930<T, ?> provider = (class_3929.class_3930<T, ?>) PROVIDERS.get(type);
        if (provider == null)
            throw new IllegalStateException("No screen registered for screen handler type " + class_7923.field_41187.method_10221(type));
        return provider.create(handler, inventory, title);
    }

    // Stand-in for Minecraft's HandledScreens.Provider.
    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437> {
        U create(T handler, class_1661 playerInventory, class_2561 title);
    }
}
