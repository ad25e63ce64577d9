/*
 * Final fields make @Data generate a constructor taking vid, tenantUuid and hvType, plus getters
 * but no setters.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Data;

@Data
public class RemoveVirtualMachineInMasterRequest {

	private final String vid;
	private final String tenantUuid;
	private final CommonConstants.HvType hvType;

}
