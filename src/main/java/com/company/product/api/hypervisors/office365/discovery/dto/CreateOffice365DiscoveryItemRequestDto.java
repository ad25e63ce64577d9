package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A new Microsoft 365 account: the tenant, the application that reads it (client secret or
 * certificate), the admin user needed for SharePoint, and the services to discover.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreateOffice365DiscoveryItemRequestDto {
    private String name;
    private String tenantId;
    private String clientId;
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    private String username;
    private String password;
    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    private boolean permissionsAutoGranted;
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
}
