package net.minecraft;

import java.util.Locale;

// Stand-in for Minecraft's CraftingRecipeCategory.
public enum class_7710 {
    field_40248, // BUILDING
    field_40249, // REDSTONE
    field_40250, // EQUIPMENT
    field_40251; // MISC

    static class_7710 byName(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "building" -> field_40248;
            case "redstone" -> field_40249;
            case "equipment" -> field_40250;
            default -> field_40251;
        };
    }
}
