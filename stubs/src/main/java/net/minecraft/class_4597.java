package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Minecraft's VertexConsumerProvider (the stand-in has no renderer: it counts what was drawn).
public interface class_4597 {
    // Stand-in for Minecraft's VertexConsumerProvider.Immediate.
    class class_4598 implements class_4597 {
        /** The block states rendered into this provider since the last draw(). */
        public final List<class_2680> renderedStates = new ArrayList<>();

        // draw
        public void method_22993() {
        }
    }
}
