// Stand-in for Fabric API's ResourceManagerHelper: the reload listeners of each resource type, run on load.
package net.fabricmc.fabric.api.resource;

import net.minecraft.class_3264;
import net.minecraft.class_3300;

public interface ResourceManagerHelper {
    static ResourceManagerHelper get(class_3264 type) {
        return ResourceManagerHelperImpl.get(type);
    }

    void registerReloadListener(IdentifiableResourceReloadListener listener);

    /** The host's reload: every listener registered for this type reads the manager, in order. */
    void reload(class_3300 manager);
}
