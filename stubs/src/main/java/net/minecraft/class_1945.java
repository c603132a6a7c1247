package net.minecraft;

// Stand-in for Minecraft's ModifiableWorld.
public interface class_1945 {
    // setBlockState
    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    // breakBlock
    boolean method_22352(class_2338 pos, boolean drop);

    // spawnEntity
    boolean method_8649(class_1297 entity);
}
