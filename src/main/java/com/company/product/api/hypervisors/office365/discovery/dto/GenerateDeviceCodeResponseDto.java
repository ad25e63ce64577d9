package com.company.product.api.hypervisors.office365.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * A started device-code sign-in: the code the admin enters at the verification page, and the
 * device code the console polls with.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class GenerateDeviceCodeResponseDto {
    private String userCode;
    private String deviceCode;
    private String verificationUri;
    private String message;
    private long expiresIn;
    private long interval;
}
