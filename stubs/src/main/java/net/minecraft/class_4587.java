package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

// Stand-in for Minecraft's MatrixStack: a stack of position matrices.
public class class_4587 {
    private final Deque<class_4587.class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        this.stack.push(new class_4665(new Matrix4f()));
    }

    // push
    public void method_22903() {
        this.stack.push(new class_4665(new Matrix4f(this.stack.peek().positionMatrix)));
    }

    // pop
    public void method_22909() {
        this.stack.pop();
    }

    // peek
    public class_4587.class_4665 method_23760() {
        return this.stack.peek();
    }

    // translate
    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    // translate
    public void method_46416(float x, float y, float z) {
        this.stack.peek().positionMatrix.translate(x, y, z);
    }

    // scale
    public void method_22905(float x, float y, float z) {
        this.stack.peek().positionMatrix.scale(x, y, z);
    }

    // multiply
    public void method_22907(Quaternionf quaternion) {
        this.stack.peek().positionMatrix.rotate(quaternion);
    }

    // Stand-in for Minecraft's MatrixStack.Entry.
    public static final class class_4665 {
        /**
         * Holds only a position matrix; Minecraft's entry also keeps a normal matrix, which push
         * copies and scale and rotation update.
         */
        final Matrix4f positionMatrix;

        class_4665(Matrix4f positionMatrix) {
            this.positionMatrix = positionMatrix;
        }

        // getPositionMatrix
        public Matrix4f method_23761() {
            return this.positionMatrix;
        }
    }
}
