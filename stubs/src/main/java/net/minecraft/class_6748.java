package net.minecraft;

// Stand-in for Minecraft's Blender (the stand-in blends nothing).
public class class_6748 {
}
