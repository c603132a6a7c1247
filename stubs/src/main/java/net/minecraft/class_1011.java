/*
 * Format and useStb are ignored and close frees nothing here, unlike Minecraft's native-memory
 * image.
 */
package net.minecraft;

// Stand-in for Minecraft's NativeImage: an ARGB pixel array.
public class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this(class_1012.field_4997, width, height, useStb);
    }

    public class_1011(class_1011.class_1012 format, int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    // setColor
    public void method_4305(int x, int y, int color) {
        this.pixels[y * this.width + x] = color;
    }

    // getColor
    public int method_4315(int x, int y) {
        return this.pixels[y * this.width + x];
    }

    @Override
    public void close() {
    }

    // Stand-in for Minecraft's NativeImage.Format.
    public enum class_1012 {
        field_4997 // RGBA
    }
}
