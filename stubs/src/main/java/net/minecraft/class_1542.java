package net.minecraft;

// Stand-in for Minecraft's ItemEntity: a dropped stack.
public class class_1542 extends class_1297 {
    private class_1799 stack;
    private int pickupDelay;

    /**
     * Starts at rest, whereas Minecraft's item entity gets a small random velocity.
     */
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        super(world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack, double velocityX, double velocityY, double velocityZ) {
        this(world, x, y, z, stack);
        method_18799(new class_243(velocityX, velocityY, velocityZ));
    }

    // getStack
    public class_1799 method_6983() {
        return this.stack;
    }

    // setToDefaultPickupDelay
    public void method_6988() {
        this.pickupDelay = 10;
    }
}
