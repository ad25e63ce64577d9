package com.company.product.api.support.supportBundle;

import org.joda.time.DateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The metadata.txt of a support bundle: which bundle, from which installation and product
 * version, under which licence, and where the answer goes.
 */
@Data
@Accessors(chain = true)
public class SupportBundleMetadata {

    private int version;
    private String uuid;
    private String name;
    private String description;
    private String backEmail;
    private String globalFromEmail;
    private SupportBundleProductVersion productVersion;
    private boolean multitenancyEnabled;
    private DateTime created;
    private String licenseSerial;
    private boolean maintenanceIsValid;
    private boolean automatic;
    private String deploymentUuid;
}
