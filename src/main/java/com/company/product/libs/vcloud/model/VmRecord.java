package com.company.product.libs.vcloud.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/** A VM of a vApp as the admin query service lists it: its vApp, its backing vSphere VM and its size. */
@Getter
@Setter
@Accessors(chain = true)
public class VmRecord {
    private String name;
    private String linkToDetails;
    private String containerHref;
    private String moref;
    private String guestOs;
    private String status;
    private String numberOfCpus;
    private String memoryMB;
    private String hardwareVersion;
    private String ipAddress;
    private String storageProfileName;
}
