/*
 * Collects the inputs of a virtual mount request: hypervisor and resource types, identifiers,
 * mount options and an encryption password id, built through chained Lombok setters.
 */
package com.company.product.services.rts.rts.core.call;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.flr.FlrConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class VirtualMountRequest {

    private CommonConstants.HvType hvType;
    private ResourceConstants.TYPE type;

    private Long id;
    private Long spId;
    private String userSessionId;

    /**
     * Defaults to true. Unlike the boxed appScan, it can never be null.
     */
    private boolean async = true;
    private Boolean appScan;
    private FlrConstants.APP_TYPE appType;
    private List<String> originalDriveUuids;

    private Long spEncryptionPasswordId;

}
