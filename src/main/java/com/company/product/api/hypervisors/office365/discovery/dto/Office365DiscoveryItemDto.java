/*
 * Adds a Microsoft 365 account's tenant connection settings, chosen services and per-service
 * counts to the shared discovery item fields; equals and toString also take in the base fields.
 */
package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A Microsoft 365 account as the console shows it, with the counts of what was discovered.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
@Accessors(chain = true)
public class Office365DiscoveryItemDto extends DiscoveryItemDto {
    private String tenantId;
    private String clientId;
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    private String username;
    private String password;
    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    /**
     * Primitive flags, so they read false until set.
     */
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
    /**
     * Counts of discovered mailboxes, OneDrives, SharePoint sites and teams; as primitive ints
     * they are 0 until the service sets them.
     */
    private int mailboxCount;
    private int oneDriveCount;
    private int sharePointCount;
    private int teamCount;
}
