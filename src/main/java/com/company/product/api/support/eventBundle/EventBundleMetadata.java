package com.company.product.api.support.eventBundle;

import com.company.product.api.licensing.LicensingConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The content of an event bundle (its metadata.txt): the bundle format version, which
 * installation sent it under which licence, and the events.
 */
@Data
@Accessors(chain = true)
public class EventBundleMetadata {

    private int version;
    private String uuid;
    private String deploymentUuid;
    private String description;
    private String localIpList;
    private LicensingConstants.TYPE licenseType;
    private LicensingConstants.PURPOSE licensePurpose;
    private LicensingConstants.VENDOR licenseVendor;
    private List<? extends ProductEvent> events;
}
