package net.minecraft;

// Stand-in for Minecraft's HitResult: what a ray cast hit, and of which type.
public abstract class class_239 {
    // getType
    public abstract class_240 method_17783();

    // Type
    public enum class_240 {
        field_1333, // MISS
        field_1332, // BLOCK
        field_1331 // ENTITY
    }
}
