package net.minecraft;

// Stand-in for Minecraft's MapColor.
public class class_3620 {
    public static final class_3620 field_16008 = new class_3620(0, 0); // CLEAR
    public static final class_3620 field_15987 = new class_3620(15, 0xD87F33); // ORANGE
    public static final class_3620 field_16023 = new class_3620(11, 0x707070); // STONE_GRAY
    public static final class_3620 field_16005 = new class_3620(6, 0xA7A7A7); // IRON_GRAY
    public static final class_3620 field_16009 = new class_3620(29, 0x191919); // BLACK
    public static final class_3620 field_15994 = new class_3620(30, 0xFAEE4D); // GOLD
    public static final class_3620 field_15983 = new class_3620(31, 0x5CDBD5); // DIAMOND_BLUE
    public static final class_3620 field_33533 = new class_3620(61, 0xD8AF93); // RAW_IRON_PINK
    public final int field_16021; // color
    public final int field_16011; // id

    /**
     * Public here and keeps no id table, unlike Minecraft's private constructor, which files each
     * color by its id.
     */
    public class_3620(int id, int color) {
        this.field_16011 = id;
        this.field_16021 = color;
    }
}
