package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks for the recorded temporary objects of these types under an item (a VM, a host...).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GetVolatileObjectsRequest {

	private Identifiable parent;
	@N
	private String parentIdentifier;
	private List<HasTypeId> objectTypes = new ArrayList<>();
}
