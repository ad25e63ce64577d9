package com.company.product.services.multitenancy.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Remove tenant operation parameters
 */
@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
@Accessors(chain = true)
public class RemoveTenantRequest extends AsyncSupportedRequest {

	/** Tenant object */
	private Tenant tenant;
	
	/** Destroy flag */
	private boolean destroy;

	/** Is removing remote tenant */
	private boolean remoteTenant;

}
