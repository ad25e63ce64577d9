package com.company.product.services.util.operation.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The registered operations of one tenant, by uuid.
 */
public class OperationHolder {

	private final Map<String, OperationMetadata> uuidToOperation = new LinkedHashMap<>();

	public Map<String, OperationMetadata> getUuidToOperation() {
		return uuidToOperation;
	}
}
