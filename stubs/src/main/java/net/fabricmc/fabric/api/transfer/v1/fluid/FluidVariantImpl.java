// Stand-in for Fabric API's FluidVariantImpl: a fluid, without NBT.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.minecraft.class_2487;
import net.minecraft.class_3611;

record FluidVariantImpl(class_3611 fluid) implements FluidVariant {
    @Override
    public boolean isBlank() {
        // Null is blank here, while Fabric API checks for the empty fluid.
        return this.fluid == null;
    }

    @Override
    public class_3611 getObject() {
        return this.fluid;
    }

    @Override
    public class_2487 getNbt() {
        return null;
    }
}
