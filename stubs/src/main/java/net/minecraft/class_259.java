package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Minecraft's VoxelShapes.
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = method_1081(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private class_259() {
    }

    // empty
    public static class_265 method_1073() {
        return EMPTY;
    }

    // fullCube
    public static class_265 method_1077() {
        return FULL_CUBE;
    }

    // cuboid
    public static class_265 method_1081(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new class_265(List.of(new double[] {minX, minY, minZ, maxX, maxY, maxZ}));
    }

    // union
    public static class_265 method_1084(class_265 first, class_265 second) {
        // Boxes are only concatenated here, whereas Minecraft's union merges the two shapes into
        // one.
        List<double[]> boxes = new ArrayList<>(first.boxes());
        boxes.addAll(second.boxes());
        return new class_265(boxes);
    }
}
