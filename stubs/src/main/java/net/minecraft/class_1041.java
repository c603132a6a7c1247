package net.minecraft;

// Stand-in for Minecraft's Window: 854x480 at GUI scale 2.
public class class_1041 {
    // getHandle
    public long method_4490() {
        return 1L;
    }

    // getScaledWidth
    public int method_4486() {
        return 427;
    }

    // getScaledHeight
    public int method_4502() {
        return 240;
    }
}
