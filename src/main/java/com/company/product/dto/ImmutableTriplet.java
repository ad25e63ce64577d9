/*
 * Holds three values set once in the constructor. Equality, hashing and the "(a, b, c)" text form
 * all come from the three values, and a Triplet of any implementing class with equal values is
 * equal to it.
 */
package com.company.product.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * A triplet whose values are fixed when it is made.
 */
public final class ImmutableTriplet<A, B, C> implements Triplet<A, B, C>, Serializable {

    private static final long serialVersionUID = 1L;

    private final A one;
    private final B two;
    private final C three;

    public ImmutableTriplet(A one, B two, C three) {
        this.one = one;
        this.two = two;
        this.three = three;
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
    public C getThree() {
        return three;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Triplet<?, ?, ?> other)) {
            return false;
        }
        // Objects.equals treats two nulls as equal, so (null, 1, "x") equals any triplet holding
        // those same three values.
        return Objects.equals(one, other.getOne()) && Objects.equals(two, other.getTwo())
                && Objects.equals(three, other.getThree());
    }

    @Override
    public int hashCode() {
        return Objects.hash(one, two, three);
    }

    @Override
    public String toString() {
        return "(" + one + ", " + two + ", " + three + ")";
    }
}
