package net.minecraft;

// Stand-in for Minecraft's BlockRenderManager: records each block it is asked to render.
public class class_776 {
    // renderBlockAsEntity
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        if (vertexConsumers instanceof class_4597.class_4598 immediate)
            immediate.renderedStates.add(state);
    }
}
