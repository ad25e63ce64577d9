package com.company.product.services.job.run.processing.service.reip;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The IPv4 configuration of one network adapter inside a guest OS, as read from the guest and as
 * re-applied by re-IP rules.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class GuestNetworkConfiguration {
    private String id;
    private int index;
    private String macAddress;
    private String ipAddress;
    private String subnetMask;
    private String defaultGateway;
    private String primaryDns;
    private String secondaryDns;
    private String dnsSuffix;
    private Boolean dhcpEnabled;
}
