// Stand-in for Fabric API's FluidRenderHandlerRegistryImpl: the handler of each fluid, by fluid.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_3611;

final class FluidRenderHandlerRegistryImpl implements FluidRenderHandlerRegistry {
    private final Map<class_3611, FluidRenderHandler> handlers = new HashMap<>();

    @Override
    public FluidRenderHandler get(class_3611 fluid) {
        return this.handlers.get(fluid);
    }

    @Override
    public void register(class_3611 fluid, FluidRenderHandler handler) {
        this.handlers.put(fluid, handler);
    }
}
