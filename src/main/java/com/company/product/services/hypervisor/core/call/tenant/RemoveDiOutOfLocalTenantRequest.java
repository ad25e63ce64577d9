package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.constants.CommonConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A master inventory item ({@code vid}) was removed: take it out of the tenants' inventories, with the transporters
 * that were assigned through it.
 */
@Getter
@ToString
@AllArgsConstructor
public class RemoveDiOutOfLocalTenantRequest {

    private final String vid;
    private final List<String> transporterHostMasterVid;
    private final String tenantUuid;
    private final CommonConstants.HvType hvType;
}
