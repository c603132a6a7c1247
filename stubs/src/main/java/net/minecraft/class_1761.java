package net.minecraft;

// Stand-in for Minecraft's ItemGroup.
public abstract class class_1761 {
    // Stand-in for Minecraft's ItemGroup.Entries.
    public interface class_7704 {
        // add
        void method_45421(class_1935 item);
    }
}
