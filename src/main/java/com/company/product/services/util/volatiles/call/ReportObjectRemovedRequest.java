/*
 * Carries the fields that name a reported object: hypervisor type, the integration's type name,
 * type and identifier, and an optional parent, plus the optional job. They are a subset of
 * ReportObjectCreatedRequest's fields, and Lombok's chained setters return the request.
 */
package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reports that a temporary object reported earlier was removed by the work that made it.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ReportObjectRemovedRequest {

	@N
	private Job job;
	private CommonConstants.HvType hvType;
	private String integrationObjectType;
	private HasTypeId objectType;
	private String objectIdentifier;
	@N
	private HasTypeId parentType;
	@N
	private String parentIdentifier;
}
