package net.minecraft;

// Stand-in for Minecraft's MathHelper.
public class class_3532 {
    private class_3532() {
    }

    // clamp
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    // clamp
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    // ceilLog2
    public static int method_15342(int value) {
        return value <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    // sqrt
    public static float method_15355(float value) {
        return (float) Math.sqrt(value);
    }

    // floor
    public static int method_15357(double value) {
        return (int) Math.floor(value);
    }

    // floor
    public static int method_15375(float value) {
        return (int) Math.floor(value);
    }

    // ceil
    public static int method_15386(float value) {
        return (int) Math.ceil(value);
    }

    // sin
    public static float method_15374(float value) {
        // Exact Math.sin is used here, as is Math.cos below. The game reads a lookup table, so its
        // results differ slightly.
        return (float) Math.sin(value);
    }

    // cos
    public static float method_15362(float value) {
        return (float) Math.cos(value);
    }

    // lerp
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    // hsvToRgb
    public static int method_15369(float hue, float saturation, float value) {
        int sector = (int) (hue * 6.0F) % 6;
        float fraction = hue * 6.0F - (float) Math.floor(hue * 6.0F);
        float p = value * (1.0F - saturation);
        float q = value * (1.0F - fraction * saturation);
        float t = value * (1.0F - (1.0F - fraction) * saturation);
        float r;
        float g;
        float b;
        switch (sector) {
            case 0 -> { r = value; g = t; b = p; }
            case 1 -> { r = q; g = value; b = p; }
            case 2 -> { r = p; g = value; b = t; }
            case 3 -> { r = p; g = q; b = value; }
            case 4 -> { r = t; g = p; b = value; }
            // The default also catches sectors outside 0..5, which a negative hue gives; the game
            // throws for those.
            default -> { r = value; g = p; b = q; }
        }
        return method_15340((int) (r * 255.0F), 0, 255) << 16 | method_15340((int) (g * 255.0F), 0, 255) << 8 | method_15340((int) (b * 255.0F), 0, 255);
    }
}
