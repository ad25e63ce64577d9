package com.company.product.services.core.closure;

/**
 * A callback without arguments and without a checked exception.
 */
@FunctionalInterface
public interface ExecuteClosure3 {

	void execute();
}
