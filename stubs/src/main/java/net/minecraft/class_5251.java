package net.minecraft;

// Stand-in for Minecraft's TextColor.
public final class class_5251 {
    private final int rgb;
    private final String name;

    public class_5251(int rgb) {
        this(rgb, null);
    }

    public class_5251(int rgb, String name) {
        this.rgb = rgb & 0xFFFFFF;
        this.name = name;
    }

    // fromRgb
    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb);
    }

    // getRgb
    public int method_27716() {
        return this.rgb;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_5251 color && color.rgb == this.rgb;
    }

    @Override
    public int hashCode() {
        return this.rgb;
    }

    @Override
    public String toString() {
        return this.name != null ? this.name : String.format("#%06X", this.rgb);
    }
}
