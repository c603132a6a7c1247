package net.minecraft;

// Stand-in for Minecraft's Formatting (the constants the mod uses).
public enum class_124 {
    field_1079(0xAA0000), // DARK_RED
    field_1065(0xFFAA00), // GOLD
    field_1080(0xAAAAAA), // GRAY
    field_1063(0x555555), // DARK_GRAY
    field_1075(0x55FFFF), // AQUA
    field_1076(0xFF55FF), // LIGHT_PURPLE
    field_1067(-1); // BOLD

    final int colorValue;

    class_124(int colorValue) {
        this.colorValue = colorValue;
    }
}
