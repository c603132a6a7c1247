package net.minecraft;

import java.util.Set;

// Stand-in for Minecraft's BlockEntityType: the factory and the blocks it is valid for.
public class class_2591<T extends class_2586> {
    private final class_2591.class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    public class_2591(class_2591.class_5559<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = blocks;
    }

    // instantiate
    public T method_11032(class_2338 pos, class_2680 state) {
        return this.factory.create(pos, state);
    }

    // supports
    public boolean method_20526(class_2680 state) {
        return this.blocks.contains(state.method_26204());
    }

    // Stand-in for Minecraft's BlockEntityType.BlockEntityFactory.
    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
