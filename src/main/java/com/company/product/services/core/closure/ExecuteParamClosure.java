package com.company.product.services.core.closure;

/**
 * A piece of work run on one given item.
 */
@FunctionalInterface
public interface ExecuteParamClosure<T> {

	void execute(T param) throws Exception;
}
