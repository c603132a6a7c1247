package net.minecraft;

import com.mojang.serialization.Codec;

// Stand-in for Minecraft's DefaultFeatureConfig.
public class class_3111 {
    public static final class_3111 field_13603 = new class_3111(); // INSTANCE
    public static final Codec<class_3111> field_24893 = input -> field_13603; // CODEC
}
