// Stand-in for Fabric API's BlockRenderLayerMap: keeps the render layer given to each block and fluid.
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.class_1921;
import net.minecraft.class_2248;
import net.minecraft.class_3611;

public interface BlockRenderLayerMap {
    BlockRenderLayerMap INSTANCE = new BlockRenderLayerMapImpl();
    /** The layer of each block and fluid put into the map (read back by the stand-in's callers). */
    Map<Object, class_1921> layers = new LinkedHashMap<>();

    void putBlock(class_2248 block, class_1921 layer);

    void putFluids(class_1921 layer, class_3611... fluids);
}
