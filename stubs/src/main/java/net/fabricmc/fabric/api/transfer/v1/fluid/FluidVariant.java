// Stand-in for Fabric API's FluidVariant.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.transfer.v1.storage.TransferVariant;
import net.minecraft.class_3611;

public interface FluidVariant extends TransferVariant<class_3611> {
    /**
     * No flowing-fluid check here, unlike Fabric API, which throws.
     */
    static FluidVariant of(class_3611 fluid) {
        return new FluidVariantImpl(fluid);
    }

    default class_3611 getFluid() {
        return getObject();
    }
}
