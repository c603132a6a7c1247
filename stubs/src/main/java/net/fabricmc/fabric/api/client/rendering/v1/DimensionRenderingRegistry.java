// Stand-in for Fabric API's DimensionRenderingRegistry: keeps the cloud renderer of each dimension.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class DimensionRenderingRegistry {
    private static final Map<class_5321<class_1937>, CloudRenderer> CLOUD_RENDERERS = new HashMap<>();

    private DimensionRenderingRegistry() {
    }

    public static void registerCloudRenderer(class_5321<class_1937> key, CloudRenderer renderer) {
        CLOUD_RENDERERS.put(key, renderer);
    }

    public static CloudRenderer getCloudRenderer(class_5321<class_1937> key) {
        return CLOUD_RENDERERS.get(key);
    }

    @FunctionalInterface
    public interface CloudRenderer {
        void render(WorldRenderContext context);
    }
}
