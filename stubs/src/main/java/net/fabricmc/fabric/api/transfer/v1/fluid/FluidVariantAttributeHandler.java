// Stand-in for Fabric API's FluidVariantAttributeHandler.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.minecraft.class_2561;

public interface FluidVariantAttributeHandler {
    /**
     * Always names water, unlike Fabric API's default.
     */
    default class_2561 getName(FluidVariant fluidVariant) {
        return class_2561.method_43471("block.minecraft.water");
    }

    default int getLuminance(FluidVariant variant) {
        return 0;
    }

    default int getTemperature(FluidVariant variant) {
        return FluidConstants.WATER_TEMPERATURE;
    }
}
