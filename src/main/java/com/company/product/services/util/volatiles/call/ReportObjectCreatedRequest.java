package com.company.product.services.util.volatiles.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Reports a temporary object (a snapshot, a mounted disk, a transporter request...) created in a
 * hypervisor or repository, to be removed if the work that made it does not. The object is named
 * by its type and identifier under its parent; "linked" names another volatile object it belongs
 * to. obsoleteImmediately records it as already due for removal.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ReportObjectCreatedRequest {

	@N
	private Job job;
	private CommonConstants.HvType hvType;
	/**
	 * The hypervisor integration's own name of the object type.
	 */
	private String integrationObjectType;
	private HasTypeId objectType;
	private String objectIdentifier;
	@N
	private String objectName;
	@N
	private HasTypeId parentType;
	@N
	private String parentIdentifier;
	@N
	private HasTypeId linkedObjectType;
	@N
	private String linkedObjectIdentifier;
	@N
	private HasTypeId linkedParentType;
	@N
	private String linkedParentIdentifier;
	@N
	private VolatileObjectInfo objectInfo;
	private boolean obsoleteImmediately;

	/**
	 * Whether the request names a volatile object it belongs to.
	 */
	public boolean hasLinkedInfo() {
		return linkedObjectType != null && linkedObjectIdentifier != null;
	}
}
