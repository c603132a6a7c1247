package net.minecraft;

// Stand-in for Minecraft's StructureAccessor (the stand-in has no structures).
public class class_5138 {
}
