// Stand-in for Fabric API's BlockApiLookup: finds an API at a block position through the registered providers.
package net.fabricmc.fabric.api.lookup.v1.block;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

public interface BlockApiLookup<A, C> {
    default A find(class_1937 world, class_2338 pos, C context) {
        return find(world, pos, null, null, context);
    }

    A find(class_1937 world, class_2338 pos, class_2680 state, class_2586 blockEntity, C context);

    void registerFallback(Provider<A, C> provider);

    @FunctionalInterface
    interface Provider<A, C> {
        A find(class_1937 world, class_2338 pos, C context);
    }
}
