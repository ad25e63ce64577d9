package com.company.product.services.util.volatiles.integration.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.model.VolatileObject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Asks a hypervisor integration to remove one volatile object (for the job that made it, if
 * any).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RemoveIntegrationVolatileObjectRequest {

	private VolatileObject volatileObject;
	@N
	private Job job;
}
