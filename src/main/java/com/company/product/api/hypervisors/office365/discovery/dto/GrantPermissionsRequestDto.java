package com.company.product.api.hypervisors.office365.discovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A permission grant for the application that reads a tenant: the admin's Graph access token
 * (from the device sign-in), the application and the services it must read. The vid names an
 * existing account whose stored secret "$FAKE_PASSWORD$" stands for.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GrantPermissionsRequestDto {
    private String name;
    private String tenantId;
    private String clientId;
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientSecret;
    private String clientCertificateVid;
    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    private String accessToken;
    private String vid;
}
