package com.company.product.services.util.operation.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A registered operation and the item (vid, type and id) it is unique for, if any.
 */
@Getter
@AllArgsConstructor
public class OperationMetadata {

	private final Operation operation;
	@N
	private final String vid;
	@N
	private final HasTypeId targetType;
	@N
	private final Long targetId;
}
