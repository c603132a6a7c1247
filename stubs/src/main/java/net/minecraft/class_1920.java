package net.minecraft;

// Stand-in for Minecraft's BlockRenderView.
public interface class_1920 extends class_1922 {
    // isSkyVisible
    boolean method_8311(class_2338 pos);
}
