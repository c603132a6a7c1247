package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// Stand-in for Minecraft's RotationAxis.
@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(1.0F, 0.0F, 0.0F)); // POSITIVE_X
    class_7833 field_40716 = radians -> new Quaternionf().rotationAxis(radians, new Vector3f(0.0F, 1.0F, 0.0F)); // POSITIVE_Y

    // rotation
    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * (float) (Math.PI / 180.0));
    }
}
