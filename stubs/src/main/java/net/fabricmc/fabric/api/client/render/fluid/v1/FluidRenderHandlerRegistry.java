// Stand-in for Fabric API's FluidRenderHandlerRegistry: keeps the handler of each fluid.
package net.fabricmc.fabric.api.client.render.fluid.v1;

import net.minecraft.class_3611;

public interface FluidRenderHandlerRegistry {
    FluidRenderHandlerRegistry INSTANCE = new FluidRenderHandlerRegistryImpl();

    FluidRenderHandler get(class_3611 fluid);

    void register(class_3611 fluid, FluidRenderHandler handler);

    default void register(class_3611 still, class_3611 flowing, FluidRenderHandler handler) {
        register(still, handler);
        register(flowing, handler);
    }
}
