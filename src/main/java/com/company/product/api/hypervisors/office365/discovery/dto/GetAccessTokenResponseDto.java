package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The state of a device-code sign-in: the access token once the admin signed in, or pending
 * (keep polling), or the error that ended it.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GetAccessTokenResponseDto {
    private boolean pending;
    private String accessToken;
    private String tenantId;
    private String errorMessage;
}
