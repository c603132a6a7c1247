// Stand-in for Fabric API's ColorProviderRegistryImpl: the provider of each object, items by their item.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1935;

final class ColorProviderRegistryImpl<T, P> implements ColorProviderRegistry<T, P> {
    private final Map<Object, P> providers = new HashMap<>();

    @Override
    public void register(P provider, T... objects) {
        for (T object : objects)
            this.providers.put(key(object), provider);
    }

    @Override
    public P get(T object) {
        return this.providers.get(key(object));
    }

    private static Object key(Object object) {
        return object instanceof class_1935 convertible ? convertible.method_8389() : object;
    }
}
