/*
 * Holds two values in public final fields that the constructor sets once.
 */
package com.sunmi.emv.l2.tuple;

/**
 * An immutable pair.
 */
public class Tuple<A, B> {
    public final A a;
    public final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
