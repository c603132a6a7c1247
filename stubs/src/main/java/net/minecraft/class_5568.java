package net.minecraft;

import java.util.UUID;

// Stand-in for Minecraft's EntityLike.
public interface class_5568 {
    // getId
    int method_5628();

    // getUuid
    UUID method_5667();

    // getBlockPos
    class_2338 method_24515();
}
