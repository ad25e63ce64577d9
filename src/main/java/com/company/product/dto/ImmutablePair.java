/*
 * Holds two values set once in the constructor, with equality and hashing based on the values
 * alone; it equals a Pair of any implementing class, not only another ImmutablePair.
 */
package com.company.product.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair whose values are fixed when it is made.
 */
public final class ImmutablePair<A, B> implements Pair<A, B>, Serializable {

    private static final long serialVersionUID = 1L;

    private final A one;
    private final B two;

    public ImmutablePair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    @Override
    public A getOne() {
        return one;
    }

    @Override
    public B getTwo() {
        return two;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair<?, ?> other)) {
            return false;
        }
        // Objects.equals lets either value be null, so (null, "a") equals any pair holding null
        // and "a".
        return Objects.equals(one, other.getOne()) && Objects.equals(two, other.getTwo());
    }

    @Override
    public int hashCode() {
        return Objects.hash(one, two);
    }

    @Override
    public String toString() {
        return "(" + one + ", " + two + ")";
    }
}
