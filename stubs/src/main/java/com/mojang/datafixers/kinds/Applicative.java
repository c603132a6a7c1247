// Stand-in for DataFixerUpper's Applicative: combines values of its type constructor F with a function.
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;

public interface Applicative<F extends K1> extends Kind1<F> {
    <A, B, R> App<F, R> apply2(BiFunction<A, B, R> function, App<F, A> a, App<F, B> b);
}
