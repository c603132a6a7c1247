// Stand-in for Fabric API's ColorProviderRegistry: keeps the color provider of each item.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_1935;
import net.minecraft.class_326;

public interface ColorProviderRegistry<T, P> {
    ColorProviderRegistry<class_1935, class_326> ITEM = new ColorProviderRegistryImpl<>();

    void register(P provider, T... objects);

    P get(T object);
}
