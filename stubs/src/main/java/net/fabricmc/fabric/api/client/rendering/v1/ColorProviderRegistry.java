// Stand-in for Fabric API's ColorProviderRegistry: keeps the color provider of each item.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1792;
import net.minecraft.class_1935;
import net.minecraft.class_326;

public final class ColorProviderRegistry<T, P> {
    public static final ColorProviderRegistry<class_1935, class_326> ITEM = new ColorProviderRegistry<>();
    private final Map<Object, P> providers = new HashMap<>();

    @SafeVarargs
    public final void register(P provider, T... objects) {
        for (T object : objects)
            this.providers.put(object instanceof class_1935 convertible ? convertible.method_8389() : object, provider);
    }

    public P get(class_1792 item) {
        return this.providers.get(item);
    }
}
