/*
 * Close only forgets the image here, whereas Minecraft's texture also closes it.
 */
package net.minecraft;

// Stand-in for Minecraft's NativeImageBackedTexture.
public class class_1043 implements AutoCloseable {
    private class_1011 image;

    public class_1043(class_1011 image) {
        this.image = image;
    }

    public class_1043(int width, int height, boolean useStb) {
        this(new class_1011(width, height, useStb));
    }

    // getImage
    public class_1011 method_4525() {
        return this.image;
    }

    @Override
    public void close() {
        this.image = null;
    }
}
