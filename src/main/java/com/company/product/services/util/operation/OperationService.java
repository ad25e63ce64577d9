package com.company.product.services.util.operation;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;

/**
 * The running operations of each tenant, so they can be found (by uuid, or by the item they work
 * on) and stopped.
 */
public interface OperationService {

	void register(Operation operation) throws DuplicateOperationException;

	/**
	 * Registers an operation on an item; fails when one already runs on that item.
	 */
	void registerUnique(String vid, Operation operation) throws DuplicateOperationException;

	@N
	Operation get(String uuid);

	@N
	<T extends Operation> T getUnique(String vid);

	/**
	 * Stops every operation and waits up to timeout milliseconds for them to end.
	 */
	StopAllResponse stopAll(int timeout) throws InterruptedException;

	/**
	 * Stops the operations on items of these types and waits up to timeout milliseconds.
	 */
	StopAllResponse stopAll(int timeout, HasTypeId... targetTypes) throws InterruptedException;

	boolean unregister(@N Operation operation);

	boolean unregister(@N String uuid);
}
