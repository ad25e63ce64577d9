package com.company.product.services.core.dao;

/**
 * Called for each item of an iteration over the database.
 */
@FunctionalInterface
public interface IteratorCallback<T> {

	void process(T item);
}
