// Stand-in for Fabric API's DimensionRenderingRegistryImpl: the cloud renderer of each dimension.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

final class DimensionRenderingRegistryImpl {
    static final Map<class_5321<class_1937>, DimensionRenderingRegistry.CloudRenderer> CLOUD_RENDERERS = new HashMap<>();

    private DimensionRenderingRegistryImpl() {
    }
}
