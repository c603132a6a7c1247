// Stand-in for Fabric API's DimensionRenderingRegistry: keeps the cloud renderer of each dimension.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public interface DimensionRenderingRegistry {
    static void registerCloudRenderer(class_5321<class_1937> key, CloudRenderer renderer) {
        DimensionRenderingRegistryImpl.CLOUD_RENDERERS.put(key, renderer);
    }

    static CloudRenderer getCloudRenderer(class_5321<class_1937> key) {
        return DimensionRenderingRegistryImpl.CLOUD_RENDERERS.get(key);
    }

    @FunctionalInterface
    interface CloudRenderer {
        void render(WorldRenderContext context);
    }
}
