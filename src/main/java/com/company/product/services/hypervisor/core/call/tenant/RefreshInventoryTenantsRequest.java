package com.company.product.services.hypervisor.core.call.tenant;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Refresh the tenants' copies of a master inventory item ({@code discoverItemVid}): of one tenant when
 * {@code tenantUuid} is set, else of every tenant the item is assigned to.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class RefreshInventoryTenantsRequest extends AsyncSupportedRequest {

    private String discoverItemVid;
    private String tenantUuid;
}
