// Stand-in for Fabric API's BlockApiLookup: asks each registered provider in turn.
package net.fabricmc.fabric.api.transfer.v1.lookup;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1937;
import net.minecraft.class_2338;

public final class BlockApiLookup<A, C> {
    private final List<Provider<A, C>> providers = new ArrayList<>();

    public A find(class_1937 world, class_2338 pos, C context) {
        for (Provider<A, C> provider : this.providers) {
            A api = provider.find(world, pos, context);
            if (api != null)
                return api;
        }
        return null;
    }

    public void registerFallback(Provider<A, C> provider) {
        this.providers.add(provider);
    }

    @FunctionalInterface
    public interface Provider<A, C> {
        A find(class_1937 world, class_2338 pos, C context);
    }
}
