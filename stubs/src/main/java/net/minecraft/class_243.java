package net.minecraft;

// Stand-in for Minecraft's Vec3d.
public class class_243 {
    public final double field_1352; // x
    public final double field_1351; // y
    public final double field_1350; // z

    public class_243(double x, double y, double z) {
        this.field_1352 = x;
        this.field_1351 = y;
        this.field_1350 = z;
    }

    public class_243(org.joml.Vector3f vector) {
        this(vector.x(), vector.y(), vector.z());
    }

    // multiply
    public class_243 method_18805(double x, double y, double z) {
        return new class_243(this.field_1352 * x, this.field_1351 * y, this.field_1350 * z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_243 v && Double.compare(v.field_1352, this.field_1352) == 0 && Double.compare(v.field_1351, this.field_1351) == 0 && Double.compare(v.field_1350, this.field_1350) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.field_1352) * 961 + Double.hashCode(this.field_1351) * 31 + Double.hashCode(this.field_1350);
    }

    @Override
    public String toString() {
        return "(" + this.field_1352 + ", " + this.field_1351 + ", " + this.field_1350 + ")";
    }
}
