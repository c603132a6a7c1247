// Stand-in for DataFixerUpper's RecordCodecBuilder: decodes a record field by field from a JSON object.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<JsonObject, F> decoder;

    public RecordCodecBuilder(Function<JsonObject, F> decoder) {
        this.decoder = decoder;
    }

    /**
     * The built codec only decodes JSON objects: a non-object input or a missing field throws,
     * where DataFixerUpper's codecs return an error result.
     */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return input -> record.decoder.apply(input.getAsJsonObject());
    }

    @SuppressWarnings("unchecked")
    private static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) {
        return (RecordCodecBuilder<O, F>) box;
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<Mu<O>> {
        @Override
        public <A, B, R> App<Mu<O>, R> apply2(BiFunction<A, B, R> function, App<Mu<O>, A> a, App<Mu<O>, B> b) {
            RecordCodecBuilder<O, A> first = unbox(a);
            RecordCodecBuilder<O, B> second = unbox(b);
            return new RecordCodecBuilder<>(json -> function.apply(first.decoder.apply(json), second.decoder.apply(json)));
        }
    }
}
