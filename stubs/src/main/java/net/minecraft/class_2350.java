package net.minecraft;

import java.util.Locale;

// Stand-in for Minecraft's Direction, in Minecraft's order (DOWN, UP, NORTH, SOUTH, WEST, EAST).
public enum class_2350 {
    field_11033(0, -1, 0), // DOWN
    field_11036(0, 1, 0), // UP
    field_11043(0, 0, -1), // NORTH
    field_11035(0, 0, 1), // SOUTH
    field_11039(-1, 0, 0), // WEST
    field_11034(1, 0, 0); // EAST

    private static final String[] NAMES = {"down", "up", "north", "south", "west", "east"};
    private final int offsetX;
    private final int offsetY;
    private final int offsetZ;

    class_2350(int offsetX, int offsetY, int offsetZ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    // getName
    public String method_10151() {
        return NAMES[ordinal()];
    }

    // getOpposite
    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }

    // rotateYClockwise
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    // rotateYCounterclockwise
    public class_2350 method_10160() {
        return switch (this) {
            case field_11043 -> field_11039;
            case field_11039 -> field_11035;
            case field_11035 -> field_11034;
            case field_11034 -> field_11043;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }

    // getAxis
    public class_2350.class_2351 method_10166() {
        return this.offsetX != 0 ? class_2351.field_11048 : this.offsetY != 0 ? class_2351.field_11052 : class_2351.field_11051;
    }

    // getOffsetX
    public int method_10148() {
        return this.offsetX;
    }

    // getOffsetY
    public int method_10164() {
        return this.offsetY;
    }

    // getOffsetZ
    public int method_10165() {
        return this.offsetZ;
    }

    // fromVector
    public static class_2350 method_50026(int x, int y, int z) {
        for (class_2350 direction : values())
            if (direction.offsetX == x && direction.offsetY == y && direction.offsetZ == z)
                return direction;
        return null;
    }

    /**
     * A null name throws here, unlike Minecraft's Direction.byName, which returns null.
     */
    public static class_2350 byName(String name) {
        for (class_2350 direction : values())
            if (direction.method_10151().equals(name.toLowerCase(Locale.ROOT)))
                return direction;
        return null;
    }

    @Override
    public String toString() {
        return method_10151();
    }

    // Stand-in for Minecraft's Direction.Axis.
    public enum class_2351 implements java.util.function.Predicate<class_2350> {
        field_11048("x"), // X
        field_11052("y"), // Y
        field_11051("z"); // Z

        private final String name;

        class_2351(String name) {
            this.name = name;
        }

        // isVertical
        public boolean method_10178() {
            return this == field_11052;
        }

        // isHorizontal
        public boolean method_10179() {
            return this != field_11052;
        }

        @Override
        public boolean test(class_2350 direction) {
            return direction != null && direction.method_10166() == this;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
