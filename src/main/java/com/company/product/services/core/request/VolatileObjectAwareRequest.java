package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A request whose work creates or removes volatile objects (temporary items in hypervisors or
 * repositories that must be cleaned up if the work is cut off). When reportVolatileObjects is set,
 * the service registers the objects it creates with the volatile object service.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public abstract class VolatileObjectAwareRequest extends AsyncSupportedRequest {

	private boolean reportVolatileObjects = true;

	/**
	 * The job on whose behalf volatile objects are created, if any.
	 */
	private Long volatileObjectJobId;
}
