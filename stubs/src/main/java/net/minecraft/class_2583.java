package net.minecraft;

import java.util.Objects;

// Stand-in for Minecraft's Style: color, bold, italic, underline.
public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null); // EMPTY
    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
    }

    // getColor
    public class_5251 method_10973() {
        return this.color;
    }

    // isBold
    public boolean method_10984() {
        return this.bold == Boolean.TRUE;
    }

    // withColor
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, this.bold, this.italic, this.underlined);
    }

    // withBold
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(this.color, bold, this.italic, this.underlined);
    }

    // withUnderline
    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(this.color, this.bold, this.italic, underlined);
    }

    class_2583 withFormatting(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            default -> method_27703(class_5251.method_27717(formatting.colorValue));
        };
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2583 style && Objects.equals(style.color, this.color) && Objects.equals(style.bold, this.bold)
                && Objects.equals(style.italic, this.italic) && Objects.equals(style.underlined, this.underlined);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined);
    }
}
