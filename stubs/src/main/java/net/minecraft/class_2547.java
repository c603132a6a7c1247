package net.minecraft;

// Stand-in for Minecraft's PacketListener.
public interface class_2547 {
}
