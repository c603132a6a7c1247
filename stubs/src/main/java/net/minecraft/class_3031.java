/*
 * Here getCodec returns the bare config codec, not a configured-feature codec.
 */
package net.minecraft;

import com.mojang.serialization.Codec;

// Stand-in for Minecraft's Feature.
public abstract class class_3031<FC> {
    private final Codec<FC> codec;

    public class_3031(Codec<FC> configCodec) {
        this.codec = configCodec;
    }

    // getCodec
    public Codec<FC> method_28627() {
        return this.codec;
    }

    // generate
    public abstract boolean method_13151(class_5821<FC> context);
}
