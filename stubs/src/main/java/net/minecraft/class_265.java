package net.minecraft;

import java.util.List;

// Stand-in for Minecraft's VoxelShape: a union of boxes (min and max corners, in block units).
public class class_265 {
    private final List<double[]> boxes;

    class_265(List<double[]> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** The boxes of this shape: {minX, minY, minZ, maxX, maxY, maxZ} each. */
    public List<double[]> boxes() {
        return this.boxes;
    }
}
