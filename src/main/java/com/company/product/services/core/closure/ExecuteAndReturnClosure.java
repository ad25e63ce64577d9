package com.company.product.services.core.closure;

/**
 * A piece of work that returns a value of the type the caller asks for.
 */
public interface ExecuteAndReturnClosure {

	<T> T execute() throws Exception;
}
