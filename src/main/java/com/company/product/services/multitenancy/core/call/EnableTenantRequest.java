package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Enable tenant operation parameters
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class EnableTenantRequest extends AsyncSupportedRequest {

	/** Tenant object */
	private Tenant tenant;
	
	/** Enable/disable flag */
	private boolean enable;
	
	/** State change reason */
	private MultitenancyConstants.STATE_CHANGE_REASON reason;

	/** Is enabling remote tenant */
	private boolean remoteTenant;

}
