/*
 * All four fields are final, so Lombok's @Data generates only getters and a constructor taking
 * tenantId, usedVmItems, hvType and usedHosts in that order.
 */
package com.company.product.services.licensing.allocation.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;

import java.util.Collection;

import lombok.Data;

@Data
public class AddMonitoringStateRequest {

	private final Long tenantId;
	private final Collection<LicensedUnitIdentifier> usedVmItems;//VM Items
	private final CommonConstants.HvType hvType;
	private final Collection<UsedHostInfo> usedHosts;

}
