package net.minecraft;

// Stand-in for Minecraft's Properties (the ones the mod and the stand-in's blocks use).
public class class_2741 {
    public static final class_2753 field_12481 = class_2753.method_11844("facing", class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034); // HORIZONTAL_FACING
    public static final class_2746 field_12489 = class_2746.method_11825("north"); // NORTH
    public static final class_2746 field_12487 = class_2746.method_11825("east"); // EAST
    public static final class_2746 field_12540 = class_2746.method_11825("south"); // SOUTH
    public static final class_2746 field_12527 = class_2746.method_11825("west"); // WEST
    public static final class_2746 field_12519 = class_2746.method_11825("up"); // UP
    public static final class_2746 field_12546 = class_2746.method_11825("down"); // DOWN
    public static final class_2746 field_12548 = class_2746.method_11825("lit"); // LIT
    public static final class_2746 field_12508 = class_2746.method_11825("persistent"); // PERSISTENT
    public static final class_2754<class_2350.class_2351> field_12496 = class_2754.method_11850("axis", class_2350.class_2351.class); // AXIS
    public static final class_2758 field_12490 = class_2758.method_11867("level", 1, 8); // LEVEL_1_8
    public static final class_2758 field_12538 = class_2758.method_11867("level", 0, 15); // LEVEL_15

    private class_2741() {
    }
}
