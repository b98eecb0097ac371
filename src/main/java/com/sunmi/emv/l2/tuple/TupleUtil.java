/*
 * Builds a Tuple through a static factory that infers both type arguments from the values passed
 * in.
 */
package com.sunmi.emv.l2.tuple;

public final class TupleUtil {

    private TupleUtil() {
        throw new AssertionError("create instance of TupleUtil is prohibited");
    }

    public static <A, B> Tuple<A, B> tuple(A a, B b) {
        return new Tuple<>(a, b);
    }
}
