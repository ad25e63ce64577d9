package com.company.product.services.core.closure;

/**
 * A piece of work without a result, run inside a transaction, a run-as context or a lock.
 * It is also a Runnable, so a method taking either form picks this one for a lambda (whose body may then throw
 * checked exceptions); run() passes a checked exception on wrapped in an IllegalStateException.
 */
@FunctionalInterface
public interface ExecuteClosure extends Runnable {

	void execute() throws Exception;

	@Override
	default void run() {
		try {
			execute();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
