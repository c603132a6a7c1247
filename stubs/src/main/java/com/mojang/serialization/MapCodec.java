// Stand-in for DataFixerUpper's MapCodec: one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;

    MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    public A decode(JsonObject input) {
        JsonElement element = input.get(this.name);
        // A missing key throws here, while DataFixerUpper's field decoder returns an error result.
        if (element == null)
            throw new IllegalArgumentException("No key " + this.name + " in " + input);
        return this.codec.parse(element);
    }

    /**
     * The getter is ignored, since this stub only decodes.
     */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this::decode);
    }
}
