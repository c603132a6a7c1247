package net.minecraft;

// Stand-in for Minecraft's Camera.
public class class_4184 {
    private class_243 pos = new class_243(0.0, 0.0, 0.0);

    // getPos
    public class_243 method_19326() {
        return this.pos;
    }
}
