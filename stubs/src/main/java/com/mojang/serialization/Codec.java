// Stand-in for DataFixerUpper's Codec: reads a value from JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import java.util.function.Function;

@FunctionalInterface
public interface Codec<A> {
    A parse(JsonElement input);

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this);
    }

    static <A> Codec<A> of(Function<JsonElement, A> reader) {
        return reader::apply;
    }
}
