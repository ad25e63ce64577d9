package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A vApp as the admin query service lists it (flags and numbers as text). */
@Getter
@Setter
@Accessors(chain = true)
public class VappRecord {
    private String name;
    private String description;
    private String linkToDetails;
    private String vdcHref;
    private String ownerName;
    private String status;
    private String isEnabled;
    private String isBusy;
    private String isDeployed;
    private String isExpired;
    private String isInMaintenanceMode;
    private String isVdcEnabled;
    private String lowestHardwareVersionInVApp;
    private String memoryAllocationMB;
}
