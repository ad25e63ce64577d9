package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Outcome of a permission grant: on success the application's ids (and the new secret or
 * certificate), otherwise the error message.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GrantPermissionsResponseDto {
    private boolean successful;
    private String errorMessage;
    private String name;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String clientCertificateVid;
    private String clientCertificateName;
}
