// Stand-in for Fabric API's ResourceManagerHelperImpl: one helper per resource type, keeping its reload listeners.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

final class ResourceManagerHelperImpl implements ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, key -> new ResourceManagerHelperImpl());
    }

    @Override
    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener listener : this.listeners) {
            // Listeners that are not synchronous reloaders are skipped, whereas Fabric API runs
            // every listener through the game's reload.
            if (listener instanceof class_4013 reloader)
                reloader.method_14491(manager);
        }
    }
}
