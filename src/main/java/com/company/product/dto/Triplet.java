package com.company.product.dto;

/**
 * Three values returned or passed together.
 */
public interface Triplet<A, B, C> {

    A getOne();

    B getTwo();

    C getThree();
}
