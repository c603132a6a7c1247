package net.minecraft;

// Stand-in for Minecraft's GenerationStep.
public class class_2893 {
    private class_2893() {
    }

    // Stand-in for Minecraft's GenerationStep.Carver.
    public enum class_2894 {
        field_13169, // AIR
        field_13166 // LIQUID
    }

    // Stand-in for Minecraft's GenerationStep.Feature.
    public enum class_2895 {
        field_13176 // UNDERGROUND_ORES
    }
}
