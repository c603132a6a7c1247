package net.minecraft;

import java.util.List;

// Stand-in for Minecraft's EntityView.
public interface class_1924 {
    // getPlayers
    List<? extends class_1657> method_18456();
}
