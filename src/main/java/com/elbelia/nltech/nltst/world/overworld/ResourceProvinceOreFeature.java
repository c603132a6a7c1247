/*
 * Adapts the shared resource-province engine to a world-generation feature by handing each
 * placement call to it.
 */
package com.elbelia.nltech.nltst.world.overworld;

import com.mojang.serialization.Codec;

import net.minecraft.class_3031;
import net.minecraft.class_3111;
import net.minecraft.class_5821;

public final class ResourceProvinceOreFeature extends class_3031<class_3111> {
    public ResourceProvinceOreFeature(Codec<class_3111> codec) {
        super(codec);
    }

    /**
     * Reports success only when the engine's returned count is above zero.
     */
    @Override
    public boolean method_13151(class_5821<class_3111> context) {
        return ResourceProvinceEngine.get().generate(context) > 0;
    }
}
