package com.company.product.dto;

/**
 * Two values returned or passed together.
 */
public interface Pair<A, B> {

    A getOne();

    B getTwo();
}
