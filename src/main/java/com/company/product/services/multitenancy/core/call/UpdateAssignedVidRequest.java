/*
 * Carries a tenant uuid, an HvType and two vids. The constructor is explicit, so Lombok adds no
 * no-arg constructor and every instance goes through it.
 */
package com.company.product.services.multitenancy.core.call;

import com.company.product.constants.CommonConstants;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors( chain=true )
public class UpdateAssignedVidRequest {

    private String tenantUuid;
    private String parentVidInMaster;
    private CommonConstants.HvType hvType;
    private String masterVid;

    /**
     * Argument order differs from field order, with masterVid first. Three parameters are Strings,
     * so swapped arguments still compile.
     */
    public UpdateAssignedVidRequest(final String masterVid,
                                    final String parentVidInMaster,
                                    final String tenantUuid,
                                    final CommonConstants.HvType hvType) {

        super();
        this.hvType = hvType;
        this.masterVid = masterVid;
        this.parentVidInMaster = parentVidInMaster;
        this.tenantUuid = tenantUuid;
    }
}
