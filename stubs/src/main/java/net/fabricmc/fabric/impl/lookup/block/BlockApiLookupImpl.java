// Stand-in for Fabric API's BlockApiLookupImpl: asks each registered provider in turn.
package net.fabricmc.fabric.impl.lookup.block;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

public final class BlockApiLookupImpl<A, C> implements BlockApiLookup<A, C> {
    private final List<Provider<A, C>> providers = new ArrayList<>();

    /**
     * Only fallbacks run and state and blockEntity go unused, while Fabric API tries block
     * providers first.
     */
    @Override
    public A find(class_1937 world, class_2338 pos, class_2680 state, class_2586 blockEntity, C context) {
        for (Provider<A, C> provider : this.providers) {
            A api = provider.find(world, pos, context);
            if (api != null)
                return api;
        }
        return null;
    }

    @Override
    public void registerFallback(Provider<A, C> provider) {
        this.providers.add(provider);
    }
}
