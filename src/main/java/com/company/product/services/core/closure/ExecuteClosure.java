package com.company.product.services.core.closure;

/**
 * A piece of work without a result, run inside a transaction, a run-as context or a lock.
 */
@FunctionalInterface
public interface ExecuteClosure {

	void execute() throws Exception;
}
