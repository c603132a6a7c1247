// Stand-in for Fabric API's BlockRenderLayerMapImpl: puts each layer into BlockRenderLayerMap.layers.
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_3611;

final class BlockRenderLayerMapImpl implements BlockRenderLayerMap {
    @Override
    public void putBlock(class_2248 block, class_1921 layer) {
        // Only recorded here; Fabric API also sets the block's render layer.
        layers.put(block, layer);
    }

    @Override
    public void putFluids(class_1921 layer, class_3611... fluids) {
        for (class_3611 fluid : fluids)
            layers.put(fluid, layer);
    }
}
