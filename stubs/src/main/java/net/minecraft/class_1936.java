package net.minecraft;

import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's WorldAccess.
public interface class_1936 extends class_4538, class_1924, class_1945 {
    // playSound
    void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch);

    // getServer
    MinecraftServer method_8503();
}
