// Stand-in for Fabric API's ResourceManagerHelper: the reload listeners of each resource type, run on load.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, key -> new ResourceManagerHelper());
    }

    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        this.listeners.add(listener);
    }

    /** The host's reload: every listener registered for this type reads the manager, in order. */
    public void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener listener : this.listeners) {
            if (listener instanceof class_4013 reloader)
                reloader.method_14491(manager);
        }
    }
}
