package com.company.product.services.util.volatiles.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.model.VolatileObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.Closure;

/**
 * Removes the recorded temporary objects of these types under an item (optionally only those
 * with the given identifiers); the filter closure may narrow the found list in place.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RemoveRequest {

	@N
	private Identifiable parent;
	@N
	private HasTypeId parentType;
	@N
	private String parentIdentifier;
	private List<HasTypeId> objectTypes = new ArrayList<>();
	@N
	private List<String> objectIdentifiers;
	@N
	private Closure<List<VolatileObject>> filterClosure;
}
