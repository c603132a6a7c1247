package net.minecraft;

// Stand-in for Minecraft's TooltipContext.
public interface class_1836 {
    class_1836 BASIC = () -> false;

    // isAdvanced
    boolean method_8035();
}
