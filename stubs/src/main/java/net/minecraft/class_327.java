package net.minecraft;

// Stand-in for Minecraft's TextRenderer: every character is 6 pixels wide, lines are 9 high.
public class class_327 {
    public final int field_2000 = 9; // fontHeight
    private static final int CHAR_WIDTH = 6;

    // getWidth
    public int method_1727(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    // getWidth
    public int method_27525(class_5348 text) {
        return method_1727(text.getString());
    }

    // trimToWidth
    public String method_27523(String text, int width) {
        int chars = Math.max(0, width / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
}
